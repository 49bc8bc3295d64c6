/*
 * Forwards writes to the RTPMulticastListener given to init; before init, or when the listener is
 * null, writes are dropped without notice.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress destAddr)
	{
		if (listener != null)
			listener.write(data, offset, length, destAddr);
	}
}
