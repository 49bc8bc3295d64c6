package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordNotify 
{
	/**
	 * Called when a new segment has started.
	 * 
	 * @param recorder object
	 */
	public void onSegmentStart(ILiveStreamRecord recorder);
	/**
	 * Called when a segment has ended.
	 * 
	 * @param recorder object
	 */
	public void onSegmentEnd(ILiveStreamRecord recorder);
}
