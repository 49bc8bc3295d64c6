/*
 * Keeps one bit position within a window of the byte array. getBit reads the bit there, most
 * significant first, and every other read builds on it. Past the window's end each bit reads as 0
 * while the position still advances, so remaining can go negative.
 */
package com.lanteza.util;

/** Reads big endian bit fields from a byte array, bit by bit. */
public class BitReader implements IBitReader
{
	private byte[] buffer;
	private int offset;
	private int length;
	private int bitPos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int offset)
	{
		this(buffer, offset, buffer.length - offset);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	public int getBit()
	{
		if (bitPos >= length * 8)
		{
			bitPos++;
			return 0;
		}
		// bitPos >> 3 picks the byte and 7 - (bitPos & 7) picks the shift; at bitPos 10 that is
		// byte 1, shift 5.
		int b = (buffer[offset + (bitPos >> 3)] >> (7 - (bitPos & 0x07))) & 0x01;
		bitPos++;
		return b;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Two's complement sign extension: 4 bits reading 0b1100 (12) have the top bit set, so 12
		// - 16 gives -4; a 32-bit read already carries its sign.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	public int peekInt(int bits)
	{
		int pos = bitPos;
		int value = getInt(bits);
		bitPos = pos;
		return value;
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int remaining()
	{
		return length * 8 - bitPos;
	}

	public int count()
	{
		return bitPos;
	}
}
