/*
 * Shuts down the whole server in answer to a command-interface request. invoke sets response code
 * 200 and hands the request's IoSession to a ServerStopper thread. That thread closes the session,
 * waits half a second, then calls stopServer. Running this off the calling thread lets invoke
 * return before the server stops.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	/**
	 * session must be assigned before start(). If it is left null, the close is skipped and only
	 * the wait and the stop happen.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				// The result of currentThread() is unused; sleep is static and pauses this stopper
				// thread for 500 ms.
				Thread.currentThread();
				Thread.sleep(500);
				Server.getInstance().stopServer();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.valueOf("", 122 + 10)+e.toString());
			}
		}
	}
	
	public CommandInterfaceCommandServerStop()
	{
		super();
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage writeQueue)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(FileChunk.getChars(51 - 61, ""));
		// The code is set before the thread starts, so it is already on the response when the
		// session is closed.
		writeQueue.setResponseCode(200);
		
		// handle server shutdown on it's own thread
		ServerStopper stopper = new ServerStopper();
		// The field is assigned before start(), which makes the value visible to the new thread
		// under Java's thread-start rule.
		stopper.session = requestMessage.getIoSession();
		stopper.start();
	}

	
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

}
