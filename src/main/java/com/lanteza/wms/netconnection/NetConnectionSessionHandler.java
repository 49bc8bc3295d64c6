/*
 * Handles MINA session events for one network connection. On creation it stores session info and
 * the connection as session attributes and registers the session with the virtual host. On open,
 * on each received message and on each idle event it builds a response and runs it through
 * NetConnectionAdapter.service in sendResponse. Messages and idle events for a session are handled
 * one at a time: the first caller to find no active handler processes its event and then drains
 * the session's queue, while later callers only enqueue their event. sendResponse writes any body,
 * notifies the virtual host once per session, and closes the session when the response asks for
 * it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
    /**
     * The connection that every event is serviced against, set once in the constructor.
     */
    private INetConnection netConnection = null;
    /**
     * Virtual host name read once at construction and given to every RtmpResponseMessage this
     * handler builds.
     */
    private String vhostName = "";

    public NetConnectionSessionHandler(INetConnection netConnection)
    {
        this.netConnection = netConnection;
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(45 * 11, ""));
        // Needs the connection to already have an application instance with a virtual host, since
        // the name is read here.
        this.vhostName = netConnection.getAppInstance().getVHost().getName();
    }

    /**
     * Reads the session info attribute stored in sessionCreated; callers use the result without a
     * null check.
     */
    private final RtmpSessionInfo getSessionInfo(IoSession session)
    {
        return (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(400 / 81, ""));
    }

    public void sessionCreated(IoSession session)
    {
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.valueOf("", 27 - 45));
        // Session info starts with the false flag; sessionOpened later sets protocol 1 and the
        // peer address on it.
        session.setAttribute(Base64.valueOf("", 41 * 21), new RtmpSessionInfo(false, Base64.valueOf("", 58 - 62)));
        session.setAttribute(Base64.valueOf("", 613 / 91), this.netConnection);
        ((VHost) this.netConnection.getAppInstance().getVHost()).addSession(session);
    }

    public void sessionClosed(IoSession session)
    {
        ((VHost) netConnection.getAppInstance().getVHost()).removeSession(session);
        // The idle handler is optional; null means no callback is made.
        INetConnectionIdle idleHandler = netConnection.getIdleHandler();
        if (idleHandler != null)
            idleHandler.onSessionClosed(netConnection, session);
    }

    public void sessionOpened(IoSession session)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.valueOf("", 39 * 39));
        String aa = Base64.valueOf("", 82 + 100);
        // Only an InetSocketAddress gives an address string; any other address type keeps the
        // default value.
        SocketAddress socketAddress = session.getRemoteAddress();
        if (socketAddress instanceof InetSocketAddress)
            aa = ((InetSocketAddress) socketAddress).getAddress().toString().replace("", "");
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("", 59 + 77));
        sessionInfo.setProtocol(1);
        sessionInfo.setIpAddress(aa);
        // The open response has no request, so the adapter is called with a null request.
        sendResponse(session, sessionInfo, null, new RtmpResponseMessage(vhostName));
        INetConnectionIdle idleHandler = netConnection.getIdleHandler();
        if (idleHandler != null)
            idleHandler.onSessionOpened(netConnection, session);
    }

    private final void handleRequest(IoSession session, Object requestOb)
    {
        sendResponse(session, (RtmpSessionInfo) session.getAttribute(Base64.valueOf("", 96 + 46)), (RtmpRequestMessage) requestOb, new RtmpResponseMessage(vhostName));
    }

    private final void handleIdle(IoSession session)
    {
        INetConnectionIdle idleHandler = netConnection.getIdleHandler();
        if (idleHandler != null)
            idleHandler.onIdle(netConnection, session);
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("", 733 / 172));
        RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
        // Synthetic request of type 3 stands for the idle event; its last-read value is the time
        // since the session last read, e.g. a read at 10000 ms and now 25000 ms gives 15000.
        RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), netConnection.getProtocol(), false);
        requestMessage.setType(3);
        requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
        sendResponse(session, sessionInfo, requestMessage, responseMessage);
    }

    public void sessionIdle(IoSession session, IdleStatus status)
    {
        RtmpSessionInfo sessionInfo = getSessionInfo(session);
        Object requestOb = null;
        boolean isIdle = true;
        // Locks on this handler, which is shared by every session of the connection, so the
        // active-handler check and the queue change happen together.
        synchronized (this)
        {
            // a null queue entry stands for an idle event
            if (sessionInfo.getInHandler() > 0)
            {
                // Another thread is already handling this session, so the idle event is left for
                // that thread's drain loop and this call returns.
                sessionInfo.addMessageQueue(null);
                return;
            }
            // Marks this thread as the active handler for the session until the matching decrement
            // below.
            sessionInfo.incInHandler();
        }
        // Events are handled outside the lock, so other threads can still enqueue while a slow
        // request is processed.
        while (true)
        {
            if (requestOb == null)
                handleIdle(session);
            else
                handleRequest(session, requestOb);
            synchronized (this)
            {
                // Records whether the event just handled was an idle event.
                isIdle = (requestOb == null);
                if (!sessionInfo.isMessageQueueEmpty())
                {
                    // Takes the next queued entry and keeps looping unless it is null and the
                    // event just handled was also idle; so two idle events in a row end the loop
                    // instead of running twice.
                    requestOb = sessionInfo.getFirstMessageQueue();
                    if (requestOb != null || !isIdle)
                        continue;
                    // The decrement must stay inside the same lock as the queue check, or an event
                    // queued in between could be left with no thread to handle it.
                    sessionInfo.decInHandler();
                }
                else
                {
                    sessionInfo.decInHandler();
                }
                break;
            }
        }
    }

    /**
     * Same drain loop as sessionIdle, except it starts with the received object; a null input is
     * handled as an idle event.
     */
    public void messageReceived(IoSession session, Object input)
    {
        Object requestOb = input;
        RtmpSessionInfo sessionInfo = getSessionInfo(session);
        boolean isIdle = true;
        synchronized (this)
        {
            if (sessionInfo.getInHandler() > 0)
            {
                // Queued for the thread that is already handling this session, which picks it up
                // in its drain loop.
                sessionInfo.addMessageQueue(input);
                return;
            }
            sessionInfo.incInHandler();
        }
        while (true)
        {
            if (requestOb == null)
                handleIdle(session);
            else
                handleRequest(session, requestOb);
            synchronized (this)
            {
                isIdle = (requestOb == null);
                if (!sessionInfo.isMessageQueueEmpty())
                {
                    requestOb = sessionInfo.getFirstMessageQueue();
                    if (requestOb != null || !isIdle)
                        continue;
                    sessionInfo.decInHandler();
                }
                else
                {
                    sessionInfo.decInHandler();
                }
                break;
            }
        }
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
        // Logs the cause, marks the session info as closed with client id -1, then closes the
        // session.
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.valueOf("", 22 - -11) + cause.toString());
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(23 * 53, ""));
        sessionInfo.setOpen(false);
        sessionInfo.setClosed(true);
        sessionInfo.setClientId(-1);
        session.close();
    }

    private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
        // The adapter fills the response from the request; the request is null for the open
        // response.
        NetConnectionAdapter.service(netConnection, request, response);
        int protocol = sessionInfo.getProtocol();
        if (response.getContentLength() > 0)
        {
            // Protocols 1 and 4 write only the body without waiting. Other protocols write the
            // whole response and join the future, so the write finishes before the close check
            // below.
            if (protocol == 1 || protocol == 4)
            {
                session.write(response.getBody());
            }
            else
            {
                WriteFuture future = session.write(response);
                future.join();
            }
        }
        // The virtual host is told about the session only on the first response; the flag in the
        // session info stops any repeat.
        if (!rtmpSessionInfo.isDidNotifySessionOpen())
        {
            ((VHost) netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
            rtmpSessionInfo.setDidNotifySessionOpen(true);
        }
        // If servicing marked the response as closed, the session info is marked closed before the
        // session itself is closed.
        if (response.isDidClose())
        {
            sessionInfo.setOpen(false);
            sessionInfo.setClosed(true);
            sessionInfo.setClientId(-1);
            session.close();
        }
    }
}
