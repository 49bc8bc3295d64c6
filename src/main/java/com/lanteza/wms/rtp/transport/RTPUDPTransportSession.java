/*
 * Forwards writes to the RTPUDPListener given to init, and drops them while no listener is set.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress destAddr)
	{
		if (listener != null)
			listener.write(data, offset, length, destAddr);
	}
}
