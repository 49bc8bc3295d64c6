/*
 * Holds an incoming multicast connection's parent transport and MulticastListener, with a public
 * isOpen flag that starts true.
 */
package com.lanteza.wms.transport.udp;

public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public MulticastListener listener = null;
	public boolean isOpen = true;

	public MulticastIncomingConnection(IUDPTransportIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}
}
