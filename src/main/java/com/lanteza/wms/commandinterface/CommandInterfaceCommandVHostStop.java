/*
 * Stops a virtual host named by a request query parameter. A missing parameter gives 400, and a
 * running vhost is stopped through the server before the response ends with 200. A vhost that is
 * not running is left alone and still gets 200. Any exception is logged and gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand 
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) 
	{
		try
		{
			Server server = Server.getInstance();

			String queryIPAddress = request.getQueryParam(Base64.valueOf("", 753/211));
						
			// Without the parameter there is nothing to stop, so the request is rejected before
			// any server call.
			if (queryIPAddress == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.valueOf("", -35-4));
				response.setResponseCode(400);
				return;
			}
						
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.valueOf("", 75+44) + queryIPAddress);

			if (server.isVHostRunning(queryIPAddress))
			{
				VHostItem vItem = server.getVHostList().getVHostMap().get(queryIPAddress);
				if (vItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.getChars(33+29,"") + queryIPAddress);
					response.setResponseCode(404);
				}

				server.stopVHost(queryIPAddress);
			}
			
			response.setResponseCode(200);

			return;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.valueOf("", -2-33) + e.toString());
		}
		
		// Only reached after an exception, since every other path returns first.
		response.setResponseCode(500);
	}

	public boolean canHandle(CommandInterfaceRequestMessage request) 
	{
		return true;
	}

}
