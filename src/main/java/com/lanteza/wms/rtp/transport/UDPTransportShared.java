/*
 * Binds UDP addresses through one of two routes, a port-sharing manager or a single private
 * transport of this object's own, and remembers which route each address used so that unbind
 * releases it the same way. bind takes the shared route only when udpType is 1 and the manager
 * reports the port as not auto-assigned. The private transport is created lazily on first need,
 * chosen by the multicast flag at that moment, and copies this object's context. init must run
 * before bind, because bind uses portSharingManager. transportLock guards both the transport and
 * the address map, while calls into the manager or transport run outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Pairs a bound address with the route it took, so a later unbind knows whether to call the
	 * manager or the private transport.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	};
	
	/**
	 * Only read when the private transport is first created, so calling setMulticast after that
	 * does not change which transport class is in use.
	 */
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	
	/**
	 * Keyed by the bound address; binding the same address again replaces the earlier holder.
	 */
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object transportLock = new Object();
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Creates the transport at most once. transportLock is reentrant, so bind, unbind and
	 * unbindAll can call this while already holding it.
	 */
	private final IUDPTransport getTransport()
	{
		synchronized(transportLock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				transport.copyContext(this);
			}
			return transport;
		}
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String sourceIp, int sourcePort, String destinationIp, int destinationPort, int udpType)
    {
		InetSocketAddress address = sourceIp == null ? new InetSocketAddress(sourcePort) : new InetSocketAddress(sourceIp, sourcePort);
		// Example: udpType 1 with port 5000 not auto-assigned gives shared=true; udpType 2 on any
		// port gives false and uses the private transport.
		boolean shared = udpType==1 && !portSharingManager.isPortAutoAssigned(sourcePort);
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.valueOf("", 954 / 157)+getLoggingContextStr()+FileChunk.getChars(11 * 59, "")+sourcePort+Base64.valueOf("", -44 - -11)+(udpType==1)+Base64.valueOf("", 561 / 95)+portSharingManager.isPortAutoAssigned(sourcePort)+FileChunk.getChars(26 + 118, "")+shared);
		IUDPTransport transport = null;
		synchronized(transportLock)
		{
			// Create our own transport if not shared
			if (!shared)
				 transport = getTransport();
			// The holder is stored under the lock before the actual bind, which then runs
			// unlocked.
			addressHolders.put(address, new AddressHolder(address, shared));
		}
		Executor executor = getExecutor();
		// A null transport here means the shared route was chosen above.
		if (transport == null)
			portSharingManager.bind(this, address, messageHandler, executor, datagramConfig);
		else if (transport.bind(datagramConfig, messageHandler, sourceIp, sourcePort, destinationIp, destinationPort, udpType) == null)
			return null;
		return address;
    }
	
	/**
	 * transport may be null when holder.shared is true, because only the unshared branch uses it.
	 */
	protected void unbind(AddressHolder holder, IUDPTransport transport)
	{
		if (holder == null)
			return;
		if (!holder.shared)
			transport.unbind(holder.address);
		else
			portSharingManager.unbind(this, holder.address);
	}

	public void unbind(InetSocketAddress address)
    {
		AddressHolder holder = null;
		IUDPTransport transport = null;
		synchronized(transportLock)
		{
			// Removing under the lock means a second unbind of the same address finds no holder
			// and returns without doing anything.
			holder = addressHolders.remove(address);
			if (holder!=null && !holder.shared)
				transport = getTransport();
		}
		unbind(holder, transport);
    }

	public void unbindAll()
    {
		List<AddressHolder> holderList = new ArrayList<UDPTransportShared.AddressHolder>();
		IUDPTransport transport = null;
		synchronized(transportLock)
		{
			// Holders are copied and the map is cleared under the lock, then each is released
			// afterwards so the manager and transport are never called while transportLock is
			// held.
			for(AddressHolder holder : addressHolders.values())
			{
				if (holder == null)
					continue;
				if (!holder.shared)
					transport = getTransport();
				holderList.add(holder);
			}
			addressHolders.clear();
		}
		for(AddressHolder holder : holderList)
		{
			unbind(holder, transport);
		}
    }

	public boolean isMulticast()
    {
    	return multicast;
    }

	public void setMulticast(boolean flag)
    {
		multicast = flag;
    }
}
