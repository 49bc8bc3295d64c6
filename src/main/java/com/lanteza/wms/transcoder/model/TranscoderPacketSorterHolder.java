package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * An encoded packet (FLV tag body in fragments) of one destination waiting in the packet sorter.
 * packetType: 8 audio, 9 video, 18 data.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	/**
	 * A packetType other than these three is dropped at flush.
	 */
	public int packetType = 0;
	public long packetTimecode = 0;
	/**
	 * Creation time; the sorter releases the packet after bufferSize ms even when its timecode is
	 * not yet far enough behind.
	 */
	public long systime = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.systime = System.currentTimeMillis();
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}
}
