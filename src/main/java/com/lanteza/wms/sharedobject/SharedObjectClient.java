/*
 * Pairs a client with an int version that stays -1 until setVersion is called.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

public class SharedObjectClient
{
	private Client client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		// The cast means only a Client implementation can be passed; any other IClient throws
		// ClassCastException, while null passes through.
		this.client = (Client)client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
