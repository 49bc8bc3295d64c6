/*
 * Spreads unicast UDP bind requests across a fixed-size pool of MINA DatagramAcceptors that are
 * created lazily. init must run first, since it sizes the pool and fetches the vhost's transport
 * executor. bind chooses a pool slot with findConnectorIndex, builds an acceptor config that
 * dispatches events through that executor, binds an RTPUDPHandler, falls back to the wildcard
 * address on failure, and records the new connection and its slot count. unbind reverses that
 * bookkeeping under the same lock and then releases the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Number of connections a connector takes before the search moves on to the next slot; being
	 * public and mutable, it is read again on every search.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	/**
	 * With a limit of 0 the array is empty, so bind's slot lookup throws inside its try, which is
	 * logged, and bind returns null.
	 */
	private int connectorLimit = -1;
	private ConnectorHolder[] connectors = null;

    private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
    private Object lock = new Object();
    private Executor executor = null;
    /**
     * Guarded by lock, together with connections and every holder's count.
     */
    private long connectionCount = 0;
    
	public void init(int connectorLimit, IVHost vhost)
	{
		this.connectorLimit = connectorLimit;
		this.connectors = new ConnectorHolder[connectorLimit];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Picks the connector for a new connection. 
	 * 
	 * We work from 0 to connectorLimit-1, using the first connector with fewer than MINCONNECTIONS
	 * connections and creating new connectors as needed. Once all connectors have been created and
	 * reached MINCONNECTIONS we pick the one with the fewest active connections. 
	 * 
	 * This allows us to grow the number of connectors only under load. 
	 * 
	 */
	
	private final int findConnectorIndex()
	{
		// With 3 slots and counts [20,20,5], slot 2 is returned because 5 < 20. With counts
		// [20,25,21] the minimum pass keeps slot 0, since ties and larger counts never replace an
		// earlier slot.
		int minCount = 0;
		int connectorIndex = 0;
		
		for (int i = 0; i < this.connectors.length; i++)
		{
			if (this.connectors[i] == null)
			{
				this.connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				connectorIndex = i;
				break;
			}
			else if (this.connectors[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			
			// Reached only when slot i exists and is full.
			if (i == 0 || this.connectors[i].count < minCount)
			{
				minCount = this.connectors[i].count;
				connectorIndex = i;
			}
		} 
		
		return connectorIndex;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig dgConfig, IUDPMessageHandler handler, String address, int port)
	{
		UnicastIncomingConnection incomingConnection = null;
		try
		{
	    	synchronized (this.lock)
			{
	    		// Must run under the lock because the search can create connectors and reads
	    		// counts that bind and unbind change.
	    		int connectorIndex = findConnectorIndex();
	    		ConnectorHolder connectorHolder = this.connectors[connectorIndex];
				
				// A null address binds on every local interface.
				InetSocketAddress bindAddress = address==null?new InetSocketAddress(port):new InetSocketAddress(address,port);
                DatagramAcceptorConfig dgAcceptConfig = new DatagramAcceptorConfig();
                // MANUAL mode plus the executor filter run handler events on the vhost transport
                // pool rather than on MINA's own threads.
                dgAcceptConfig.setThreadModel(ThreadModel.MANUAL);
                dgAcceptConfig.getFilterChain().addLast(FileChunk.getChars(73,""),new ExecutorFilter(new ExecutorExecutor(executor)));
                IoSessionConfig sessionConfig = dgAcceptConfig.getSessionConfig();
                if (dgConfig != null)
                {
                    if (sessionConfig instanceof DatagramSessionConfig)
                        dgConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
                }

                RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddress, null);

                boolean bindSuccess = false;
                String bindFailureString = FileChunk.getChars(5,"");
               
                try
                {
                	connectorHolder.acceptor.bind(bindAddress,handlerAdapter,dgAcceptConfig);
                	bindSuccess = true;
                }
                catch (Exception e)
                {
                    bindFailureString = e.toString();
                }
                
                // Try again binding to the wildcard IP. 
                if (!bindSuccess && bindAddress.getAddress() != null)
                {
                    // A new adapter is built so it holds the address that was actually bound.
                    bindAddress = new InetSocketAddress(bindAddress.getPort());
                    handlerAdapter = new RTPUDPHandler(handler, bindAddress, null);

                    try
                    {
                    	connectorHolder.acceptor.bind(bindAddress,handlerAdapter,dgAcceptConfig);
                		bindSuccess = true;
                    }
                    catch (Exception e)
                    {
                        bindFailureString = e.toString();
                    }
                }
                
                if (bindSuccess)
                    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("",4) + bindAddress.toString());
                else
                {
                    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(58,"")+bindAddress.toString()+Base64.valueOf("",-14) + bindFailureString);
                    // No counts are changed on failure; a connector just created for this attempt
                    // stays at count 0 and is chosen again next time.
                    return null;
                }
                
                // The connection stores its slot index so unbind can decrement the right holder.
                incomingConnection = new UnicastIncomingConnection(this,connectorHolder.acceptor, connectorIndex, handlerAdapter);
                this.connections.add(incomingConnection);
                connectorHolder.count++;
                connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.valueOf("",6) + e.toString());
			e.printStackTrace();
		}

		return incomingConnection;
	}
	
	
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection incomingConnection = null;
    	try
    	{
	    	synchronized (this.lock)
			{
	    		// Only connections still in this instance's list are handled, so a repeated or
	    		// foreign unbind never decrements counts twice.
	    		if ((connection instanceof UnicastIncomingConnection) && this.connections.contains(connection))
	    		{
	    			incomingConnection = (UnicastIncomingConnection)connection;
	    			int connectorIndex = incomingConnection.connectorIndex;
		    		this.connectors[connectorIndex].count--;
		    		connectionCount--;
		    		this.connections.remove(incomingConnection);
	    		}
			}

	    	if (incomingConnection != null)
	    	{
		    	// The socket is released outside the manager lock, synchronized on the connection
		    	// itself.
		    	synchronized(incomingConnection)
		    	{
			    	incomingConnection.handlerAdapter.unbind();
			    	incomingConnection.acceptor.unbind(incomingConnection.getAddress());
		    	}
	    	}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.valueOf("",6) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Read under the lock so the long value matches the counts that bind and unbind update.
	 */
	public long getConnectionCount()
	{
    	synchronized (this.lock)
		{
    		return connectionCount;
		}
	}	
	
	
	/**
	 * count holds the successful binds that are still active on this acceptor, changed only under
	 * the outer lock.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
	

}
