/*
 * Parses one SIP request from a window of a byte array and exposes its parts. The constructor runs
 * parseMessage, which finds the CRLF CRLF that ends the header block and splits the header text
 * into lines. The first line gives the method, request URI and version, and later lines fill a map
 * keyed by lowercased names. Call id, contact and content length are also recorded in fields.
 * Accessors read that map, read the body from the same byte window after the header, or delegate
 * session and host lookups to the wrapped RTMP request. The two static parsers work on standalone
 * buffers and share none of this state.
 */
package com.lanteza.wms.sip;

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

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN		= 0x000;
	public static final int METHOD_INVITE		= 0x001;
	public static final int METHOD_ACK			= 0x002;
	public static final int METHOD_CANCEL		= 0x003;
	public static final int METHOD_OPTIONS		= 0x004;
	public static final int METHOD_BYE			= 0x005;
	public static final int METHOD_REFER		= 0x006;
	public static final int METHOD_NOTIFY		= 0x007;
	public static final int METHOD_MESSAGE		= 0x008;
	public static final int METHOD_SUBSCRIBE	= 0x009;
	public static final int METHOD_INFO			= 0x00a;
	public static final int METHOD_REGISTER		= 0x00b;

	/**
	 * Header names are stored lowercased, and a repeated name keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * Bytes from the window start through the blank line, so the body starts at dataOffset +
	 * headerLength; 0 means no terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String callId = "";
	private String contact = "";
	/**
	 * Kept as the caller's array reference together with offset and length, so later body reads
	 * depend on the caller not reusing that region.
	 */
	private byte[] data = null;
	private int dataOffset = 0;
	private int dataLength = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Both defer flags are only stored and returned here; nothing in this class sets or reads them
	 * itself.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	/**
	 * Parsing happens during construction, so the header map and the method type are ready as soon
	 * as the object exists.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.data = data;
		this.dataOffset = offset;
		this.dataLength = length;
 		parseRequest(data, offset, length);	
	}
	
	/**
	 * Delegates to parseMessage, which adds to the existing header map without clearing it and
	 * does not change the stored data window.
	 */
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseMessage(data, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String id)
	{
		return headers.get(id);
	}

	/**
	 * Comparisons are exact and case-sensitive, so callers uppercase first; any unmatched name
	 * gives METHOD_UNKNOWN, and a null name throws NullPointerException.
	 */
	public int methodNameToType(String method)
	{
		int methodType = METHOD_UNKNOWN;

		if (method.equals(FileChunk.getChars(-12-45, "")))
			methodType = METHOD_INVITE;
		else if (method.equals(FileChunk.getChars(15*63, "")))
			methodType = METHOD_ACK;
		else if (method.equals(FileChunk.getChars(35*19, "")))
			methodType = METHOD_CANCEL;
		else if (method.equals(Base64.valueOf("", 599/159)))
			methodType = METHOD_OPTIONS;
		else if (method.equals(FileChunk.getChars(-10, "")))
			methodType = METHOD_BYE;
		else if (method.equals(Base64.valueOf("", 85-19)))
			methodType = METHOD_REFER;
		else if (method.equals(Base64.valueOf("", 5*49)))
			methodType = METHOD_NOTIFY;
		else if (method.equals(Base64.valueOf("", 39)))
			methodType = METHOD_MESSAGE;
		else if (method.equals(FileChunk.getChars(7+50, "")))
			methodType = METHOD_SUBSCRIBE;
		else if (method.equals(FileChunk.getChars(17+36, "")))
			methodType = METHOD_INFO;
		else if (method.equals(Base64.valueOf("", 327/50)))
			methodType = METHOD_REGISTER;

		return methodType;
	}
	
	/**
	 * Returns a new map on every call; if decoding fails the map comes back empty rather than
	 * null.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int size)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class); 
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] header = null;
		try
		{
			// Both line-ending forms are normalised to newlines before splitting, so empty strings
			// appear between CR and LF pairs; the length check below skips them.
			header = new String(data, offset, size, FileChunk.getChars(-1, "")).replace(Base64.valueOf("", 602/150), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(242/38, "")+e.toString()+"\n"+DebugUtils.formatBytes(data));
		}

		if (header != null)
		{
			for (int i = 0; i < header.length; i++)
			{
				if (header[i].length() == 0)
					continue;

				// the first line is the start line, split on spaces
				if (i == 0)
				{
					try
					{
						String[] startLine = header[i].split(" ");
						// Stores the whole start line plus its parts; a missing second or third
						// part is stored as an empty string.
						headers.put(Base64.valueOf("", 61+64), header[i]);
						headers.put(FileChunk.getChars(1407/244, ""), startLine[0].toUpperCase());
						// substring(1) drops the first character of the second part; if that part
						// is empty, because of two adjacent spaces, this throws and is caught
						// below, keeping the two entries already stored.
						headers.put(Base64.valueOf("", 41*41), startLine.length > 1 ? startLine[1].substring(1) : "");
						headers.put(FileChunk.getChars(54-35, ""), startLine.length > 2 ? startLine[2] : "");
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(533, "")+header[i]+Base64.valueOf("", 7*7)+e.toString());

					}
				}
				else
				{
					try
					{
						// Splitting on the empty string yields one string per character, so the
						// fallback gives exactly two parts only for a two-character line.
						String[] headerLine = header[i].split(FileChunk.getChars(55*15, ""));
						if (headerLine.length != 2)
							headerLine = header[i].split("");

						if (headerLine.length == 2)
							headers.put(headerLine[0].toLowerCase(), headerLine[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(53*45, "")+header[i]+FileChunk.getChars(795/139, "")+e.toString());
					}
				}
			}
		}
		
		return headers;
	}

	/**
	 * Finds the end of the header block (CRLF CRLF) and returns its length
	 * together with the parsed content length, or null if the block is incomplete.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int len)
	{
		// Returns null only when no terminator is found; a header block with no matching length
		// line still returns an array whose second element is 0.
		int[] ret = null;
		int headerLen = 0;
		int contentLength = 0;

		// Stopping at len-3 keeps offset+i+3 inside the window; for the bytes A CR LF CR LF (len
		// 5), the match is at i=1, giving headerLen 5.
		for (int i = 0; i < len-3; i++)
		{
			// Cheap pre-filter: only positions holding CR reach the full four-byte check.
			if (data[offset+i] != '\r')
				continue;
			if (data[offset+i] != '\r' || data[offset+i+1] != '\n' || data[offset+i+2] != '\r' || data[offset+i+3] != '\n')
				continue;
			headerLen = (i+4);
			break;
		}

		if (headerLen > 0)
		{
			String[] header = null;
			byte[] buf = new byte[headerLen];
			System.arraycopy(data, offset, buf, 0, headerLen);
			try
			{
				header = new String(buf, FileChunk.getChars(-6-21, "")).replace(FileChunk.getChars(320/71, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(217/55, "")+e.toString()+"\n"+DebugUtils.formatBytes(buf));
			}

			if (header != null)
			{
				for (int i = 0; i < header.length; i++)
				{
					if (header[i].length() == 0)
						continue;
					
					if (i > 0)
					{
						try
						{
							String[] headerLine = header[i].split(Base64.valueOf("", -13-12));
							if (headerLine.length != 2)
								headerLine = header[i].split("");
							if (headerLine.length == 2)
							{
								// The loop ends at the first matching line; if its value is not
								// numeric, parseInt throws before assignment, and contentLength
								// stays 0.
								if (headerLine[0].equalsIgnoreCase(FileChunk.getChars(57*61, "")))
								{
									contentLength = Integer.parseInt(headerLine[1]);
									break;
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.valueOf("", 25*49)+header[i]+Base64.valueOf("", 45*45)+e.toString());
						}
					}
				}
			}
			
			// Element 0 is the header length including the blank line, and element 1 is the parsed
			// content length.
			ret = new int[2];
			ret[0] = headerLen;
			ret[1] = contentLength;
		}
		
		
		return ret;
	}

	/**
	 * Same terminator search as quickParseHeader, but it also fills the instance header map and
	 * the method, URI, call id and contact fields.
	 */
	private final void parseMessage(byte[] data, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class); 
		if (!logger.isDebugEnabled())
			logger = null;

		// Reset first so a call that finds no terminator leaves both lengths at 0.
		headerLength = 0;
		contentLength = 0;

		for (int i = 0; i < len-3; i++)
		{
			if (data[offset+i] != '\r')
				continue;
			if (data[offset+i] != '\r' || data[offset+i+1] != '\n' || data[offset+i+2] != '\r' || data[offset+i+3] != '\n')
				continue;
			headerLength = (i+4);
			break;
		}

		// Without a complete header block the map stays as it was and the method stays unchanged.
		if (headerLength <= 0)
			return;

		String[] header = null;
		byte[] buf = new byte[headerLength];
		System.arraycopy(data, offset, buf, 0, headerLength);

		try
		{
			header = new String(buf, FileChunk.getChars(55*47, "")).split(FileChunk.getChars(17*15, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.valueOf("", 61*49)+e.toString()+"\n"+DebugUtils.formatBytes(buf));
		}

		if (header != null)
		{
			for (int i = 0; i < header.length; i++)
			{
				if (header[i].length() == 0)
					continue;

				// the first line is the request line: method, request URI and version
				if (i == 0)
				{
					try
					{
						String[] startLine = header[i].split(" ");
						// A start line with fewer than three space-separated parts is logged, and
						// the method and request URI keep their previous values.
						if (startLine.length >= 3)
						{
							String method = startLine[0].toUpperCase();
							headers.put(FileChunk.getChars(859/140, ""), header[i]);
							headers.put(FileChunk.getChars(754/135, ""), method);
							headers.put(Base64.valueOf("", 48-58), startLine[1]);
							headers.put(FileChunk.getChars(83+47, ""), startLine[2]);
							// The method is uppercased before lookup, so a lowercase method name
							// still maps to its type.
							this.method = this.methodNameToType(method);
							if (logger != null)
							{
								logger.debug(FileChunk.getChars(37*5, "")+header[i]);
								logger.debug(FileChunk.getChars(11-2, "")+method);
								logger.debug(Base64.valueOf("", -22 - -58)+startLine[1]);
								logger.debug(Base64.valueOf("", 114+50)+startLine[2]);
							}
							this.requestUri = startLine[1];
						}
						else
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.valueOf("", 292/84)+header[i]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(-35 - 35, "")+header[i]+FileChunk.getChars(360/103, "")+e.toString());

					}
				}
				else
				{
					try
					{
						String[] headerLine = header[i].split(Base64.valueOf("", 49*45));
						if (headerLine.length != 2)
							headerLine = header[i].split("");

						if (headerLine.length == 2)
						{
							// The entry is stored before any numeric parsing, so a non-numeric
							// length value still appears in the map while the field keeps its
							// earlier value.
							headers.put(headerLine[0].toLowerCase(), headerLine[1]);
							if (logger != null)
								logger.debug(FileChunk.getChars(55*33, "")+headerLine[0].toLowerCase()+FileChunk.getChars(31*53, "")+headerLine[1]);
							// A later matching line overwrites an earlier one, for the length
							// field as well as call id and contact.
							if (headerLine[0].equalsIgnoreCase(Base64.valueOf("", 1029/246)))
								contentLength = Integer.parseInt(headerLine[1]);
							else if (headerLine[0].equalsIgnoreCase(Base64.valueOf("", 21*15)))
								this.callId = headerLine[1];
							else if (headerLine[0].equalsIgnoreCase(Base64.valueOf("", 19*15)))
								this.contact = headerLine[1];
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(59+44, "")+header[i]+Base64.valueOf("", 43-41)+e.toString());
					}
				}
			}
		}
	}

	/**
	 * Parses the value from the header map on each call, not the field set during parsing; a
	 * missing or non-numeric value gives 0.
	 */
	public int getContentLength()
	{
		int contentLen = 0;
		String str = headers.get(FileChunk.getChars(37*47, ""));
		if (str != null)
		{
			try
			{
				contentLen = Integer.parseInt(str);
			}
			catch(Exception e)
			{}
		}
		return contentLen;
	}

	/**
	 * Returns the stored header value, or the fallback literal when the start line was never
	 * parsed.
	 */
	public String getMethodString()
	{
		String session = headers.get(FileChunk.getChars(1016/242, ""));
		return session == null ? Base64.valueOf("", 107-80) : session;
	}

	/**
	 * Takes the first space-separated token of the value, so a value such as "42 X" gives 42; a
	 * missing or non-numeric value gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String seqLine = headers.get(Base64.valueOf("", 37*25));
		if (seqLine != null)
		{
			String[] parts = seqLine.split(" ");
			if (parts.length > 0)
			{
				try
				{
					cseq = Integer.parseInt(parts[0]);
				}
				catch(Exception e)
				{}
			}
		}
		return cseq;
	}

	public int getMethod()
	{
		return method;
	}
	
	/**
	 * Splitting on the empty string gives one string per character, so a non-empty value yields
	 * its last character and an empty value yields the empty string.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String str = headers.get(Base64.valueOf("", 61*37));
		if (str != null)
		{
			String[] parts = str.split("");
			if (parts.length > 0)
				trackId = parts[parts.length - 1];
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String request = "";

		int cLen = getContentLength();
		// The body must fit inside the window after the header: with dataLength 120 and
		// headerLength 100, a length of 20 is read but 30 returns "".
		if (cLen > 0 && cLen <= dataLength - headerLength)
		{
			try
			{
				byte[] body = new byte[cLen];
				
				int tmpOffset = headerLength;
				// The body starts immediately after the blank line, relative to the window's own
				// offset in the shared array.
				System.arraycopy(data, dataOffset + tmpOffset, body, 0, cLen);
				request = new String(body, FileChunk.getChars(67, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.valueOf("", 45*63)+e.toString());
			}
		}

		return request;
	}
	
	/**
	 * Returns null when the RTMP request has no session info; setSessionId likewise does nothing
	 * in that case.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null)
			sessionId = rtmpSessionInfo.getRTSPSessionId();

		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null)
			rtmpSessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * Unlike the session id accessors, this does not check for missing session info.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
		// These four keys are left out of the loop below; the line appended before the loop prints
		// one header value on its own.
		String[] skipHeaders = new String[] { FileChunk.getChars(21*51, ""), FileChunk.getChars(59 - -57, ""), Base64.valueOf("", 86+21), Base64.valueOf("", 51*31) };
		List<String> skipHeaderList = new ArrayList<String>();
		for(int i=0; i<skipHeaders.length; i++)
			skipHeaderList.add(skipHeaders[i]);

		StringBuffer buff = new StringBuffer();
		buff.append(headers.get(Base64.valueOf("", 523/102)) + "\n");
		// HashMap iteration order is unspecified, so header lines do not follow the order in which
		// they arrived.
		for (String key : headers.keySet())
		{
			if (skipHeaderList.contains(key))
				continue;

			buff.append(key + Base64.valueOf("", 65+77) + headers.get(key) + "\n");
		}
		// The body is appended only when the length header is positive; getBodyAsString may still
		// return "" if that length overruns the buffer.
		if (getContentLength() > 0)
			buff.append(FileChunk.getChars(1224/182, "") + getBodyAsString() + Base64.valueOf("", 60-34));
		return buff.toString();
	}

	/**
	 * Returns only what setLastDefer stored; it starts false.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}
	
	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}
	
	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
