/*
 * Adapts an RTMP response message to the HTTP response interface by passing each call on to it.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage response = null;

	public HTTPResponse(RtmpResponseMessage response)
	{
		this.response = response;
		// Switches the message to HTTP headers as soon as it is wrapped, before any header is set
		// through this class.
		response.initHeadersHTTP();
	}

	public OutputStream getOutputStream()
	{
		return response.getOutputStream();
	}

	public void setHeader(String headerName, String headerValue)
	{
		response.setHeader(headerName, headerValue);
	}

	public void removeHeader(String headerName)
	{
		response.removeHeader(headerName);
	}

	public void setResponseCode(int rc)
	{
		response.setResponseCode(rc);
	}

	public int getHeaderSize()
	{
		return response.getHeaderSize();
	}
}
