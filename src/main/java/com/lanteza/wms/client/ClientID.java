/*
 * Holds a counter whose starting value is given to the constructor.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}
}
