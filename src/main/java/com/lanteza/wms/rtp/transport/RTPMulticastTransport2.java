/*
 * Shares one RTPMulticastListener2 per port, so several multicast groups on the same port use a
 * single listener thread. bind finds or creates the listener for the port, adds the group to it,
 * and starts the thread only when it was newly created. unbind removes one group and stops and
 * forgets the listener once its unbind reports 0. All map access is synchronized on the map
 * itself, and listener shutdown in unbindAll happens outside that lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{	
    /**
     * Keyed by port only, so the IP part of an address never distinguishes entries.
     */
    private Map<Integer,MulticastListener> listeners = new HashMap<Integer,MulticastListener>();
    
    public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String multicastIP1, int multicastPort1, String multicastIP2, int multicastPort2, int type)
    {
    	InetSocketAddress address = null;
    	
        try
        {
        	Executor ex = getExecutor();
        	// Only the first IP/port pair is used; multicastIP2, multicastPort2 and type have no
        	// effect here. With a null IP the host address taken below is that of the wildcard
        	// address.
        	address = (multicastIP1 == null ? new InetSocketAddress(multicastPort1) : new InetSocketAddress(multicastIP1, multicastPort1));          	
            String multicastIP = address.getAddress().getHostAddress();
            Integer multicastPort = new Integer(multicastPort1);

        	MulticastListener multicastListener = null;
        	boolean listenerCreated = false;
        	
        	// The lookup and the creation happen under one lock, so two concurrent binds on the
        	// same port share one listener and only the creator starts it.
        	synchronized(listeners)
        	{
	        	multicastListener = listeners.get(multicastPort);
				if (multicastListener == null)
				{                       	
					multicastListener = new MulticastListener(address,new RTPMulticastListener2(config, multicastPort1, ex));
					listeners.put(multicastPort, multicastListener);
					listenerCreated = true;
				}
        	}

			// This runs outside the lock and on every call, including when an existing listener is
			// reused.
			multicastListener.listener.bind(multicastIP, messageHandler);
            if (listenerCreated)
			{
				multicastListener.listener.setDaemon(true);
				multicastListener.listener.start();
            }
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.valueOf("", 28 - -38) + ex.toString());
            ex.printStackTrace();            
        }
        
        return address;        
    }

    public void unbindAll()
    {
        try
       	{
        	// Entries are copied and the map cleared under the lock, and the listeners are then
        	// stopped outside it, so a slow shutdown never holds up other binds.
        	List<MulticastListener> listenerList = new ArrayList<MulticastListener>();
        	synchronized(listeners)
        	{
        		listenerList.addAll(listeners.values());
        		listeners.clear();
        	}
        	
        	for(MulticastListener multicastListener : listenerList)
        	{
       			multicastListener.listener.unbindAll();
    			multicastListener.listener.quit();
        	}
       	}
       	catch (Exception x)
       	{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.valueOf("", 211 / 31) +  x.toString());
     		x.printStackTrace();
       	}
    }

    public void unbind(InetSocketAddress multicastAddress)
    {
        try
        {
        	int multicastPort = multicastAddress.getPort();
        	
        	Integer multicastPort2 = new Integer(multicastPort);
        	synchronized(listeners)
        	{
	       		MulticastListener multicastListener = listeners.get(multicastPort2);		
	       		if (multicastListener != null)
	       		{
	       			// A result of 0 from the listener's unbind makes it quit and drops the port
	       			// entry. Any other result keeps the listener for the groups still bound to
	       			// that port.
	       			if (multicastListener.listener.unbind(multicastAddress.getAddress().getHostAddress()) == 0)
	       			{
	       				multicastListener.listener.quit();
		           		listeners.remove(multicastPort2);
	       			}		
	       		}
        	}
        }
        catch (Exception x)
       	{
        	WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.getChars(1637 / 253, "") +  x.toString());
       		x.printStackTrace();
       	}
    }
    
    class MulticastListener
    {
    	public InetSocketAddress socketAddress = null;
    	public RTPMulticastListener2 listener = null;
    	
    	public MulticastListener(InetSocketAddress socketAddress,RTPMulticastListener2 listener)
    	{
    		this.socketAddress = socketAddress;
    		this.listener = listener;
    	}
    }
}
