/*
 * Holds a received buffer, its size, a receive chunk size and a list, all set once in the
 * constructor; only the buffer and size have getters.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// a block of received bytes queued for a client's worker
public class RequestData
{
	private ByteBuffer buffer = null;
	private int size = 0;
	private int receiveChunkSize = 0;
	private List reqAMFObjs = null;

	public RequestData(ByteBuffer buffer, int size, int receiveChunkSize, List reqAMFObjs)
	{
		this.buffer = buffer;
		this.size = size;
		this.receiveChunkSize = receiveChunkSize;
		this.reqAMFObjs = reqAMFObjs;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getSize()
	{
		return size;
	}
}
