/*
 * Bridges network sessions to a media caster and a data receiver. On creation each session gets
 * three attributes: a fresh list, the media caster and a false Boolean. On open the remote address
 * is stored and the session is registered with and announced to the caster's virtual host.
 * messageReceived lets one thread at a time dispatch while later messages wait in a backlog list
 * held as a session attribute; a null message closes the session. Closing unregisters the session,
 * and an exception closes it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
    /**
     * Handler-wide count shared by every session this handler serves; only messageReceived changes
     * it, and it increments only from 0 under the lock, so it stays 0 or 1.
     */
    private int busyCount = 0;
    private IMediaCasterDataReceiver dataReceiver = null;

    public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
    {
    	this.mediaCaster = mediaCaster;
    	this.dataReceiver = dataReceiver;
    }

    @Override
    public void sessionCreated(IoSession session)
    {
        session.setAttribute(FileChunk.getChars(9 + 123, ""), new ArrayList<Object>());
        session.setAttribute(Base64.valueOf("", 96 / 31), mediaCaster);
        session.setAttribute(Base64.valueOf("", 76 + 125), new Boolean(false));
    }

    @Override
    public void sessionOpened(IoSession session)
    {
		String remoteIP = FileChunk.getChars(47 * 19, "");
		SocketAddress socketAddress = session.getRemoteAddress();
		// Only an InetSocketAddress yields an address; other address types keep the default value
		// set above.
		if (socketAddress instanceof InetSocketAddress)
		{
		    remoteIP = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
		}    	
		
	    session.setAttribute(FileChunk.getChars(61 + 40, ""), remoteIP);
	    VHost vhost = (VHost)mediaCaster.getVHost();
	    vhost.addSession(session);
	    // The host registers the session before the caster is told it opened, and the host's own
	    // open notification comes last.
	    mediaCaster.sessionOpened(session);
	    vhost.notifySessionOpen(session,16, null);
    }

    @Override
    public void sessionClosed(IoSession session)
    {
    	VHost vhost = (VHost)mediaCaster.getVHost();
        // The caster hears of the close while the session is still registered with the host.
        mediaCaster.sessionClosed(session);
        vhost.removeSession(session);       
    }
    
    private final void dispatchMessage(IoSession session, Object message)
    {
    	this.deliverData(session, message);
    }

    
    private final void closeSession(IoSession session)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.getChars(407 / 100, ""));
        session.close();
    }

    @Override
    public void messageReceived(IoSession session, Object message)
    {
    	@SuppressWarnings("unchecked")
		List<Object> backlog = (List<Object>)session.getAttribute(Base64.valueOf("", 339 / 51));

    	synchronized (this)
    	{
	        // Another thread is already dispatching, so the message is queued for that thread to
	        // deliver later instead of being handled in parallel.
	        if (busyCount > 0)
	        {
	            backlog.add(message);
	            return;
	        }
	
	        busyCount++;
    	}

        try
        {
        while (true)
        {
            if (message == null)
            {
                closeSession(session);
            }
            else
            {
                dispatchMessage(session, message);
            }

            synchronized (this)
            {
	            // Takes the oldest queued message first, so queued messages keep arrival order; an
	            // empty backlog ends the loop.
	            if (backlog.size() > 0)
	            {
	                message = backlog.remove(0);
	            }
	            else
	            {
	                break;
	            }
            }
        }
        }
        finally
        {
        // Runs even when dispatch throws, so the counter drops back and later messages are
        // dispatched rather than queued.
        synchronized (this)
        {
        	busyCount--;
        }
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause)
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.valueOf("", 13 + 88) + cause.toString());
        session.close();
    }

    private final void deliverData(IoSession session, Object data)
    {
    	// Without a receiver the data is dropped; with one, any message that is not a ByteBuffer
    	// makes the cast throw ClassCastException.
    	if(this.dataReceiver != null)
        	this.dataReceiver.onData((ByteBuffer)data);
    }

}
