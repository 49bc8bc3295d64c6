/*
 * Builds a text response made of a status line (method, code, message), a header map pre-filled
 * with a server identity header, and an optional binary body written through a lazily created
 * DataOutput. Callers set the code, message, method and headers, and write body bytes through
 * getOutputStream. They then call serialize, which writes the head text and then the body, adding
 * a length header when the body is not empty. toString renders a readable form of the same head.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * One value per header name: setting a name again replaces its value, and HashMap iteration
	 * gives no fixed header order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Stays null until getOutputStream is first called.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	int responseCode = 200;
	String responseMessage = FileChunk.getChars(-25 - 43, "");
	String method = FileChunk.getChars(111 - 17, "");
	
	public RTSPResponseMessage()
	{
		setDefaultHeaders();
	}

	private final void setDefaultHeaders()
	{
		// The value joins project, version and build number from ReleaseInfo. The constructor
		// calls this first, so a later setHeader with the same name overrides it.
		headers.put(Base64.valueOf("", 50 - -11), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() +  Base64.valueOf("", 43 - 8) + ReleaseInfo.getBuildNumber());
	}

	public DataOutput getOutputStream()
	{
		// Repeated calls return the same stream, so all writes build up in one body.
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String header, String value)
	{
		headers.put(header, value);
	}
	
	public String getHeader(String header)
	{
		return headers.get(header);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cseq)
	{
		// Stored as decimal text, so 7 becomes "7".
		setHeader(FileChunk.getChars(-47 - 31, ""), cseq + "");
	}

	public void setSession(String s)
	{
		// A looked-up suffix is appended to the session value before it is stored.
		setHeader(FileChunk.getChars(21*17, ""), s + FileChunk.getChars(627/160, ""));
	}
	
	public void serialize(OutputStream outgoingBytes)
	{
		try
		{
			// bodySize stays 0 when getOutputStream was never called or nothing was written, and
			// then neither the length header nor any body bytes are sent.
			int bodySize = 0;
			if (body != null)
				bodySize = body.size();
			
			if (bodySize>0)
				setHeader(FileChunk.getChars(31*13, ""), bodySize + "");
			
			StringBuffer h = new StringBuffer();
			h.append(method + " " + responseCode + " " + responseMessage + Base64.valueOf("", 39*9));
			for(String name : headers.keySet())
			{
				h.append(name + Base64.valueOf("", 45 - 38) + headers.get(name) + FileChunk.getChars(38 + 10, ""));
			}
			h.append(Base64.valueOf("", 602/163));
			outgoingBytes.write(h.toString().getBytes(FileChunk.getChars(721/148, "")));
			if (bodySize>0)
				outgoingBytes.write(body.toByteArray());
		}
		catch(Exception e)
		{
			// Any failure, including an encoding or write error, is logged and swallowed, so the
			// caller sees no exception and the output may be partial.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.valueOf("", 43*53) + e.toString());
			e.printStackTrace();
		}
	}
	
	public String toString()
	{
		StringBuffer h = new StringBuffer();
		// Plain newlines are used here instead of the separators used by serialize.
		h.append(method + " " + responseCode + " " + responseMessage + "\n");
		for(String name : headers.keySet())
		{
			h.append(name + FileChunk.getChars(47*19, "") +  headers.get(name) + "\n");
		}
		
		if (body != null)
		{
			// Prints the body bytes to standard output as a side effect; they are not part of the
			// returned string.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return h.toString();
	}
}
