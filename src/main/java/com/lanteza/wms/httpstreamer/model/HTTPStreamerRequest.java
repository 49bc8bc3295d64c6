/*
 * Wraps an RTMP request message so it can be read like an HTTP request. The constructor copies the
 * message buffer into header bytes and body bytes, using the header length and content length. It
 * parses the header lines into a map with lowercase keys, and takes the request URI, URL and query
 * string from them. Query parameters are URL-decoded when the object is built. Body parameters are
 * parsed later and only once, through parseBodyForParams, into the same parameter map. Port,
 * remote address, SSL flag and path come straight from the wrapped message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{

	private RtmpRequestMessage rtmpRequest = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each parameter name maps to its values in arrival order; a name that appears without a value
	 * still gets an entry with an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set by the first parseBody call, so body parameters are merged into the map at most once.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		// Parsing runs in the constructor, so every getter sees filled fields and no init call is
		// needed.
		parseRequestMessage(rtmpRequest);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}	
	
	private final void parseRequestMessage(RtmpRequestMessage requestMsg)
	{
		ByteBuffer body = requestMsg.getBody();
		int headerLen = requestMsg.getHeaderLength();
		int messageLen = requestMsg.getContentLength();
		// The buffer must hold at least headerLen + messageLen bytes from position 0, or the get
		// calls below fail.
		headerBytes = new byte[headerLen];
		msgBytes = new byte[messageLen];
		
        // Rewinds to 0 so the read starts at the header, whatever position earlier readers left
        // behind.
        body.position(0);
        body.get(headerBytes);
        body.get(msgBytes);

        parseHeaders(headerBytes);
        
		// This local shadows the field; it holds a raw value with a URL part and an optional query
		// part.
		String queryString = headers.get(FileChunk.getChars(27 * 61, ""));
		
		if (queryString!=null && queryString.length()!=0)
		{
			// With no separator the whole value is the URL and the field queryString stays "";
			// otherwise the text before the separator becomes the URL and the text after it the
			// query string.
			int p = queryString.indexOf("");
			if (p<0)
				requestURL = queryString;
			else
			{
				this.queryString = queryString.substring(p+1);
				requestURL = queryString.substring(0,p);
			}
			
			// Query parameters are always URL-decoded; an empty query string splits to one empty
			// token, which is skipped, so no parameters are added.
			parseParameters(this.queryString, true);
		}
	}

	private final void parseBody(boolean decode)
	{
		if (bodyParsed)
			return;
		// The flag is set before the empty checks, so a second call, even with a different decode
		// flag, does nothing.
		bodyParsed = true;
		
		// Make sure that we have message bytes
		if (msgBytes == null)
			return;
		
		// see if there is anything in it
		if (msgBytes.length == 0)
			return;
		try
		{
			String str = new String(msgBytes, FileChunk.getChars(22 + 63, ""));
			// Body parameters go into the same map as query parameters, so a name in both ends up
			// with the query values first and the body values after them.
			parseParameters(str, decode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 99 + 90)+e.toString());
		}
	}
	
	public void parseBodyForParams(boolean decode) {
		parseBody(decode);
	}
	public void parseBodyForParams() {
		// The no-argument form leaves names and values undecoded.
		parseBody(false);
	}
	
	private final String urlDecode(String str)
	{
		// If decoding throws, the error is logged and the raw input is returned.
		String ret = str;
		try
		{
			ret = URLDecoder.decode(ret, Base64.valueOf("", 29 * 63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(35 * 39, "")+str+FileChunk.getChars(15 + 87, "")+e.toString());
		}
		return ret;
	}
	
	private final void parseParameters(String str, boolean decode)
	{
		try 
		{
			String[] tokens = str.split(Base64.valueOf("", 11 * 41));
			int i = 0;
			
			while (i < tokens.length) 
			{
				if (tokens[i].length()!=0)
				{
					String paramName = null;
					String paramValue = null;
					int eqPos = tokens[i].indexOf("");
					// A token split at a position above 0 gives a name and a value, and one
					// without the separator gives a name only; a token that starts with the
					// separator (position 0) sets neither and is dropped.
					if (eqPos>0)
					{
						paramName = tokens[i].substring(0, eqPos);
						paramValue = tokens[i].substring(eqPos+1);
					} 
					else if (eqPos<0)
						paramName = tokens[i];
					
					if (paramName!=null && decode)
						paramName = urlDecode(paramName);
					
					if (paramValue!=null && decode)
						paramValue = urlDecode(paramValue);
		
					if (paramName!=null)
					{
						List<String> valList = parameters.get(paramName);
						if (valList == null)
						{
							valList = new ArrayList<String>();
							parameters.put(paramName, valList);
						}
						// A name with no value registers its key with an empty list, so
						// getParameterNames lists it while getParameter returns null.
						if (paramValue!=null)
							valList.add(paramValue);
					}
				}
				i++;
			}
		}
		catch (Exception e)
		{
			// An exception stops the remaining tokens, but parameters already added stay.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 650 / 130)+e.toString());
		}
	}
	
	private final void parseHeaders(byte[] buff)
	{
		boolean isDebug = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		if (!isDebug)
			isDebug = false;
		
		String[] tokens = null;
		String str = "";
		try
		{
			str = new String(buff, FileChunk.getChars(-28 - 29, ""));
			str = str.replace(FileChunk.getChars(111 + 47, ""), "\n");
			// A \r\n line end becomes two \n characters; the empty token between them is skipped
			// in the loop below.
			str = str.replace("\r", "\n");
			tokens = str.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 80 + 58)+e.toString()+"\n"+DebugUtils.formatBytes(buff));
		}
		
		// tokens stays null only if decoding threw; the header map is then left empty.
		if (tokens != null)
		{
			for (int i = 0; i < tokens.length; i++)
			{
				if (tokens[i].length()==0)
					continue;
				String[] breakTokens = null;
				// Only index 0 is read as the request line; if the buffer starts with a line
				// break, that token is empty and skipped, and the real request line goes through
				// the header branch.
				if (i == 0)
				{
					try
					{
						// Example: "GET /a/b HTTP/1.1" stores the whole line, "GET", "a/b" (first
						// character dropped) and "HTTP/1.1", and requestURI becomes "/a/b". A
						// one-word line throws at requestURI, so requestURI stays "" and the error
						// is logged.
						breakTokens = tokens[i].split(" ");
						headers.put(Base64.valueOf("", 978 / 158), tokens[i]);
						headers.put(FileChunk.getChars(997 / 219, ""), breakTokens[0].toUpperCase());
						headers.put(Base64.valueOf("", 63 * 7), breakTokens.length>1 ? breakTokens[1].substring(1) : "");
						headers.put(FileChunk.getChars(25 - 53, ""), breakTokens.length>2 ? breakTokens[2] : "");
						requestURI = breakTokens[1]; 
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(27 * 41, "")+tokens[i]+Base64.valueOf("", -7 - 4)+e.toString());
					}
				}
				else
				{
					try
					{
						// Tries one separator, then falls back to another; a line is kept only if
						// it splits into exactly two parts. The name is lowercased, the value is
						// not trimmed, and a repeated name overwrites the earlier value.
						breakTokens = tokens[i].split(Base64.valueOf("", 61 * 11));
						if (breakTokens.length != 2)
							breakTokens = tokens[i].split("");
						if (breakTokens.length == 2)
							headers.put(breakTokens[0].toLowerCase(), breakTokens[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(624 / 133, "")+tokens[i]+Base64.valueOf("", 27 * 49)+e.toString());
					}
				}
			}
		}
		
	}

	public Map<String, String> getHeaderMap() {
		// Returns a copy, so callers cannot change the parsed headers.
		Map<String, String> p = new HashMap<String, String>();
		p.putAll(headers);
		return p;
	}
	
	public String getHeader(String name) {
		// The name is lowercased to match the stored keys; a null name throws
		// NullPointerException.
		return headers.get(name.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for a value that is not an integer.
	 */
	public int getIntHeader(String name) 
	{
		try
		{
			String valueStr = headers.get(name.toLowerCase());
			if (valueStr==null)
				return 0;
			return Integer.parseInt(valueStr);
		}
		catch (Exception e) {}
		return 0;
	}

	public Set<String> getHeaderNames() {
		Set<String> s = new HashSet<String>();
		s.addAll(headers.keySet());
		return s;
	}

	public String getMethod() {
		return getHeader(FileChunk.getChars(1003 / 206, ""));
	}

	public String getQueryString() {
		return queryString;
	}

	public int getContentLength() {
		// Read from the wrapped message; msgBytes was sized from the same value.
		return rtmpRequest.getContentLength();
	}

	public String getRequestURI() {
		// Keeps the leading character that the request-line header value drops.
		return requestURI;
	}
	
	public String getRequestURL() {
		return requestURL;
	}

	public String getContentType() {
		return getHeader(Base64.valueOf("", 55 * 37));
	}

	/**
	 * Returns the first value; null both for an unknown name and for a name that had no value.
	 */
	public String getParameter(String name) {
		List<String> valList = parameters.get(name);
		if (valList != null)
		{
			if (valList.size()>0)
				return valList.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames() {
		Set<String> s = new HashSet<String>();
		s.addAll(parameters.keySet());
		return s;
	}

	/**
	 * Returns null for an unknown name and an empty array for a name that had no value.
	 */
	public String[] getParameterValues(String name) {
		List<String> valList = parameters.get(name);
		if (valList!=null)
		{
			String[] ret = new String[valList.size()];
			Iterator<String> i = valList.iterator();
			int c = 0;
			while(i.hasNext())
			{
				ret[c] = i.next();
				c++;
			}
			return ret;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap() {
		// Returns the live map, so changes made by the caller affect later parameter lookups.
		return parameters;
	}

	public InputStream getInputStream() {
		// Each call gives a new stream from the start of the full body, even after parameters were
		// parsed from it.
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol() {
		return getHeader(FileChunk.getChars(303 / 71, ""));
	}

	public String getScheme() {
		return FileChunk.getChars(45 * 29, "");
	}

	public String getServerName() {
		// Built from a static string and the release info, not from the request's host.
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.getChars(26 - -62, "")+ReleaseInfo.getBuildNumber();
	}

	public int getServerPort() {
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr() {
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost() {
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure() {
		return rtmpRequest.getSessionInfo().isSSL();
	}

	public Locale getLocale() 
	{
		// Falls back to a fixed default when the header is missing; takes the first
		// comma-separated entry and drops anything after ';' before building the Locale.
		String languageStr = getHeader(FileChunk.getChars(618 / 179, ""));
		if (languageStr==null)
			languageStr = FileChunk.getChars(11 * 7, "");
		
		Locale l = Locale.forLanguageTag(languageStr.split(",")[0].split(";")[0].trim());
		return l;
	}
	
	public String getPath() {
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

	public HTTPStreamerByteRange getByteRange() 
	{
		HTTPStreamerByteRange ret = null;
		// Returns null unless the header has a prefix separator, no further character that marks
		// an unsupported form, and a start/end separator. Example: start "100", end "199" gives
		// rangeStart 100 and rangeLen 199 + 1 - 100 = 100. An empty start gives rangeStart -1. An
		// empty end, a value that fails to parse, or end below start leaves rangeLen at its
		// initial value.
		String bytesRangeStr = getHeader(Base64.valueOf("", 755 / 204));
		if (bytesRangeStr==null || bytesRangeStr==null)
			return ret;
		bytesRangeStr = bytesRangeStr.trim();
		if (bytesRangeStr.length()<=0)
			return ret;
		int p = bytesRangeStr.indexOf("");
		if (p<0)
			return ret;
		
		bytesRangeStr = bytesRangeStr.substring(p+1);	
		
		p = bytesRangeStr.indexOf("");
		if (p>=0)
			return ret;
		p = bytesRangeStr.indexOf("");
		if (p<0)
			return ret;
		
		String startOffsetStr = bytesRangeStr.substring(0,p);
		String endOffsetStr = "";
		// The condition always holds for a found p; when the separator is the last character,
		// substring gives "" and no end is set.
		if (bytesRangeStr.length()>=p+1)
			endOffsetStr = bytesRangeStr.substring(p+1);
		
		ret = new HTTPStreamerByteRange();
		
		long rangeStart = 0;
		if (startOffsetStr.length()>0)
		{
			try
			{
				rangeStart = Long.parseLong(startOffsetStr);
			}
			catch (Exception e) {}
		}
		else // -N
			rangeStart = -1;
			
		long rangeEnd = -1;
		if (endOffsetStr.length()>0)
		{
			try
			{
				rangeEnd = Long.parseLong(endOffsetStr);
			}
			catch (Exception e) {}
			
			if (rangeEnd<rangeStart)
				rangeEnd = -1;
		}
		
		ret.rangeStart = rangeStart;
		
		if (rangeEnd>=0)
		{
			ret.rangeLen = (rangeEnd+1)-rangeStart;
			if (ret.rangeLen<0)
				ret.rangeLen = -1;
		}

		return ret;
	}



}
