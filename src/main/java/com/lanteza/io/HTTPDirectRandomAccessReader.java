/*
 * Media reader that serves random-access reads of a remote file over HTTP. init builds the URL
 * from the file name, an optional prefix from the media reader properties and the extension, then
 * splits it into host, port and path. It then sends one HEAD request through HTTPByteReader to
 * record the status, length and last-modified time. open only validates those recorded values, and
 * each read fetches one slice with a ranged request starting at the inherited position pos.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	/**
	 * Stays 80 when the URL names no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	/**
	 * With these defaults an unprobed resource reports status 200 but length -1, which open
	 * rejects.
	 */
	private long httpStatus = 200;
	private long fileLength = -1; 
	private long lastModifiedTime = -1;
	
	public HTTPDirectRandomAccessReader()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String clipType, String fileName, String extensions)
	{
		super.init(appInstance, stream, clipType, fileName, extensions);
		
		WMSProperties mediaProps = appInstance.getMediaReaderProperties();
		if (mediaProps != null)
		{
			urlPrefix = mediaProps.getPropertyStr(FileChunk.getChars(19 * 15, ""), urlPrefix);
			// An empty prefix is treated as no prefix.
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		int dotPos = fileName.lastIndexOf("");
		int queryPos = fileName.lastIndexOf("");
		
		boolean addExt = false;
		// The extension is appended when no query position is found, or when the dot comes after
		// the query position.
		if (queryPos < 0)
			addExt = true;
		else if (dotPos >= 0 && queryPos < dotPos)
			addExt = true;
		
		if (addExt)
		{
			fileName = fileName + "";
			fileName = fileName + extensions;
		}
		
		url = fileName;
		
		if (urlPrefix != null)
			url = urlPrefix + "" + fileName;
		
		try
		{
			// Any failure here, such as a malformed URL or a network error, is only logged.
			// byteReader may then stay null, which makes open throw.
			URL urlObj = new URL(url);
			if (urlObj != null)
			{
				host = urlObj.getHost();
				if (urlObj.getPort() != -1)
					port = urlObj.getPort();
				path = urlObj.getPath();
				if (urlObj.getQuery() != null)
					path += "" + urlObj.getQuery();
				
				byteReader = new HTTPByteReader(host, port);
				if (byteReader != null)
				{
					// head returns status, length and last-modified time, in that order.
					long headers[] = byteReader.head(path);
					if (headers != null)
					{
						httpStatus = headers[0];
						fileLength = headers[1];
						lastModifiedTime = headers[2];
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(com.lanteza.util.Base64.valueOf("", 1612 / 232) + ex.toString());
		}
	}

	
	@Override
	public void open() throws IOException
	{
		// The checks run in order: no reader, not found, any other non-2xx status, then a
		// non-positive length.
		if (byteReader == null)
			throw new IOException(com.lanteza.util.Base64.valueOf("", 339 / 86)+url); //$NON-NLS-1$
		
		if (httpStatus == 404)
			throw new IOException(FileChunk.getChars(38 - 45, "")+url); //$NON-NLS-1$
			
		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(FileChunk.getChars(37 + 107, "")+httpStatus+com.lanteza.util.Base64.valueOf("", -65 - -38)+url); //$NON-NLS-1$
		
		if (fileLength <= 0)
			throw new IOException(FileChunk.getChars(25 - 14, "")+fileLength+com.lanteza.util.Base64.valueOf("", 112 + 117)+url); //$NON-NLS-1$

		opened = true;
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened = false;
		
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		// Reflects only the HEAD result from init and is never refreshed.
		return (httpStatus >= 200 && httpStatus < 300);
	}

	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return fileLength;
	}
	
	@Override
	public int read(byte[] buf, int offset, int len)
	{
		int bytesRead = 0;
		// Returns 0 rather than -1 when not open, so callers cannot tell this apart from end of
		// file.
		if (!opened || byteReader == null)
			return bytesRead;

		// Clamps to the bytes remaining: with fileLength 1000, pos 900 and len 256, only 100 bytes
		// are requested. At or past the end, len drops to 0 or below and nothing is fetched.
		if (pos + len > fileLength)
			len = (int) (fileLength - pos);

		if (len > 0)
		{

			HTTPByteReaderResult res = byteReader.read(path, pos, len);
			// The response buffer holds the HTTP head followed by the body, so the copy starts at
			// headerLength.
			if (res != null && res.buffer != null && res.contentLength > 0 && res.headerLength >= 0 && res.headerLength <= res.buffer.length)
			{
				// The copy is the smallest of the content length, the request size and the bytes
				// after the header. For example, a 600-byte buffer with a 300-byte head and len
				// 400 copies 300 bytes and advances pos by 300.
				long copyLen = Math.min(res.contentLength, (long) len);
				copyLen = Math.min(copyLen, res.buffer.length - res.headerLength);
				if (copyLen > 0)
				{
					System.arraycopy(res.buffer, (int) res.headerLength, buf, offset, (int) copyLen);
					pos += (int) copyLen;
					bytesRead += (int) copyLen;
				}
			}
		}

		return bytesRead;
	}
}
