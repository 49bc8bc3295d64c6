/*
 * Sequential reads over one range of a caller's byte array: the cursor starts at start, each read
 * moves it forward, and setPosition may move it anywhere. The end is clamped to the array length,
 * while start is used as given.
 */
package com.lanteza.wms.mediareader.webm.util;

// reads EBML data from a byte range of a buffer
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.end = Math.min(end, buffer.length);
		this.position = start;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	public int readByte()
	{
		if (position >= end)
			throw new ArrayIndexOutOfBoundsException(position);
		return buffer[position++] & 0xff;
	}

	public byte[] readBytes(int len)
	{
		// A negative length, or one that runs past end, throws before any copy and leaves position
		// where it was.
		if (len < 0 || position + len > end)
			throw new ArrayIndexOutOfBoundsException(position + len);
		byte[] bytes = new byte[len];
		System.arraycopy(buffer, position, bytes, 0, len);
		position += len;
		return bytes;
	}
}
