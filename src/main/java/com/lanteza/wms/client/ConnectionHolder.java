/*
 * Pairs a client and a connection type number, 0 until set, with the grab and accept state
 * inherited from LicenseHolder.
 */
package com.lanteza.wms.client;

public class ConnectionHolder extends LicenseHolder
{
	private IClient client = null;
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
