/*
 * Pairs a MINA DatagramAcceptor that runs on the virtual host's transport thread pool executor
 * with an ExpiringSessionRecycler. newInstance is the way to get one with the acceptor set,
 * because the constructor leaves it null.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import com.lanteza.wms.vhost.IVHost;

public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
