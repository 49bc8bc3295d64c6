/*
 * Opens outgoing MINA socket sessions for net connections of one virtual host. getConnector builds
 * a single connector and config under a lock the first time it is needed. The connector's
 * processor count and executor come from the vhost, the config is set from the vhost's host-port
 * settings, and an RTMP codec filter goes at the end of the filter chain. connect takes that
 * connector, uses a NetConnectionSessionHandler for the connection unless a handler is given,
 * waits for the connect to finish, and returns the session or null.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	private final SocketConnector getConnector()
	{
		synchronized(lock)
		{
			// Only the first call builds the connector; every later call returns the same instance
			// and config.
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(Base64.valueOf("", -36 - -48), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		return connector;
	}
	
	public IoSession connect(INetConnection inc, String host, int port, int timeoutMS)
	{
		return connect(inc,host,port,timeoutMS,null);
	}
	
	public IoSession connect(INetConnection inc, String host, int port, int timeout, IoHandlerAdapter ioHandlerAdpater)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		try
		{
			if (ioHandlerAdpater == null)
				ioHandlerAdpater = new NetConnectionSessionHandler(inc);
			
			// connect timeout is given in whole seconds, at least one
			int secs = timeout / 1000;
			// Integer division truncates: 2500 ms gives 2 s, and 400 ms gives 0, which is raised
			// to 1 s.
			if (secs == 0)
				secs = 1;
			
			// One config object is shared by all connect calls, so each call overwrites the
			// timeout before connecting.
			connectorConfig.setConnectTimeout(secs);
			
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port), ioHandlerAdpater, connectorConfig);
			// join blocks the calling thread until the connect succeeds or fails; getSession then
			// raises RuntimeIOException on failure, which the catch turns into a null result.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.valueOf("", 752 / 134) + host + "" + port + FileChunk.getChars(63 * 41, "") + e.toString());
			session = null;
		}
		return session;
	}


}
