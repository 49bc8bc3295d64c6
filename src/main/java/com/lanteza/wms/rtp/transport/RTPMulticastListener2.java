/*
 * Receives datagrams on one multicast port for any number of joined groups and hands each packet
 * to the RTPMulticastGroup registered for the most recently bound address. The constructor opens
 * the socket. bind and unbind join and leave groups while the thread runs, and quit asks run to
 * stop; the socket is closed when run ends. The groups map, the flags and lastBoundAddress are
 * guarded by this object's monitor. The blocking receive happens outside that monitor, so bind and
 * unbind are not held up while run waits for data.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread 
{
	/**
	 * Cleared by run just before it leaves its loop; other threads read it through isRunning.
	 */
	private boolean running = true;
	/**
	 * Set by quit and checked by run after each packet, timeout or error, so shutdown waits for at
	 * most one socket timeout.
	 */
	private boolean quitRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private int port = 0;
	/**
	 * Keyed by the numeric host address string, so different spellings of the same address share
	 * one entry.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Recorded by bind; run uses it to choose which group receives every incoming packet.
	 */
	private InetAddress lastBoundAddress = null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		openSocket();
	}
	
	/**
	 * If creating the socket throws, socket stays null; bind and unbind then skip the socket
	 * calls, and run stops at once.
	 */
	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The receive timeout lets run wake regularly to see a quit request even when no
			// traffic arrives.
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(-31- -57,"") + e.toString());
		}
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Leaves every group in the map but keeps the entries, so a later unbind of the same address
	 * still finds its group.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Iterator<String> groupKeys = groups.keySet().iterator();

			while (groupKeys.hasNext())
			{
				String groupKey = groupKeys.next();
				RTPMulticastGroup multicastGroup = groups.get(groupKey);

				if (multicastGroup != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(-8-29,"") + groupKey + ""+ port);
					InetAddress address = InetAddress.getByName(groupKey);

					if (socket != null)
						socket.leaveGroup(address);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.valueOf("", 539/110) + e.toString());
		}
	}

	public synchronized int unbind(String address)
	{
		int result = -1;

		try
		{
			InetAddress inetaddress = InetAddress.getByName(address);
			String ba = InetAddress.getByName(address).getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 48+44) + ba + ""+ port);
			RTPMulticastGroup multicastGroup = groups.remove(ba);

			if (multicastGroup != null && socket != null)
				socket.leaveGroup(inetaddress);

			result = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.valueOf("", 44+46) + e.toString());
		}

		return result;
	}

	/**
	 * Returns the group count after registering, or -1 on any exception. Binding an address that
	 * is already registered replaces its group and handler under the same key.
	 */
	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int result = -1;

		try
		{
			InetAddress inetaddress = InetAddress.getByName(address);
			lastBoundAddress = inetaddress;
			String ba = inetaddress.getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 1127/211) + ba + ""+ port);
			RTPMulticastGroup multicastGroup = new RTPMulticastGroup(address, port, messageHandler);
			groups.put(ba, multicastGroup);

			if (socket != null)
				socket.joinGroup(inetaddress);

			result = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.valueOf("", 656/126) + e.toString());
		}

		return result;
	}

	public void run()
	{
		// One array is reused for every receive, so each packet is copied into its own buffer
		// before the next receive overwrites the array.
		int maxPacketSize = config.getReceiveBufferSize();
		byte receiveBuffer[] = new byte[maxPacketSize];
		DatagramPacket packet = new DatagramPacket(receiveBuffer, maxPacketSize);
		System.out.println(FileChunk.getChars(86+113,""));
		while (true)
		{
			try
			{
				if (socket == null)
				{
					synchronized (this)
					{
						running = false;
					}
					break;
				}

				socket.receive(packet);
				System.out.println(FileChunk.getChars(577/147,""));

				int size = packet.getLength();
				if (size > 0)
				{
					ByteBuffer buffer = ByteBuffer.allocate(size, false);
					buffer.put(receiveBuffer, 0, size);
					// flip makes the copied bytes readable from position 0 up to size.
					buffer.flip();
					String ba = lastBoundAddress.getHostAddress();
					
					System.out.println(FileChunk.getChars(-16- -20,"") + packet.getAddress().getCanonicalHostName());
					System.out.println(FileChunk.getChars(969/250,"") + packet.getAddress().getHostAddress());
					System.out.println(Base64.valueOf("", 99+11) + packet.getAddress().getHostName());
					System.out.println(FileChunk.getChars(1337/212,"") + InetAddress.getLocalHost());
					
					System.out.println(FileChunk.getChars(47*33,"") + packet.getSocketAddress());
					System.out.println(Base64.valueOf("", 3+55) + buffer.limit());
					RTPMulticastGroup multicastGroup = null;
					synchronized (this)
					{
						multicastGroup = groups.get(ba);
					}

					if (multicastGroup != null)
					{
						multicastGroup.handleMessage(executor, packet.getSocketAddress(), buffer);
						// Logs only for the first packet a group receives.
						if (multicastGroup.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(18+44,"") + ba + ""+ port);
					}
				}

				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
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

		// Runs after every exit from the loop, so the socket is released both after a quit and
		// when it was never opened.
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(456/102,""));
		System.out.println(FileChunk.getChars(31+1,""));
	}
}
