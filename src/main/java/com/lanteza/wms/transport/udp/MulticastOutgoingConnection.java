/*
 * Outgoing multicast connection that sends through a socket already joined and connected to its
 * group. sendMessage passes the data to the shared UDPSender with this object as the IUDPSender.
 * handleSendMessage writes one datagram on the socket. Both lock this object and do nothing once
 * isOpen is false, which disconnect clears under the same monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	/**
	 * Index of the sender holder in the parent, used on disconnect to lower that holder's count.
	 */
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
    public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
    {
    	this.parent = parent;
    	this.socket = socket;
    	this.sender = sender;
    	this.connectorIndex = connectorIndex;
    	this.isMulticast = true;
    }

    public synchronized void handleSendMessage(byte[] data, int off, int len)
    {
		try
		{
	    	if (this.isOpen)
	    	{
	    		// No destination is set on the packet, so it goes to the address the socket is
	    		// connected to.
	    		DatagramPacket sendPacket = new DatagramPacket(data, off, len);
	    		socket.send(sendPacket);
	    	}
		}
		catch (Exception e)
		{
			// Send errors are logged and dropped; the caller sees no exception.
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(FileChunk.getChars(17 *41, "") + e.toString());
		}
    }
    
	public synchronized void sendMessage(byte[] data, int off, int len)
    {
		try
		{
	    	if (this.isOpen)
	    	{
	        	// Synchronized with disconnect, so no message reaches the sender after the
	        	// connection is marked closed.
	        	this.sender.handleMessage(this, data, off, len);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(FileChunk.getChars(108+97, "") + e.toString());
		}
    }

}
