/*
 * Runs one multicast group session on its own thread. It either receives datagrams and passes them
 * to an IUDPMessageHandler or, in transport mode 2, sends queued datagrams to the group. bind and
 * the setters only store settings, and run reads them when it opens the socket, so they must be
 * called before the thread starts. run opens the socket, wraps the listener in a session for
 * sessionOpened and loops until unbind sets stopRequested; it then reports sessionClosed and
 * closes the socket. write may be called from any thread; it only queues, and the run thread does
 * all sending.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread 
{
	private boolean running = true;
	/**
	 * Set by unbind; the loops check it after every receive, timeout or one-second wait.
	 */
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private String groupAddress = null;
	private int port = 0;
	/**
	 * Atomic, so other threads can read the counters without taking the monitor.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	/**
	 * Applied only when run opens the socket.
	 */
	private int timeToLive = 63;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	/**
	 * 2 selects send-only mode; any other value receives.
	 */
	private int transportMode=1;
	private InetAddress groupInetAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";

	/**
	 * One queued outgoing datagram, given as a slice of a caller's array.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	/**
	 * stopRequested is set in finally, so the thread stops even if leaving the group or logging
	 * throws.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(groupAddress));

			long receivedPacketCount = this.receivedPacketCount.get();
			long sentPacketCount = this.sentPacketCount.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(33*59,"") + (loggingContextStr)+FileChunk.getChars(29- -37,"") + groupAddress + ""+ port + FileChunk.getChars(559/132,"") + sentPacketCount+ Base64.valueOf("", 592/132) + receivedPacketCount);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(82+39,"") + e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Takes effect only if called before start, because run reads these values once when it opens
	 * the socket.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int transportMode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.groupAddress = address;
			this.port = port;
			this.transportMode = transportMode;
			udpRunner.setExecutor(executor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.valueOf("", 63*41) + e.toString());
		}
	}
	
	/**
	 * Resolves the group, creates the socket for the mode, applies the config options and joins
	 * the group. If every socket constructor fails, socket stays null, the next call throws and
	 * the outer catch logs it; run then finds no socket.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(8- -5,"") + (loggingContextStr)+FileChunk.getChars(99+51,"") + groupAddress + ""+ port);

			groupInetAddress = InetAddress.getByName(groupAddress);

			socket = null;
			
			// mode 2: send only
			if (transportMode==2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch(Exception e)
					{}
				}
			}
			else
			{
				// When the config asks for it, binding to the group address and port is tried
				// first. If that throws, the wildcard bind on the same port is used.
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, port));
					}
					catch(Exception e)
					{
					}
				}
				
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch(Exception e)
					{
					}
				}
			}

			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			
			// Selects the outgoing interface for multicast sends.
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 608/119) + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
			
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();

			// With an interface address in the config, the group is joined on that interface;
			// otherwise the system default is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress inetSocketAddress = new InetSocketAddress(groupInetAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.valueOf("", 15+89) + inetSocketAddress.toString() + "" + networkInterface.toString());
				socket.joinGroup(inetSocketAddress, networkInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.getChars(103-99,"") + groupInetAddress.toString());
				socket.joinGroup(groupInetAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.valueOf("", 972/189) + e.toString());
			e.printStackTrace();
		}			
	}

	/**
	 * Stores the caller's array reference, not a copy, so the array must stay unchanged until the
	 * run thread has sent it. notify wakes a send-mode loop that is waiting for work.
	 */
	public void write(byte[] defaultOutputBuffer, int defaultOutputOffset, int defaultOutputLen, SocketAddress remoteSocketAddress)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = defaultOutputBuffer;
		sendMessage.offset = defaultOutputOffset;
		sendMessage.len = defaultOutputLen;
		sendMessage.destination = remoteSocketAddress;
		synchronized (sendQueue)
		{
			sendQueue.add(sendMessage);
			sendQueue.notify();
		}
	}
	
	/**
	 * Moves queued messages to a local list under the lock and sends them after releasing it, so
	 * write is not blocked during socket I/O. The count is raised before each send, so failed
	 * sends are counted too, and one failure does not stop the rest.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> sendQueue = null;
		synchronized (this.sendQueue)
		{
			if (this.sendQueue.size() > 0)
			{
				sendQueue= new ArrayList<SendMessage>();
				sendQueue.addAll(this.sendQueue);
				this.sendQueue.clear();				
			}
		}
		if (sendQueue == null)
			return;
		
		Iterator<SendMessage> it = sendQueue.iterator();
		while (it.hasNext())
		{
			SendMessage sendMessage = it.next();
			try
			{
				sentPacketCount.incrementAndGet();
				DatagramPacket packet = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len,groupInetAddress, port);
				socket.send(packet);
			}
			catch(Exception e)
			{}
		}
	}
	
	public void run()
	{
		openSocket();
		// The session is given to the handler before the loop and closed after it, whatever the
		// mode.
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);

		if (socket != null)
		{
			if (transportMode==2)
			{
				while(true)
				{
					try
					{
						synchronized (sendQueue)
						{
							if (sendQueue.size() <= 0)
							{
								// Waits at most one second, so a stop request is seen within about
								// a second even with nothing to send.
								sendQueue.wait(1000);
							}						
						}
					}
					catch(Exception e)
					{}

					flushSendQueue();

					synchronized (this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
			}
			else
			{
				// Sets the size of each receive buffer; the socket truncates any datagram larger
				// than this.
				int maxPacketSize = config.getDatagramMaximumPacketSize();

				while (true)
				{
					byte receiveBuffer[] = null;
					try
					{
						// A new array is made for each packet because the wrapped ByteBuffer
						// shares it with the handler, which may still be using it after the next
						// receive.
						receiveBuffer = new byte[maxPacketSize];
						DatagramPacket packet = new DatagramPacket(receiveBuffer, maxPacketSize);
						socket.receive(packet);

						int size = packet.getLength();
						if (size > 0)
						{
							ByteBuffer buffer = ByteBuffer.wrap(receiveBuffer,0, size);
							udpRunner.handleMessage(packet.getSocketAddress(),messageHandler, buffer);
							if (receivedPacketCount.incrementAndGet() == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(320/54,"") + groupAddress + ""+ port);
						}

						// Sends queued messages between receives, so a receiving listener can also
						// send.
						flushSendQueue();

						synchronized (this)
						{
							if (stopRequested)
							{
								running = false;
								break;
							}
						}						
					}
					catch(SocketTimeoutException e)
					{
						// A timeout still flushes the queue, so sends are not held back while the
						// group is quiet.
						flushSendQueue();

						synchronized (this)
						{
							if (stopRequested)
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
							if (stopRequested)
							{
								running = false;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			// Without a socket the thread ends at once, though the session is still opened before
			// and closed after.
			synchronized (this)
			{
				running = false;
			}
		}

		try
		{
			if (session != null)
			{
				messageHandler.sessionClosed(session);
				session = null;
			}

			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(27*31,""));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

}
