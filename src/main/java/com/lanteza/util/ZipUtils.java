/*
 * Compresses a byte array into one complete gzip stream held in memory.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 32);
		GZIPOutputStream gz = new GZIPOutputStream(bos);
		gz.write(data);
		// close() finishes the deflater and writes the gzip trailer; reading bos before it would
		// give truncated output.
		gz.close();
		return bos.toByteArray();
	}
}
