/*
 * Adapts an RTMP response message to the HTTP response interface. Every call forwards directly to
 * the wrapped message, and headers are read from that message's header map each time.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage response = null;
	public HTTPStreamerResponse(RtmpResponseMessage response)
	{
		this.response = response;
		// Header setup runs once when the wrapper is built, so callers start from the message's
		// minimal header set.
		response.initHeadersMinimal();
	}
	public OutputStream getOutputStream()
	{
		return response.getOutputStream();
	}
	public boolean containsHeader(String name)
	{
		return response.getHeaders().containsKey(name);
	}
	public void setHeader(String headerName, String headerValue) 
	{
		response.setHeader(headerName, headerValue);
	}
	public void removeHeader(String headerName)
	{
		response.removeHeader(headerName);
	}
	public void setIntHeader(String headerName, int headerValue) 
	{
		// Stores the int as its decimal string.
		response.setHeader(headerName, ""+headerValue);
	}
	public Map<String, String> getHeaders()
	{
		return response.getHeaders();
	}
	public String getHeader(String headerName)
	{
		return response.getHeaders().get(headerName);
	}
	public void setResponseCode(int rc)
	{
		response.setResponseCode(rc);
	}
	/**
	 * Returns 0 both when the header is absent and when its value is not an integer.
	 */
	public int getIntHeader(String headerName) 
	{
		try
		{
			String valueStr = response.getHeaders().get(headerName);
			if (valueStr==null)
				return 0;
			return Integer.parseInt(valueStr);
		}
		catch (Exception e) {}
		return 0;
	}
	public int getHeaderSize() 
	{
		return response.getHeaderSize();
	}
	public void setContentLength(long l) 
	{
		// Both length setters write the forced content length; the int form is widened to long.
		response.setForcedContentLength(l);
	}
	public void setProtocolStr(String p) 
	{
		response.setProtocolStr(p);
	}
	public void setSendHeader(boolean sendHeader) 
	{
		response.setSendHeader(sendHeader);
	}
	public boolean isSendHeader()
	{
		return response.isSendHeader();
	}
	public void setSendBody(boolean sendBody) 
	{
		response.setSendBody(sendBody);
	}
	public boolean isSendBody()
	{
		return response.isSendBody();
	}
	
	public void setForcedContentLength(int l)
	{
		response.setForcedContentLength(l);
	}
	public long getForcedContentLength()
	{
		return response.getForcedContentLength();
	}

}
