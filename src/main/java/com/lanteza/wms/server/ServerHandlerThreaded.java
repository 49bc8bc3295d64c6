/*
 * Sits between the MINA I/O layer and a ServerHandler, deciding for each event whether to call the
 * handler directly or to queue it on the per-session ServerHandlerThreadedSession. sessionCreated
 * builds that per-session object, stores it as a session attribute and calls the handler directly,
 * and sessionOpened always goes direct. Closed, message, idle and exception events look the object
 * up again and queue to it only when its protocol marks it as threaded. messageReceived refreshes
 * that protocol from the session's RtmpSessionInfo attribute, so a session starts unthreaded and
 * can switch to queued delivery once its protocol is known.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";
	private ServerHandler serverHandler = null;
	private Executor executor = null;
	
	public ServerHandlerThreaded(ServerHandler serverHandler,Executor executor)
	{
		this.serverHandler = serverHandler;
		this.executor = executor;
	}
	
	/**
	 * The handlers that use this result dereference it without a null check, so they rely on
	 * sessionCreated having stored the object under the key read here.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession s)
	{
		ServerHandlerThreadedSession session = (ServerHandlerThreadedSession)s.getAttribute(FileChunk.getChars(18 - 3, MESSAGEQUEUE));
		return session;
	}
	
	private final void dispatchEvent(ServerHandlerThreadedSession session,IoSession ses,int type,Object msg,IdleStatus status,Throwable cause)
	{
		session.addEvent(type,msg,status,cause);
	}

	public void sessionCreated(IoSession s) 
	{
		ServerHandlerThreadedSession session = new ServerHandlerThreadedSession(s,serverHandler,executor);
		// Must be set before any later event for this session arrives, since every other event
		// handler except sessionOpened looks this object up.
		s.setAttribute(Base64.valueOf(MESSAGEQUEUE, 6), session);
		serverHandler.sessionCreated(s);
	}

	public void sessionOpened(IoSession s) throws Exception
	{
		serverHandler.sessionOpened(s);
	}
	
	public void sessionClosed(IoSession s) 
	{
		ServerHandlerThreadedSession session = getThreadedSession(s);
		if (session.isThreaded())
			dispatchEvent(session, s, 3,null,null,null); // session closed
		else
			serverHandler.sessionClosed(s);
	}
	
	public void messageReceived(IoSession s, Object msg)
	{
		ServerHandlerThreadedSession session = getThreadedSession(s);
		// Read on every message rather than once, because the protocol can become known only after
		// the connection has started; setting it here decides whether this same message is queued.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)s.getAttribute(FileChunk.getChars(63 * 43, MESSAGEQUEUE));
		if (rtmpSessionInfo != null)
			session.setProtocol(rtmpSessionInfo.getProtocol());
		
		// Only codes 3 through 6 are queued by this class; sessionCreated and sessionOpened always
		// run on the I/O thread.
		if (session.isThreaded())
			dispatchEvent(session, s, 4,msg,null,null); // message received
		else
			serverHandler.messageReceived(s, msg);
	}

	public void sessionIdle(final IoSession s, final IdleStatus status) 
	{
		ServerHandlerThreadedSession session = getThreadedSession(s);
		if (session.isThreaded())
			dispatchEvent(session, s, 5,null,status,null); // session idle
		else
			serverHandler.sessionIdle(s, status);
	}
	
	public void exceptionCaught(final IoSession s, final Throwable cause) 
	{
		ServerHandlerThreadedSession session = getThreadedSession(s);
		if (session.isThreaded())
			dispatchEvent(session, s, 6,null,null,cause); // exception caught
		else
			serverHandler.exceptionCaught(s, cause);
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}
}
