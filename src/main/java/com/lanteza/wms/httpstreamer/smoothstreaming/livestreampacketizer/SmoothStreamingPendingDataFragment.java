package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// a data track fragment while it waits for its read ahead fragments; times in 100ns units
public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 marks a start time not yet set, since a start at time zero is valid
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;

	public SmoothStreamingPendingDataFragment()
	{
	}
}
