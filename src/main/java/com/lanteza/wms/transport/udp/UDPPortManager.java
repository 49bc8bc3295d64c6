/*
 * Records UDP ports claimed as pairs (an even port and the next odd one) and claimed socket
 * addresses, changing every set under one lock. A pair is claimed in one of two ways. It can be
 * claimed around a requested port, checked only against the records. It can also be found by
 * scanning up from the starting port with an OS bind probe for each candidate, and scanned pairs
 * are also marked auto-assigned. Release clears both ports from both sets.
 */
package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

public class UDPPortManager
{
	/**
	 * The scan wraps before reaching this port, so the highest pair it hands out is 65532/65533.
	 */
	public static final int MAXPORT = 65534;

	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> usedSocketAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized (lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return usedSocketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return usedSocketAddresses.remove(socketAddress);
		}
	}

	/**
	 * An odd port is rounded down to the even one: 5005 and 5004 both give {5004, 5005}.
	 */
	public int[] expandToPortPair(int controlPort)
	{
		int rtpPort = (controlPort % 2 == 0) ? controlPort : controlPort - 1;
		return new int[] {rtpPort, rtpPort + 1};
	}

	/**
	 * Claims the pair only if neither port is recorded, without probing or marking it
	 * auto-assigned; 6971 yields 6970, a clash gives -1.
	 */
	public int acquireUDPPortPair(int controlPort)
	{
		int[] ports = expandToPortPair(controlPort);
		synchronized (lock)
		{
			if (usedPorts.contains(Integer.valueOf(ports[0])) || usedPorts.contains(Integer.valueOf(ports[1])))
				return -1;
			usedPorts.add(Integer.valueOf(ports[0]));
			usedPorts.add(Integer.valueOf(ports[1]));
		}
		return ports[0];
	}

	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			int startPort = expandToPortPair(datagramStartingPort)[0];
			if (nextPort < startPort || nextPort >= MAXPORT)
				nextPort = startPort;

			// One try per pair: starting at 6970 gives (65534-6970)/2 = 29282 pairs, 6970 through
			// 65532.
			int count = (MAXPORT - startPort) / 2;
			for (int i = 0; i < count; i++)
			{
				int port = nextPort;
				// Advanced before the checks, so the next call resumes after this pair whether or
				// not it was taken.
				nextPort += 2;
				if (nextPort >= MAXPORT)
					nextPort = startPort;

				if (usedPorts.contains(Integer.valueOf(port)) || usedPorts.contains(Integer.valueOf(port + 1)))
					continue;
				if (!isPortFree(port) || !isPortFree(port + 1))
					continue;

				usedPorts.add(Integer.valueOf(port));
				usedPorts.add(Integer.valueOf(port + 1));
				autoAssignedPorts.add(Integer.valueOf(port));
				autoAssignedPorts.add(Integer.valueOf(port + 1));
				return port;
			}
		}
		return -1;
	}

	public void releaseUDPPortPair(int controlPort)
	{
		int[] ports = expandToPortPair(controlPort);
		synchronized (lock)
		{
			for (int i = 0; i < ports.length; i++)
			{
				usedPorts.remove(Integer.valueOf(ports[i]));
				autoAssignedPorts.remove(Integer.valueOf(ports[i]));
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssignedPorts.contains(Integer.valueOf(port));
		}
	}

	/**
	 * Any bind exception counts as busy; the socket is closed in finally, so the probe keeps
	 * nothing.
	 */
	private final boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
