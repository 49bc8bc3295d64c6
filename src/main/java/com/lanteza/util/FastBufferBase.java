/*
 * Callers set the sizes, reader and start position, allocate, then read values by entry index and
 * field. readValue works out the byte offset and, when the value lies outside the current window,
 * reloads a window that starts on that entry's boundary, then decodes the bytes with BufferUtils.
 * setData instead installs a whole in-memory table as one window covering everything. data,
 * bufferStart and bufferLen are shared state that each reload replaces.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A table of fixed size entries, each of one or more big endian values of dataSize bytes. The bytes
 * are held whole in memory, or read from the reader a window of bufferSize bytes at a time.
 */
public abstract class FastBufferBase
{
	protected String name = "";
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 64 * 1024;
	protected IRandomAccessReader reader = null;
	/**
	 * Byte offset in the reader where the table starts; window positions are relative to it.
	 */
	protected long readerStartPos = 0;
	/**
	 * Table size in bytes; readValue checks every read against it.
	 */
	protected int totalSize = 0;
	protected byte[] data = null;
	/**
	 * Table offset and byte count of the bytes currently held in data.
	 */
	protected long bufferStart = 0;
	protected int bufferLen = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.readerStartPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
		this.bufferStart = 0;
		this.bufferLen = data.length;
	}

	public int getCount()
	{
		// Integer division drops a trailing partial entry: 10 bytes at 4 per entry give 2.
		return entrySize > 0 ? totalSize / entrySize : 0;
	}

	protected void readWindow(long start, int len)
	{
		// Reuses the array when it is big enough, otherwise replaces it.
		if (data == null || data.length < len)
			data = new byte[len];
		int read = 0;
		// Holding the reader's lock keeps the seek and the reads after it together when other code
		// shares the reader.
		synchronized (reader)
		{
			reader.seek(readerStartPos + start);
			while (read < len)
			{
				int count = reader.read(data, read, len - read);
				// A zero or negative count ends the loop, leaving bufferLen below len and a
				// warning logged.
				if (count <= 0)
					break;
				read += count;
			}
		}
		if (read < len)
			WMSLoggerFactory.getLogger(FastBufferBase.class).warn("FastBufferBase.readWindow[" + name + "]: short read: " + read + "/" + len);
		bufferStart = start;
		bufferLen = read;
	}

	protected long readValue(int index, int field)
	{
		// Example: entrySize 8, dataSize 4, index 3, field 1 gives 3*8 + 4 = 28; long math avoids
		// int overflow on large indexes.
		long pos = (long) index * entrySize + (long) field * dataSize;
		if (pos < 0 || pos + dataSize > totalSize)
			throw new IndexOutOfBoundsException(name + ": " + index);
		if (pos < bufferStart || pos + dataSize > bufferStart + bufferLen)
		{
			// The window starts on the entry boundary (pos 28 with entrySize 8 starts at 24) and
			// is bufferSize long, but at least one entry and no more than the bytes left.
			long start = pos - (pos % entrySize);
			readWindow(start, (int) Math.min(Math.max(bufferSize, entrySize), totalSize - start));
		}
		// Decoded big endian as unsigned, dataSize bytes wide.
		return BufferUtils.byteArrayToLong(data, (int) (pos - bufferStart), dataSize);
	}
}
