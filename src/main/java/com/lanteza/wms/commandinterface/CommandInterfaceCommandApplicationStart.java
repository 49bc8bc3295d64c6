/*
 * Starts one application instance on a virtual host in answer to a command-interface request.
 * invoke begins with default host, application and instance names, and replaces each one with its
 * request parameter when that parameter is present. It then checks the host name against the
 * server's configured host map and against VHostSingleton before calling startApplicationInstance.
 * If either lookup fails, it answers 404 and stops; on success it answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandApplicationStart()
	{
		super();
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage writeQueue)
	{
		try
		{
			// These defaults stand unless the request overrides them. Only null is tested, so a
			// parameter that is present but empty still replaces its default.
			String vhost = Base64.valueOf("", 84 + 14);
			String appName = Base64.valueOf("", 366 / 121);
			String instName = FileChunk.getChars(112 - 89, "");
			
			String vhostParam = requestMessage.getQueryParam(FileChunk.getChars(-33 - 16, ""));
			if (vhostParam != null)
				vhost = vhostParam;
			String appParam = requestMessage.getQueryParam(FileChunk.getChars(41 * 53, ""));
			if (appParam != null)
				appName = appParam;
			String instParam = requestMessage.getQueryParam(FileChunk.getChars(30 + 52, ""));
			if (instParam != null)
				instName = instParam;
			
			// A host name missing from the configured map ends the request before VHostSingleton
			// is consulted.
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhost);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(55 * 5, "")+vhost);
				writeQueue.setResponseCode(404);
				return;
			}
			
			// find the vhost
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 47 * 55)+vhost);
				writeQueue.setResponseCode(404);
				return;
			}

			// start the application instance			
			vhostObj.startApplicationInstance(appName, instName);			

			writeQueue.setResponseCode(200);
		}
		catch (Exception e) 
		{
			// This path only logs the exception and sets no response code.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.valueOf("", -31 - -34)+e.toString());
		}
	}

	
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		// canHandle accepts every request, so the only thing deciding which requests reach this
		// command is the name it is registered under.
		return true;
	}

}
