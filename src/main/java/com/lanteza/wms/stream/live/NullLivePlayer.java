/*
 * An ILivePlayer that plays nothing and only remembers the stream and stream map given to init.
 * The int play methods return 0, the boolean ones return false, and length and size return 0.
 * Every control method returns without any effect.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public class NullLivePlayer implements ILivePlayer
{
	/**
	 * Set by init but not read by any method in this class.
	 */
	protected IMediaStream stream = null;
	protected MediaStreamMap streams = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.stream = stream;
		this.streams = streams;
	}

	/**
	 * Returns 0 without writing anything to out or to the response objects.
	 */
	public int play(IMediaStream involvedStream, OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues)
	{
		return 0;
	}

	/**
	 * Both boolean play forms return false.
	 */
	public boolean play(IMediaStream involvedStream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void reset(boolean resetAll)
	{
	}

	public void resetNoLookup()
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

	public void shutdown()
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

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}
}
