/*
 * Blocking HTTP client that gives a file-like view of one URL (length, last-modified time, file
 * pointer and seek) over a single kept-alive socket. open parses the URL, connects, sends a
 * header-only request and records the status and content length. Each readDirect then sends a
 * ranged request starting at filePointer and advances the pointer. sendRequest writes the request
 * and reads into a buffer until the header is parsed and the full message has arrived, the buffer
 * is full or the stream closes. parseHeader fills the SendResult along the way. requestBuffer and
 * the socket streams are shared, so calls must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	private String host = null;
	private int port = 80;
	private String path = "";

	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;

	/**
	 * Room reserved for the response head, both in read's temporary buffer and in the header-only
	 * buffer.
	 */
	public static final int MAXHEADERSIZE = 2048;

	private long contentLength = 0;
	private Date lastModifiedDate = null;

	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";

	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;

	private long filePointer = 0;

	private InetSocketAddress address = null;

	/**
	 * When true, each readDirect opens a fresh socket before sending.
	 */
	private boolean doReconnect = false;
	
	/**
	 * Patterns that DateUtils.parseDate tries, in order, on the modified-date header value.
	 */
	protected String parseDateFormats[] = null;

	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(com.lanteza.util.Base64.valueOf("", -62 - -63), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		parseDateFormats = new String[1];
		parseDateFormats[0] = FileChunk.getChars(72 + 84, "");
	}

	public void open(String url) throws IOException
	{
		System.out.println(com.lanteza.util.Base64.valueOf("", 15 + 21)+url);
		URL urlObj = new java.net.URL(url);

		host = urlObj.getHost();
		// getPort returns -1 when the URL has no port, so the default 80 is kept.
		if (urlObj.getPort() > 0)
			port = urlObj.getPort();
		if (urlObj.getPath() != null)
			path = urlObj.getPath();
		
		address = new InetSocketAddress(host, port);

		connect();

		requestBuffer.setLength(0);

		requestBuffer.append(FileChunk.getChars(-49 - -32, "") + path + com.lanteza.util.Base64.valueOf("", 347 / 79) + com.lanteza.util.Base64.valueOf("", 29 * 33));
		requestBuffer.append(com.lanteza.util.Base64.valueOf("", 57 * 53) + host + com.lanteza.util.Base64.valueOf("", 37 - 2));
		requestBuffer.append(com.lanteza.util.Base64.valueOf("", -59 - -47));
		requestBuffer.append(com.lanteza.util.Base64.valueOf("", 126 + 27));
		requestBuffer.append(FileChunk.getChars(31 * 53, ""));

		// Passing true stops reading once the header is parsed and also enables date parsing, so
		// only this response sets lastModifiedDate.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);

		// Status 404 is checked before the general check for 300 and above. Because SendResult
		// defaults to 500, an exchange whose header never parsed also throws.
		if (result.status == 404)
			throw new IOException(com.lanteza.util.Base64.valueOf("", 1152 / 187)+result.status+com.lanteza.util.Base64.valueOf("", 89 - 13)+url);
		if (result.status >= 300)
			throw new IOException(com.lanteza.util.Base64.valueOf("", 11 * 29) + result.status+FileChunk.getChars(20 + 72, "")+url);
		
		contentLength = result.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	/**
	 * Errors on close are swallowed so that connect and close never fail because of a dead socket.
	 */
	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Any previous socket is closed first. The receive buffer is 8192 * 16 + 2048 = 133120 bytes,
	 * and the send buffer is 8192.
	 */
	private final void connect() throws IOException
	{
		System.out.println(FileChunk.getChars(213 / 31, "") + address); //$NON-NLS-1$
		
		closeSocket();
		
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(8192 * 16 + MAXHEADERSIZE);
		socket.connect(address);		
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
	}

	/**
	 * Connection failures are swallowed; the following write then fails inside sendRequest, which
	 * returns a default result with status 500.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Scans for the first CR LF CR LF. headerLength is that index plus 4, so a blank line found at
	 * i = 120 gives 124. sendRequest calls this on the growing buffer until gotHeader is set, and
	 * any exception is printed and ignored.
	 */
	private final void parseHeader(SendResult result, byte[] buf, int offset, int length, boolean parseDate)
	{
		try
		{
			for (int i = 0; i < length; i++)
			{
				// Requires three more bytes after the CR within length; otherwise a partial header
				// waits for the next read.
				if (buf[i + offset] == '\r' && i + 3 < length)
				{
					// header + \r\n
					if (buf[i + offset] != '\r' || buf[i + offset + 1] != '\n' || buf[i + offset + 2] != '\r' || buf[i + offset + 3] != '\n')
						continue;

					result.gotHeader = true;

					result.headerLength = i + 4;

					String headstr = new String(buf, offset, (int) result.headerLength);

					// Strips leading CR and LF characters left over from a previous response, so
					// the status line comes first.
					do
					{
						String beginChar = headstr.substring(0, 1);
						if (beginChar.equals("\n") || beginChar.equals("\r"))
							headstr = headstr.substring(1);
						else 
							break;
					}while(headstr.length() != 0);
					
					// Line endings are normalized to single newlines before splitting, and empty
					// lines are skipped.
					headstr = headstr.replace(FileChunk.getChars(45 * 57, ""), "\n");
					headstr = headstr.replace("\r", "\n");
					
					String headers[] = headstr.split("\n");
					
					for (int h = 0; h < headers.length; h++)
					{
						if (headers[h].length() == 0)
							continue;
						// The status code is the second space-separated token of the first line; a
						// parse failure leaves 500 in place.
						if (h == 0)
						{
							String status[] = headers[h].split(" ");
							if (status.length > 1)
							{
								try
								{
									String statusCodeStr = status[1]; 
									statusCodeStr = statusCodeStr.trim();
									
									result.status = Integer.parseInt(statusCodeStr);
								}
								catch (Exception ex)
								{
									
								}
							}
						}
						else
						{
							int seppos = headers[h].indexOf("");
							if (seppos >= 0)
							{
								String key = headers[h].substring(0, seppos).trim();
								String val = headers[h].substring(seppos+1).trim();
								
								if (key.equalsIgnoreCase(com.lanteza.util.Base64.valueOf("", 80 - 69)))
								{
									try
									{
										// An unparsable length leaves contentLength at 0.
										result.contentLength = Long.parseLong(val);
									}
									catch (Exception ex)
									{
										
									}
								}
								else if (parseDate && key.equalsIgnoreCase(com.lanteza.util.Base64.valueOf("", 41 * 21)))
								{
									try
									{
										Date parsedDate = DateUtils.parseDate(val, parseDateFormats);
										lastModifiedDate = parsedDate;
									}
									catch (Exception ex)
									{
										
									}
								}
							}
						}
					}
					break;
				}
			}
		}
		catch (Exception ex)
		{
			 System.out.println(com.lanteza.util.Base64.valueOf("", 7 + 118)+ex.toString());
		}
	}

	public long read(byte buf[])
	{
		return read(buf, 0, buf.length);
	}
	
	/* convenience */
	public long read(byte buf[], int offset, int length)
	{
		// The temporary buffer is the requested length plus MAXHEADERSIZE so the head and body can
		// fit together. readDirect returns {headerLength, contentLength}.
		byte[] tmpBuffer = new byte[length+MAXHEADERSIZE];
		
		long[] headers = readDirect(tmpBuffer, 0, length);
		
		long bytesRead = headers[1]; // content length

		// The copy is clamped to the request size and to the bytes after the head. For example,
		// length 4096 with contentLength 5000 and a 300-byte head copies 4096 bytes from a
		// 6144-byte buffer.
		if (bytesRead > length)
			bytesRead = length;

		if (headers[0] < 0 || headers[0] > tmpBuffer.length)
			bytesRead = 0;
		else if (bytesRead > tmpBuffer.length - headers[0])
			bytesRead = tmpBuffer.length - headers[0];

		if (bytesRead > 0)
			System.arraycopy(tmpBuffer, (int)headers[0], buf, offset, (int)bytesRead);
		
		return bytesRead;
	}
	
	/**
	 * On any exception the returned array stays {0, 0}. filePointer advances by min(contentLength,
	 * length), based on the reported length rather than the bytes actually received.
	 */
	public long[] readDirect(byte buf[], int offset, int length)
	{
		long contentLength = 0;

		long[] headers = new long[2];
		
		try
		{
			if (doReconnect)
				reconnect();
			
			long bytesRead = 0;

			requestBuffer.setLength(0);
			requestBuffer.append(FileChunk.getChars(43 * 21, "") + path + FileChunk.getChars(-40 - 18, "") + com.lanteza.util.Base64.valueOf("", 27 * 43));
			requestBuffer.append(com.lanteza.util.Base64.valueOf("", 800 / 120) + host + FileChunk.getChars(27 - 63, ""));
			// The range end is inclusive: filePointer 0 and length 1024 request bytes 0 through
			// 1023.
			requestBuffer.append(FileChunk.getChars(594 / 119, "") + filePointer + "" + (filePointer + length - 1) + com.lanteza.util.Base64.valueOf("", 31 + 26));
			requestBuffer.append(FileChunk.getChars(53 * 15, ""));
			
			SendResult result = sendRequest(requestBuffer.toString().getBytes(), buf, offset, length, false);
			
			headers[0] = result.headerLength;
			contentLength = headers[1] = result.contentLength;

			bytesRead = contentLength;

			if (bytesRead > length)
				bytesRead = length;

			filePointer += bytesRead;
		}
		catch(Exception ex)
		{
			System.out.println(com.lanteza.util.Base64.valueOf("", -8 - 32)+ex.toString());
		}
		
		return headers;
			
	}

	/**
	 * size() is the total number of bytes the full response is expected to occupy: head plus body.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		/**
		 * Stays 500 until a status line is parsed.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		public long size()
		{
			return contentLength + headerLength;
		}
	}

	public SendResult sendRequest(byte[] request, boolean stopAfterGotHeader)
	{
		// A response head longer than MAXHEADERSIZE never completes here; the loop ends when the
		// buffer fills.
		return sendRequest(request, new byte[MAXHEADERSIZE], 0, 0, stopAfterGotHeader);
	}

	/**
	 * Reads into buf starting at index 0, bounded by buf.length. Exceptions are printed, and
	 * whatever was parsed so far is returned.
	 */
	public SendResult sendRequest(byte[] request, byte[] buf, int offset, int length, boolean stopAfterGotHeader)
    {
        SendResult result = new SendResult();

        try
        {
        	
        	outputStream.write(request);

            // wait for response
            int readCount = 0;
            int readSize;
            int readBytes;

            // The loop ends when the buffer is full, the server closes the stream, or the message
            // is complete.
            while ((readSize = buf.length - readCount) != 0)
            {
            	
            	readBytes = inputStream.read(buf, readCount, readSize);
           	
                if (readBytes == -1)
                {
                    // connection closed by the server
                    break;
                }
                else
                {

                	readCount += readBytes;

                    if (result.gotHeader == false)
                    {
                        parseHeader(result, buf, 0, readCount, stopAfterGotHeader);
                    }
                    
                    // The message is complete once readCount covers header plus content; with
                    // stopAfterGotHeader, the header alone is enough.
                    if (result.gotHeader && (readCount >= result.size() || stopAfterGotHeader))
                        break;
                            
                }
            }
        }
        catch (Exception ex)
		{
			System.out.println(FileChunk.getChars(98 - 88, "") + ex.toString());
		}

        return result;
    }	

	public long getFilePointer()
	{
		return filePointer;
		
	}

	/**
	 * Only sets the pointer; no I/O happens until the next readDirect uses it.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}
	
	public long lastModified()
	{
		// Returns 0 when no date was parsed, since only open's response parses the date.
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	}

	public long length()
	{
		// Holds the content length reported in open's response.
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}

}
