package com.lanteza.util;

/** Entries read from the file a window at a time, or all into memory once generateIndex is called. */
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	private long[] index = null;

	public void allocateBuffer()
	{
		data = new byte[Math.min(Math.max(bufferSize, entrySize), totalSize)];
		bufferLen = 0;
	}

	public void generateIndex()
	{
		int count = getCount();
		long[] values = new long[count];
		for (int i = 0; i < count; i++)
			values[i] = readValue(i, 0);
		// Assigned only once filled, so get sees either no index or a complete one.
		index = values;
	}

	public long get(int i)
	{
		long[] values = index;
		if (values != null)
			return values[i];
		return readValue(i, 0);
	}
}
