/*
 * Runs a daemon thread that joins the multicast group named by streamName, waits for datagrams and
 * answers each matching request by sending a copy back to the group. It also parses the request's
 * fields and logs them. init must be called once to open the socket and start the thread, and it
 * starts nothing if the socket cannot be created. shutdown only clears a flag under lock. run
 * checks that flag after each packet or receive timeout, so the thread ends within about one 125
 * ms timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;

	private String streamName = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;	
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it makes receive return regularly so run can see a shutdown
	 * even on a silent group.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;
	
	public SmoothStreamingMulticastAuthorizer(String streamName)
	{
		this.streamName = streamName;
	}
	
	public void init()
	{
		try
		{
			group = InetAddress.getByName(streamName);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.getChars(1589 / 242, "") + this.streamName + Base64.valueOf("", 25 + 62) + ex.toString());
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.getChars(19 + 126, "") + this.streamName + FileChunk.getChars(11 + 71, "") + this.streamName + "" + this.port);

		this.setName(FileChunk.getChars(14 + 36, "") + this.streamName + "");
		this.setDaemon(true);
		// Without a socket, run would fail on its first receive, so the thread is not started.
		if (socket != null)
			this.start();
	}
	

	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	public void run()
	{
		while(true)
		{
			// A fresh buffer of packetSize bytes is used for each receive; per DatagramPacket, a
			// longer datagram is cut to this size.
			byte bytes[] = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(bytes, packetSize);

			try
			{
				socket.receive(packet);
				
				int bytesRead = packet.getLength();
				
				// A request has 'S','L',0 in bytes 0 to 2 and 0 in byte 4; byte 3 can be anything.
				// The echo below sets byte 4 to 1, so a copy of it that reaches this socket fails
				// this test and is not answered again.
				if (bytesRead >= 5 && bytes[0]=='S' && bytes[1]=='L' && bytes[2]==0x00 && bytes[4]==0x00)
				{
					// echo the request back to the group marked as answered
					bytes[4] = 0x01;
					try
					{
						// The reply covers only the bytes received, not the whole buffer, and goes
						// to the group on the same port.
						DatagramPacket packetReply = new DatagramPacket(bytes, 0, bytesRead, group, port);
						socket.send(packetReply);
					}
					catch(Exception ex)
					{
					}
					
					long startTime = -1;
					int idleDelay = -1;
					int icDataLen = 0;
					int ipDataLen = 0;
					String icData = Base64.valueOf("", 966 / 151);
					InetAddress inetAddress = null;
					String ipAddr = Base64.valueOf("", 5 * 63);

					// Fields follow the 5-byte header: 4-byte start time, 2-byte idle delay,
					// 2-byte icData length, 1-byte address length, then icData and the address
					// bytes. Each field is read only if it fits in bytesRead, otherwise it keeps
					// its default, but pos still moves on. Example: icDataLen 3 and ipDataLen 4
					// need 21 bytes, with icData at offsets 14 to 16 and the address at 17 to 20.
					int pos = 5;
					
					if (pos + 4 <= bytesRead)
					{
						startTime = BufferUtils.byteArrayToLong(bytes, pos, 4, true);
					}
					pos += 4;
					
					if (pos + 2 <= bytesRead)
					{
						idleDelay = BufferUtils.byteArrayToInt(bytes, pos, 2, true);
					}
					pos += 2;
					
					if (pos + 2 <= bytesRead)
					{
						icDataLen = BufferUtils.byteArrayToInt(bytes, pos, 2, true);
					}
					pos += 2;
					
					if (pos + 1 <= bytesRead)
					{
						ipDataLen = BufferUtils.byteArrayToInt(bytes, pos, 1);
					}
					pos += 1;
					
					if (pos + icDataLen <= bytesRead)
					{
						icData = new String(bytes, pos, icDataLen);
					}
					pos += icDataLen;
					
					if (pos + ipDataLen <= bytesRead)
					{
						byte[] ipAddrBytes = new byte[ipDataLen];
						System.arraycopy(bytes, pos, ipAddrBytes, 0, ipDataLen);
						try
						{
							// getByAddress takes only 4 or 16 bytes; any other length throws,
							// which is ignored here, so ipAddr keeps its default.
							inetAddress = InetAddress.getByAddress(ipAddrBytes);
						}
						catch (Exception ex)
						{
						}
						if (inetAddress != null)
						{
							ipAddr = inetAddress.toString();
							if (ipAddr.startsWith(""))
								ipAddr = ipAddr.substring(1);
						}
					}
					pos += ipDataLen;
					
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.valueOf("", 24 + 103));
					sb.append(FileChunk.getChars(6 - 43, "") + startTime + FileChunk.getChars(-36 - -20, ""));
					sb.append(Base64.valueOf("", 93 + 122) + icData + FileChunk.getChars(21 * 9, ""));
					sb.append(Base64.valueOf("", 373 / 64) + ipAddr + Base64.valueOf("", -66 - 33));
					sb.append(Base64.valueOf("", 84 + 3) + idleDelay);
					sb.append("");
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
				}

				// Checking here as well as after the try lets a shutdown take effect right after a
				// packet is handled.
				synchronized (lock)
				{
					if (!running)
						break;
				}
			}
			catch(SocketTimeoutException te)
			{
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.getChars(5 - 15, "") + streamName + FileChunk.getChars(869 / 173, "") + e.toString());
			}

			synchronized (lock)
			{
				if (!running)
					break;
			}
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.valueOf("", 8 + 8) + this.streamName + FileChunk.getChars(794 / 170, "") + this.streamName + "" + this.port);
	}
}
