/*
 * Wraps an RTMP request message as an HTTP request. The constructor copies the message body into
 * header bytes and content bytes, using the message's own header and content lengths. It then
 * parses the header lines into a map and splits one header value into URL and query string. Query
 * parameters go into a name-to-values map at construction, while body parameters are added to the
 * same map only when parseBodyForParams is first called. The getters read these maps or pass
 * through to the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Names from header lines after the first are lower-cased, and getHeader lower-cases its
	 * argument, so lookups of those headers ignore case; a later duplicate name overwrites an
	 * earlier one.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Query and body parameters share this map, so body values are appended after query values
	 * with the same name; a name with no value part maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set on the first call, so the body is split into parameters at most once and the decode flag
	 * of later calls has no effect.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage request)
	{
		rtmpRequest = request;
		parseMessage(request);
	}

    /**
     * Reads the header bytes and then the content bytes back to back; the buffer must hold at
     * least headerLength + contentLength bytes or the reads fail.
     */
    private final void parseMessage(RtmpRequestMessage reqMsg)
	{
		ByteBuffer bb = reqMsg.getBody();
		
		int headerlen = reqMsg.getHeaderLength();
		int contentLen = reqMsg.getContentLength();

		
		headerBytes = new byte[headerlen];
		msgBytes = new byte[contentLen];

		
		// Rewinds first so both reads start at the beginning of the body, wherever the buffer was
		// left.
		bb.position(0);
		bb.get(headerBytes);
		bb.get(msgBytes);


		parseHeaders(headerBytes);
		
		// A non-empty value here is split into requestURL (before the found index) and queryString
		// (after it); with no match the whole value becomes requestURL.
		String url = headers.get(FileChunk.getChars(225/48, ""));
		if (url != null && url.length() != 0)
		{
			int qpos = url.indexOf("");
			if (qpos < 0)
				requestURL = url;
			else
			{
				queryString = url.substring(qpos + 1);
				requestURL = url.substring(0, qpos);
			}
			
			// Query parameters are always URL-decoded, whereas body decoding is left to the
			// caller's flag.
			parseParams(queryString, true);
		}
	}

	/**
	 * The flag is set before the null and empty checks, so an empty body also counts as parsed. A
	 * decoding or parsing error is logged, and any parameters added before it are kept.
	 */
	private final void parseBody(boolean decodeURL)
	{
		if (bodyParsed)
			return;
		bodyParsed = true;
		if (msgBytes == null)
			return;
		if (msgBytes.length == 0)
			return;

		try
		{
			String queryString = new String(msgBytes, FileChunk.getChars(49 * 41, ""));
			parseParams(queryString, decodeURL);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 1204/198)+e.toString());
		}
	}

	public void parseBodyForParams(boolean decodeURL)
	{
		parseBody(decodeURL);
	}
	/**
	 * Never URL-decodes the body, and does nothing if the body was already parsed.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On a decoding error it logs and returns the input unchanged, so a malformed item keeps its
	 * raw name or value instead of being dropped.
	 */
	private final String urlDecode(String s)
	{
		String ret = s;
		try
		{
			ret = URLDecoder.decode(s, Base64.valueOf("", 376/60));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 13*57) + s + Base64.valueOf("", 49-4) + e.toString());
		}
		return ret;
	}

	private final void parseParams(String queryString, boolean decodeURL)
	{
		try
		{
			String queryitems[] = queryString.split(Base64.valueOf("", 36+111));
			for (int i = 0; i < queryitems.length; i++)
			{
				if (queryitems[i].length() == 0)
					continue;

				int eqPos = queryitems[i].indexOf("");
				String name = null;
				String value = null;
				// Separator after position 0 gives a name and value; no separator gives a name
				// with no value; separator at position 0 gives no name, and the item is dropped.
				if (eqPos > 0)
				{
					name = queryitems[i].substring(0, eqPos);
					value = queryitems[i].substring(eqPos + 1);
				}
				else if (eqPos < 0)
				{
					name = queryitems[i];
				}

				if (name != null && decodeURL)
					name = urlDecode(name);
				if (value != null && decodeURL)
					value = urlDecode(value);

				// Example: an item "a" followed by an item "a" with value "1" yields a → ["1"],
				// because the name-only item just creates the empty list.
				if (name != null)
				{
					List<String> values = parameters.get(name);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(name, values);
					}
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop, so items after the failing one are lost and earlier ones
			// stay.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(3 - -29, "") + e.toString());
		}
	}

	/**
	 * Every \r becomes \n, so CRLF endings produce empty lines, which the loop skips.
	 */
	@SuppressWarnings("unused")
    private final void parseHeaders(byte[] headerBytes)
	{
		boolean debugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		String headerString = null; 

		String lines[] = null;
		try
		{
			headerString = new String(headerBytes, Base64.valueOf("", 25-24));
			headerString = headerString.replace(Base64.valueOf("", 17*13), "\n");
			headerString = headerString.replace("\r", "\n");
			lines = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 172/31) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (lines == null)
			return;


		// Headers
		String cols[];
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() == 0)
				continue;

			// Example: "GET /live/x?y HTTP/1.1" stores the whole line, "GET", "live/x?y" (first
			// character dropped) and "HTTP/1.1" under four keys, and sets requestURI to
			// "/live/x?y". With a single token, the first three entries are stored, then cols[1]
			// throws, which is logged and leaves requestURI empty.
			if (i == 0)
			{
				try
				{
					cols = lines[i].split(" ");

					headers.put(FileChunk.getChars(21-38, ""), lines[i]);
					headers.put(Base64.valueOf("", 87-5), cols[0].toUpperCase());
					headers.put(FileChunk.getChars(-30 - -5, ""), cols.length > 1 ? cols[1].substring(1) : "");
					headers.put(FileChunk.getChars(188/62, ""), cols.length > 2 ? cols[2] : "");
					requestURI = cols[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 9*59) + lines[i] + FileChunk.getChars(49*61, "") + e.toString());
				}
			}
			else
			{
				try
				{
					// A second separator is tried when the first does not give exactly two pieces;
					// lines that still do not give two pieces are ignored, and values are stored
					// untrimmed.
					cols = lines[i].split(FileChunk.getChars(174/51, ""));
					if (cols.length != 2)
						cols = lines[i].split("");
					if (cols.length == 2)
						headers.put(cols[0].toLowerCase(), cols[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 53*11) + lines[i] + FileChunk.getChars(19*39, "") + e.toString());
				}
			}
		}
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	/**
	 * Missing and non-numeric values both return 0, so 0 cannot be told apart from an absent
	 * header.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String value = headers.get(name.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * Returns a copy, so changes by the caller do not touch the request's headers.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}

	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headers);
		return map;
	}

	public String getMethod()
	{
		return getHeader(Base64.valueOf("", 23-(-58)));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		// Read from the message; this is the same value that sized msgBytes.
		return rtmpRequest.getContentLength();
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public String getContentType()
	{
		return getHeader(Base64.valueOf("", 29-25));
	}

	/**
	 * Returns null both when the name is absent and when it appeared only without a value.
	 */
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(parameters.keySet());
		return names;
	}

	/**
	 * Returns an empty array for a name-only parameter, and null for an unknown name.
	 */
	public String[] getParameterValues(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			String[] ret = new String[values.size()];
			int i = 0;
			for(String val : values)
			{
				ret[i++] = val;
			}
			return ret;
		}
		return null;
	}

	/**
	 * Returns the live map, so the caller's changes are visible to getParameter and the other
	 * getters.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}

	/**
	 * A new stream on each call, always starting at the first content byte.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.valueOf("", 176/37));
	}

	public String getScheme()
	{
		return Base64.valueOf("", -65 - -6);
	}

	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.valueOf("", 58+44) + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return rtmpRequest.isSSL();
	}

	/**
	 * Takes the first language range and drops any weight, e.g. "fr-CA,fr;q=0.9" gives "fr-CA"; a
	 * fixed default is used when the header is missing.
	 */
	public Locale getLocale()
	{
		String languages = getHeader(FileChunk.getChars(681/106, ""));
		if (languages == null)
			languages = FileChunk.getChars(1270/242, "");
		return Locale.forLanguageTag(languages.split(",")[0].split(";")[0].trim());
	}

	public String getPath()
	{
		return rtmpRequest.getPath();
	}

	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}
}
