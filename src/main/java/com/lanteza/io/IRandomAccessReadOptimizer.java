/*
 * Contract that takes a reader, buffer size and context, collects read requests aimed at caller
 * buffers, and flushes them.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);

	public void setBufferSize(int bufferSize);

	public void setContextStr(String contextStr);

	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset);

	public void flushReads();
}
