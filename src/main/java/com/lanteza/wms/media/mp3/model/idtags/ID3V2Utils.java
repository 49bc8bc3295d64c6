package com.lanteza.wms.media.mp3.model.idtags;

// ID3v2 sync-safe integers: 7 value bits in each byte, the top bit always 0
public class ID3V2Utils
{
	/**
	 * Reads len bytes big-endian and keeps only the low 7 bits of each. For example, bytes 0x01
	 * 0x7F give 255.
	 */
	public static int byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buf[offset + i] & 0x7f);
		return value;
	}

	/**
	 * Writes the low 7*len bits, with the last byte least significant. Any higher bits are
	 * dropped.
	 */
	public static void intToByteArraySafeSync(int value, byte[] buf, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
