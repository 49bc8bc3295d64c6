/*
 * Reads and writes the AMF3 variable-length 29-bit integer and AMF3 strings, the pieces the AMF3
 * branches of the AMFData classes build on.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AMF3Utils
{
	public static int deserializeInt(ByteBuffer rb)
	{
		// Up to three bytes give 7 bits each while their high bit is set, and a fourth byte gives
		// a full 8 bits; for example, 0x82 0x2C decodes to 2<<7 | 0x2C = 300.
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = rb.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (rb.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Only the low 29 bits are kept, so -1 goes out as 0x1FFFFFFF in four bytes.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	public static String deserializeString(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize)
	{
		int header = deserializeInt(rb);
		// Low bit 0 means a reference to an earlier string at index header>>1; otherwise header>>1
		// is the UTF-8 byte length.
		if ((header & 0x01) == 0)
			return contextDeserialize.getString(header >> 1);

		int len = header >> 1;
		// Empty strings are never added to the table, as writeString in the serialize context
		// never indexes them, so indices on both sides stay aligned.
		if (len == 0)
			return "";

		byte[] buff = new byte[len];
		rb.get(buff);
		String value = new String(buff, StandardCharsets.UTF_8);
		contextDeserialize.addString(value);
		return value;
	}
}
