/*
 * Keeps entries in a map by bitrate key, plus a key list ordered by descending numeric bitrate.
 * Each entry's position in that list is written back into the entry. put inserts or replaces an
 * entry, get looks one up by key or position, and remapBitrates renames keys while keeping their
 * order. getStreamNames lists the distinct stream names with the audio stream last; the remaining
 * fields are plain settings.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the renditions of a live multi bitrate playlist by bitrate key, ordered from the highest bitrate down
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private List<String> bitrates = new ArrayList<String>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = IVHost.CONTENTTYPE_VIDEO;

	public SmoothStreamingLivePlaylist()
	{
	}

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a new key is placed in the order. Replacing an existing key keeps its old position,
		// even if the new entry's number differs.
		if (entries.put(bitrate, entry) == null)
		{
			int pos = 0;
			// Goes after every entry with an equal or higher number, so ties keep insertion order.
			// With 800 and 400 held, 600 lands at position 1.
			while (pos < bitrates.size() && entries.get(bitrates.get(pos)).getBitrateNum() >= entry.getBitrateNum())
				pos++;
			bitrates.add(pos, bitrate);
		}
		// Indexes are rewritten on every put, so a replacing entry takes over the old key's index.
		setIndexes();
	}

	private void setIndexes()
	{
		for (int i = 0; i < bitrates.size(); i++)
			entries.get(bitrates.get(i)).setIndex(i);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		// An out-of-range position returns null instead of throwing.
		if (index < 0 || index >= bitrates.size())
			return null;
		return entries.get(bitrates.get(index));
	}

	public List<String> getBitrates()
	{
		// Returns a copy, so callers cannot reorder the held key list.
		return new ArrayList<String>(bitrates);
	}

	// rekey the entries: old bitrate key to new bitrate key, order kept
	public void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		List<String> newBitrates = new ArrayList<String>();
		// Order is unchanged, so entry indexes stay valid without setIndexes. If two old keys map
		// to the same new key, both stay in the list but the map keeps only the later entry.
		for (String bitrate : bitrates)
		{
			SmoothStreamingLivePlaylistEntry entry = entries.get(bitrate);
			String newBitrate = bitrateMap.get(bitrate);
			if (newBitrate == null)
				newBitrate = bitrate;
			entry.setBitrate(newBitrate);
			newEntries.put(newBitrate, entry);
			newBitrates.add(newBitrate);
		}
		entries = newEntries;
		bitrates = newBitrates;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (String bitrate : bitrates)
		{
			String streamName = entries.get(bitrate).getStreamName();
			if (streamName != null && !streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		// The audio stream is appended last unless a rendition already uses that name.
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
