/*
 * Adapts MINA IoHandler callbacks to an IUDPMessageHandler. It wraps each opened session in an
 * RTPUDPTransportMinaSession and forwards received messages to the handler. It also remembers the
 * current session and every created session, and counts packets. One lock guards the handler, the
 * current session, the open flag and the session list. Handler callbacks are always invoked after
 * the lock is released. After unbind or sessionClosed, the handler stops accepting sessions, and
 * new ones are passed to the transport manager to be killed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
    private IUDPMessageHandler messageHandler = null;
    public static final String TRANSPORTSESSION = "";
    /**
     * The counters are atomic, so the getters read them without taking the lock.
     */
    private AtomicLong receivedCount = new AtomicLong();
    private AtomicLong sentCount = new AtomicLong();
    private InetSocketAddress localAddress = null;
    private Object lock = new Object();
    /**
     * This is read once in the constructor, so a later change to the logger's level has no effect
     * on this handler.
     */
    private boolean debugEnabled = false;
    private IoSession session = null;
    /**
     * Starts true and is set false by sessionClosed or unbind; nothing sets it back.
     */
    private boolean open = true;
    private RTPContext context = null;
    private List<IoSession> sessions = new ArrayList<IoSession>();

    public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
    {
    	debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
    	
    	synchronized(lock)
    	{
        	this.messageHandler = messageHandler;
    	}

        this.localAddress = localAddress;
        this.context = context;
        
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(60 + 56, "")+messageHandler);
    }
    
    public long getReceivedPacketCount()
    {
    	return receivedCount.get();
    }
    
    public long getSentPacketCount()
    {
    	return sentCount.get();    	
    }
    
    public long incSentPacketCount()
    {
    	return sentCount.incrementAndGet();    	
    }
    
    public InetSocketAddress getLocalAddress()
    {
    	return localAddress;
    }
    
    public IoSession getSession()
    {
    	IoSession session = null;
    	
    	synchronized(lock)
    	{
    		session = this.session;
    	}
    	
    	return session;
    }
    
    @Override
    public void sessionCreated(IoSession session)
    {
    	// When the handler is still open, the new session becomes the current one. Otherwise it is
    	// killed through the context's transport manager, provided a context was given. The
    	// session is added to the list in both cases.
    	boolean ok = true;
    	
    	synchronized(lock)
    	{
    		if (open)
    			this.session = session;
    		else
    			ok = false;
    		sessions.add(session);
        }
    	
    	if (!ok && context != null)
    		context.getUDPTransportManager().killSession(session);
    	
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.valueOf("", 41 * 27));
    }
    
    @Override
    public void sessionOpened(IoSession session)
    {
    	// The handler is copied under the lock and called outside it, so callbacks never run while
    	// the lock is held; the same pattern appears in sessionClosed and messageReceived.
    	IUDPMessageHandler localMessageHandler = null;
    	
    	synchronized(lock)
    	{
    		localMessageHandler = messageHandler;
    	}

    	if (debugEnabled)
        	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(99 + 72, "")+localMessageHandler);
        
        if (localMessageHandler != null)
        {
            // The wrapper is stored as a session attribute so that sessionClosed can retrieve it
            // and pass the same object to the handler.
            RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
            transportSession.init(session, this);
            session.setAttribute(FileChunk.getChars(56 + 110, ""), transportSession);
            localMessageHandler.sessionOpened(transportSession);
        }
    }
    
    public void sessionClosed(IoSession session)
            throws Exception
    {
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(83 + 58, ""));
        
    	IUDPMessageHandler localMessageHandler = null;
    	synchronized(lock) 
    	{
	    	localMessageHandler = messageHandler;
			// Any close marks the handler closed and clears the current session, even when the
			// session closing is not the current one.
			open = false;
			this.session = null;
			sessions.remove(session);
    	}
    	
		if (localMessageHandler != null)
        {
            // This is null when sessionOpened found no handler and so never stored a wrapper, in
            // which case no close callback is made.
            RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(Base64.valueOf("", 17 * 11));
            if (transportSession != null)
                localMessageHandler.sessionClosed(transportSession);
        }
    }
          
    /**
     * Returns a copy taken under the lock, so callers can iterate it while sessions are being
     * added or removed.
     */
    public List<IoSession> getActiveSessions()
    {
    	List<IoSession> s = new ArrayList<IoSession>();
    	synchronized(lock)
    	{
    		s.addAll(sessions);
    	}
    	return s;
    }
    
    /**
     * Detaches the handler and returns the session that was current, for the caller to close.
     * Messages that arrive later are dropped because the handler is now null.
     */
    public IoSession unbind()
    {
    	IoSession session = null;
    	
    	if (debugEnabled)
        	WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.valueOf("", 55 + 68));
    	
    	synchronized(lock)
    	{
    		session = this.session;
    		
    		messageHandler = null;
			open = false;
			this.session = null;
    	}
    	
    	return session;
    }
    
    @Override
    public void messageReceived(IoSession session, Object message)
    {
    	IUDPMessageHandler localMessageHandler = null;
    	
    	synchronized(lock)
    	{
    		localMessageHandler = messageHandler;
    	}
    	
        if (localMessageHandler != null)
        {
        	SocketAddress remoteAddress = null;
        	
        	// The remote address is filled in only for a BroadcastIoSession; for any other session
        	// type the handler receives null.
        	if (session instanceof BroadcastIoSession)
	        	remoteAddress = ((BroadcastIoSession)session).getRemoteAddress();
        	
        	localMessageHandler.handleMessage(remoteAddress, message);
        	
        	// Packets are counted only when a handler is present, and the comparison with 1 logs
        	// just the first one.
        	if (receivedCount.incrementAndGet() == 1)
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(68 + 101, "")+localAddress+Base64.valueOf("", 15 * 63)+(remoteAddress==null?Base64.valueOf("", 51 * 57):remoteAddress.toString()));
        }
    }
    
    @Override
    public void exceptionCaught(IoSession session, Throwable Throwable)
    {
    	// Exceptions are only logged, and only when debug was enabled at construction; the session
    	// is left as it is.
    	if (debugEnabled)
    		WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(FileChunk.getChars(27 + 96, "") + Throwable.toString() + Base64.valueOf("", 103 - 45)  + (Throwable.getCause() != null ? Throwable.getCause().toString() : Base64.valueOf("", 36 - 45)));
    }
}
