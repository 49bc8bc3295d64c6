/*
 * Opens outbound TCP sessions for media casters through a MINA SocketConnector. The connector is
 * created lazily from the virtual host's media caster settings: its processor count, its thread
 * pool executor and the host-port socket configuration. connect blocks until the attempt
 * completes, then returns the session, or null after logging when MINA throws RuntimeIOException.
 * The connector and its config are built once and reused for every later connect on this instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The connector and connectorConfig are created together on first use, so connectorConfig is
	 * non-null whenever the connector is.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(),vhost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}

		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter handlerAdapter, String targetAddress, int targetPort, int targetTimeout)
	{
		return connect(handlerAdapter, targetAddress, targetPort, targetTimeout, null);
	}
	
	public IoSession connect(IoHandlerAdapter handlerAdapter, String targetAddress, int targetPort, int targetTimeout, String bindAddress)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		try
		{
			ConnectFuture connectFuture = null;
			// With a bind address, the local side is bound to that interface with port 0, so the
			// operating system picks the local port.
			if(bindAddress != null)
			{
				connectFuture = connector.connect(new InetSocketAddress(targetAddress,targetPort),new InetSocketAddress(bindAddress,0),handlerAdapter,connectorConfig);
			}
			else
			{
				connectFuture = connector.connect(new InetSocketAddress(targetAddress,targetPort),handlerAdapter,connectorConfig);
			}

			// join blocks the calling thread until the connect attempt succeeds or fails. A failed
			// attempt surfaces as RuntimeIOException from getSession, which the catch below turns
			// into a null result.
			connectFuture.join();
			session = connectFuture.getSession();
		} 
		catch (RuntimeIOException rioe)
		{
			session = null;
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.getChars(2 - 57, "")+targetAddress+""+targetPort+Base64.valueOf("", 1493 / 249)+rioe.toString());
		}
		
		return session;
	}
}
