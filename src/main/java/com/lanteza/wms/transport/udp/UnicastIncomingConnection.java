/*
 * Groups an incoming unicast connection's parent, MINA DatagramAcceptor, connector index (-1 when
 * unset) and RTP UDP handler, and reports its local address.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * Read from the handler, so handlerAdapter must be non-null.
	 */
	public SocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
