/*
 * Declares the HTTP response calls for headers, the response code and the body output stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public int getHeaderSize();
	public OutputStream getOutputStream();
	public void removeHeader(String headerName);
	public void setHeader(String headerName, String headerValue);
	public void setResponseCode(int rc);
}
