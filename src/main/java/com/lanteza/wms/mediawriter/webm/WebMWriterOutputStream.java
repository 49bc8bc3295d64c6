package com.lanteza.wms.mediawriter.webm;

// growable byte buffer that EBML elements are written into
public class WebMWriterOutputStream
{
	/**
	 * buffer.length is the capacity. length is the end of the furthest byte written or skipped
	 * over, and position can sit behind it after setPosition moves back.
	 */
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// A floor of 16 bytes keeps the doubling in ensureCapacity from starting at zero.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	public int getPosition()
	{
		return position;
	}

	// moves the write position; bytes in front of it stay part of the buffer
	public void setPosition(int position)
	{
		ensureCapacity(position);
		this.position = position;
		if (position > length)
			length = position;
	}

	private void ensureCapacity(int size)
	{
		if (size > buffer.length)
		{
			// Growth is at least double. For example, a 16-byte buffer that needs 20 becomes 32,
			// and one that needs 100 becomes 100. Only the first length bytes are carried over.
			byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(bytes, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	// writes over bytes already in the buffer without moving the write position
	public void writeAt(int pos, byte[] bytes)
	{
		// This neither grows the buffer nor changes length, so pos + bytes.length must already lie
		// inside the buffer.
		System.arraycopy(bytes, 0, buffer, pos, bytes.length);
	}

	// the written bytes: a copy of exactly their length or the internal buffer
	public byte[] getBuffer(boolean copy)
	{
		// With copy false the caller gets the backing array itself. It can be longer than length
		// and is replaced on the next growth.
		if (!copy)
			return buffer;
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);
		return result;
	}
}
