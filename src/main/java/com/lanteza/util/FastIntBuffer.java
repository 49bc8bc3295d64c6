package com.lanteza.util;

/** Entries read from the file a window at a time. */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public void allocateBuffer()
	{
		data = new byte[Math.min(Math.max(bufferSize, entrySize), totalSize)];
		// A bufferLen of 0 makes the first get load a window.
		bufferLen = 0;
	}

	public int get(int index, int field)
	{
		return (int) readValue(index, field);
	}
}
