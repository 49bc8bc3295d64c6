/*
 * Holds one transcoder's configuration: a single source, a name-keyed map of output destinations,
 * and stream-name groups that follow the transcoder through init and shutdown. Every access to the
 * destination map synchronizes on the map itself, and the bulk getters return copies so callers
 * can iterate without holding that lock. The counting methods walk all destinations and split
 * their audio or video parts into pass-through and real encodes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	/**
	 * Each name is wrapped as ${Name} in the matching placeholder constant, e.g.
	 * STREAMNAME_PLACEHOLDER is "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	/**
	 * Negative codec sentinels: TranscoderStreamDestination compares an audio or video codec
	 * against these to report pass-through (-1) or disabled (-2).
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	public static final int FOURCC_YV12 = 842094169;
	public static final int FOURCC_I420 = 808596553;
	public static final int FOURCC_NV12 = 842094158;
	public static final int FOURCC_ARGB = 1111970369;
	public static final int FOURCC_BGRA = 1095911234;
	public static final int FOURCC_VUYA = 1096373590;
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination name, so putDestination with an existing name replaces the earlier
	 * entry; the map object is also the lock for every access in this class.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();

	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(transcoder, transcoderStream);
	}

	/**
	 * True when no destination was added or all were removed; the source alone does not count.
	 */
	public boolean isEmpty()
	{
		return destinations.size() <= 0;
	}

	/**
	 * Does nothing; only shutdown releases anything, through the name groups.
	 */
	public void close(LiveStreamTranscoder transcoder)
	{
	}

	public void shutdown(LiveStreamTranscoder transcoder)
	{
		nameGroups.shutdown(transcoder);
	}

	public int getCountOfPassThroughAudioEncodes()
	{
		// Destinations without an audio part are skipped, so the pass-through and true counts can
		// sum to fewer than the destinations: three destinations, one without audio, one
		// pass-through and one encoding give 1 and 1.
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio == null)
					continue;
				if (audio.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio == null)
					continue;
				if (!audio.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video == null)
					continue;
				if (video.isPassThrough())
					count++;
			}
		}
		return count;
	}

	/**
	 * Same walk as the audio counts, applied to the video part: a destination counts only if it
	 * has video that is not pass-through.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video == null)
					continue;
				if (!video.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public void putDestination(String name, TranscoderStreamDestination destination)
	{
		synchronized (destinations)
		{
			destinations.put(name, destination);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.get(name);
		}
	}

	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.remove(name);
		}
	}

	public Set<String> getDestinationNames()
	{
		// Copies the keys into a new set, so later map changes do not show through and callers
		// need no lock.
		Set<String> set = new HashSet<String>();
		synchronized (destinations)
		{
			set.addAll(destinations.keySet());
		}
		return set;
	}

	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			list.addAll(destinations.values());
		}
		return list;
	}

	@Override
	public String toString()
	{
		// Joins a source section and each destination's toString, placing a separator only before
		// the second and later destinations and closing with a brace; iterating the
		// getDestinations snapshot keeps the map lock released while formatting.
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.valueOf("", -42));
		buf.append(FileChunk.getChars(4, "") + source.toString() + FileChunk.getChars(57, ";6;"));
		buf.append(Base64.valueOf("", 221));
		int destCount = 0;
		for (TranscoderStreamDestination destination : getDestinations())
		{
			if (destCount > 0)
				buf.append(FileChunk.getChars(1539, "/$"));
			buf.append(destination.toString());
			destCount++;
		}
		buf.append("}");
		return buf.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
