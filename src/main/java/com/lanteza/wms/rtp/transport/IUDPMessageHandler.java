/*
 * Callbacks for a UDP transport session opening and closing, and for a message received from a
 * remote address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);

	public void sessionClosed(IUDPTransportSession session);

	public void handleMessage(SocketAddress remoteAddress, Object message);
}
