/*
 * Stops either a whole application or a single instance of it on a virtual host. invoke takes the
 * host and application names from defaults, overridden by request parameters. The instance name
 * has no default and comes only from its parameter. After the same two host lookups used for
 * starting, a missing instance name shuts down the whole application, while a given name shuts
 * down only that instance once the application is found. Failed lookups answer 404, success
 * answers 200, and exceptions are only logged.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandApplicationStop()
	{
		super();
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage writeQueue)
	{
		try
		{
			String vhost = FileChunk.getChars(-12 - 21, "");
			String appName = FileChunk.getChars(41 - 55, "");
			// Null is meaningful here: it selects the application-wide shutdown below.
			String instName = null;
			
			String vhostParam = requestMessage.getQueryParam(Base64.valueOf("", -45 - 13));
			if (vhostParam != null)
				vhost = vhostParam;
			String appParam = requestMessage.getQueryParam(FileChunk.getChars(90 + 59, ""));
			if (appParam != null)
				appName = appParam;
			String instParam = requestMessage.getQueryParam(Base64.valueOf("", 1340 / 201));
			if (instParam != null)
				instName = instParam;
			
			// The host must be in the configured map and also resolve through VHostSingleton;
			// failing either check gives 404.
			VHostItem vhostItem = Server.getInstance().getVHostList().getVHostMap().get(vhost);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 1210 / 192)+vhost);
				writeQueue.setResponseCode(404);
				return;
			}
			
			// find the vhost
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(625 / 110, "")+vhost);
				writeQueue.setResponseCode(404);
				return;
			}

			// Whole-application shutdown does not check that the application is loaded. Only the
			// instance path looks it up and can answer 404.
			if (instName == null)
				vhostObj.shutdownApplication(appName);
			else
			{			
				IApplication appObj = vhostObj.getApplication(appName);
				if (appObj == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 56 - 62)+vhost+""+appName);
					writeQueue.setResponseCode(404);
					return;
				}			
	
				appObj.shutdownAppInstance(instName);			
			}

			writeQueue.setResponseCode(200);
		}
		catch (Exception e) 
		{
			// This path only logs the exception and sets no response code.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.valueOf("", 50 + 100)+e.toString());
		}
	}

	
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		// canHandle accepts every request, so the registration name alone routes requests here.
		return true;
	}

}
