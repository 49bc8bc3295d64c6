/*
 * Holds one index item of an H.264 Cupertino file: its index, start and stop timecodes, its first
 * and last video sample numbers and its encryption info. These are plain fields set by setters
 * with no check, so a stop before start is kept as given.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	/**
	 * Only setIndex writes it; there is no getter here.
	 */
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Numbers of the first and last video samples the item covers; both are 0 until set.
	 */
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	/**
	 * Null until set, so callers must allow for an item without encryption info.
	 */
	private CupertinoEncInfo encInfo = null;

	public HTTPStreamerCupertinoIndexItemH264()
	{
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
