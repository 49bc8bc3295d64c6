/*
 * Starts a named virtual host in answer to a command-interface request. The host name parameter is
 * required; without it the answer is 400. If the server already reports the host as running,
 * nothing is started and the answer is 200. Otherwise the configuration is reloaded, the name is
 * checked against the refreshed map (404 if absent), and startVHost is called. Unlike the
 * application commands, an exception here sets 500 as well as being logged.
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage writeQueue)
	{
		try
		{
			// get the application server info
			Server appServer = Server.getInstance();
			
			
			String vhost = requestMessage.getQueryParam(FileChunk.getChars(47 + 113, ""));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 36 + 99));
				writeQueue.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.getChars(646 / 202, "")+vhost);
			
			// Asking to start a host that is already running is treated as success.
			if (!appServer.isVHostRunning(vhost))
			{
				// refresh the vhost list
				appServer.reloadVHostConfig();
				
				VHostItem vhostItem = appServer.getVHostList().getVHostMap().get(vhost);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 104 + 126)+vhost);
					writeQueue.setResponseCode(404);
					return;
				}
				
				appServer.startVHost(vhost);
			}
			
			writeQueue.setResponseCode(200);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(45 * 55, "")+e.toString());
			// This is the only command here whose exception path also sets a response code.
			writeQueue.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		// canHandle accepts every request, so routing depends on the registered name.
		return true;
	}

}
