/*
 * Pairs a MINA DatagramConnector that runs on the virtual host's transport thread pool executor
 * with an ExpiringSessionRecycler. newInstance is the way to get one with the connector set,
 * because the constructor leaves it null.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

import com.lanteza.wms.vhost.IVHost;

public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
