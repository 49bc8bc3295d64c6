/*
 * Models an outgoing response as a status line, a header map and an optional binary body, and
 * writes them to a stream. The constructor seeds one header from ReleaseInfo's project, version
 * and build number. Callers write body bytes through getOutputStream, set headers through
 * setHeader or the CSeq and session helpers, then call serialize. serialize sets one more header
 * to the body's byte count when the body is non-empty, then writes the status line, the headers, a
 * terminating string and the body bytes.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage
{
	/**
	 * HashMap order is unspecified, so serialize and toString emit headers in no fixed order;
	 * setting an existing name replaces its value.
	 */
	Map<String, String>  headers = new HashMap<String, String>();
	
	/**
	 * Stays null until getOutputStream is first called; serialize treats null and an empty body
	 * alike and writes no body bytes.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
   	
	
	int responseCode = 200;
	String responseMessage = FileChunk.getChars(201/58,"");
	String method = FileChunk.getChars(37*33,"");
	
	public SIPResponseMessage()
	{
		initHeaders();
	}
	
	private final void initHeaders()
	{
		// The value is project and version joined by a space, then a fixed string, then the build
		// number.
		headers.put(Base64.valueOf("",63- -39), ReleaseInfo.getProject()+ " "+ReleaseInfo.getVersion()+Base64.valueOf("",63*49)+ReleaseInfo.getBuildNumber());
	}
	
	public DataOutput getOutputStream()
	{
		// Both streams are created together on the first call, and the same DataOutputStream is
		// returned after that, so writes from successive calls land in one buffer.
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String key, String val)
	{
		headers.put(key, val);
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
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
	
	public void setCSeq(int commandID, String commandName)
	{
		// The value is the id, a space, then the name; for example 3 and X give "3 X".
		setHeader(Base64.valueOf("",32-11), commandID+" "+commandName);
	}
	
	public void setSession(String sessionID)
	{
		setHeader(Base64.valueOf("",-42-55), sessionID+Base64.valueOf("",43*17));
	}
	
	public void serialize(OutputStream outputStream)
	{
		try
		{
			// The body size is read when serialize runs, so bytes written later are sent only by
			// another serialize call; 12 body bytes set the length header to "12", and 0 sets
			// none.
			int bodyLen = 0;
			
			if (body != null)
				bodyLen = body.size();
			
			if (bodyLen > 0)
				setHeader(Base64.valueOf("",20+69), bodyLen+"");
	    	
			StringBuffer outputHeader = new StringBuffer();
			
	    	// Status line order is method, code, then message, separated by single spaces.
	    	outputHeader.append(method+" "+responseCode+" "+responseMessage+Base64.valueOf("",37-16));
	    	
	    	for(String key:headers.keySet())
	    	{
	    		outputHeader.append(key+Base64.valueOf("",794/170)+headers.get(key)+FileChunk.getChars(1352/200,""));
	    	}
	    	
	    	outputHeader.append(FileChunk.getChars(21*15,""));
			
	    	outputStream.write(outputHeader.toString().getBytes(Base64.valueOf("",67+34)));
	    	
	    	if (bodyLen > 0)
	    	{
	    		outputStream.write(body.toByteArray());
	    	}
		}
		catch(Exception ex)
		{
			// Write errors are logged and printed, not rethrown, so a caller cannot tell partial
			// output from success.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.valueOf("",2+4)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(method+" "+responseCode+" "+responseMessage+"\n");
		
    	for(String key:headers.keySet())
    	{
    		buff.append(key+Base64.valueOf("",88+65)+headers.get(key)+"\n");
    	}

    	if (body != null)
    	{
    		// Body bytes go to standard output as a side effect and are left out of the returned
    		// string.
    		System.out.println(DebugUtils.formatBytes(body.toByteArray()));
    	}
    	
    	return buff.toString();
	}
		
}
