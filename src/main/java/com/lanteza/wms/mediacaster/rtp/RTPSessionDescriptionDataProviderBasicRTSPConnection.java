/*
 * Holds one shared MINA SocketConnector for opening TCP connections to RTSP sources. getInstance
 * lazily creates the shared instance under instanceLock. The connector and its config are built on
 * first use from a HostPortConfig that the constructor sets to reuse addresses and keep
 * connections alive. connect blocks until the attempt completes and returns the session, or null
 * after logging a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
    private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
    private static Object instanceLock = new Object();
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

    public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
        synchronized(instanceLock)
        {
            // The check and creation both happen under instanceLock, so concurrent first calls
            // share one instance.
            if (instance == null)
            {
                instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
            }
        }
        return instance;
    }
    
    public RTPSessionDescriptionDataProviderBasicRTSPConnection()
    {
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
    }
    
	private final SocketConnector getConnector()
	{
        // Created once; later calls reuse the same connector and config.
        if (connector == null)
        {
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
        
        return connector;
	}
	
	public IoSession connect(IoHandlerAdapter handler, String host, int port, int timeout, String clientSslHandler)
	{
		IoSession session = null;
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is written to the shared config before each connect.
			connectorConfig.setConnectTimeout(timeout);
			
			ConnectFuture connectFuture = null;
			
			// A non-null clientSslHandler is used as the host of the local bind address, with port
			// 0 so the system picks the local port.
			if (clientSslHandler != null)
				connectFuture = connector.connect(new InetSocketAddress(host,port), new InetSocketAddress(clientSslHandler, 0), handler, connectorConfig);
			else
				connectFuture = connector.connect(new InetSocketAddress(host,port), handler, connectorConfig);
			
			// join blocks until the connect finishes; MINA's getSession throws RuntimeIOException
			// on failure, which is caught below so null is returned.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch(RuntimeIOException exc)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.valueOf("", 27 - 19) + host + "" + port + Base64.valueOf("", 2 + 28) + exc.toString());
		}
		return session;
	}

}
