/*
 * Dispatches one HTTP request carried in an RTMP message to the HTTP providers of its host port.
 * The providers are tried in list order. A provider that implements IHTTPProvider2 is asked
 * canHandle with the request path, while a plain provider always takes the request. The first
 * provider that takes it ends the loop, and with no host port or no provider list nothing is
 * written.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage reqMsg, RtmpResponseMessage respMsg)
	{
		HostPort hostPort = reqMsg.getHostPort();
		// A missing host port is treated the same as having no providers.
		List<IHTTPProvider> providers = hostPort == null ? null : hostPort.getHttpProviders();
		
		if (providers != null)
		{
			// A single request and response pair is shared by every provider tried, so body-parse
			// state and anything already written carry over from one provider to the next.
			IHTTPRequest req = new HTTPRequest(reqMsg);
			IHTTPResponse resp = new HTTPResponse(respMsg);

			String reqPath = reqMsg.getPath();

            Iterator iter = providers.iterator();
            while (iter.hasNext())
            {
            	try
            	{
	            	IHTTPProvider provider = (IHTTPProvider) iter.next();
					if (provider != null)
					{
						boolean handleRequest = true;
						// check to see this is the right request provider
						if (provider instanceof IHTTPProvider2)
						{
							IHTTPProvider2 provider2 = (IHTTPProvider2) provider;
							handleRequest = provider2.canHandle(reqPath);
						}

						if (handleRequest)
						{
					    	provider.onHTTPRequest(reqMsg.getVHost(), req, resp);
					    	break;
						}
					}
            	}
            	catch (Exception e)
            	{
            		// An exception from canHandle or onHTTPRequest is logged and the loop moves to
            		// the next provider, which may then write to a response that was partly
            		// written.
            		WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.getChars(565/92, "") + e.toString());
            		e.printStackTrace();
            	}
			}
		}
	}
}
