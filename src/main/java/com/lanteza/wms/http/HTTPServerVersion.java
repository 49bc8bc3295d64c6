/*
 * Returns a short version text for an HTTP request. After the base class's authentication check
 * passes, it joins a stream constant, the release version and the build number, wraps the result
 * in fixed text pieces, and writes the bytes to the response stream. Any failure while writing is
 * logged and not rethrown.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A false result means the bound authentication handler refused the request, so nothing is
		// written.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String data = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.getChars(109 - 96, "") + ReleaseInfo.getBuildNumber();
		String html = Base64.valueOf("", 735/235) + data + Base64.valueOf("", 480/123) + data + FileChunk.getChars(61*11, "");
		
		try
		{
			OutputStream out = resp.getOutputStream();
			// getBytes() uses the platform default charset.
			out.write(html.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.valueOf("", 99 - 12) + e.toString());
		}

	}

}
