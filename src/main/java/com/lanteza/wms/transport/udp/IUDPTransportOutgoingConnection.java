/*
 * Outgoing connection contract: send the bytes of data from off for len bytes.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] data, int off, int len);
}
