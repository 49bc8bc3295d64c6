/*
 * Declares read access to an HTTP request's headers, method, raw bytes, query and parameters, and
 * to its remote address and server port.
 */
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public int getContentLength();
	public String getHeader(String name);
	public byte[] getHeaderBytes();
	public Map<String, String> getHeaderMap();
	public Set<String> getHeaderNames();
	public String getMethod();
	public byte[] getMsgBytes();
	public String getParameter(String name);
	/**
	 * A name can have several values, so each one maps to a list.
	 */
	public Map<String, List<String>> getParameterMap();
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public String getQueryString();
	public String getRemoteAddr();
	public int getServerPort();
	/**
	 * Reads parameters from the request body, URL-decoding them when decodeURL is true.
	 */
	public void parseBodyForParams(boolean decodeURL);
}
