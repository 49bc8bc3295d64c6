package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// the data tracks of a live packetizer, guarded by its manifest lock
public class SmoothStreamingDataTracks
{
	/**
	 * The packetizer's manifest lock, held by reference and not created here.
	 */
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
