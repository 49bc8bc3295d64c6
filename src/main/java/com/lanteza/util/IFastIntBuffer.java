/*
 * Contract met by FastIntBuffer and FastIntDirect: set the name, sizes and reader, call
 * allocateBuffer or setData, then read fields of fixed size entries by index with get.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastIntBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	public void setData(byte[] data);

	public int getCount();

	public int get(int index, int field);
}
