package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	/** A range response whose first read holds the header and body text with a blank line: the header ends at the first blank line. */
	@Test
	public void headerEndsAtTheFirstBlankLine() throws Exception
	{
		HTTPRandomAccessFile file = new HTTPRandomAccessFile();
		HTTPRandomAccessFile.SendResult result = file.new SendResult();
		Method parseHeader = HTTPRandomAccessFile.class.getDeclaredMethod("parseHeader", HTTPRandomAccessFile.SendResult.class, byte[].class, int.class, int.class, boolean.class);
		parseHeader.setAccessible(true);

		String header = "HTTP/1.1 206 Partial Content\r\n\r\n";
		byte[] response = (header + "line one\r\n\r\nline two").getBytes("US-ASCII");
		parseHeader.invoke(file, result, response, 0, response.length, false);
		assertTrue(result.gotHeader);
		assertEquals(header.length(), result.headerLength);
	}
}
