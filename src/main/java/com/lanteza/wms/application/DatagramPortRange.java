/*
 * Checks whether a port lies in an inclusive range. createAllPorts sets allPorts, which skips the
 * bounds check, so that range accepts any int, even ones outside 0 to 65535.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int minPort = 0;
	private int maxPort = 0;
	private boolean allPorts = false;

	public DatagramPortRange(int minPort, int maxPort)
	{
		this.minPort = minPort;
		this.maxPort = maxPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		DatagramPortRange range = new DatagramPortRange(0, 65535);
		range.allPorts = true;
		return range;
	}

	public boolean isValid(int port)
	{
		if (allPorts)
			return true;
		return port >= minPort && port <= maxPort;
	}
}
