/*
 * Receives datagrams from one multicast group on its own thread and passes each non-empty one to a
 * message handler. bind only stores the config, handler, address and port. run then opens and
 * configures the socket, joins the group, and loops on receive until unbind has set a flag, after
 * which it closes the socket. The receive timeout from the config lets the loop wake without
 * traffic and see that flag. running and unbindRequested are shared with callers under this
 * object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
    /**
     * Cleared only by the thread itself when its loop ends, including when no socket could be
     * opened.
     */
    private boolean running = true;
    private boolean unbindRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong packetCount = new AtomicLong();

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Leaves the group at once but does not close the socket; the receive thread sees the flag
	 * after its next packet, timeout or error, then closes it.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (this.socket != null)
				this.socket.leaveGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.valueOf("", 26 + 100) + e.toString());
		}
		finally
		{
			// Set in finally so the thread still stops if leaving the group throws.
			unbindRequested = true;
		}
	}
	
	/**
	 * Must be called before start, because run uses these fields straight away.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.valueOf("", -12 -  -51) + e.toString());
		}
	}
	
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", -46 -  -49) + address + "" + port);
			
			InetAddress multicastInetAddr = InetAddress.getByName(this.address);
			
			this.socket=null;
			
			// When the config asks for it, binding to the group address itself is tried first; any
			// failure falls back to a socket on the port alone.
			if (this.config.isMulticastBindToAddress() && this.socket == null)
			{
				try
				{
					this.socket = new MulticastSocket(new InetSocketAddress(multicastInetAddr, this.port));
				}
				catch (Exception e)
				{
				}
			}
			
			if (this.socket == null)
			{
				try
				{
					this.socket = new MulticastSocket(this.port);
				}
				catch (Exception e)
				{
				}
			}
			
			this.socket.setTrafficClass(this.config.getTrafficClass());
						
			this.socket.setReceiveBufferSize(this.config.getReceiveBufferSize());

			this.socket.setReuseAddress(config.isReuseAddress());

			// This timeout bounds how long receive blocks, and so how soon an unbind is noticed;
			// zero would block until a packet arrives.
			this.socket.setSoTimeout(this.config.getMulticastTimeout()); 
		
			this.socket.joinGroup(multicastInetAddr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.valueOf("", 49*53) + e.toString());
		}
	}
	
	public void run()
	{
		this.openSocket();
		
		// Read once; a longer datagram is cut to this size by DatagramPacket.
		int maxPacketLength = this.config.getDatagramMaximumPacketSize();
		
		while(true)
		{
			// The socket stays null if opening failed, so the thread marks itself stopped and
			// exits.
			if (this.socket == null)
			{
				synchronized (this)
				{
					this.running = false;
				}
				break;
			}

			try
			{
		    	// A new buffer for each packet, because the wrapped bytes are handed to the
		    	// handler rather than reused.
		    	byte[] msgBuffer = new byte[maxPacketLength];
		        DatagramPacket receivePacket = new DatagramPacket(msgBuffer, msgBuffer.length);
				this.socket.receive(receivePacket);

				int rlen = receivePacket.getLength();
		        if (rlen > 0)
		        {
					ByteBuffer msg = ByteBuffer.wrap(msgBuffer, 0, rlen);
		        	this.messageHandler.handleMessage(receivePacket.getSocketAddress(), msg);
		        	// Only the first packet is logged, when the counter goes from 0 to 1.
		        	if (packetCount.incrementAndGet() == 1)
		        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 3*7) + address + "" + port);
		        }
		        
				// The flag is checked after each packet, each timeout and each other error, so no
				// exception ends the loop unless unbind was requested.
				synchronized (this)
				{
					if (this.unbindRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized (this)
				{
					if (this.unbindRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (this.unbindRequested)
					{
						this.running = false;
						break;
					}
				}
			}
		}

		// The socket is closed only here, on the receive thread, once the loop has ended.
		try
		{
			if (this.socket != null)
				this.socket.close();
		}
		catch (Exception e)
		{				
		}

		WMSLoggerFactory.getLogger(MulticastListener.class).info(FileChunk.getChars(51 + 1, ""));
	}
}
