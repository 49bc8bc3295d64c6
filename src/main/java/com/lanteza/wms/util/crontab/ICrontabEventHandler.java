/*
 * Called from a CrontabEvent's own thread, outside its lock, with that event passed in.
 */
package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent crontabEvent);
}
