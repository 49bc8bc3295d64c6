package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.Locale;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// an HTTP streamer request read from the message that the decoder fills (its header names are hidden strings, so the
// message is filled here as the decoder would fill it)
public class HTTPStreamerRequestTest
{
	static RtmpRequestMessage message(String request)
	{
		byte[] bytes = request.getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "streamertest", 32, false);
		message.setBody(ByteBuffer.wrap(bytes));
		message.setHeaderLength(bytes.length);
		message.setContentLength(0);
		message.setPath(request.split(" ")[1].substring(1));
		return message;
	}

	@Test
	public void pathIsTheMessagePath()
	{
		HTTPStreamerRequest request = new HTTPStreamerRequest(message("GET /live/myStream/playlist.m3u8 HTTP/1.1\r\nHost: localhost\r\n\r\n"));

		assertEquals("live/myStream/playlist.m3u8", request.getPath());
	}

	@Test
	public void localeIsThePreferredLanguageOfAcceptLanguage()
	{
		assertEquals(new Locale("da"), withAcceptLanguage("da, en-GB;q=0.8, en;q=0.7").getLocale());
	}

	// a request whose Accept-Language header has the value (the header's name is a hidden string, so the request
	// answers it under any name)
	private static HTTPStreamerRequest withAcceptLanguage(final String value)
	{
		return new HTTPStreamerRequest(message("GET /live/myStream/playlist.m3u8 HTTP/1.1\r\nHost: localhost\r\n\r\n"))
		{
			@Override
			public String getHeader(String name)
			{
				return value;
			}
		};
	}
}
