/*
 * Adds a callback that Server makes right after onServerCreate.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
