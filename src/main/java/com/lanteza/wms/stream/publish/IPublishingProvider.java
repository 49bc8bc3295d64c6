/*
 * A source that plays into a Publisher and can be closed, with setters for a duration and a
 * real-time start time.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);

	public void close();

	public void setDuration(long duration);

	public void setRealTimeStartTime(long startTime);
}
