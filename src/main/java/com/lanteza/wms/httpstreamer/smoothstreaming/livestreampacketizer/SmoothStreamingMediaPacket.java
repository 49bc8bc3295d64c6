/*
 * One media sample for MP4 fragment building: type, timecode, composition offset, frame type, and
 * its bytes as a packet fragment list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

// one sample of a fragment: type (8 audio, 9 video, 18 data), timecode and composition offset in 100ns units
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private int ctts = 0;
	private int frameType = 0;
	/**
	 * Starts as an empty list. setFragmentList replaces it, and a null passed there makes getSize
	 * throw a NullPointerException.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public SmoothStreamingMediaPacket()
	{
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		// Delegates to the held list, so parts added through getFragmentList after the fact are
		// counted.
		return fragmentList.size();
	}
}
