/*
 * allocateBuffer loads the whole table from the reader, or zero-fills it when there is none;
 * generateIndex only allocates when nothing is loaded, and get reads field 0.
 */
package com.lanteza.util;

/** Entries held whole in memory. */
public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	public void allocateBuffer()
	{
		if (reader != null)
			readWindow(0, totalSize);
		else
			setData(new byte[totalSize]);
	}

	public void generateIndex()
	{
		if (data == null)
			allocateBuffer();
	}

	public long get(int index)
	{
		return readValue(index, 0);
	}
}
