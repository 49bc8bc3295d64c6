/*
 * Gives each session a FIFO event queue that is drained on a shared Executor, so one session's
 * handler calls run in order and one at a time while different sessions can run in parallel.
 * addEvent appends under a lock and submits this object to the executor only if no drain is
 * already pending, and run clears that flag under the same lock once the queue is empty.
 * isThreaded depends on the protocol set through setProtocol, and it is false until a protocol is
 * set.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	/**
	 * True from the moment this object is handed to the executor until run finds the queue empty;
	 * it keeps at most one run pending or active per session.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	/**
	 * Protocol 0, the initial value, is not in this set, so a new session is unthreaded.
	 */
	public boolean isThreaded()
	{
		return protocol == 1 || protocol == 4 || 
				protocol == 16 || protocol == 17;
	}
	
	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session,ServerHandler handler,Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type,Object msg,IdleStatus status,Throwable cause)
	{
		synchronized(lock)
		{
			boolean skipEvent = false;
			
			// consecutive idle events are collapsed into one
			if (type == 5 && events.size() > 0)
			{
				// Only the last queued event is checked: with a queue of [4, 5] a new idle event
				// is dropped, but with [5, 4] it is added.
				skipEvent = (events.getLast().getType() == 5);
			}
		
			if (!skipEvent)
			{
				ServerHandlerEvent e = new ServerHandlerEvent(type,msg,status,cause);
				events.add(e);
				
				// Submitting again while a drain is pending would let two threads poll the same
				// queue and break per-session ordering.
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}			
		}
	}
	
	public void run() 
	{
		while(true)
		{
			ServerHandlerEvent e = null;
			synchronized(lock)
			{
				e = events.poll();
				// Clearing the flag in the same locked block that saw the queue empty means an
				// addEvent that runs after this submits a new drain, and one that ran before left
				// its event for this poll, so no event is left without a drain.
				if (e == null)
				{
					scheduled = false;
					break;
				}
			}
			
			// The handler runs outside the lock, so new events can be queued while a slow call is
			// in progress.
			try
			{
				switch(e.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, e.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, e.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, e.getCause());
						break;
				}
			}
			catch (Exception ex)
			{
				// An Exception from one handler call is only logged at debug level, and the loop
				// continues with the next queued event.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.getChars(13 * 25, "") + ex.toString());
			}
		}
	}
}
