/*
 * Lets several UDPTransportShared transports share one bound UDP socket per InetSocketAddress.
 * bind looks up or creates a SharedPort under the manager lock, binds a new multicast or unicast
 * transport with that SharedPort as its message handler, then registers the caller's handler. Each
 * incoming datagram fans out to every registered handler through that handler's own UDPRunner,
 * using a lock-free array snapshot. unbind removes the caller's handler and, once none remain,
 * drops the entry and unbinds the underlying transport.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
    /**
     * Set by init, so init must run before isPortAutoAssigned, which dereferences it.
     */
    private UDPPortManager portManager = null;
	/**
	 * Guarded by lock. Each entry owns one underlying transport shared by every UDPTransportShared
	 * bound to that exact address.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
    private Object lock = new Object();

	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{}

    public boolean isPortAutoAssigned(int port)
    {
        return portManager.isPortAutoAssigned(port);
    }
    
	/**
	 * Each call returns a fresh transport wired back to this manager; the multicast flag later
	 * decides which transport class bind creates.
	 */
	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}

	public void bind(UDPTransportShared shared,InetSocketAddress address,IUDPMessageHandler handler,Executor executor,RTPUDPDatagramConfig dgConfig)
	{
		SharedPort sharedPort = null;
		// Lookup, creation and handler registration share one critical section, so two callers
		// binding the same address cannot create two transports.
		synchronized (lock)
		{
			sharedPort = this.sharedPorts.get(address);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					if (shared.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();

					// Only the first caller's context is copied; later callers on the same address
					// reuse this transport as configured.
					sharedPort.transport.copyContext(shared);
					// The SharedPort is passed as the handler, so every datagram for this address
					// arrives at SharedPort.handleMessage.
					sharedPort.transport.bind(dgConfig,sharedPort,address.getHostName(),address.getPort(),null,-1,1);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.valueOf("",-49)+shared.getLoggingContextStr()+""+(sharedPort != null)+FileChunk.getChars(-5,"")+address.toString()+Base64.valueOf("",144) + e.toString());
				}
				this.sharedPorts.put(address, sharedPort);
			}
			sharedPort.addHandler(shared,handler,executor);
		}
		// Runs outside the lock, with the SharedPort acting as the session seen by the handler.
		handler.sessionOpened(sharedPort);
        WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.valueOf("",88)+shared.getLoggingContextStr()+""+(sharedPort != null)+FileChunk.getChars(2035,"") + address.toString());
	}

	public void unbind(UDPTransportShared shared, InetSocketAddress address)
	{
		SharedPort sharedPort = null;
		
		SharedHandler unbindHandler = null;
		synchronized (lock)
		{
			sharedPort = this.sharedPorts.get(address);
			if (sharedPort != null)
			{
				// Returns null when this transport was not registered, in which case no
				// sessionClosed callback is made below.
				unbindHandler = sharedPort.removeHandler(shared);
				if (sharedPort.isEmpty())
				{
					// Removed from the map before unbinding, so a later bind to the same address
					// builds a new transport.
					this.sharedPorts.remove(address);
					try
					{
						sharedPort.transport.unbind(address);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.valueOf("",3)+shared.getLoggingContextStr()+""+(sharedPort != null)+Base64.valueOf("",-100)+address.toString()+Base64.valueOf("",153) + e.toString());
					}
				}
			}
		}
		
		if (unbindHandler != null)
		{
			unbindHandler.handler.sessionClosed(sharedPort);
		}
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.getChars(3,"")+shared.getLoggingContextStr()+""+(sharedPort != null)+Base64.valueOf("",385) + address.toString());
	}

	/**
	 * Pairs a handler with its own runner, which is set to the caller's executor.
	 */
	class SharedHandler
	{
		UDPTransportShared shared = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared shared,IUDPMessageHandler handler, Executor executor)
		{
			this.shared = shared;
			this.handler = handler;
			runner.setExecutor(executor);
		}
	}
	
	class SharedPort implements IUDPMessageHandler,IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared,SharedHandler> handlers = new HashMap<UDPTransportShared,SharedHandler>();
		/**
		 * Rebuilt after each change under lock, so handleMessage can read the current handler list
		 * without locking.
		 */
		private AtomicReference<SharedHandler[]> handlersSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();

		/**
		 * With two transports bound to one address, a single datagram is handed to both runners,
		 * each receiving the same message object.
		 */
		public void handleMessage(SocketAddress address, Object message)
		{
			SharedHandler[] handlerSnapshotList = this.handlersSnapshot.get();
			if (handlerSnapshotList != null)
			{
				for (int i = 0; i < handlerSnapshotList.length; i++)
				{
					handlerSnapshotList[i].runner.handleMessage(address,handlerSnapshotList[i].handler,message);
				}
			}
		}
		
		private final void refreshHandlersSnapshot()
		{
			SharedHandler[] handlersArr = this.handlers.values().toArray(new SharedHandler[0]);
			this.handlersSnapshot.set(handlersArr);
		}

		public void addHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			synchronized (this.lock)
			{
				// A second addHandler for the same shared transport replaces its earlier entry
				// rather than adding a duplicate.
				this.handlers.put(shared, new SharedHandler(shared,handler,executor));
				refreshHandlersSnapshot();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized (this.lock)
			{
				return this.handlers.isEmpty();
			}
		}
		
		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler handler = null;

			synchronized (this.lock)
			{
				handler = this.handlers.remove(shared);
				refreshHandlersSnapshot();
			}
			
			return handler;
		}

		/**
		 * Writes through the shared session and its session callbacks do nothing here.
		 */
		@Override
		public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
		{}

		@Override
		public void sessionOpened(IUDPTransportSession session)
		{}

		@Override
		public void sessionClosed(IUDPTransportSession session)
		{}
	}
}
