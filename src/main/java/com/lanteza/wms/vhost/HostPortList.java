/*
 * Adds HostPort entries under the instance lock and hands out copies, so callers iterate without
 * locking.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}
}
