/*
 * Implements the play side of a stream by forwarding each IMediaStreamPlay call to the ILivePlayer
 * held in player. A subclass must set player before init, which records the parent stream and the
 * stream map and passes both to the player. Every method except init, getParent and
 * initLiveStreamRepeating dereferences player without a check.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	/**
	 * The stream this play handler belongs to; init also hands it to the player as the player's
	 * stream.
	 */
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
		// A missing player does not make init fail, but any later forwarding call will throw on
		// the null reference.
		if (player != null)
			player.init(parent, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Both packet-writing overloads return the player's int result unchanged; this one also passes
	 * involvedStream through.
	 */
	public int play(IMediaStream involvedStream, OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues)
	{
		return player.play(involvedStream, out, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, reportValues);
	}

	public int play(OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues)
	{
		return player.play(out, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, reportValues);
	}

	public boolean play(IMediaStream involvedStream)
	{
		return player.play(involvedStream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void reset(boolean resetAll)
	{
		player.reset(resetAll);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Does nothing: the packetizer and repeater names are ignored and the player is not told of
	 * them.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	/**
	 * length and size are whatever the player reports; NullLivePlayer reports zero for both.
	 */
	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
