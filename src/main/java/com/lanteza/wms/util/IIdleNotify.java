/*
 * Callback given the current time; IdleWorkersUtil registers these as idle clients.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long currentTime);
}
