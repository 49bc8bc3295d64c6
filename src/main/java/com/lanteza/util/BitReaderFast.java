/*
 * Reads the same big endian bit fields as BitReader, but peekInt takes as many bits as remain in
 * the current byte per step instead of one. getInt peeks and then advances. Bytes past length read
 * as 0.
 */
package com.lanteza.util;

/** Reads big endian bit fields from a byte array a byte at a time. */
public class BitReaderFast implements IBitReader
{
	private byte[] buffer;
	private int offset;
	private int length;
	private int bitPos = 0;

	public BitReaderFast(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		bitPos += bits;
		return value;
	}

	public int peekInt(int bits)
	{
		long value = 0;
		int pos = bitPos;
		int left = bits;
		while (left > 0)
		{
			int byteIndex = pos >> 3;
			int b = byteIndex < length ? (buffer[offset + byteIndex] & 0xFF) : 0;
			int bitInByte = pos & 0x07;
			int take = Math.min(8 - bitInByte, left);
			// Example: at pos 5 asking for 6 bits, the first step takes 3 bits with shift 0 and
			// mask 7; the next byte then gives its top 3 bits with shift 5.
			int part = (b >> (8 - bitInByte - take)) & ((1 << take) - 1);
			value = (value << take) | part;
			pos += take;
			left -= take;
		}
		return (int) value;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return length * 8 - bitPos;
	}
}
