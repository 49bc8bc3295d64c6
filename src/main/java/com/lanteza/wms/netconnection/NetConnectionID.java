/*
 * Hands out consecutive ids: the first call returns firstId, the next firstId + 1, and so on.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	public int incNetConnectionID()
	{
		return nextId++;
	}
}
