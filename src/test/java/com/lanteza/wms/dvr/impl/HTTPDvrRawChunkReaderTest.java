/*
 * Checks that init on the raw chunk reader sends the URL's path together with its query string,
 * judged by the first request the local server received.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.impl.HTTPDvrByteReaderTest.LocalServer;

import org.junit.Test;

// the DVR raw chunk reader against a local server on 127.0.0.1
public class HTTPDvrRawChunkReaderTest
{
	@Test
	public void queryOfTheUrlIsRequested() throws Exception
	{
		// The answer is a status line and an empty header, with no body.
		LocalServer server = new LocalServer(new String[] {"HTTP/1.1 200 OK\r\n\r\n"});
		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();

		reader.init(null, "http://127.0.0.1:" + server.getPort() + "/chunk?id=7");
		reader.close();

		String request = server.requests.get(0);
		assertTrue(request, request.contains("/chunk?id=7"));
	}
}
