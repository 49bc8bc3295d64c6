/*
 * Plays stored files for a stream by keeping a Playlist of entries and passing nearly every call
 * to a PlaylistPlayer built over that same list. init must run first, because it stores the parent
 * stream and creates the player. The parent's monitor guards the playlist edits in setName,
 * stopName and close. Calls such as play, seek, pause and switchName go straight to the player,
 * and resetNoLookup and initLiveStreamRepeating do nothing.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Made with the object, so it exists before init; the player created in init works on this
	 * same list.
	 */
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer playlistPlayer = null;
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		this.playlistPlayer = new PlaylistPlayer(playlist, parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public int play(OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues)
	{
		return playlistPlayer.play(parent, out, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, reportValues);
	}

	public boolean play()
	{
		return playlistPlayer.play();
	}

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Locks the parent stream, the same object that stopName and close lock, so these edits
		// never interleave.
		synchronized (parent)
		{
			// odd transitions start a new playlist, even ones add to it
			if ((playTransition & 1) != 0)
				playlist.clear();
			// Example: transition 1 clears the list, leaving the new entry alone in it; transition
			// 2 appends it after the entries already there.
			playlist.add(new PlaylistNode(name, ext, queryStr, playStart, playLen, playTransition));
		}
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		playlistPlayer.switchName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		synchronized (parent)
		{
			// The player is reset only when at least one entry of that name was removed; an
			// unknown name leaves playback as it is.
			if (playlist.remove(name) > 0)
				playlistPlayer.reset(true);
		}
	}

	public void close()
	{
		synchronized (parent)
		{
			playlistPlayer.interruptPlay();
			playlistPlayer.reset(true);
			playlist.clear();
		}
	}

	public void shutdown()
	{
		playlistPlayer.shutdown();
	}

	public void reset(boolean resetAll)
	{
		playlistPlayer.reset(resetAll);
	}

	// a file play does not follow a live publisher
	public void resetNoLookup()
	{
	}

	public void interruptPlay()
	{
		playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		playlistPlayer.switchPlay();
	}

	public void pause(int pause, long timecode)
	{
		playlistPlayer.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		playlistPlayer.pauseRaw(pause, timecode);
	}

	public void seek(int timecode)
	{
		playlistPlayer.seek(timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		playlistPlayer.setBufferTime(bufferTime);
	}

	// a file play is not repeated from a packetizer
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void updateLoggingValues()
	{
		playlistPlayer.updateLoggingValues();
	}

	public double length()
	{
		return playlistPlayer.length();
	}

	public long size()
	{
		return playlistPlayer.size();
	}
}
