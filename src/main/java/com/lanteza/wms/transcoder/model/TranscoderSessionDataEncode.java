package com.lanteza.wms.transcoder.model;

/**
 * State of one data encode of a transcoding session.
 */
public class TranscoderSessionDataEncode
{
	private Object lock = new Object();

	/**
	 * This setter is not synchronized. Set the lock before the encode is shared between threads.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
