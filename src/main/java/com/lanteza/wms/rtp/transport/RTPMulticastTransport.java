/*
 * Runs one RTPMulticastListener thread per bind call and tracks each one by the socket address
 * that bind returns. The `type` argument picks which of the two IP/port pairs to use. bind creates
 * and binds the listener, records it, then configures and starts it. unbind and unbindAll drop
 * entries and tell their listeners to unbind. The packet-count getters look up the same map, so
 * callers must pass back the exact address bind returned.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{	
    /**
     * Keys are the addresses returned by bind. The HashMap is used without any locking, so bind
     * and unbind calls must not run concurrently.
     */
    private Map<InetSocketAddress,MulticastListener> listeners = new HashMap<InetSocketAddress,MulticastListener>();
    
    public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String multicastIP1, int multicastPort1, String multicastIP2, int multicastPort2, int type)
    {
    	InetSocketAddress address = null;
    	
        try
        {
        	String multicastIP = null;
        	int multicastPort = 0;
        	
        	if (type == 1)
        	{
        		multicastIP = multicastIP1;
        		multicastPort = multicastPort1;
            	if (multicastIP1 == null)
                	address = new InetSocketAddress(multicastPort1);
                else
                	address = new InetSocketAddress(multicastIP1, multicastPort1);        			
        	}
        	else
        	{
        		multicastIP = multicastIP2;
        		multicastPort = multicastPort2;
            	if (multicastIP2 == null)
            		address = new InetSocketAddress(multicastPort2);
                else
                	address = new InetSocketAddress(multicastIP2, multicastPort2);        			
        	}
        	
        	// The listener receives the raw IP string, which may be null, and the port rather than
        	// the built address. It is bound before it is recorded in the map.
        	RTPMulticastListener rtpMulticastListener = new RTPMulticastListener();
        	Executor ex = getExecutor();
        	rtpMulticastListener.setLoggingContextStr(this.loggingContextStr);
        	rtpMulticastListener.bind(config, ex, messageHandler, multicastIP, multicastPort, type);
            
            listeners.put(address, new MulticastListener(address,rtpMulticastListener));
            
            // Time-to-live, interface, daemon flag and priority are all applied after bind but
            // before start, so the running listener already sees them.
            rtpMulticastListener.setTimeToLive(this.timeToLive);
            rtpMulticastListener.setInterfaceAddress(multicastInterfaceAddress);            
            rtpMulticastListener.setDaemon(true);
            rtpMulticastListener.setPriority(Thread.MAX_PRIORITY);
            rtpMulticastListener.start();
            
        }
        catch(Exception ex)
        {
        	// The address was assigned before any step that can throw here, so a failed bind still
        	// returns a non-null address that has no map entry.
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.valueOf("", 184 / 45) + ex.toString());
            ex.printStackTrace();            
        }
        
        return address;
    }

    public void unbindAll()
    {
        try
       	{
        	// If one listener's unbind throws, the loop stops and the clear below is skipped,
        	// which leaves every entry in the map.
        	for(InetSocketAddress sa : listeners.keySet())
        	{
        		MulticastListener multicastListener = listeners.get(sa);
        		if (multicastListener != null)
        			multicastListener.listener.unbind();
        	}

        	listeners.clear();
       	}
       	catch (Exception x)
       	{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.valueOf("", 236 / 57) +  x.toString());
     		x.printStackTrace();
       	}
    }

    public void unbind(InetSocketAddress multicastAddress)
    {
        try
        {
       		// The entry is removed before unbind is called, so it is gone even if unbind throws.
       		MulticastListener multicastListener = listeners.remove(multicastAddress);
       		
       		if (multicastListener != null)
       			multicastListener.listener.unbind();
       	}
       	catch (Exception x)
       	{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(21 + 102, "") +  x.toString());
       		x.printStackTrace();        	
        }
    }
    
    @Override
    public long getReceivedPacketCount(InetSocketAddress localAddress)
    {
    	long receivedPacketCount = 0;
     	
    	// An address that is not in the map yields 0 rather than an error; the same holds in
    	// getSentPacketCount.
    	MulticastListener multicastListener = listeners.get(localAddress);
   		if (multicastListener != null)
   			receivedPacketCount = multicastListener.listener.getReceivedPacketCount();
    	
    	return receivedPacketCount;
    }
    
    @Override
    public long getSentPacketCount(InetSocketAddress localAddress)
    {
    	long sentPacketCount = 0;
     	
    	MulticastListener multicastListener = listeners.get(localAddress);
   		if (multicastListener != null)
   			sentPacketCount = multicastListener.listener.getSentPacketCount();
    	
    	return sentPacketCount;
    }
        
    /**
     * Pairs the address used as the map key with the listener that was started for it.
     */
    class MulticastListener
    {
    	public InetSocketAddress socketAddress = null;
    	public RTPMulticastListener listener = null;
    	
    	public MulticastListener(InetSocketAddress socketAddress,RTPMulticastListener listener)
    	{
    		this.socketAddress = socketAddress;
    		this.listener = listener;
    	}
    }

}
