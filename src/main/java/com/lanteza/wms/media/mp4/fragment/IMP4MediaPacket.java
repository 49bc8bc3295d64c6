package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

// a media sample written into an MP4 fragment
public interface IMP4MediaPacket
{
	public long getTimecode();
	public int getSize();
	/**
	 * The writer stores this value as the sample's composition time offset.
	 */
	public int getCTTS();
	public int getFrameType();
	public PacketFragmentList getFragmentList();
}
