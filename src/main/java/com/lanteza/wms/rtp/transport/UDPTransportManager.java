/*
 * Hands out shared MINA unicast acceptors and connectors round-robin and defers closing of
 * IoSessions to an idle pass. getNextAcceptor and getNextConnector create a new instance for the
 * host given to init whenever the rotating index reaches an unfilled slot, so each pool grows
 * lazily up to its processor count and is then reused. killSession only queues a session; it is
 * closed on the next doIdle call.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	/**
	 * Sizes of the round-robin pools; the multicast counts are only stored and reported by this
	 * class. Unicast counts must be at least 1, since the index is taken modulo them and zero
	 * would throw ArithmeticException.
	 */
	private int unicastIncomingProcessorCount = 2; 
	private int unicastOutgoingProcessorCount = 4; 
	private int multicastIncomingProcessorCount = 1; 
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;


	
	
	public UDPTransportManager()
	{
		
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Sessions queued by killSession, guarded by their own monitor rather than lock.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
	
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	
	public void doIdle()
	{
		// Copying and clearing under the monitor lets close run without holding it; sessions
		// queued during the closes wait for the next doIdle, and close errors are ignored.
		List<IoSession> temp = new ArrayList<IoSession>();
		
		synchronized(sessionsToKill)
		{
			temp.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		
		for(IoSession session : temp)
		{
			try
			{
				session.close();
			}
			catch(Exception e) {}
		}
		
		temp.clear();
		
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			// The list grows only when the index equals its size. Example with count 2: calls
			// create acceptor 0, then acceptor 1, then reuse 0, 1, 0 and so on. Lowering the count
			// later leaves extra entries unused; raising it grows the list as the index reaches
			// new slots.
			if (nextAcceptorIndex >= acceptors.size())
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			
			acceptor = acceptors.get(nextAcceptorIndex);
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;			
		}
		
		return acceptor;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if (nextConnectorIndex >= connectors.size())
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			
			connector = connectors.get(nextConnectorIndex);
			// Same lazy rotation as getNextAcceptor, bounded by the outgoing count, default 4.
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;			
		}
		
		return connector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
		
	/**
	 * Reports the four processor counts, each after its own fixed label.
	 */
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(FileChunk.getChars(1528 / 251, ""));
		buff.append(Base64.valueOf("", 61 * 21) + unicastIncomingProcessorCount + "");
		buff.append(Base64.valueOf("", 49 * 23) + unicastOutgoingProcessorCount + "");
		buff.append(Base64.valueOf("", 74 + 126) + multicastIncomingProcessorCount + "");
		buff.append(Base64.valueOf("", 57 + 35) + multicastOutgoingProcessorCount + "");
		buff.append("" + "");

		return buff.toString();
	}

}
