package com.lanteza.wms.transcoder.model;

/**
 * Takes sorted packets of one destination from the packet sorter and hands them to the destination's publisher.
 */
public interface ITranscoderWorkerSorterSender
{
	/**
	 * The sorter's flush calls these by packet type and does not check the result.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder sorterPacketHolder);

	public boolean addAudio(TranscoderPacketSorterHolder sorterPacketHolder);

	public boolean addData(TranscoderPacketSorterHolder sorterPacketHolder);
}
