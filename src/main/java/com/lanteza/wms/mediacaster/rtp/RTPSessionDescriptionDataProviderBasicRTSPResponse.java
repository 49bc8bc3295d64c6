/*
 * Parses a response held in a byte range. It finds the end of the header block, splits the status
 * line into protocol, status and reason, and stores the other header lines as lower-cased names
 * mapped to lists of values. It then copies a body whose size comes from the length header. The
 * static getResponseLength repeats the header scan without building an object, returning header
 * bytes plus body bytes, or 0 when the header block is not yet complete. Accessors read the parsed
 * fields and the header map, and any parse error is logged rather than thrown.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{	
	/**
	 * Keys are lower-cased header names, each with its values in arrival order; the status line
	 * and its three tokens are also stored here under fixed keys.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Counts bytes from off up to and including the four-byte terminator.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";	
	private String contentType = "";
	private String reqUri = "";
	private byte[] body = null;
	String protocol = Base64.valueOf("",1242/186);
	String statusText = FileChunk.getChars(561/142,"");
	String response = Base64.valueOf("",22+49);
	String loggingContext = Base64.valueOf("",0-62);
	
	/**
	 * Parse errors, including a buffer shorter than the header plus the declared body, are logged
	 * with loggingContext rather than thrown. The headers map is not cleared, so values from an
	 * earlier call stay in it.
	 */
	public void parseMessage(byte[] buf, int off, int len)
	{
		try
		{
			parseHeaders(buf, off, len);
			
			if(contentLength > 0)
			{
				body = new byte[contentLength];
				System.arraycopy(buf, off+headerLength, body, 0, body.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(53*51,"")+loggingContext+FileChunk.getChars(15-23,"")+e.toString());
		}
	}
	
	public boolean containsHeader(String name)
	{
		// Names are lower-cased to match how parseHeaders stores them.
		return headers.containsKey(name.toLowerCase());
	}
	
	public int getCSeq()
	{
		// Returns -1 when the header is absent or its trimmed value is not an integer.
		int out = -1;
		String cseqStr = this.getHeader(Base64.valueOf("",1+73));
		
		try
		{
			if (cseqStr != null)
				out = Integer.parseInt(cseqStr.trim());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(49*37,"")+loggingContext+FileChunk.getChars(-11-61,"")+e.toString());
		}
		
		return out;
	}
	
	
	public byte[] getBody()
	{
		return body;
	}
	
	public String getBodyAsString()
	{
		String out = null;
		
		try
		{
			// The body is decoded with a fixed charset name; the result stays null when there is
			// no body.
			if(body != null)
				out = new String(body, Base64.valueOf("",976/246));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(1171/194,"")+loggingContext+FileChunk.getChars(697/139,"")+e.toString());
		}
		
		return out;
	}
	
	private final void addHeaderValue(String name, String value)
	{
		List<String> values = headers.get(name);
		if(values == null)
		{
			values = new ArrayList<String>();
			headers.put(name, values);
		}
		values.add(value);
	}
	
	private final String getFirstHeaderValue(String name)
	{
		String out = null;
		List<String> values = headers.get(name);
		if(values != null)
			out = values.get(0);
		return out;
	}
	
	private final String getHeaderValueAt(String name, int index)
	{
		String out = null;
		List<String> values = headers.get(name);
		if(values != null)
		{
			// An index past the last value yields null instead of throwing.
			if(index < values.size())
				out = values.get(index);
		}
		return out;
	}
	
	private final int countHeaderValues(String name)
	{
		int out = 0;
		List<String> values = headers.get(name);
		if(values != null)
			out = values.size(); 
		return out;
	}
	
	/**
	 * Takes the first value of a fixed header, splits it on a separator and returns the trimmed
	 * first piece, or null when the header is absent.
	 */
	public String getSessionId()
	{
		String out = null;
		String sessionHdr = this.getFirstHeaderValue(Base64.valueOf("",66+17));
		if (sessionHdr != null)
		{
			String sessionParts[] = sessionHdr.split(FileChunk.getChars(68-1,""));
			if (sessionParts.length > 0)
				out = sessionParts[0].trim();
		}
		return out;
	}
	
	/**
	 * Looks through the separated pieces of a fixed header for one with a given prefix. The number
	 * after it is multiplied by 1000, so 60 becomes 60000. The result is 0 when the header or
	 * piece is missing or the number does not parse.
	 */
	public int getSessionTimeout()
	{
		int out = 0;
		String sessionHdr = this.getFirstHeaderValue(FileChunk.getChars(61*3,""));
		if (sessionHdr != null)
		{
			String sessionParts[] = sessionHdr.split(Base64.valueOf("",59*25));
			if (sessionParts.length > 0)
			{
				for(int i=0;i<sessionParts.length;i++)
				{
					String sessionPart = sessionParts[i].trim();
					if (sessionPart.toLowerCase().startsWith(FileChunk.getChars(73-19,"")))
					{
						int idx = sessionPart.indexOf("");
						if(idx<0)
							return out;
						
						String sTimeout = sessionPart.substring(idx+1).trim();
						try 
						{
							out = Integer.parseInt(sTimeout)*1000;
						} catch(Exception e) {}
						break;
					}
				}
			}
		}
		return out;
	}
	
	public int getHeaderCount(String name)
	{
		return countHeaderValues(name);
	}
	
	public String getHeader(String name)
	{
		return getFirstHeaderValue(name.toLowerCase());
	}
	
	public String getHeader(String name, int index)
	{
		return getHeaderValueAt(name.toLowerCase(), index);
	}
	
	/**
	 * Unlike getHeader, the name is used as given, so callers must pass it lower-cased.
	 */
	public List<String> getHeaderList(String name)
	{
		return headers.get(name);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public String getReqURI()
	{
		return reqUri;
	}
	
	public int getStatus()
	{
		// Returns 0 when the status text is not an integer.
		int status = 0;
		try{status = Integer.parseInt(statusText);}catch(Exception e){}
		return status;
	}
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(protocol +" "+statusText+" "+response+"\n");
		// HashMap iteration means header lines appear in no fixed order.
		Iterator<String> keys = headers.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			List<String> values = headers.get(key);
			for(int i = 0; i < values.size(); i++)
				out.append(key + Base64.valueOf("",13*45) + values.get(i) + "\n");			
		}
		return out.toString();
	}
	
	private final void parseHeaders(byte[] buf, int off, int len)
	{
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// The logger is kept only when debug output is enabled, so disabled debug calls below cost
		// nothing.
		if(!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		contentLength = 0;
		
		// header block ends at the first CRLF CRLF
		for(int i=0; i<len-3; i++)
		{
			if(buf[off+i] == '\r')
			{
				if(buf[off+i] == '\r' && buf[off+i+1] == '\n')
				{
					if(buf[off+i+2] == '\r' && buf[off+i+3] == '\n')
					{
						headerLength = i+4;
						break;
					}
				}
			}
		}
		
		// With no terminator, nothing is parsed and contentLength stays 0, so parseMessage copies
		// no body.
		if(headerLength <= 0)
			return;
		
		// skip leading zero bytes
		int p = 0;
		String[] lines = null;
		byte[] headerBuf = null;
		// Leading zero bytes are skipped. The loop always stops at the CR found above, which is
		// non-zero, and the copy excludes the p skipped bytes.
		while(buf[off+p] == 0)
		{
			p++;
		}
		
		headerBuf = new byte[headerLength-p];
		System.arraycopy(buf, off+p, headerBuf, 0, headerBuf.length);
		
		try
		{
			String strHeader = new String(headerBuf, Base64.valueOf("",232/54));
			// All line endings become "\n", so CRLF pairs produce empty lines that the loop skips.
			strHeader = strHeader.replace(Base64.valueOf("",49+106), "\n").replace("\r", "\n");
			lines = strHeader.split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(33*17,"")+loggingContext+FileChunk.getChars(-61-13,"")+e.toString()+"\n"+DebugUtils.formatBytes(headerBuf));
		}
		
		if(lines == null)
			return;
		
		for(int i=0; i<lines.length; i++)
		{
			if(lines[i].length() == 0)
				continue;
			
			// Only the first split line is treated as the status line.
			if(i == 0)
			{
				try
				{
					String[] parts = lines[i].split(" ");
					
					// Tokens are split on single spaces, so the status line needs at least three
					// of them. A multi-word reason keeps only its first word: "404 Not Found"
					// stores "Not" as the response.
					if(parts.length < 3)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("",51-50)+loggingContext+FileChunk.getChars(52-22,"")+BufferUtils.encodeHexString(headerBuf, 0, Math.min(headerBuf.length, 128)));
						continue;
					}
					
					
					String tmpprotocol = parts[0];
					String tmpstatusText = parts[1];
					String tmpresponse = parts[2];
					
					addHeaderValue(Base64.valueOf("",111-11), lines[i]);
					addHeaderValue(FileChunk.getChars(37*3,""), tmpprotocol);
					addHeaderValue(FileChunk.getChars(53*33,""), tmpstatusText);
					addHeaderValue(Base64.valueOf("",114-4), tmpresponse);
							
	
					protocol = tmpprotocol;
					statusText = tmpstatusText;
					response = tmpresponse;
					
	
					if (logger != null)
						logger.debug(Base64.valueOf("",964/182) + lines[i]);
					if (logger != null)
						logger.debug(Base64.valueOf("",1721/247)+tmpprotocol);
					if (logger != null)
						logger.debug(FileChunk.getChars(35+7,"")+tmpstatusText);
					if (logger != null)
						logger.debug(FileChunk.getChars(25*9,"")+tmpresponse);
					
					// reqUri gets the second token, which is the status code.
					reqUri = parts[1];
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("",233/66)+loggingContext+FileChunk.getChars(-50-44,"")+BufferUtils.encodeHexString(headerBuf, 0, Math.min(headerBuf.length, 128))+FileChunk.getChars(1348/229,"")+e.toString());
				}
				
				continue;		
			}
						
			try
			{
				String parts[] = lines[i].split(FileChunk.getChars(28 - -35,""));
				// A line must split into exactly two pieces. After a second attempt with another
				// separator, any line still not in two pieces is dropped.
				if(parts.length != 2)
					parts = lines[i].split("");
				
				if(parts.length != 2)
					continue;
				
				
				// Only the name is lower-cased; the value is stored exactly as split.
				addHeaderValue(parts[0].toLowerCase(), parts[1]);
				
				
				if (logger != null)
					logger.debug(Base64.valueOf("",8 - -12)+parts[0].toLowerCase()+FileChunk.getChars(69+6,"")+parts[1]);
				
				// Three header names update the cached fields. A failed number parse is caught
				// below and logged, and the remaining lines are still read.
				if(parts[0].equalsIgnoreCase(FileChunk.getChars(35+80,"")))
					contentLength = Integer.parseInt(parts[1]);
				else if(parts[0].equalsIgnoreCase(Base64.valueOf("",9*15)))
					userAgent = parts[1];
				else if(parts[0].equalsIgnoreCase(Base64.valueOf("",862/137)))
					contentType = parts[1];
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("",553/165)+loggingContext+Base64.valueOf("",-26 - -35)+BufferUtils.encodeHexString(headerBuf, 0, Math.min(headerBuf.length, 128))+Base64.valueOf("",35+14)+e.toString());
			}
			
		}
	}
	
	/**
	 * Returns 0 while the header terminator is missing, meaning the response is incomplete.
	 * Otherwise it returns headerLength plus the declared body length, for example 19 + 100 = 119,
	 * without checking that those bytes are present in the range.
	 */
	public static int getResponseLength(byte[] buf, int off, int len)
	{

		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if(!logger.isDebugEnabled())
			logger = null;
				
		int headerLength = 0;
		int contentLength = 0;
		// header block ends at the first CRLF CRLF
		for(int i=0; i<len-3; i++)
		{
			if(buf[off+i] == '\r')
			{
				if(buf[off+i] == '\r' && buf[off+i+1] == '\n')
				{
					if(buf[off+i+2] == '\r' && buf[off+i+3] == '\n')
					{
						headerLength = i+4;
						break;
					}
				}
			}
		}
		
		if(headerLength <= 0)
			return 0;
		
		// skip leading zero bytes
		int p = 0;
		String[] lines = null;
		byte[] headerBuf = null;
		while(buf[off+p] == 0)
		{
			p++;
		}
		
		headerBuf = new byte[headerLength-p];
		System.arraycopy(buf, off+p, headerBuf, 0, headerBuf.length);
		
		try
		{
			String strHeader = new String(headerBuf, Base64.valueOf("",533/115));
			// Lines are split on a fixed separator with no CR normalization. The loop starts at
			// index 1 so the status line is never read as a header.
			lines = strHeader.split(FileChunk.getChars(-49-14,""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.valueOf("",25+97)+e.toString()+"\n"+DebugUtils.formatBytes(headerBuf));
		}
		
		if(lines == null)
			return headerLength;
		
		for(int i=1; i<lines.length; i++)
		{
			if(lines[i].length() == 0)
				continue;
			
			try
			{
				String[] parts = lines[i].split(Base64.valueOf("",27+105));
				if(parts.length != 2)
					parts = lines[i].split("");
				
				if(parts.length != 2)
					continue;

				if (logger != null)
					logger.debug(FileChunk.getChars(37-15,"")+parts[0].toLowerCase()+Base64.valueOf("",387/115)+parts[1]);
				
				if(parts[0].equalsIgnoreCase(FileChunk.getChars(3*59,"")))
					contentLength = Integer.parseInt(parts[1]);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(334/86,"")+lines[i]+FileChunk.getChars(535/95,"")+e.toString());
			}
		}
		
		int out = headerLength+contentLength;
		
		return out;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}


}
