/*
 * Serves a policy document over HTTP. A request is matched by a substring in one of its headers,
 * and the reply is the contents of a file whose path can be set from properties; the vhost name
 * and home path are expanded into that path on first use. File contents are cached in
 * policyContent and reread only after a fixed interval has passed since the last read. If no read
 * has succeeded, a built-in document is used instead. setVHost must be called before the first
 * getClientAccessPolicyFile call for the path to be expanded.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Interval in milliseconds that handleClientAccessPolicyRequest uses to decide when the cached
	 * policy text must be reread from the file.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vhost = null;
	private String clientAccessPolicyPath = Base64.valueOf("",-18);
	private boolean clientAccessPolicyLoaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion runs once, and later calls return the stored path as is. With no vhost set,
		// the path is returned unexpanded and expansion is tried again on the next call.
		if (!clientAccessPolicyLoaded && vhost != null)
		{
        	Map<String, String> map = new HashMap<String, String>();
           	map.put(FileChunk.getChars(45,""),vhost.getName());
           	map.put(FileChunk.getChars(4,""),vhost.getHomePath());
        	clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, map);
        	clientAccessPolicyLoaded = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		// A null properties object leaves the path unchanged; otherwise the property lookup is
		// passed the current path as its default.
		if (props != null)
			clientAccessPolicyPath = props.getPropertyStr(FileChunk.getChars(20,""),clientAccessPolicyPath);
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is treated as empty, so the substring test below returns false instead
		// of throwing.
		String userAgent = req.getHeader(FileChunk.getChars(99,""));
		if (userAgent == null)
			userAgent = "";
		
		if (userAgent.indexOf(Base64.valueOf("",1425)) >= 0)
			return true;
		
		return false;
	}
	
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();

		// Example: with lastReadTime 0 and cached text, a request at 10000 ms is served from the
		// cache, while one at 10001 ms rereads the file because the test is strictly greater.
		if (policyContent == null || curTime - lastReadTime > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File policyFile = getClientAccessPolicyFile();
			if (policyFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(policyFile));
		    		String line = null;
		    		// Lines are rejoined with a newline, so the cached text always ends in one,
		    		// even if the file did not.
		    		while ((line = br.readLine()) != null)
		    			sb.append(line + "\n");
		    		
		    		policyContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (br != null)
					{
						try
						{
				    		br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				
				// The timestamp is set even when the read threw, so a failing file is not retried
				// until the interval passes. A missing file leaves the timestamp unchanged, so the
				// existence check repeats on every request.
				lastReadTime = curTime;
			}
		}

		// Reached only when no read has succeeded yet; the built-in text then stays in
		// policyContent until a later read replaces it.
		if (policyContent == null)
		{
			policyContent = "";
            policyContent += FileChunk.getChars(95,"");
            policyContent += Base64.valueOf("",2773);
            policyContent += FileChunk.getChars(101,"");
		}
		
		// An empty policy file yields an empty string, so the request is reported as not handled
		// and nothing is written.
		if (policyContent.length() == 0)
			return false;
		
		try
		{
            resp.setHeader(Base64.valueOf("",171), "");
            resp.setHeader(Base64.valueOf("",14), "");
            resp.setHeader(FileChunk.getChars(-33,""), "");
            // getBytes uses the platform default charset.
            resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.getChars(6,"")+e.toString());
		}
		
		// Returns true even when writing the response failed, because that failure is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
