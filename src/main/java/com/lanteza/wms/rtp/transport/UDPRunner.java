/*
 * Queues received UDP messages and drains them on an executor, so handlers run off the receiving
 * thread in arrival order. handleMessage and handleMessages append under the lock and submit this
 * runner only when no run is scheduled, so one run at a time drains the queue. setExecutor must be
 * called before the first message arrives, since scheduling calls executor.execute.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	private long packetCount = 0;
	/**
	 * True from the moment a run is submitted until a run finds the queue empty; read and written
	 * only under lock.
	 */
	private boolean scheduled = false;
	private LinkedList<UDPMessage> messages = new LinkedList<UDPMessage>();
	private Executor executor = null;
	private Object lock = new Object();
	
	public UDPRunner()
	{		
	}
	
	public long incPacketCount()
	{
		return ++packetCount;
	}

	public void handleMessages(List<UDPMessage> newMessages)
	{
		boolean sched = false;
		synchronized(lock)
		{
			messages.addAll(newMessages);
			
			if (!scheduled)
			{
				sched = true;
				scheduled = true;
			}
		}
		
		if (sched)
		{
			executor.execute(this);
		}
	}

	public void handleMessage(SocketAddress sa, IUDPMessageHandler handler, Object message)
	{
		UDPMessage m = new UDPMessage(sa, handler, message);
		
		boolean sched = false;
		synchronized(lock)
		{
			messages.add(m);
			
			if (!scheduled)
			{
				sched = true;
				scheduled = true;
			}
		}
		
		if (sched)
		{
			executor.execute(this);
		}
	}
	
	public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void run()
	{		
		boolean hasMore = true;
		UDPMessage m = null;
		boolean sched = true;
		int count = 0;
		while(hasMore)
		{
			m = null;
			synchronized(lock)
			{
				if (!messages.isEmpty())
				{					
					// One run handles at most 51 messages: count goes 0 through 50, then the check
					// fails, the loop breaks with sched true and the runner resubmits itself,
					// leaving scheduled true and returning the thread to the executor between
					// batches.
					if (count <= 50)
						m = messages.remove();
					else
					{
						// batch limit reached: hand the rest to a new run
						sched = true;
						break;
					}
				}
				else
				{
					sched = false;
					scheduled = false;
					break;
				}
			}
			
			if (m != null)
			{
				try
				{
					// Handler exceptions are logged and the loop moves on to the next message.
					m.handler.handleMessage(m.socketAddr, m.message);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
				}
				count++;
			}
		}
		
		if (sched)
			executor.execute(this);
			
	}
	
	public class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;
		
		public UDPMessage(SocketAddress sa, IUDPMessageHandler h, Object o)
		{
			socketAddr = sa;
			handler = h;
			message = o;
		}
	}
}
