/*
 * Static helpers that convert between integers and byte arrays in big or little endian order, and
 * between bytes and hex or Latin-1 text, plus a prefix test. Every integer conversion funnels into
 * longToByteArray or byteArrayToLong; the int and short variants cast around them.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	/**
	 * The 62 ASCII letters and digits, upper case first.
	 */
	public static final char[] alphas = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	/**
	 * Lower case hex digits indexed by nibble value.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static int getUnsignedShort(ByteBuffer rb)
	{
		// Reads two bytes at the buffer's position in its byte order and masks to 0..65535, so
		// 0xFFFF reads as 65535, not -1.
		return rb.getShort() & 0xFFFF;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		intToByteArray(value, buf, 0, len);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		intToByteArray(value, buf, offset, len, false);
	}

	/** Writes the low len bytes of value, big endian, or little endian when reverse is set. */
	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean reverse)
	{
		// The int widens to long with sign extension, so with len above 4 a negative value fills
		// the extra high bytes with 0xFF.
		longToByteArray(value, buf, offset, len, reverse);
	}

	public static byte[] longToByteArray(long value)
	{
		byte[] buf = new byte[8];
		longToByteArray(value, buf, 0, 8);
		return buf;
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean reverse)
	{
		for (int i = 0; i < len; i++)
		{
			// Big endian puts the most significant of the len low bytes first: 0x0102 with len 2
			// gives {0x01, 0x02}, and reverse gives {0x02, 0x01}.
			int shift = reverse ? (8 * i) : (8 * (len - 1 - i));
			buf[offset + i] = (byte) (0xFF & (value >> shift));
		}
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return byteArrayToInt(buf, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean reverse)
	{
		// The cast keeps the low 32 bits: FF FF FF FF reads as -1 here, though byteArrayToLong
		// gives 4294967295.
		return (int) byteArrayToLong(buf, offset, len, reverse);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		// The cast keeps the low 16 bits, so FF FF reads as -1.
		return (short) byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	/** Reads len bytes as an unsigned value, big endian, or little endian when reverse is set. */
	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean reverse)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Reverse walks from the last byte to the first, so the last byte ends up most
			// significant: {0x01, 0x02} reads 0x0102, or 0x0201 reversed.
			int index = reverse ? (offset + len - 1 - i) : (offset + i);
			// The 0xFF mask stops a negative byte from sign extending; only with len 8 can the top
			// byte's high bit make the result negative.
			value = (value << 8) | (buf[index] & 0xFF);
		}
		return value;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char of the same value, 0..255, so no byte is lost or
		// replaced.
		return new String(buf, offset, len, StandardCharsets.ISO_8859_1);
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// A null on either side, or a prefix longer than buf, gives false; an empty prefix gives
		// true.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// High nibble, then low; the & 0x0F drops the sign bits a negative byte brings when
			// shifted, so byte 0xA5 gives "a5".
			sb.append(HEX[(buf[i] >> 4) & 0x0F]);
			sb.append(HEX[buf[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd length drops the last character; upper and lower case digits both decode.
		int len = str.length() / 2;
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++)
			buf[i] = (byte) ((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return buf;
	}
}
