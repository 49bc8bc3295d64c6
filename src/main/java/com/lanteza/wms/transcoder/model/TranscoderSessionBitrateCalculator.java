/*
 * handlePacket is fed source packets until they span MEASURE_DURATION of timecode, or until
 * setCalculating(false) is called. Either switch from calculating to done runs
 * resolveBitratePlaceholders once, outside the lock. init supplies the stream and the transcoder;
 * without it, resolution returns without changing anything.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

/**
 * Measures the source's audio and video bitrates over the first seconds of media when the stream does not
 * tell them. When done, destination bitrates that the template gives as TranscoderStream.AUDIOBITRATE_PLACEHOLDER
 * or VIDEOBITRATE_PLACEHOLDER get the source's bitrate.
 */
public class TranscoderSessionBitrateCalculator
{
	/**
	 * Span of packet timecodes, in ms, that a measurement needs.
	 */
	public static final long MEASURE_DURATION = 5000;

	private Object lock = new Object();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	private boolean calculating = true;
	private long startTimecode = -1;
	private long lastTimecode = -1;
	private long videoBytes = 0;
	private long audioBytes = 0;
	private long videoBitrate = 0;
	private long audioBitrate = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized(lock)
		{
			this.liveStreamTranscoder = liveStreamTranscoder;
			this.transcoderStream = transcoderStream;
			// The last computed bitrates are not reset and stay readable until a new measurement
			// finishes.
			calculating = true;
			startTimecode = -1;
			lastTimecode = -1;
			videoBytes = 0;
			audioBytes = 0;
		}
	}

	public boolean isCalculating()
	{
		synchronized(lock)
		{
			return calculating;
		}
	}

	public void setCalculating(boolean calculating)
	{
		boolean done = false;
		synchronized(lock)
		{
			// Resolution runs only on a switch from true to false, so repeated false calls resolve
			// once.
			done = this.calculating && !calculating;
			this.calculating = calculating;
		}
		if (done)
			resolveBitratePlaceholders();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		boolean done = false;
		synchronized(lock)
		{
			if (!calculating)
				return;

			int type = amfPacket.getType();
			// Neither the bytes nor the timecodes of data packets count.
			if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
				return;

			long timecode = amfPacket.getAbsTimecode();
			// The start tracks the smallest timecode and the last tracks the largest, so
			// out-of-order packets still give the full span.
			if (startTimecode < 0 || timecode < startTimecode)
				startTimecode = timecode;
			if (timecode > lastTimecode)
				lastTimecode = timecode;

			if (type == IVHost.CONTENTTYPE_VIDEO)
				videoBytes += amfPacket.getSize();
			else
				audioBytes += amfPacket.getSize();

			long duration = lastTimecode - startTimecode;
			if (duration >= MEASURE_DURATION)
			{
				// Bits per second: 1,250,000 video bytes over 5000 ms gives 1,250,000*8*1000/5000
				// = 2,000,000. The duration is at least 5000 here, so there is no division by
				// zero.
				videoBitrate = (videoBytes * 8L * 1000L) / duration;
				audioBitrate = (audioBytes * 8L * 1000L) / duration;
				calculating = false;
				done = true;
			}
		}
		if (done)
			resolveBitratePlaceholders();
	}

	public long getVideoBitrate()
	{
		synchronized(lock)
		{
			return videoBitrate;
		}
	}

	public long getAudioBitrate()
	{
		synchronized(lock)
		{
			return audioBitrate;
		}
	}

	private void resolveBitratePlaceholders()
	{
		if (transcoderStream == null || liveStreamTranscoder == null)
			return;

		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		// A bitrate the session already knows wins over the measured one.
		long sourceVideoBitrate = session.isSourceVideoBitrateAvailable() ? session.getSourceVideoBitrate() : getVideoBitrate();
		long sourceAudioBitrate = session.isSourceAudioBitrateAvailable() ? session.getSourceAudioBitrate() : getAudioBitrate();

		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			// Both placeholders are substituted in the video and the audio part alike, so either
			// part may refer to either source bitrate.
			resolveBitrate(destination.getVideo(), sourceVideoBitrate, sourceAudioBitrate);
			resolveBitrate(destination.getAudio(), sourceVideoBitrate, sourceAudioBitrate);
		}
	}

	private void resolveBitrate(TranscoderStreamDestinationBase part, long sourceVideoBitrate, long sourceAudioBitrate)
	{
		if (part == null || part.getBitrateStr() == null)
			return;
		// After substitution the text must be a plain integer. Anything else makes parseLong
		// throw, and the part keeps its earlier bitrate.
		String expr = part.getBitrateStr().replace(TranscoderStream.VIDEOBITRATE_PLACEHOLDER, "" + sourceVideoBitrate).replace(TranscoderStream.AUDIOBITRATE_PLACEHOLDER, "" + sourceAudioBitrate).trim();
		try
		{
			part.setBitrate((int)Long.parseLong(expr));
		}
		catch (NumberFormatException e)
		{
		}
	}
}
