/*
 * After the base class's authentication check, builds an HTML page showing the server name and
 * version, every request header, and every parameter. Parameters come from the query string and
 * from the body, which is parsed here with URL decoding. The page is written to the response
 * output stream, and a write failure is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, returns without writing anything further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

        String serverInfo = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.valueOf("", 55*39) + ReleaseInfo.getBuildNumber();

        StringBuffer sb = new StringBuffer();

        sb.append(FileChunk.getChars(61*63, "") + serverInfo + FileChunk.getChars(41+12, ""));
        sb.append(FileChunk.getChars(-17 - 10, ""));
        sb.append(Base64.valueOf("", 93-53));

    	// These are HashSet copies, so headers and parameters are listed in no fixed order.
    	Set<String> headerNames = req.getHeaderNames();
    	for(String headerName : headerNames)
    	{
    		// escapeHTML returns null for a missing value, which string concatenation renders as
    		// "null".
    		sb.append(FileChunk.getChars(993/169, "") + escapeHTML(headerName) + Base64.valueOf("", 41*25) + escapeHTML(req.getHeader(headerName)) + Base64.valueOf("", 304/57));
    	}

    	// Adds the URL-decoded body parameters before listing; this has no effect if the body was
    	// already parsed with other settings.
    	req.parseBodyForParams(true);
    	sb.append(FileChunk.getChars(16 - 32, ""));

    	Set<String> parameterNames = req.getParameterNames();
    	for(String parameterName : parameterNames)
    	{
    		String[] parameterValues = req.getParameterValues(parameterName);
    		String values = "";
    		for(int i=0; i<parameterValues.length; i++)
    		{
    			if (values.length() > 0)
    				values += FileChunk.getChars(79-48, "");
    			values += parameterValues[i] == null ? Base64.valueOf("", 695/115) : escapeHTML(parameterValues[i]);
    		}
    		
    		// A name-only parameter has an empty value list and gets fixed placeholder text in its
    		// place.
    		if (values.length() == 0)
    			values = FileChunk.getChars(71+58, "");
    		
    		sb.append(FileChunk.getChars(63*29, "") + escapeHTML(parameterName) + Base64.valueOf("", 54-(-4)) + values + Base64.valueOf("", 900/152));
    	}
    	
        sb.append(FileChunk.getChars(1094/189, ""));

        String html = FileChunk.getChars(23*57, "") + serverInfo + FileChunk.getChars(-30-37, "") + sb.toString() + Base64.valueOf("", 775/185);
        
    	try
    	{
    		// getBytes() encodes with the platform default charset.
    		resp.getOutputStream().write(html.getBytes());
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(FileChunk.getChars(31*19, "") + e.toString());
    	}			
	}

	/**
	 * Replaces the five HTML-special characters and returns null unchanged, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHTML(String s)
	{
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
