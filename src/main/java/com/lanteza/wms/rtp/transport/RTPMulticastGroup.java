/*
 * Routes the datagrams of one multicast address and port to its message handler through a single
 * UDPRunner, which also keeps the packet count.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer message)
	{
		// Only the first executor passed in is kept; later calls reuse it, whatever executor they
		// pass.
		if (runner.getExecutor() == null)
			runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, messageHandler, message);
	}

	public long incPacketCount()
	{
		return runner.incPacketCount();
	}
}
