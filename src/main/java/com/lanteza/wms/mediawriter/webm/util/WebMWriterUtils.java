package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

// writes EBML (Matroska/WebM) elements: id, variable length size, data
public class WebMWriterUtils
{
	// size field width used for master elements whose size is filled in when they are closed
	private static final int GROUP_SIZE_LENGTH = 8;

	/**
	 * One SecureRandom is shared by every caller of generateUUID.
	 */
	private static SecureRandom random = new SecureRandom();

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	/**
	 * len must not be negative. A zero length returns an empty array.
	 */
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// a track UID of zero is not allowed
		if (uuid.length > 0 && uuid[0] == 0)
			uuid[0] = 1;
		return uuid;
	}

	// the id bytes already carry their length marker
	private static void writeID(WebMWriterOutputStream stream, long id)
	{
		int len = 1;
		while (len < 4 && (id >> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			stream.write((int)((id >> (8 * i)) & 0xff));
	}

	/**
	 * The size is written big-endian into len bytes, then the length marker 0x80 >> (len - 1) is
	 * ORed into the first byte. For example, 500 in 2 bytes is 0x01 0xF4, marked as 0x41 0xF4. The
	 * size must fit in 7 * len bits.
	 */
	private static byte[] encodeSize(long size, int len)
	{
		byte[] bytes = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			bytes[i] = (byte)(size & 0xff);
			size >>= 8;
		}
		bytes[0] |= (byte)(0x80 >> (len - 1));
		return bytes;
	}

	// size as the shortest variable length integer that can hold it
	private static void writeSize(WebMWriterOutputStream stream, long size)
	{
		// The all-ones value at each width means unknown size, so a value that hits it moves up a
		// byte. For example, 126 is 0xFE, but 127 becomes 0x40 0x7F.
		int len = 1;
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		byte[] bytes = encodeSize(size, len);
		stream.write(bytes, 0, bytes.length);
	}

	private static void writeElement(WebMWriterOutputStream stream, long id, byte[] data)
	{
		writeID(stream, id);
		writeSize(stream, data.length);
		stream.write(data, 0, data.length);
	}

	// starts a master element of a given size (0xffffffffffffff is unknown size)
	public static void writeGroupStart(WebMWriterOutputStream stream, int id, long size)
	{
		// The mask reads the int id as an unsigned 32-bit value.
		writeID(stream, id & 0xffffffffL);
		// The size field is always 8 bytes wide. For example, 0xffffffffffffff encodes as 0x01
		// followed by seven 0xFF bytes.
		byte[] bytes = encodeSize(size, GROUP_SIZE_LENGTH);
		stream.write(bytes, 0, bytes.length);
	}

	// starts a master element whose size is written by popGroupStart
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream stream, int id)
	{
		// An 8-byte zero placeholder lets popGroupStart fill in the real size in place, without
		// moving child data already written.
		writeID(stream, id & 0xffffffffL);
		int sizePosition = stream.getPosition();
		byte[] bytes = encodeSize(0, GROUP_SIZE_LENGTH);
		stream.write(bytes, 0, bytes.length);
		return new WebMWriterGroupItem(sizePosition, stream.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream stream, WebMWriterGroupItem groupItem)
	{
		// The size counts only the child bytes from dataPosition to the current position, not the
		// id or the size field. Pop only after the last child is written; for example, data from
		// 0x20 to 0x50 gives 48.
		long size = stream.getPosition() - groupItem.getDataPosition();
		stream.writeAt(groupItem.getSizePosition(), encodeSize(size, GROUP_SIZE_LENGTH));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream stream, int id, int value)
	{
		// The mask keeps negative ints at four bytes at most. For example, -1 is written as 0xFF
		// 0xFF 0xFF 0xFF.
		writeUnsignedLong(stream, id, value & 0xffffffffL);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream stream, int id, long value)
	{
		// This uses the fewest big-endian bytes, with at least one. For example, 0 is 0x00 and 300
		// is 0x01 0x2C.
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		byte[] data = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			data[i] = (byte)(value & 0xff);
			value >>>= 8;
		}
		writeElement(stream, id & 0xffffffffL, data);
	}

	public static void writeDouble(WebMWriterOutputStream stream, int id, double value)
	{
		// A double is always written as its 8 IEEE 754 bytes, big-endian.
		long bits = Double.doubleToLongBits(value);
		byte[] data = new byte[8];
		for (int i = 7; i >= 0; i--)
		{
			data[i] = (byte)(bits & 0xff);
			bits >>>= 8;
		}
		writeElement(stream, id & 0xffffffffL, data);
	}

	public static void writeString(WebMWriterOutputStream stream, int id, String value) throws UnsupportedEncodingException
	{
		// The size field counts UTF-8 bytes, not characters. For example, "é" takes 2 bytes.
		writeElement(stream, id & 0xffffffffL, value.getBytes("UTF-8"));
	}

	public static void writeBytes(WebMWriterOutputStream stream, int id, byte[] value)
	{
		writeElement(stream, id & 0xffffffffL, value);
	}
}
