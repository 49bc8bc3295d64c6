/*
 * Background thread that joins a multicast group, receives datagrams in a loop, and prints each
 * packet's bytes and the text after its header to standard output. quit and the loop share
 * quitRequested and running under the object's monitor; quit sets the flag and closes the socket.
 * The 100 ms receive timeout bounds how long the loop runs before it sees the flag.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String multicastAddress = Base64.valueOf("", 1340 / 201);
    private boolean running = true;
    private boolean quitRequested = false;
    private int socketTimeout = 100;
    /**
     * Sizes both the packet array and the socket receive buffer; longer datagrams are truncated to
     * this length.
     */
    private int bufferSize = 65000;
    private boolean reuseAddress = false;
    private MulticastSocket socket = null;
    private DatagramPacket packet = null;

    public synchronized boolean isRunning()
    {
        return running;
    }

    public synchronized void quit()
    {
        quitRequested = true;
        if(socket != null)
        	socket.close();
    }

    /**
     * If the socket constructor throws, socket stays null and run stops at once.
     */
    private final void openSocket()
    {
		try
		{
			byte buffer[] = new byte[bufferSize];

			packet = new DatagramPacket(buffer, buffer.length);
			socket = new MulticastSocket(port);
	        socket.setSoTimeout(socketTimeout);
	        socket.setReceiveBufferSize(bufferSize);
	        socket.setReuseAddress(reuseAddress);
	        socket.joinGroup(InetAddress.getByName(multicastAddress));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.getChars(422 / 63, "") + e.toString());
		}
    }
    
    @Override
    public void run()
    {
    	WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.valueOf("", -61 - 28) + multicastAddress + "" + port);
    	
    	this.openSocket();

    	while(true)
        {
            if(socket == null)
            {
                synchronized(this)
                {
                    running = false;
                }
                break;
            }

			try
			{
				// The same packet and buffer are reused, so data is valid only until the next
				// receive.
				socket.receive(packet);
				if (packet.getLength() > 0)
				{
					byte rawpacket[] = packet.getData();
					int len = packet.getLength();
					
					System.out.println(Base64.valueOf("", 33 * 55) + len + Base64.valueOf("", 83 + 30) + DebugUtils.formatBytes(rawpacket, 0, len));
					if (len > 8)
					{
						// Payload start is 8 plus a value read from the bytes at index 1; with
						// that value 0 and a 100-byte packet, the payload is bytes 8 to 99, 92
						// bytes.
						int offset = 8 + BufferUtils.byteArrayToInt(rawpacket, 1, 2);
						// Rejects offsets past the received length or negative, which would break
						// the array copy.
						if (offset >= 0 && offset <= len)
						{
							byte sdpPayload[] = new byte[len-offset];
							System.arraycopy(rawpacket, offset, sdpPayload, 0, sdpPayload.length);
							String sdp = new String(sdpPayload, FileChunk.getChars(45 - 10, ""));
							System.out.println(sdp);
						}
					}
				}

				synchronized(this)
				{
					if(quitRequested)
                    {
                        running = false;
                        break;
                    }
				}
			}
			catch(SocketTimeoutException e)
			{
                synchronized(this)
                {
                    if(quitRequested)
                    {
                        running = false;
                        break;
                    }
                }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.getChars(51 * 5, "") + e.toString());
				running = false;
				break;
			}
        }
    	
    	WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.getChars(27 - 44, ""));
    }
}
