/*
 * Parses a raw RTSP request held as a byte range and answers header, method, body and session
 * queries about it, with the owning RTMP-side request object supplying vhost, host port and
 * session data. The constructor parses at once: the header block ends at the first CR LF CR LF,
 * and its lines fill a header map plus the method code, uri and three header fields. The body is
 * read later from the stored array, starting right after headerLength. The two static helpers
 * parse a buffer without building an instance: fullParseHeader returns only a header map, and
 * quickParseHeader returns only the header and content lengths. The defer flags are plain state
 * that callers set and read.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	/**
	 * Filled by parse. Header keys are lower-cased, while the request-line entries use fixed keys.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int method = 0;
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * Only the reference is stored and the body is read from it later, so the caller must not
	 * reuse this buffer before getBodyAsString or toString runs.
	 */
	private byte[] requestBytes = null;
	private int requestOffset = 0;
	private int requestLength = 0;

	private RtmpRequestMessage rtmpRequest = null;
	
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int requestOffset, int requestLength)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.requestOffset = requestOffset;
		this.requestLength = requestLength;
		parseRequest(requestBytes, requestOffset, requestLength);
	}
	
	public void parseRequest(byte[] b, int offset, int len)
	{
		parse(b, offset, len);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String strKey)
	{
		return headers.get(strKey);
	}

	/**
	 * Matching is exact and case-sensitive. parse upper-cases the token before calling this. Any
	 * string that matches none of the names gives METHOD_UNKNOWN (0), and a null argument throws
	 * NullPointerException.
	 */
	public int methodNameToType(String methodStr)
	{
		int rtspMethod = METHOD_UNKNOWN;

		if (methodStr.equals(FileChunk.getChars(18 - 32, "")))
			rtspMethod = METHOD_DESCRIBE;
		else if (methodStr.equals(FileChunk.getChars(574 / 176, "")))
			rtspMethod = METHOD_ANNOUNCE;
		else if (methodStr.equals(FileChunk.getChars(-23 - 62, "")))
			rtspMethod = METHOD_GET_PARAMETER;
		else if (methodStr.equals(Base64.valueOf("", 119 + 110)))
			rtspMethod = METHOD_OPTIONS;
		else if (methodStr.equals(Base64.valueOf("", 97 + 36)))
			rtspMethod = METHOD_PAUSE;
		else if (methodStr.equals(Base64.valueOf("", 583 / 116)))
			rtspMethod = METHOD_PLAY;
		else if (methodStr.equals(FileChunk.getChars(47 * 29, "")))
			rtspMethod = METHOD_RECORD;
		else if (methodStr.equals(FileChunk.getChars(62 + 2, "")))
			rtspMethod = METHOD_REDIRECT;
		else if (methodStr.equals(FileChunk.getChars(17 * 7, "")))
			rtspMethod = METHOD_SETUP;
		else if (methodStr.equals(FileChunk.getChars(35 - 14, "")))
			rtspMethod = METHOD_SET_PARAMETER;
		else if (methodStr.equals(FileChunk.getChars(792 / 192, "")))
			rtspMethod = METHOD_TEARDOWN;
		else if (methodStr.equals(Base64.valueOf("", 23 * 17)))
			rtspMethod = METHOD_GET;

		return rtspMethod;
	}
	
	/**
	 * Decodes all len bytes, not just the header block, and turns each line break form into a
	 * newline. Any blank pieces this produces are skipped. If decoding fails, the tokens stay null
	 * and an empty map is returned.
	 */
	public static Map<String, String> fullParseHeader(byte[] b, int offset, int len)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!logger.isDebugEnabled())
			logger = null;

		String headerStringTokens[] = null;
		try
		{
			String headerString = new String(b, offset, len, FileChunk.getChars(646 / 147, ""));
			headerString = headerString.replace(FileChunk.getChars(695 / 184, ""), "\n");
			headerString = headerString.replace("\r", "\n");
			headerStringTokens = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.valueOf("", -39 - -44) + e.toString() + "\n" + DebugUtils.formatBytes(b));
		}

		if (headerStringTokens != null)
		{
			for (int i = 0; i < headerStringTokens.length; i++)
			{
				if (headerStringTokens[i].length() != 0)
				{
					if (i == 0)
					{
						try
						{
							String cmdTokens[] = headerStringTokens[i].split(" ");
							// The request line is stored under four keys: the whole line, the
							// upper-cased first token, the second token with its first character
							// dropped, and the third token or an empty string. Example: "X /a v"
							// stores "a" as the second value.
							headers.put(Base64.valueOf("", 3 * 53), headerStringTokens[i]);
							headers.put(Base64.valueOf("", 53 * 33), cmdTokens[0].toUpperCase());
							// If the second token is empty, substring throws. The catch logs it,
							// so the keys before this one are already set and the one after is
							// not.
							headers.put(FileChunk.getChars(21 * 11, ""), cmdTokens.length > 1 ? cmdTokens[1].substring(1) : "");
							headers.put(Base64.valueOf("", -10 - 20), cmdTokens.length > 2 ? cmdTokens[2] : "");
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(954 / 177, "") + headerStringTokens[i] + FileChunk.getChars(-86 + 102, "") + e.toString());
						}
					}
					else
					{
						try
						{
							// A header line is stored only when it splits into exactly two pieces.
							// The key is lower-cased and the value is kept as is, without
							// trimming. Lines that fail to parse are logged and skipped, and the
							// loop goes on.
							String keyValueTokens[] = headerStringTokens[i].split(Base64.valueOf("", 108 - 4));
							if (keyValueTokens.length != 2)
								keyValueTokens = headerStringTokens[i].split("");

							if (keyValueTokens.length == 2)
							{
								headers.put(keyValueTokens[0].toLowerCase(), keyValueTokens[1]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(56 - 24, "") + headerStringTokens[i] + FileChunk.getChars(111 + 106, "") + e.toString());
						}
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Returns {headerLen, contentLen}, or null when no CR LF CR LF appears in the first len bytes,
	 * so a caller can wait for more data. Stopping the loop at len-3 keeps b[offset+i+3] inside
	 * the range. Example: for "A\r\n\r\n" with len 5, the match is at i=1, so headerLen is 5.
	 */
	public static int[] quickParseHeader(byte[] b, int offset, int len)
	{
		int headerLen = 0;
		int contentLen = 0;
		for (int i = 0; i < len - 3; i++)
		{
			if ((b[offset + i] == '\r') && ((b[offset + i] == '\r') && (b[offset + i + 1] == '\n')) && ((b[offset + i + 2] == '\r') && (b[offset + i + 3] == '\n')))
			{
				headerLen = i + 4;
				break;
			}
		}

		if (headerLen > 0)
		{
			String headerStringTokens[] = null;
			byte[] headerBytes = new byte[headerLen];
			System.arraycopy(b, offset, headerBytes, 0, headerLen);

			try
			{
				String headerString = new String(headerBytes, Base64.valueOf("", -16 - 18));
				headerString = headerString.replace(Base64.valueOf("", -5 - -51), "\n");
				headerString = headerString.replace("\r", "\n");
				headerStringTokens = headerString.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(124 - 42, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}

			if (headerStringTokens != null)
			{
				for (int i = 0; i < headerStringTokens.length; i++)
				{
					if (headerStringTokens[i].length() != 0)
					{
						// The request line carries no length, so only the lines after it are
						// examined.
						if (i == 0)
						{
							// do nothing
						}
						else
						{
							try
							{
								String keyValueTokens[] = headerStringTokens[i].split(Base64.valueOf("", 31 * 33));
								if (keyValueTokens.length != 2)
									keyValueTokens = headerStringTokens[i].split("");

								if (keyValueTokens.length == 2)
								{
									// The scan stops at the first matching key. If its value is
									// not an integer, parseInt throws, the catch logs it,
									// contentLen stays 0 and scanning continues with the next
									// line.
									if(keyValueTokens[0].equalsIgnoreCase(Base64.valueOf("", 1287 / 206)))
									{
										contentLen = Integer.parseInt(keyValueTokens[1]);
										break;
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(32 + 102, "") + headerStringTokens[i] + FileChunk.getChars(66 + 23, "") + e.toString());
							}
						}
					}
				}
			}
			
			int hv[] = new int[2];
			hv[0] = headerLen;
			hv[1] = contentLen;
			return hv;
		}
		return null;
	}
	
	/**
	 * Resets only headerLength and contentLength. The header map, uri, method and the session and
	 * transport fields are not cleared, so calling parseRequest again merges into the earlier
	 * results. When no terminator is found, headerLength stays 0 and nothing is parsed.
	 */
	private final void parse(byte[] b, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;
		for (int i = 0; i < len - 3; i++)
		{
			if ((b[offset + i] == '\r') && ((b[offset + i] == '\r') && (b[offset + i + 1] == '\n')) && ((b[offset + i + 2] == '\r') && (b[offset + i + 3] == '\n')))
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			String headerStringTokens[] = null;
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(b, offset, headerBytes, 0, headerLength);

			try
			{
				String headerString = new String(headerBytes, FileChunk.getChars(56 - -44, ""));
				// Unlike the static helpers, line breaks are not normalised first; the block is
				// split on a single separator.
				headerStringTokens = headerString.split(Base64.valueOf("", -4 - -30));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(-23 - 39, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}
		
			if (headerStringTokens != null)
			{
				for (int i = 0; i < headerStringTokens.length; i++)
				{
					if (headerStringTokens[i].length() != 0)
					{
						if (i == 0)
						{
							try
							{
								String cmdTokens[] = headerStringTokens[i].split(" ");
								// A request line with fewer than three tokens is only logged, so
								// method stays METHOD_UNKNOWN and uri stays "". Here the second
								// token is kept whole, unlike in fullParseHeader.
								if(cmdTokens.length >= 3)
								{
									String methodString = cmdTokens[0].toUpperCase();
									headers.put(Base64.valueOf("", 17 * 9), headerStringTokens[i]);
									headers.put(FileChunk.getChars(111 + 28, ""), methodString);
									headers.put(FileChunk.getChars(30 - 1, ""), cmdTokens[1]);
									headers.put(Base64.valueOf("", 59 * 43), cmdTokens[2]);
									method = methodNameToType(methodString);
									if (logger != null)
									{
										logger.debug(Base64.valueOf("", 874 / 223) + headerStringTokens[i]);
										
										logger.debug(FileChunk.getChars(-19 - 61, "") + methodString);
										logger.debug(Base64.valueOf("", 47 * 59) + cmdTokens[1]);
										logger.debug(FileChunk.getChars(60 - 30, "") + cmdTokens[2]);
									}
									uri = cmdTokens[1];
								}
								else
									WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.valueOf("", 13 * 5) + headerStringTokens[i]);

							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.valueOf("", 15 - -40) + headerStringTokens[i] + FileChunk.getChars(609 / 146, "") + e.toString());
							}
						}
						else
						{
							try
							{
								String keyValueTokens[] = headerStringTokens[i].split(Base64.valueOf("", 25 + 112));
								if (keyValueTokens.length != 2)
									keyValueTokens = headerStringTokens[i].split("");

								if (keyValueTokens.length == 2)
								{
									headers.put(keyValueTokens[0].toLowerCase(), keyValueTokens[1]);
									
									if (logger != null)
									{
										logger.debug(Base64.valueOf("", 29 * 27) + keyValueTokens[0].toLowerCase() + FileChunk.getChars(78 + 27, "") + keyValueTokens[1]);
									}

									// After the general map entry, three particular keys are also
									// copied into contentLength, sessionHeader and
									// transportHeader. A non-numeric length value throws here and
									// is caught below, leaving contentLength at 0.
									if(keyValueTokens[0].equalsIgnoreCase(Base64.valueOf("", 71 - 35)))
										contentLength = Integer.parseInt(keyValueTokens[1]);
									else if(keyValueTokens[0].equalsIgnoreCase(FileChunk.getChars(-14 - 37, "")))
										sessionHeader = keyValueTokens[1];
									else if(keyValueTokens[0].equalsIgnoreCase(FileChunk.getChars(312 / 93, "")))
										transportHeader = keyValueTokens[1];
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(1284 / 225, "") + headerStringTokens[i] + Base64.valueOf("", -25 - 7) + e.toString());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads from the header map rather than the contentLength field. It returns 0 when the header
	 * is missing or not a number.
	 */
	public int getContentLength()
	{
		String str = getHeader(Base64.valueOf("", -59 - -28));
		int len = 0;
		if(str != null)
		{
			try 
			{
				len = Integer.parseInt(str);
			}
			catch(Exception e)
			{
			}
		}
		return len;
	}

	public String getMethodString()
	{
		// Falls back to a fixed value when no request line was parsed.
		String method = getHeader(Base64.valueOf("", 61 * 27));
		if(method == null)
			method = Base64.valueOf("", 59 * 63);
		return method;
	}

	/**
	 * A missing header gives 0, but a non-numeric value is not caught, so NumberFormatException
	 * reaches the caller.
	 */
	public int getCSeq()
	{
		int seq = 0;
		String seqStr = getHeader(Base64.valueOf("", 107 + 48));
		if(seqStr != null)
		{
			seq = Integer.parseInt(seqStr);
		}
		return seq;
	}

	public int getMethod()
	{
		return method;
	}

	/**
	 * Returns the last token of the split header value, or null when the header is absent.
	 */
	public String getTrackId()
	{
		String trackNumStr = null;
		String trackHeader = getHeader(Base64.valueOf("", 45 * 55));
		if(trackHeader != null)
		{
			String trackHeaderTokens[] = trackHeader.split("");
			if(trackHeaderTokens.length > 0)
				trackNumStr = trackHeaderTokens[trackHeaderTokens.length-1];
		}
		return trackNumStr;
	}
	
	/**
	 * Copies getContentLength() bytes starting right after the header block. If the stored range
	 * is shorter than that, arraycopy throws, the error is logged, and "" is returned.
	 */
	public String getBodyAsString()
	{
		String str = "";
		int contentLength = getContentLength();
		if(contentLength > 0)
		{
			try
			{
				byte[] nb = new byte[contentLength];
				System.arraycopy(requestBytes, requestOffset+headerLength, nb, 0, contentLength);
				str = new String(nb, Base64.valueOf("", 83 - 82));	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.valueOf("", 19 + 39)+e.toString());
			}
		}
		return str;
	}

	/**
	 * The id lives in the RTMP session info, not in this message, so this returns null when there
	 * is no session info. setSessionId likewise does nothing in that case.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * Unlike getSessionId, there is no null check here, so this expects session info to be
	 * present.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	/**
	 * Puts the request line first, then every other header except the four listed keys, in HashMap
	 * iteration order, which is unspecified. The body is appended only when the content length is
	 * positive.
	 */
	@Override
	public String toString()
	{
		String hideHeaderTokens[] = {FileChunk.getChars(687 / 103, ""), Base64.valueOf("", -15 - 39), FileChunk.getChars(66 - 5, ""), Base64.valueOf("", 63 + 114)};
		List<String> hideHeaders = new ArrayList<String>();
		for(int i=0; i<hideHeaderTokens.length; i++)
			hideHeaders.add(hideHeaderTokens[i]);
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(FileChunk.getChars(-18 - -17, ""))+"\n");
		String headerTokens[] = headers.keySet().toArray(new String[0]);
		for(int i=0; i<headerTokens.length; i++)
			if(!hideHeaders.contains(headerTokens[i]))
				sb.append(headerTokens[i]+FileChunk.getChars(348 / 88, "")+headers.get(headerTokens[i])+"\n");
		if(getContentLength() > 0)
			sb.append(FileChunk.getChars(45 * 7, "")+getBodyAsString()+Base64.valueOf("", 51 + 42));
		
		return sb.toString();
	}

	/**
	 * @return the lastDefer
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	/**
	 * @param lastDefer the lastDefer to set
	 */
	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	/**
	 * @return the defer
	 */
	public boolean isDefer()
	{
		return defer;
	}

	/**
	 * @param defer the defer to set
	 */
	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
