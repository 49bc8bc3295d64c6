/*
 * Told when an acceptor for a HostPort is created or destroyed, with its handler map.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map ioHandlers);
	public void onAcceptorDestroy(HostPort hostPort, Map ioHandlers);
}
