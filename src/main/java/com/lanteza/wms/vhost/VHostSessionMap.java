/*
 * Tracks the network sessions of one virtual host and attaches a protocol-specific idle handler to
 * each. addSession creates a holder keyed by the session, notifySessionOpen later fills in the
 * client and protocol and registers the handler with the host's idle workers, and removeSession
 * drops the holder and unregisters its handler. The remaining methods copy the key set under the
 * map's lock, then walk the copy outside it, summing or taking the maximum of each session's MINA
 * write-queue figures.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	/**
	 * Host given to every holder and whose idle workers receive the handlers.
	 */
	private IVHost vhost = null;

	/**
	 * Keyed by the session object itself and guarded by this map's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The cast throws ClassCastException for a session that is not a BaseIoSession, before the map
	 * is changed; adding the same session again replaces its holder.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = this.vhost;
		sessionHolders.put(session, sessionHolder);
	}

	/**
	 * Unknown sessions are ignored, and a holder that never got a handler has nothing to
	 * unregister.
	 */
	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null)
		{
			if (sessionHolder.idleNotify != null)
			{
				vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
			}
		}
	}

	/**
	 * Does nothing for an unknown session or one whose holder already has a handler, so only the
	 * first open that yields a handler takes effect.
	 */
	public synchronized void notifySessionOpen(Object session, int socketType, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if (sessionHolder != null)
		{
			if (sessionHolder.idleNotify == null)
			{
				IIdleNotify idleNotify = null;
				// pick the idle handler by socket type
				switch (socketType)
				{
					case 1:
					case 4:
						idleNotify = new VHostSessionIdleRTMP(sessionHolder);
						break;
					case 3:
					case 32:
					case 33:
						idleNotify = new VHostSessionIdleHTTP(sessionHolder);
						break;
					case 37:
						idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
						break;
					case 16:
						idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
						break;
					case 17:
						idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
						break;
					case 34:
					case 38:
						idleNotify = new VHostSessionIdleRTSP(sessionHolder);
						break;
					case 40:
						idleNotify = new VHostSessionIdleSIP(sessionHolder);
						break;
					// Other socket types get no handler; idleNotify stays null, so a later open
					// for the same session is still processed.
					default:
						break;
				}

				// The three fields are written under the holder's own monitor as well as the
				// map's, so code that locks the holder sees them change together.
				synchronized (sessionHolder)
				{
					// The cast fails for an IClient that is not a Client; a null client passes and
					// is stored as null.
					sessionHolder.client = (Client) client;
					sessionHolder.protocol = socketType;
					sessionHolder.idleNotify = idleNotify;
				}
				// Registration comes after the holder is filled in, so the handler's first onIdle
				// finds client and protocol already set.
				if (idleNotify != null)
					vhost.getIdleWorkers().registerIdleClient(idleNotify);
			}
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the map's lock.
	 */
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	/**
	 * Largest scheduled write byte count over all sessions, or 0 when there are none; sessions
	 * added or removed after the copy is taken are not reflected.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long waitingBytes = 0;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			// Keys can be read as IoSession because addSession stores only sessions that passed
			// the BaseIoSession cast.
			Iterator<IoSession> i = ((List<IoSession>) sessions).iterator();
			while (i.hasNext())
			{
				IoSession session = i.next();
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > waitingBytes)
					waitingBytes = scheduledWriteBytes;
			}
		}
		return waitingBytes;
	}

	/**
	 * Client id of the session with the most scheduled write bytes, or 0 when no session has bytes
	 * waiting or that session has no session info; the strict comparison keeps the first of equal
	 * sessions, so counts 0, 500, 500 give the id of the first 500.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long waitingBytes = 0;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			Iterator<IoSession> i = ((List<IoSession>) sessions).iterator();
			while (i.hasNext())
			{
				IoSession session = i.next();
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > waitingBytes)
				{
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 452 / 84));
					if (rtmpSessionInfo != null)
						clientId = rtmpSessionInfo.getClientId();
					else
						clientId = 0;
					waitingBytes = scheduledWriteBytes;
				}
			}
		}
		return clientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long waitingBytes = 0;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			Iterator<IoSession> i = ((List<IoSession>) sessions).iterator();
			while (i.hasNext())
			{
				IoSession session = i.next();
				long messageBytesWaiting = session.getScheduledWriteBytes();
				if (messageBytesWaiting > waitingBytes)
					waitingBytes = messageBytesWaiting;
			}
		}

		return waitingBytes;
	}

	/**
	 * Counts sessions with at least one queued write request; queues of 0, 3 and 1 requests give
	 * 2.
	 */
	public long getScheduledWriteSessions()
	{
		long waiting = 0;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			Iterator<IoSession> i = ((List<IoSession>) sessions).iterator();
			while (i.hasNext())
			{
				IoSession session = i.next();
				if (session.getScheduledWriteRequests() > 0)
					waiting++;
			}
		}

		return waiting;
	}

	/**
	 * Total queued write requests over all sessions; the same queues of 0, 3 and 1 give 4.
	 */
	public long getScheduledWriteRequests()
	{
		long waiting = 0;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			Iterator<IoSession> i = ((List<IoSession>) sessions).iterator();
			while (i.hasNext())
			{
				IoSession session = i.next();
				waiting += session.getScheduledWriteRequests();
			}
		}

		return waiting;
	}

	/**
	 * Per-session int byte counts are summed into a long, so the total does not overflow even when
	 * many sessions each hold large queues.
	 */
	public long getScheduledWriteBytes()
	{
		long waiting = 0;
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			Iterator<IoSession> i = ((List<IoSession>) sessions).iterator();
			while (i.hasNext())
			{
				IoSession session = i.next();
				waiting += session.getScheduledWriteBytes();
			}
		}

		return waiting;
	}

	public long getWaitingReadBytes()
	{
		List sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		long waiting = 0;
		if (sessions != null)
		{
			Iterator<IoSession> i = ((List<IoSession>) sessions).iterator();
			while (i.hasNext())
			{
				IoSession session = i.next();
				waiting += session.getScheduledWriteBytes();
			}
		}

		return waiting;
	}

}
