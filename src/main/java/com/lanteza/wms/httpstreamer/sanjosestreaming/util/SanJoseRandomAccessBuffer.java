/*
 * A growable in-memory byte buffer with a write position. Bytes are written at the position, and
 * writeAtomSize fills in a 4-byte size at an earlier offset. close trims the backing array, and
 * toArray copies out exactly the bytes written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		// A size of zero or less starts the buffer at 32 bytes.
		buffer = new byte[size > 0 ? size : 32];
	}

	private final void ensureCapacity(int needed)
	{
		if (needed > buffer.length)
		{
			// Grows to the larger of the need and double the current size, so a 32-byte buffer
			// needing 33 becomes 64. Only the first length bytes are carried over.
			byte[] newBuffer = new byte[Math.max(needed, buffer.length << 1)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return position;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(b, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	// box size: the bytes from the box start up to the current position, as 4 bytes big-endian at the box start
	public void writeAtomSize(long atomPosition)
	{
		int pos = (int)atomPosition;
		ensureCapacity(pos + 4);
		// With the box starting at 100 and the position at 140, this writes 40 at offset 100; the
		// write position does not move.
		BufferUtils.longToByteArray(position - pos, buffer, pos, 4);
		if (pos + 4 > length)
			length = pos + 4;
	}

	public void close()
	{
		// Shrinks the backing array to exactly length; any later write grows it again.
		if (buffer.length != length)
		{
			byte[] newBuffer = new byte[length];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public byte[] toArray()
	{
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}
}
