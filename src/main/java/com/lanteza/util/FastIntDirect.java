/*
 * allocateBuffer reads the whole table from the reader, or zero-fills it when there is none; get
 * narrows readValue to int.
 */
package com.lanteza.util;

/** Entries held whole in memory. */
public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public void allocateBuffer()
	{
		if (reader != null)
			readWindow(0, totalSize);
		else
			setData(new byte[totalSize]);
	}

	public int get(int index, int field)
	{
		return (int) readValue(index, field);
	}
}
