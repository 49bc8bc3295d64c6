/*
 * Fits an RTSP/RTP session into the IMediaStreamPlay interface by delegating to an RTPPlayer it
 * creates and owns. init supplies the parent stream, whose RTP stream the player reads through
 * getParent, so init must run before play. The RTMP-style play call passes on only the output
 * stream and report values. Each close, shutdown and reset variant resets the player the same way,
 * and the playback-control methods do nothing here.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// a play stream of an RTSP/RTP session; the RTP stream drives the playback
public class MediaStreamRTPPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * Built with this object so it can reach the parent's RTP stream.
	 */
	protected RTPPlayer rtpPlayer = new RTPPlayer(this);

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	/**
	 * The lower of the audio and video targets decides where live playback starts in RTPPlayer.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpPlayer.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpPlayer.setRTPTargetVideoPacketSeq(seq);
	}

	public int play(OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues)
	{
		// Returns the bytes the player wrote on this call.
		return rtpPlayer.play(out, reportValues);
	}

	// no RTMP client pulls this stream; the RTP session pushes it
	public boolean play()
	{
		return false;
	}

	public void close()
	{
		rtpPlayer.reset();
	}

	public void shutdown()
	{
		rtpPlayer.reset();
	}

	public void reset(boolean resetAll)
	{
		// Clears the same player state whatever resetAll is.
		rtpPlayer.reset();
	}

	public void resetNoLookup()
	{
		rtpPlayer.reset();
	}

	// the RTP session starts, pauses and seeks through its RTP stream
	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		// Duration of the parent's RTP stream with negatives clamped, e.g. -1 gives 0.0. It is
		// also 0.0 before init or without an RTP stream.
		return parent != null && parent.getRTPStream() != null ? Math.max(0.0, parent.getRTPStream().getDuration()) : 0.0;
	}

	public long size()
	{
		return 0;
	}
}
