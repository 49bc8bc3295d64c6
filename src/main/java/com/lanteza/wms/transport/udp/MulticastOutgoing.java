/*
 * Creates outgoing multicast connections for a virtual host and spreads them across a fixed number
 * of shared UDPSender instances. init sizes the holder array to the connector limit. connect picks
 * a holder, opens a MulticastSocket on the port, joins and connects it to the group, and records a
 * MulticastOutgoingConnection that keeps the holder's index. disconnect reverses that bookkeeping
 * under the same lock and closes the socket under the connection's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Fill target per sender: the first holder below this count is chosen before any search for
	 * the least loaded one.
	 */
	public static int MINCONNECTIONS = 20;
	private int connectorLimit = -1;
	private IVHost vHost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectorHolders = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;
	
    public void init(int connectorLimit, IVHost vHost)
    {
    	this.connectorLimit = connectorLimit;
    	// connectorLimit is the number of senders that can ever exist; init must run before
    	// connect.
    	this.connectorHolders = new ConnectorHolder[connectorLimit];
    	this.vHost = vHost;
    	this.executor = this.vHost.getTransportThreadPool().getExecutor();
    }
    
    /**
     * Call only under lock, since it fills empty slots lazily. The first empty slot gets a new
     * sender and is chosen. Otherwise the first holder under MINCONNECTIONS is chosen, else the
     * lowest count, earliest on ties. With MINCONNECTIONS 20: counts [20, 25, empty] choose slot 2
     * and create its sender; [20, 25, 21] choose 0.
     */
    private final int selectConnectorIndex()
    {
    	int selectIndex = 0;
    	int lowCount = Integer.MAX_VALUE;
    	for(int i=0; i<this.connectorHolders.length; i++)
    	{
    		if (this.connectorHolders[i] == null)
    		{
    			this.connectorHolders[i] = new ConnectorHolder(new UDPSender(this.executor));
    			selectIndex = i;
    			break;
    		}
    		
    		if (this.connectorHolders[i].count < MINCONNECTIONS)
    		{
    			selectIndex = i;
    			break;
    		}
    		
    		if (this.connectorHolders[i].count < lowCount)
    		{
    			lowCount = this.connectorHolders[i].count;
    			selectIndex = i;
    		}
    	}
    	return selectIndex;
    }

    public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
    {
    	MulticastOutgoingConnection connection = null;
    	MulticastSocket socket = null;
    	
		try
		{
			synchronized (lock)
			{
				int selectIndex = selectConnectorIndex();
	    		ConnectorHolder connectorHolder = this.connectorHolders[selectIndex];
	    		    		
	    		InetAddress multicastInetAddr = InetAddress.getByName(address);

	    		// Bound to the port only, then joined and connected to the group below, so the
	    		// socket sends only to that group and port.
	    		socket = new MulticastSocket(port);

	    		socket.setTrafficClass(config.getTrafficClass());
	    		socket.setReceiveBufferSize(config.getReceiveBufferSize());
	    		socket.setSendBufferSize(config.getSendBufferSize());
	    		socket.setReuseAddress(config.isReuseAddress());
	    		socket.setSoTimeout(config.getMulticastTimeout());

				socket.joinGroup(multicastInetAddr);
				socket.connect(multicastInetAddr, port);
				
		    	connection = new MulticastOutgoingConnection(this, socket, connectorHolder.sender, selectIndex);
		    	this.connections.add(connection);
		    	// Counts rise only after every socket step succeeded, so a failure earlier leaves
		    	// the holder and total untouched.
		    	connectorHolder.count++;
		    	connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(FileChunk.getChars(34 - -46, "") + e.toString());
		}
		
		// A socket created before a failure is closed here rather than left open.
		if (connection == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
				socket = null;
			}
			
		}
		
		return connection;
    }
    
    public void disconnect(IUDPTransportOutgoingConnection connection)
    {
    	MulticastOutgoingConnection multicastConnection = null;
    	MulticastSocket socket = null;
    	
		try
		{
			synchronized (lock)
			{
				if (connection instanceof MulticastOutgoingConnection)
				{
					if (this.connections.contains(connection))
					{
						multicastConnection = (MulticastOutgoingConnection) connection;
						// The index saved at connect time finds the same holder, so the count
						// drops on the sender that was charged.
						int selectIndex = multicastConnection.connectorIndex;
			    		ConnectorHolder connectorHolder = this.connectorHolders[selectIndex];
			    		
			    		connectorHolder.count--;
						connectionCount--;
						
						socket = multicastConnection.socket;
						
						this.connections.remove(multicastConnection);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(FileChunk.getChars(3*47, "") + e.toString());
		}

		// The socket is closed outside the list lock, under the connection's monitor, after isOpen
		// is cleared so no send starts afterwards.
		if (multicastConnection != null)
		{
			synchronized (multicastConnection)
			{
				multicastConnection.isOpen = false;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e)
					{
					}
					socket = null;
				}
			}
		}
    }
    
    /**
     * Pairs one shared sender with the number of live connections assigned to it.
     */
    class ConnectorHolder
    {
    	public int count = 0;
    	public UDPSender sender = null;

    	public ConnectorHolder(UDPSender sender)
    	{
    		this.sender = sender;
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
