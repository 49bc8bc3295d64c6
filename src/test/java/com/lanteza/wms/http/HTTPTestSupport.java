package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import org.apache.mina.common.ByteBuffer;

public class HTTPTestSupport
{
	// an HTTP request as ServerHandler hands it to HTTPRequestAdapter (the decoder's HTTP detection and header names are
	// hidden strings, so the message is filled here as the decoder would fill it), and the response the providers fill
	public static RtmpResponseMessage service(VHost vhost, HostPort hostPort, String request)
	{
		byte[] bytes = request.getBytes();
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhost.getName(), 32, false);
		message.setBody(ByteBuffer.wrap(bytes));
		// The whole request counts as header, with no content after it.
		message.setHeaderLength(bytes.length);
		message.setContentLength(0);
		// This is the second token of the request line without its slash: "GET /serverversion
		// HTTP/1.1" gives "serverversion".
		message.setPath(request.split(" ")[1].substring(1));
		message.setHostPort(hostPort);
		message.setVHost(vhost);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		HTTPRequestAdapter.service(message, response);
		return response;
	}
}
