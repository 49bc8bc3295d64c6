// Stands in for the maker's Mina write-listener hook: tells a session's listeners when a write is queued, written and completed.
package org.apache.mina.common.support;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;

public class WriteListenerFilter extends IoFilterAdapter
{
	public static final String NAME = WriteListenerFilter.class.getName();
	private static final String HEAD_NAME = NAME + ".head";
	private static final String STATE = NAME + ".state";

	private static final WriteListenerFilter headFilter = new WriteListenerFilter(true);
	private static final WriteListenerFilter tailFilter = new WriteListenerFilter(false);

	public static class WriteRequest extends IoFilter.WriteRequest
	{
		private long writeId = -1;
		private int clientId = -1;

		public WriteRequest(IoFilter.WriteRequest writeRequest, long writeId)
		{
			super(writeRequest.getMessage(), writeRequest.getFuture(), writeRequest.getDestination());
			this.writeId = writeId;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public int getClientId()
		{
			return clientId;
		}

		public void setClientId(int clientId)
		{
			this.clientId = clientId;
		}
	}

	private static class State
	{
		private List<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
		private LinkedList<WriteRequest> pending = new LinkedList<WriteRequest>();
		private long nextWriteId = 0;
		private long sentBytes = 0;
	}

	// the head entry (next to the socket) counts the bytes of each buffer sent; the tail entry (next to the handler) numbers and completes the session's writes
	private boolean head = false;

	private WriteListenerFilter(boolean head)
	{
		this.head = head;
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		if (listener == null)
			return;
		synchronized (session)
		{
			State state = (State)session.getAttribute(STATE);
			if (state == null)
			{
				state = new State();
				session.setAttribute(STATE, state);
			}
			if (!state.listeners.contains(listener))
				state.listeners.add(listener);

			IoFilterChain chain = session.getFilterChain();
			if (!chain.contains(NAME))
			{
				chain.addFirst(HEAD_NAME, headFilter);
				chain.addLast(NAME, tailFilter);
			}
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		session.removeAttribute(STATE);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		State state = (State)session.getAttribute(STATE);
		if (!head && state != null)
		{
			WriteRequest listenedRequest = null;
			synchronized (state)
			{
				listenedRequest = new WriteRequest(writeRequest, state.nextWriteId++);
				state.pending.add(listenedRequest);
			}
			for (IWriteListener listener : state.listeners)
				listener.onQueWriteRequest(listenedRequest);
		}
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		State state = (State)session.getAttribute(STATE);
		if (state != null)
		{
			if (head)
			{
				// Mina resets a sent buffer to its mark, so remaining() is the size that went out
				if (message instanceof ByteBuffer)
				{
					synchronized (state)
					{
						state.sentBytes += ((ByteBuffer)message).remaining();
					}
				}
			}
			else
			{
				WriteRequest listenedRequest = null;
				long numBytes = 0;
				synchronized (state)
				{
					numBytes = state.sentBytes;
					state.sentBytes = 0;
					Iterator<WriteRequest> iter = state.pending.iterator();
					while (iter.hasNext())
					{
						WriteRequest pendingRequest = iter.next();
						if (pendingRequest.getMessage() == message)
						{
							iter.remove();
							listenedRequest = pendingRequest;
							break;
						}
					}
				}
				if (listenedRequest != null)
				{
					for (IWriteListener listener : state.listeners)
					{
						listener.onWriteWriteRequest(listenedRequest, numBytes);
						listener.onCompleteWriteRequest(listenedRequest);
					}
				}
			}
		}
		nextFilter.messageSent(session, message);
	}
}
