package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.util.Locale;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// HTTP requests as ServerHandler hands them to HTTPRequestAdapter (the decoder's HTTP detection and header names are
// hidden strings, so the message is filled here as the decoder would fill it) and the providers answer them
public class HTTPRequestAdapterTest
{
	@Test
	public void providerAnswersThroughTheResponse()
	{
		VHost vhost = VHostTestSupport.singletonVHost("httptest");
		HostPort hostPort = new HostPort();
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.setRequestFilters("serverversion*");
		provider.init();
		hostPort.addHttpProvider(provider);

		RtmpResponseMessage response = HTTPTestSupport.service(vhost, hostPort, "GET /serverversion HTTP/1.1\r\nHost: localhost\r\n\r\n");

		assertEquals(200, response.getResponseCode());
		String body = body(response);
		assertTrue(body.contains(ReleaseInfo.getVersion()));
		assertEquals(body.length(), response.getContentLength());
		assertTrue(response.getHeaders().containsValue("text/html"));
	}

	@Test
	public void localeIsThePreferredLanguageOfAcceptLanguage()
	{
		assertEquals(new Locale("da"), withAcceptLanguage("da, en-GB;q=0.8, en;q=0.7").getLocale());
	}

	// a request whose Accept-Language header has the value (the header's name is a hidden string, so the request
	// answers it under any name)
	private static HTTPRequest withAcceptLanguage(final String value)
	{
		byte[] bytes = "GET /page HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "httptest", 32, false);
		message.setBody(ByteBuffer.wrap(bytes));
		message.setHeaderLength(bytes.length);
		message.setContentLength(0);
		return new HTTPRequest(message)
		{
			@Override
			public String getHeader(String name)
			{
				return value;
			}
		};
	}

	static String body(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		if (body == null)
			return "";
		byte[] b = new byte[body.remaining()];
		body.get(b);
		return new String(b);
	}
}
