/*
 * Runs a thread that receives UDP datagrams on a plain DatagramSocket and hands each one, together
 * with the message handler, to a UDPRunner. Outgoing datagrams queued by write are sent from this
 * same thread after each receive or receive timeout. run opens the socket, opens a transport
 * session with the handler, and loops until quit has been requested, then closes the session and
 * the socket. The running and quitRequested flags are guarded by this object's monitor, while the
 * send queue has its own lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;	
    private RTPUDPDatagramConfig config = null;
    /**
     * bindAddress keeps the requested address, while localAddress may be replaced by the wildcard
     * fallback in openSocket.
     */
    private InetSocketAddress bindAddress = null;
    private InetSocketAddress localAddress = null;
    private AtomicLong receivedCount = new AtomicLong();
    private UDPRunner runner = null;
    private IUDPMessageHandler messageHandler = null;
	/**
	 * Filled by write on any thread and drained by flushSends on the listener thread, always under
	 * the list's own monitor.
	 */
	private List<SendMessage> pendingSends = new ArrayList<SendMessage>();
	/**
	 * Written only by the receive loop and used by flushSends as the destination for writes that
	 * gave none.
	 */
	private SocketAddress lastSource = null;
    
    public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress localAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
    {
		this.config = config;
		this.bindAddress = localAddress;
		this.localAddress = localAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
    }
      
	private final void openSocket()
    {
        try
        {
            //bind to local udp port
            String errStr = FileChunk.getChars(27 * 53, "");
            try
            {
                socket = new DatagramSocket(localAddress);
            }
            catch (Exception e)
            {
            	errStr = e.toString();
            }
            
            if (socket == null && localAddress.getAddress() != null)
            {
            	// fall back to binding the same port on all interfaces
            	localAddress = new InetSocketAddress(localAddress.getPort());
                try
                {
                	socket = new DatagramSocket(localAddress);
                }
                catch (Exception e)
                {
                	errStr = e.toString();
                }
            }
            
            if (socket != null)
            	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 555 / 102)+ localAddress.toString());
            else
            	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(1076 / 187, "")+bindAddress.toString() + ""+ localAddress.toString()+Base64.valueOf("", 57 - 59)+errStr);
    
            if (socket != null)
            {
            	socket.setTrafficClass(config.getTrafficClass());
            	socket.setReceiveBufferSize(config.getReceiveBufferSize());
            	socket.setSendBufferSize(config.getSendBufferSize());
            	socket.setReuseAddress(config.isReuseAddress());            
            	// The receive timeout makes receive return periodically, so queued sends are
            	// flushed and quit is noticed even when no traffic arrives. Under the
            	// DatagramSocket contract, a value of 0 means receive blocks indefinitely.
            	socket.setSoTimeout(config.getMulticastTimeout());
            }
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.valueOf("", -47 - -21) + ex.toString());
        }    	
    }


    public long getReceivedPacketCount()
    {
    	return receivedCount.get();
    }
    

    
    /**
     * Only sets the flag. The loop checks it after the next packet, timeout or receive error, so
     * the thread can keep running for up to one timeout.
     */
    public synchronized void quit()
    {
        quitRequested = true;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * Closing the socket makes a blocked receive throw. The loop then sees a null socket on its
     * next pass and exits, even without quit being requested.
     */
    public synchronized int unbind()
    {
    	try
        {
	        try
	        {
	           	if (socket != null)
	        		socket.close();
	
	           	socket = null;
	        }
	        catch (Exception x)
	        {
	        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(1 - -49, "") + x.toString());
	        }
        }
        finally
        {
        }
        
        return -1;
    }
    
    /**
     * Holds the caller's array itself, not a copy, so the caller must not change it until it has
     * been sent.
     */
    class SendMessage
    {
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0; 
		public SocketAddress destination = null;
    }
    
    /**
     * Only queues the datagram; it is sent later from the listener thread. A null destination
     * means reply to the most recent sender.
     */
    public void write(byte[] buffer, int offset, int len, SocketAddress destination)
    {
    	SendMessage sendMessage = new SendMessage();
    	sendMessage.buffer = buffer;
    	sendMessage.offset = offset;
    	sendMessage.len = len;
    	sendMessage.destination = destination;
    	
    	synchronized(pendingSends)
    	{
    		pendingSends.add(sendMessage);
    	}
    }
    
    /**
     * The queue is swapped out under its lock and sent outside it, so write never waits on the
     * network.
     */
    private final void flushSends()
    {
    	List<SendMessage> sends = null;
    	
    	synchronized(pendingSends)
    	{
    		if (pendingSends.size()>0)
    		{
    			sends = new ArrayList<SendMessage>();
    			sends.addAll(pendingSends);
    			pendingSends.clear();
    		}
    	}
    	
    	if (sends == null)
    		return;
    	
    	for(SendMessage sendMessage : sends)
    	{
    		// A message with no destination, sent before any packet has arrived, has no lastSource
    		// to use and is dropped. A send error affects only that message.
    		if (sendMessage.destination == null)
    			sendMessage.destination = lastSource;
    		
    		if (sendMessage.destination == null)
    			continue;
    		
    		try
    		{
		    	DatagramPacket packet = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, sendMessage.destination);
		    	socket.send(packet);
    		}
            catch (Exception ex)
            {
            }
    	}
    }
    
    @Override
    public void run()
    {
    	openSocket();
    	
        int sz = config.getDatagramMaximumPacketSize();
        
        RTPUDPTransportSession transportSession = new RTPUDPTransportSession();
        transportSession.init(this);
        // The session is opened even when openSocket failed; in that case it is closed straight
        // after, because the loop exits on its first pass.
        messageHandler.sessionOpened(transportSession);
        
        while(true)
        {
            if (socket != null)
            {
                try
                {
            		// A fresh array is allocated for each packet because ByteBuffer.wrap shares it
            		// with the runner, which may still be using the previous one.
            		byte[] bytes = new byte[sz];
                    DatagramPacket pct = new DatagramPacket(bytes, sz);
                    socket.receive(pct);

                    int len = pct.getLength();
                    if (len > 0)
                    {
                    	ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, len);
                    	
                    	// lastSource is set before dispatch, so a write made while handling this
                    	// packet with a null destination replies to its sender.
                    	lastSource = pct.getSocketAddress();
                    	runner.handleMessage(lastSource, messageHandler, buffer);
                    	
                    	if (receivedCount.incrementAndGet() == 1)
                            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(21 + 34, "")+localAddress.toString());
                    }
                    
                    flushSends();
                    
                    synchronized (this)
                    {
                        if (quitRequested)
                        {
                        	running = false;
                            break;
                        }
                    }
                }
                catch (SocketTimeoutException te)
                {
                	flushSends();
                	synchronized (this)
                    {
                        if (quitRequested)
                        {
                        	running = false;
                            break;
                        }
                    }               	
               	}
                catch (Exception ex)
                {
                	// Other errors, including those caused by unbind closing the socket, are
                	// ignored and the loop continues unless quit was requested.
                	synchronized (this)
                    {
                        if (quitRequested)
                        {
                        	running = false;
                            break;
                        }
                    }
                }
            }
            else
            {
            	synchronized (this)
            	{
            		running = false;
            	}
            	break;
            }            	
        }
            	
        try
        {
	        // The handler is told the session closed before the socket is closed under the monitor
	        // that unbind also takes.
	        if (transportSession != null)
	            messageHandler.sessionClosed(transportSession);
        	
	        synchronized (this)
	        {
	           	if (socket != null)
	        		socket.close();

	        	socket = null;
	        }
        }
        catch (Exception x)
        {
        }
        
        WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(59 * 37, "")+(bindAddress==null?"":bindAddress.toString()));
    }

}
