/*
 * Fetches one remote chunk over HTTP. init joins the base URL and relative URI, splits out host,
 * port and path, and issues a HEAD request to record status, length and last-modified time. open
 * validates those values. read then fetches the body with HTTPDvrByteReader.readDirect and copies
 * out only the content bytes. The calls are expected in the order init, open, read, close.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;

	/**
	 * Port 80 is kept when the URL has no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	
	/**
	 * If HEAD returns nothing, these stay at status 200 and length -1. open then fails on the
	 * length check.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public void init(String baseUrl, String relativeUri)
	{
		this.baseUrl = baseUrl;
		this.url = relativeUri;
		// A null base means the relative URI must already be a full URL.
		if(this.baseUrl != null)
			this.url = this.baseUrl + "" + relativeUri;
		
		try
		{
			URL fullUrl = new URL(this.url);
			
			host = fullUrl.getHost();
			if(fullUrl.getPort() != -1)
				this.port = fullUrl.getPort();
			path = fullUrl.getPath();
			// The query string is reattached because URL.getPath omits it.
			if(fullUrl.getQuery() != null)
				path = path + "?" + fullUrl.getQuery(); 
			
			byteReader = new HTTPDvrByteReader(host, port);
			if(byteReader != null)
			{
				long info[] = byteReader.head(path);
				if(info != null)
				{
					statusCode = info[0];
					contentLength = info[1];
					lastModifiedTime = info[2];
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(1881, "") + e.toString());
		}
	}
	
	public void open() throws IOException
	{
		if(byteReader == null)
			throw new IOException(Base64.valueOf("", -100) + url);
		if(statusCode == 404)
			throw new IOException(FileChunk.getChars(4, "") + url);
		else if(statusCode < 200 || statusCode >=300)
			throw new IOException(FileChunk.getChars(-17, "") + statusCode + FileChunk.getChars(1161, "") + url);

		// Empty or unknown lengths are rejected, so read is only reached for a known, non-empty
		// body.
		if(contentLength <= 0)
			throw new IOException(Base64.valueOf("", 6) + contentLength + FileChunk.getChars(1525, "") + url);

		opened = true;
	}
	
	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if(byteReader != null)
			byteReader.close();
	}
	
	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}
	
	public long lastModified()
	{
		return lastModifiedTime;
	}
	
	public long length()
	{
		return contentLength;
	}
	
	public byte[] read()
	{
		byte[] data = null;
		
		if((int)contentLength > 0 && opened && byteReader != null)
		{
			HTTPByteReaderResult result = byteReader.readDirect(path);
			// The content must fit after the header. For example, a 1300-byte buffer with a
			// 300-byte header and 1000-byte content passes, and the copy starts at offset 300.
			if(result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0
					&& result.contentLength <= result.buffer.length && result.headerLength <= result.buffer.length - result.contentLength)
			{
				data = new byte[(int)result.contentLength];
				System.arraycopy(result.buffer, (int)result.headerLength, data, 0, (int)result.contentLength);
			}
		}
	
		return data;
	}
}
