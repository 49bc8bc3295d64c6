/*
 * Answers an authenticated request with the server's current connection count, followed by the
 * current counts for each vhost and each application named in two request parameters. Each
 * parameter is split on a separator fragment. A name that does not resolve contributes 0 instead
 * of being dropped, so the output keeps one value per requested name.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// For requests whose method matches this name, body parameters are parsed so that
		// getParameter below also sees them.
		if (req.getMethod().equalsIgnoreCase(Base64.valueOf("",-8)))
			req.parseBodyForParams(true);

		StringBuffer sb = new StringBuffer();

		Server server = Server.getInstance();
		sb.append(FileChunk.getChars(-40,"")+server.getConnectionCounter().getCurrent());
		
		String vhostNames = req.getParameter(Base64.valueOf("",1517));
		if (vhostNames != null)
		{
			String[] vhostsArray = vhostNames.split(FileChunk.getChars(6,""));
			for(int i=0;i<vhostsArray.length;i++)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vhostsArray[i]);
				long connectionCount = 0;
				if (vhost2 != null)
					connectionCount = vhost2.getConnectionCounter().getCurrent();
				// Only the first value gets the prefix fragment; each later value gets an empty
				// string before it.
				if (i == 0)
					sb.append(FileChunk.getChars(49,""));
				else
					sb.append("");					
				sb.append(""+connectionCount);
			}
		}
		
		String applicationNames = req.getParameter(FileChunk.getChars(108,""));
		if (applicationNames != null)
		{
			String[] applicationsArray = applicationNames.split(Base64.valueOf("",1833));
			for(int i=0;i<applicationsArray.length;i++)
			{
				// Applications are looked up in the vhost that received the request, not in any of
				// the vhosts listed above.
				IApplication application = vhost.getApplication(applicationsArray[i]);
				long connectionCount = 0;
				if (application != null)
					connectionCount = application.getConnectionCounter().getCurrent();
				if (i == 0)
					sb.append(FileChunk.getChars(1403,""));
				else
					sb.append("");					
				sb.append(""+connectionCount);
			}
		}
		
		try
		{
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.valueOf("",7)+e.toString());
		}
    }
}
