package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// RTMPT identification requests: answered with 404, after which the player opens the tunnel
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The 404 and a single newline form the whole reply. Write errors are only logged.
			response.setResponseCode(404);
			response.getOutputStream().write('\n');
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error(e.toString());
		}
	}
}
