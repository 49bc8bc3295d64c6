/*
 * Describes a named application under a virtual host. It gets, lists and shuts down its
 * application instances by name and reports its paths, properties, connection and I/O counters and
 * running time. Listeners for instance creation and destruction are added and removed here.
 * getProtocolUsage fills an array the caller supplies instead of returning one.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int index);
	public String getName();
	public WMSProperties getProperties();
	public void getProtocolUsage(boolean[] isInUse);
	public double getTimeRunningSeconds();
	public IVHost getVHost();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void shutdown(boolean closeClients);
	public void shutdownAppInstance(String appInstanceName);
}
