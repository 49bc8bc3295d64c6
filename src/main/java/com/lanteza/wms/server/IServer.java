/*
 * What the rest of the server sees of the process-wide server: its properties and listeners, and
 * the command interface handler and host port. It also covers the connection and I/O counters,
 * overall and per connection type, the core thread pool sizes and pools, and dynamic logging
 * state. The UDP port manager, user agents, and the flags for accepting and initiating connections
 * complete it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();

	public void addServerListener(IServerNotify listener);

	public List<String> getAdminInterfaceObjectList();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public ConnectionCounter getConnectionCounter();

	/**
	 * In Server the type indexes an array of CONNECTIONCOUNTERS (8) entries, so only 0 to 7 are
	 * valid.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int connectionType);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public ThreadPool getTransportThreadPool();

	public ThreadPool getHandlerThreadPool();

	public Properties getDynamicLogProperties();

	/**
	 * Returns whether the context was loaded before; in Server, the same call also marks it
	 * loaded.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);

	public UDPPortManager getUDPPortManager();

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public boolean isAcceptWOWZConnections();

	public boolean isInitiateWOWZConnections();
}
