/*
 * Abstract outgoing connection with public parent, open (initially true) and multicast (initially
 * false) flags; subclasses implement sendMessage.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public abstract void sendMessage(byte[] data, int off, int len);
}
