/*
 * One parsed HTTP request of the command interface: method, path, protocol, headers, query
 * parameters, an optional body and the MINA session it came in on. The constructor splits the
 * query off the path and decodes it right away. The command interface decoder adds the headers and
 * the body afterwards.
 */
package com.lanteza.wms.server;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String method = null;
	private String path = null;
	private String protocolStr = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	private byte[] body = null;
	private IoSession ioSession = null;

	public CommandInterfaceRequestMessage(String method, String path, String protocolStr)
	{
		this.method = method;
		this.path = path;
		this.protocolStr = protocolStr;

		// Only the text after the first '?' is parsed; path keeps the query, so getPath returns
		// for example /cmd?a=1 unchanged.
		int pos = path.indexOf('?');
		if (pos >= 0)
			parseQuery(path.substring(pos + 1));
	}

	private final void parseQuery(String query)
	{
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			// Empty pairs from && or from a trailing & are skipped. A pair without '=' gets the
			// value "", so ?flag gives flag -> "", and a repeated name keeps its last value.
			if (pairs[i].length() == 0)
				continue;
			int pos = pairs[i].indexOf('=');
			String name = pos >= 0 ? pairs[i].substring(0, pos) : pairs[i];
			String value = pos >= 0 ? pairs[i].substring(pos + 1) : "";
			// If decoding fails, for example on a bad %-escape, the raw text is kept. If the name
			// decodes and the value fails, the name stays decoded and the value stays raw.
			try
			{
				name = URLDecoder.decode(name, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			}
			catch (Exception e)
			{
			}
			queryParams.put(name, value);
		}
	}

	public void addHeader(String name, String value)
	{
		// Names are lower-cased here and in getHeader, so lookups ignore case; a repeated header
		// keeps its last value.
		headers.put(name.toLowerCase(), value);
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public String getQueryParam(String name)
	{
		return queryParams.get(name);
	}

	public String getMethod()
	{
		return method;
	}

	public String getPath()
	{
		return path;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public long getContentLength()
	{
		// The body's length, or 0 when there is no body.
		return body == null ? 0 : body.length;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
}
