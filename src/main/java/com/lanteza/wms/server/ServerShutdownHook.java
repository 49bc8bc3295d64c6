/*
 * Runs as a JVM shutdown hook that logs a message and stops the server, which must be a Server
 * instance or the cast fails.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.valueOf("", 914 / 175));
		Server serverInfo = ((Server)server);
		serverInfo.stopServer();
	}
}
