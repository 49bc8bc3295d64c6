package com.lanteza.util;

/** Writes big endian bit fields into a byte array. */
public class BitWriter
{
	private byte[] buffer;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the low bits of value, highest bit first; putInt(3, 5) at bit 0 gives 0xA0.
	 */
	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int mask = 0x80 >> (bitPos & 0x07);
			if (((value >> i) & 0x01) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			bitPos++;
		}
	}
}
