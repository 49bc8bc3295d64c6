/*
 * Server lifecycle callbacks; Server calls create, then init, then shutdown start, then shutdown
 * complete.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	public void onServerCreate(IServer server);
	public void onServerInit(IServer server);
	public void onServerShutdownStart(IServer server);
	public void onServerShutdownComplete(IServer server);
}
