/*
 * Tracks the RTP sessions of one virtual host in a map keyed by session id, locking on the map for
 * every read and change. Session ids are numbers taken from the server's client id generator and
 * are handed back to it when a session is removed. Listener callbacks run on a copy of the
 * listener list taken under its lock, so listeners can add or remove themselves while being
 * notified.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains a list of sessions keyed by sessionid.
 */
public class RTPSessions {
    private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
    private IVHost vHost = null;
    private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();

    public RTPSessions(IVHost vHost) {
        this.vHost = vHost;
    }

    /**
     * Returns the next client id as a decimal string, so ids can later be parsed back in
     * releaseSessionId.
     */
    public String getNextSessionId() {
        return Server.getInstance().getClientIdGenerator().getNextId() + "";
    }

    /**
     * Returns a snapshot copy; sessions added or removed afterwards do not change the returned
     * list.
     */
    public List<String> getSessionIds() {
        List<String> list = new ArrayList<String>();
        synchronized (sessions) {
            list.addAll(sessions.keySet());
        }
        return list;
    }

    /**
     * Ids that do not parse, or parse to a negative number, are ignored instead of being released.
     * For example "abc" stays at -1 and nothing happens, while "42" releases 42.
     */
    public void releaseSessionId(String sessionId) {
        int clientId = -1;
        try {
            clientId = Integer.parseInt(sessionId);
        } catch (Exception e) {
        }
        if (clientId >= 0)
            Server.getInstance().getClientIdGenerator().releaseId(clientId);
    }

    public RTPSession getSession(String sessionId) {
        RTPSession rtpSession = null;
        synchronized (sessions) {
            rtpSession = sessions.get(sessionId);
        }
        return rtpSession;
    }

    /**
     * The id is released even when no session was stored under it, and the release happens outside
     * the map lock.
     */
    public RTPSession removeSession(String sessionId) {
        RTPSession rtpSession = null;
        synchronized (sessions) {
            rtpSession = sessions.remove(sessionId);
        }
        releaseSessionId(sessionId);
        return rtpSession;
    }

    /**
     * Removes by the session's own id, so the map entry goes even when it holds a different object
     * under that id; the return value is whatever was mapped there.
     */
    public RTPSession removeSession(RTPSession rtpSession) {
        RTPSession newRtpSession = null;
        synchronized (sessions) {
            newRtpSession = sessions.remove(rtpSession.getSessionId());
        }
        releaseSessionId(rtpSession.getSessionId());
        return newRtpSession;
    }

    /**
     * Links the session to this host before storing it. A second session with the same id replaces
     * the first without notice.
     */
    public RTPSession addSession(RTPSession rtpSession) {
        synchronized (sessions) {
            rtpSession.setVHost(vHost);
            sessions.put(rtpSession.getSessionId(), rtpSession);
        }
        return rtpSession;
    }

    public IVHost getVHost() {
        return vHost;
    }

    public void addSessionListener(IRTPSessionNotify notifier) {
        synchronized (sessionNotifiers) {
            sessionNotifiers.add(notifier);
        }
    }

    public void removeSessionListener(IRTPSessionNotify notifier) {
        synchronized (sessionNotifiers) {
            sessionNotifiers.remove(notifier);
        }
    }

    /**
     * Each stage has its own try block, so a failing listener does not stop the application module
     * callback. A null application instance ends up as a logged error. An exception from one
     * listener does skip the listeners after it.
     */
    public void notifySessionCreate(IApplicationInstance appInstance,
            RTPSession rtpSession) {
        try {
            notifySessionCreate(rtpSession);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPSessions.class).error(
                    Base64.valueOf("", 47 + 24) + e.toString());
        }
        try {
            appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPSessions.class).error(
                    Base64.valueOf("", 904 / 241) + e.toString());
        }
    }

    public void notifySessionDestroy(IApplicationInstance appInstance,
            RTPSession rtpSession) {
        try {
            notifySessionDestroy(rtpSession);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPSessions.class).error(
                    Base64.valueOf("", 36 - -7) + e.toString());
        }
        try {
            appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPSessions.class).error(
                    FileChunk.getChars(1231 / 204, "") + e.toString());
        }
    }

    /**
     * Runs on the caller's thread with no lock held, because the loop uses a copy of the list.
     */
    public void notifySessionCreate(RTPSession rtpSession) {
        ArrayList<IRTPSessionNotify> list = null;
        synchronized (sessionNotifiers) {
            list = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
        }
        for (IRTPSessionNotify notifier : list)
            notifier.onRTPSessionCreate(rtpSession);
    }

    public void notifySessionDestroy(RTPSession rtpSession) {
        ArrayList<IRTPSessionNotify> list = null;
        synchronized (sessionNotifiers) {
            list = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
        }
        for (IRTPSessionNotify notifier : list)
            notifier.onRTPSessionDestroy(rtpSession);
    }
}
