/*
 * A command that says whether it handles a request, and fills in the response when it is invoked.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
	public boolean canHandle(CommandInterfaceRequestMessage request);
}
