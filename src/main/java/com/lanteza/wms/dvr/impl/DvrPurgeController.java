/*
 * Purge controller that takes all its purge behavior from DvrPurgeControllerBase and only adds a
 * toString. That toString reports a fixed label, the window size, the current DVR time, the DVR
 * time of the last purge, and the last and next purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase 
{
	private final static Object purgeLabel = FileChunk.getChars(611 / 113, "");
	
	public DvrPurgeController()
	{
		super();
	}
	
	@Override
	public void init(IDvrStreamStore store)
	{
		super.init(store);
	}
	
	@Override
	public String toString()
	{
		String str = String.format(FileChunk.getChars(-56 - 15, ""), purgeLabel, super.dvrWindowSize, super.currentDvrTime, super.lastDvrTimePurgeOccurred, super.lastPurgeTime, super.nextPurgeTime);
		return str;
	}
	
}
