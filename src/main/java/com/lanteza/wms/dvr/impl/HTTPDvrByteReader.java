/*
 * Reads an entire HTTP response into memory over a socket inherited from HTTPByteReader.
 * readDirect builds the GET request text in msgBuf and hands its bytes to sendRequest, retrying up
 * to maxRetries times. sendRequest writes the request, then reads into a buffer that it grows
 * until the header parses. It then resizes the buffer to exactly the header plus the content
 * length and keeps reading until that size is reached. The connection is closed after every
 * readDirect.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String reqPath)
	{
		// The buffer is shared with the superclass and reused across calls, so it is cleared
		// before the new request is built.
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.getChars(81, "") + getRequestPath(reqPath, host, port) + FileChunk.getChars(6, "") + FileChunk.getChars(2499, "") );
		msgBuf.append(Base64.valueOf("", 129) +  host + "" + port + FileChunk.getChars(19, ""));
		if (userAgent != null)
			msgBuf.append(FileChunk.getChars(3, "") + userAgent + FileChunk.getChars(3, ""));
		msgBuf.append(Base64.valueOf("", 75));
		msgBuf.append(Base64.valueOf("", 42));
		msgBuf.append(Base64.valueOf("", 158));
	}

	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult brr = null;

		this.reqPath = reqPath;
		getGetCommand(reqPath);
		// The request bytes are built once and resent unchanged on each retry.
		byte[] buf = msgBuf.toString().getBytes();

		for (int retry = 0; retry < maxRetries; retry++)
		{
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(buf, 0, false);

				if (sendResult != null)
				{

					// Only a 2xx status with a buffer counts as success. Any other result falls
					// through to the next retry.
					if (sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
					{
						brr = new HTTPByteReaderResult();
						brr.buffer = sendResult.buffer;
						brr.contentLength = sendResult.contentLength;
						brr.headerLength = sendResult.headerLength;
					}
				}

				if (brr != null)
					break;
			}
		}

		// The connection is closed even on success, so the next readDirect reconnects.
		close();
		return brr;
	}
	
	public SendResult sendRequest(byte[] sendBuffer, int startingBufferLength, boolean forceRead)
	{
		if (socket == null)
			return null;

		OutputStream os = null;
		InputStream is = null;
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (os == null || is == null)
			return null;

		int len = 0, nbytes = 0;
		SendResult sendResult = new SendResult();
		// Reading starts with 4096 bytes plus the caller's requested extra space.
		sendResult.buffer = new byte[4096 + startingBufferLength];
		try
		{
			os.write(sendBuffer);
			nbytes = 0;
			do
			{
				len = sendResult.buffer.length - nbytes;
				// Before the header is parsed, a full buffer grows by 1024 bytes at a time.
				if (len <= 0)
				{
					byte tmp[] = new byte[sendResult.buffer.length + 1024];
					System.arraycopy(sendResult.buffer, 0, tmp, 0, sendResult.buffer.length);
					sendResult.buffer = tmp;
					tmp = null;
					len = sendResult.buffer.length - nbytes;
				}

				len = is.read(sendResult.buffer, nbytes, len);
				// End of stream before the read completes is treated as failure.
				if (len == -1)
				{
					sendResult = null;
					break;
				}
				nbytes += len;

				if (!sendResult.gotHeader)
				{
					parseHeader(sendResult, sendResult.buffer, 0, nbytes, forceRead);
					if (sendResult.gotHeader)
					{
						// A negative length, or one that would push header plus body past
						// Integer.MAX_VALUE, is refused before allocation.
						if (sendResult.contentLength < 0 || sendResult.contentLength > (long) Integer.MAX_VALUE - nbytes)
						{
							sendResult = null;
							break;
						}
						// For example, if 300 bytes have been read when the header parses and the
						// content length is 10000, the buffer becomes 10300 bytes.
						byte tmp[] = new byte[nbytes + (int) sendResult.contentLength];
						System.arraycopy(sendResult.buffer, 0, tmp, 0, nbytes);
						sendResult.buffer = tmp;
						tmp = null;
						len = sendResult.buffer.length - nbytes;
					}
				}

			} while (!sendResult.gotHeader || (nbytes < sendResult.size() && !forceRead));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 185) + getConextPath() + Base64.valueOf("", 4) + e.toString());
			sendResult = null;
		}

		// The socket is kept only when the response succeeded and asked for keep-alive.
		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
			close();

		return sendResult;
	}
}
