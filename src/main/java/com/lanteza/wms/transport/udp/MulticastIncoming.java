/*
 * Keeps the incoming multicast connections of one virtual host. init takes the host's transport
 * executor. bind creates a MulticastListener thread for an address and port, wraps it in a
 * MulticastIncomingConnection, records it and starts the thread. unbind removes a recorded
 * connection, marks it closed and asks its listener to leave the group. The list and count are
 * guarded by lock, and each connection's own monitor guards its close.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vHost = null;
	private int index = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
    public void init(int index, IVHost vHost)
    {
    	this.vHost = vHost;
    	// init must run before bind, since every listener is given this executor.
    	this.executor = this.vHost.getTransportThreadPool().getExecutor();
    }

    public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port)
    {
    	MulticastIncomingConnection connection = null;
    	
		try
		{
			// Creating, recording and starting the listener all happen under the lock, so the
			// count and list change together.
			synchronized (lock)
			{
		    	MulticastListener listener = new MulticastListener();
		    	listener.bind(config, this.executor, messageHandler, address, port);
		    	connection = new MulticastIncomingConnection(this, listener);
		    	connections.add(connection);
		    	connectionCount++;
		    	
		    	// Daemon and top priority are set before start, which must come last because the
		    	// thread reads the bound settings at once.
		    	listener.setDaemon(true);
		    	listener.setPriority(Thread.MAX_PRIORITY);
		    	listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.getChars(49*53, "") + e.toString());
			e.printStackTrace();
		}
		
		// Null when binding threw; the error is logged, not rethrown.
		return connection;
    }

    public void unbind(IUDPTransportIncomingConnection connection)
    {
    	MulticastIncomingConnection multicastConnection = null;
    	
		try
		{
			synchronized (lock)
			{
				// Connections of another type, or ones already removed, are ignored, so a repeated
				// unbind leaves the count unchanged.
				if (connection instanceof MulticastIncomingConnection)
				{
					if (connections.contains(connection))
					{
						multicastConnection = (MulticastIncomingConnection) connection;
						connectionCount--;
						connections.remove(multicastConnection);
					}
				}
			}
			
			// Closing happens outside the list lock, under the connection's own monitor.
			if (multicastConnection != null)
			{
				synchronized (multicastConnection)
				{
					multicastConnection.isOpen = false;
					multicastConnection.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.valueOf("", 57*25) + e.toString());
			e.printStackTrace();
		}
    }

    public long getConnectionCount()
    {
		synchronized (lock)
		{
			return connectionCount;
		}
    }
}
