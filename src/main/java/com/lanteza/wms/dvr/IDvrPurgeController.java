/*
 * Declares a purge controller bound to one store by init, which tracks the current DVR time and
 * the time of the last purge.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);

	public long getCurrentTime();

	public long getLastPurgeTime();

	public void setCurrentDvrTime(long dvrTime);
}
