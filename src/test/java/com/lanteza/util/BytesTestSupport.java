/*
 * Test helpers: bytes keeps the low 8 bits of each int, so 0xFF and -1 give the same byte, and
 * concat joins arrays in argument order.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;

// byte arrays built in tests
public class BytesTestSupport
{
	public static byte[] bytes(int... values)
	{
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte)values[i];
		return result;
	}

	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
