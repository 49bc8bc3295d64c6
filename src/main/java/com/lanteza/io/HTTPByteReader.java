/*
 * Reads byte ranges and header data from an HTTP server over one reusable socket, which goes to
 * the proxy address (the target host unless changed). head and readDirect build the request text
 * in the shared msgBuf and pass its bytes to sendRequest. sendRequest reads the reply into one
 * growing byte array and calls parseHeader until the header terminator arrives. Both public calls
 * retry up to maxRetries, reconnecting when the socket is closed, and close the socket after
 * maxUsesBeforeReconnect calls so the next call opens a fresh one. Because msgBuf, reqPath, socket
 * and debugInfo are per-instance state, calls on one instance must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;
	/**
	 * Extra bytes allocated beyond the expected body to hold the reply header; if they run out,
	 * the buffer grows by BUFFERINCSIZE at a time.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, used as the default for both the socket read timeout and the connect timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
	
	/**
	 * These positions match the array returned by head: status, content length, last-modified
	 * time; HEADINDEX_SIZE equals its length of 3.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
	
	/**
	 * host and port go into the request text; proxyHost and proxyPort are where the socket
	 * actually connects.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Rebuilt from empty by getHeadCommand and getGetCommand, so its bytes must be taken before
	 * another request is built.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts head and readDirect calls since the last forced close, one per call no matter how
	 * many retries.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line with debugPrefix; readDirect prints it
	 * only on failure and then sets it back to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	/**
	 * When true, getRequestPath puts host and port ahead of the path in the request line.
	 */
	protected boolean requestFullURL = false;
	/**
	 * Patterns tried in order by DateUtils.parseDate for the last-modified value.
	 */
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	/**
	 * The proxy fields start equal to the target, so connect goes straight to the server until
	 * setProxyAddress is called.
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		dateFormat = FastDateFormat.getInstance(FileChunk.getChars(828 / 225, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.valueOf("", 29 * 19);
	}

	/**
	 * Takes effect only on the next connect; an open socket stays where it is.
	 */
	public void setProxyAddress(String address, int port)
	{
		proxyHost = address;
		proxyPort = port;
	}

	/**
	 * Errors on close are ignored; socket is always null afterwards, which is what isOpen checks.
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		socket = null;
	}

	/**
	 * Buffer sizes and the read timeout are set before connecting. Any failure leaves socket null,
	 * so callers test isOpen instead of catching an exception.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost,proxyPort), connectionTimeout);
		}
		catch (Exception e)
		{
			close();
		}
	}

	/**
	 * Plain delegation to connect; the retry loops call this when the socket is closed.
	 */
	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return socket != null;
	}

	/**
	 * Scans rcvBuf[offset, offset+size) for the first CR LF CR LF; if it is not there yet,
	 * gotHeader stays false and sendRequest calls again after the next read, rescanning from the
	 * start. headerLength includes the four terminator bytes, so a terminator found at i=20 gives
	 * 24. Any exception is logged and fields already set stay as they are.
	 */
	protected void parseHeader(SendResult result, byte rcvBuf[], int offset, int size, boolean simple)
	{
		try
		{
			// Parsing the message and separate out the header lines
			for (int i=0; i<size; i++)
			{
				if (rcvBuf[i+offset] != '\r')
					continue;

				// Four bytes are needed to test for the terminator, so a CR among the last three
				// bytes stops the scan until more data arrives.
				if (i+3 >= size)
				{
					break;
				}
				// The header ends at the first "\r\n\r\n"
				if (!(rcvBuf[i+offset] == '\r' && rcvBuf[i+offset+1] == '\n'))
				{
					continue;
				}
				if (!(rcvBuf[i+offset+2] == '\r' && rcvBuf[i+offset+3] == '\n'))
				{
					continue;
				}

				result.gotHeader = true;
				result.headerLength = i+4;
		
				// Decoded with the platform default charset.
				String header = new String(rcvBuf, offset, (int)result.headerLength);
				// Strips leading CR and LF characters; the loop also ends if the string becomes
				// empty.
				do
				{
					String firstChar = header.substring(0, 1);
					if (firstChar.equals("\n") || firstChar.equals("\r"))
					{
						header = header.substring(1);
					}
					else
						break;
				} while (header.length() != 0);
		
				header = header.replace(Base64.valueOf("", 823 / 119), "\n").replace("\r", "\n");
				
				String[] headers = header.split("\n");
				for(i=0;i<headers.length;i++)
			    {
					if (headers[i].length() == 0)
						continue;
					
					if (debugInfo != null)
					{
						String prefixedHeader = debugPrefix+headers[i];
						debugInfo.add(prefixedHeader);
					}
					
			    	// The first line is the status line: its second space-separated token, such as
			    	// 206 in "HTTP/1.1 206 Partial Content", becomes status; if it does not parse,
			    	// status keeps its default of 500.
			    	if (i == 0)
			    	{
			    		String[] tmpline = headers[i].split(" ");
						if (tmpline.length > 1)
						{
							try
							{
								result.status = Integer.parseInt(tmpline[1]);
							}
							catch (Exception e)
							{
							}
						}
						continue;
			    	}
			    	
					int p = headers[i].indexOf("");
					if(p >= 0)
					{
						String name = headers[i].substring(0,p).trim();
						String value = headers[i].substring(p+1).trim();			
						
						if (name.equalsIgnoreCase(Base64.valueOf("", -57 - -64)))
						{
							try
							{
								// An unparseable value leaves contentLength at 0, which readDirect
								// rejects unless size is 0.
								result.contentLength = Long.parseLong(value);
							}
							catch (Exception e)
							{
							}
						}
						else if (name.equalsIgnoreCase(Base64.valueOf("", 29 - -64)))
						{
							try
							{
								// If no pattern matches, lastModified stays null and head reports
								// 0.
								result.lastModified = DateUtils.parseDate(value, parseDateFormats);
							}
							catch (Exception e)
							{
							}
						}
						else if (name.equalsIgnoreCase(FileChunk.getChars(33 - -42, "")))
						{
							// Drops a leading prefix, keeps the text before one separator, and
							// splits that into start and stop numbers. contentRangeFound becomes
							// true only when both parse, so readDirect checks the range only then.
							String contentRange = value.trim();
							if (contentRange.startsWith(FileChunk.getChars(33 * 37, "")))
							{
								contentRange = contentRange.substring(Base64.valueOf("", 41 * 43).length());
							}
							
							String contentRangeStopAndSize[] = contentRange.split(FileChunk.getChars(939 / 187, ""));
							String contentRanges[] = contentRangeStopAndSize[0].split(FileChunk.getChars(62 + 16, ""));
							
							try
							{
								result.contentRangeStart = Long.parseLong(contentRanges[0]);
								result.contentRangeStop = Long.parseLong(contentRanges[1]);
								result.contentRangeFound = true;
							}

							catch (Exception e)
							{
							}
						}
					}
			    }

				// Only the first terminator is parsed; once gotHeader is set, sendRequest stops
				// calling this.
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(674 / 104, "") + getConextPath() + FileChunk.getChars(47 * 51, "") + e.toString());
		}
	}

	public HTTPByteReaderResult read(String reqPath, long offset, int size)
	{
		this.reqPath = reqPath;	
		return readDirect(reqPath, offset, size);
	}

	/**
	 * Returns uri unchanged unless requestFullURL is set, in which case host and port are
	 * prepended.
	 */
	protected String getRequestPath(String uri, String host, int port)
	{
		if (requestFullURL)
			uri = Base64.valueOf("", 25 * 29) + host + "" + port + (uri.startsWith("") ? uri : "" + uri);
		return uri;
	}

	/**
	 * Builds the host, port and path text used in error logs; a null reqPath is treated as empty.
	 */
	protected String getConextPath()
	{
		String reqPath = "";
		if (this.reqPath != null)
			reqPath = this.reqPath;
		return Base64.valueOf("", 54 + 5) + host + "" + port + (reqPath.startsWith("") ? reqPath : "" + reqPath);
	}

	/**
	 * The user agent line is added only when userAgent is set.
	 */
	protected void getHeadCommand(String reqPath)
	{
		msgBuf.setLength(0);		
		msgBuf.append(FileChunk.getChars(29 * 23, "") + getRequestPath(reqPath, host, port) + Base64.valueOf("", 357 / 86) + FileChunk.getChars(47 * 49, ""));
		msgBuf.append(Base64.valueOf("", 22 - -28) + host + "" + port + FileChunk.getChars(117 + 52, ""));
		if (userAgent != null)
			msgBuf.append(Base64.valueOf("", 51 * 5) + userAgent + Base64.valueOf("", -55 - -26));
		msgBuf.append(FileChunk.getChars(26 - -14, ""));
		msgBuf.append(FileChunk.getChars(61 * 25, ""));
		msgBuf.append(Base64.valueOf("", 7 + 45));
	} 

	/**
	 * Returns null if every attempt fails. Any non-null reply is accepted whatever its status; a
	 * missing last-modified time gives 0.
	 */
	public long[] head(String reqPath)
	{
		long headData[] = null;
		this.reqPath = reqPath;
		
		getHeadCommand(reqPath);

		byte requestBuffer[] = msgBuf.toString().getBytes();
		
		for (int i=0;i<maxRetries;i++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				// simple=true makes sendRequest return as soon as the header is parsed, without
				// waiting for a body; size 0 gives a buffer of MAXHEADERSIZE bytes.
				SendResult result = sendRequest(requestBuffer, true);
				if (result != null)
				{
					headData = new long[3];
					headData[0] = result.status;
					headData[1] = result.contentLength;
					headData[2] = result.lastModified != null ? result.lastModified.getTime() : 0;
					break;
				}
			}
		}

		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return headData;
	}
	
	protected void getGetCommand(String reqPath, long startOffset, int size)
	{
		// The end offset is inclusive: start 1000 with size 500 requests bytes 1000 to 1499.
		long endOffset = startOffset+size-1;
		
		msgBuf.setLength(0);		
		msgBuf.append(Base64.valueOf("", 121 + 71) + getRequestPath(reqPath, host, port) + FileChunk.getChars(21 + 1, "") + FileChunk.getChars(9 * 29, ""));
		msgBuf.append(Base64.valueOf("", 19 * 37) + host + "" + port + FileChunk.getChars(1650 / 236, ""));
		if (userAgent != null)
			msgBuf.append(FileChunk.getChars(41 * 31, "") + userAgent + FileChunk.getChars(32 + 57, ""));				
		msgBuf.append(Base64.valueOf("", 65 - 53) + startOffset + "" + endOffset + Base64.valueOf("", 1180 / 196));
		msgBuf.append(FileChunk.getChars(259 / 50, ""));
		msgBuf.append(Base64.valueOf("", 47 * 55));
		msgBuf.append(FileChunk.getChars(735 / 162, ""));
	}

	/**
	 * Accepts a reply only if status is 2xx, contentLength equals size and, when a range was
	 * parsed, its start and stop equal the requested offsets; otherwise the next attempt runs, and
	 * null is returned after maxRetries. The returned buffer holds the header followed by the
	 * body, so the body starts at headerLength.
	 */
	public HTTPByteReaderResult readDirect(String reqPath, long startOffset, int size)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = reqPath;	
		long endOffset = startOffset+size-1;
		
		getGetCommand(reqPath, startOffset, size);
		byte requestBuffer[] = msgBuf.toString().getBytes();
		
		for (int i = 0; i < maxRetries; i++)
		{
			// Labels debug lines with the attempt number.
			debugPrefix = FileChunk.getChars(32 - 4, "")+i+FileChunk.getChars(864 / 218, "");
			
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sr = sendRequest(requestBuffer, size, false);
				if (sr != null && sr.buffer != null)
				{
					if (sr.status >= 200 && sr.status < 300)
					{
						if (sr.contentLength == size)
						{
							// A mismatched range is retried
							if (sr.contentRangeFound)
							{
								if (sr.contentRangeStart != startOffset)
								{
									WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(359 / 78, "")+sr.contentRangeStart+""+startOffset);
									// Moves to the next attempt on the same connection, which
									// stays open because sendRequest returned a result.
									continue;
								}
								
								if (sr.contentRangeStop != endOffset)
								{
									WMSLoggerFactory.getLogger(logClass).debug(Base64.valueOf("", 36 - 6)+sr.contentRangeStop+""+endOffset);
									continue;
								}									
							}
							
							result = new HTTPByteReaderResult();						
							result.buffer = sr.buffer;
							result.contentLength = sr.contentLength;
							result.headerLength = sr.headerLength;
							break;
						}
					}					
				}
			}
		}
		
		if (result == null)
		{
			dumpDebug();
		}
		
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		
		for(String line : debugInfo)
		{
			System.out.println(line);
		}
	}

	/**
	 * status defaults to 500, so a reply whose status line cannot be parsed is treated as a
	 * failure by readDirect.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte buffer[] = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{
		}
		
		/**
		 * Total bytes expected for header plus body; sendRequest reads until it has at least this
		 * many.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	public SendResult sendRequest(byte requestBuffer[], boolean simple)
	{
		return sendRequest(requestBuffer, 0, simple);
	}

	/**
	 * Returns null if the socket is closed, if the server ends the stream early, or on any
	 * exception, including a read timeout. A null result closes the socket so the next retry
	 * reconnects. With size 500 the buffer starts at 4596 bytes and grows to 5620 if filled.
	 */
	public SendResult sendRequest(byte requestBuffer[], int size, boolean simple)
	{
		if (socket == null)
			return null;

		InputStream socketInputStream = null;
		OutputStream socketOutputStream = null;
		
		try
		{
			socketOutputStream = socket.getOutputStream();
			socketInputStream = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}
		if (socketOutputStream == null || socketInputStream == null)
			return null;
		
		SendResult result = new SendResult();
		
		
		result.buffer = new byte[size+MAXHEADERSIZE];
		try
		{
			socketOutputStream.write(requestBuffer);
			int totalSize = 0;
			do
			{
				int availableSize = result.buffer.length - totalSize;
				if (availableSize <= 0)
				{
					byte tmpBuffer[] = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, tmpBuffer, 0, result.buffer.length);
					result.buffer = tmpBuffer;
					availableSize = result.buffer.length - totalSize;
				}
				
				// Blocks for at most readTimeout milliseconds before throwing.
				int readSize = socketInputStream.read(result.buffer, totalSize, availableSize);
				if (readSize == -1)
				{
					result = null;
					break;
				}
				
				totalSize += readSize;

				if (!result.gotHeader)
					parseHeader(result, result.buffer, 0, totalSize, simple);

				if (result.gotHeader)
				{
					// For simple requests the header alone completes the reply; otherwise reading
					// continues until header and content length are both in.
					if (totalSize >= result.size() || simple)
					{
						break;
					}
				}
				
			} while (true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 29 * 43)+getConextPath()+Base64.valueOf("", 35 * 61)+e.toString());
			result = null;
		}

		if (result == null)
		{
			close();
		}
		else if (!result.keepAlive)
		{
			close();
		}

		return result;
	}
	
	/**
	 * The counter is compared with >= after each call, so a value of 1 or less closes the socket
	 * after every call.
	 */
	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}
	public int getMaxRetries()
	{
		return maxRetries;
	}
	/**
	 * A value of 0 or less means no attempt is made and head and readDirect return null.
	 */
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}
	public int getReadTimeout()
	{
		return readTimeout;
	}
	/**
	 * Like the timeouts and buffer sizes, this applies only from the next connect.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	public int getSendBufferSize()
	{
		return sendBufferSize;
	}
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}
	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	public String getUserAgent()
	{
		return userAgent;
	}
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
}
