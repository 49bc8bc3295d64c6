/*
 * Binds one RTP track's UDP endpoint through the stream's UDP transport and passes incoming
 * datagrams to the registered IRTPMessageHandler. bind() picks the multicast or unicast transport,
 * applies TTL, RTP context and an optional multicast interface, then registers this object as the
 * datagram handler. The transport then calls sessionOpened and sessionClosed, which set and clear
 * the session that sendResponse writes to. sendResponse decides on its first call whether packets
 * go out over UDP or are left to the RTSP connection, and keeps that choice in interleavedState.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler {

    private RTPTrack track = null;
    private String inIpAddress = FileChunk.getChars(1078 / 190, "");
    private String outIpAddress = FileChunk.getChars(5 - 63, "");
    private int inPort = -1;
    private int outPort = -1;
    private IRTPMessageHandler handler = null;
    private boolean inMulticast = false;
    private boolean outMulticast = false;
    private boolean multicast = false;
    /**
     * Multicast time-to-live, 63 unless setTTL changes it; bind() hands it to the transport.
     */
    private int ttl = 0x3f;
    private int addressCount = 1;
    private InetSocketAddress localAddress = null;
    private IUDPTransportSession session = null;
    private IUDPTransportOutgoingConnection outgoingConnection = null;
    /**
     * 0 means no send has decided the path yet, 1 means packets go over RTSP and sendResponse
     * writes nothing, -1 means packets go out through the UDP session.
     */
    private int interleavedState = 0;
    /**
     * bind() replaces this with the stream's value whenever the track has a stream, so a
     * setBlockUDPOut call before bind() does not last.
     */
    private boolean blockUDPOut = false;

    public RTPPort(String inIpAddress, int inPort, String outIpAddress,
            int outPort, boolean multicast) {
        this.inIpAddress = inIpAddress;
        this.inPort = inPort;
        this.outIpAddress = outIpAddress;
        this.outPort = outPort;
        this.multicast = multicast;
        inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
        outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
    }

    public RTPTrack getTrack() {
        return track;
    }

    public void setTrack(RTPTrack track) {
        this.track = track;
    }

    /**
     * Needs a track with a stream; the multicast flag given to the constructor picks which
     * transport the stream returns.
     */
    public IUDPTransport getUDPTransport() {
        return track.getRTPStream().getUDPTransport(multicast);
    }

    public String getInIpAddress() {
        return inIpAddress;
    }

    public String getOutIpAddress() {
        return outIpAddress;
    }

    public int getInPort() {
        return inPort;
    }

    public int getOutPort() {
        return outPort;
    }

    /**
     * Rebinding releases the earlier local address first. Any failure is logged and leaves
     * localAddress as it was after that unbind, so a failed bind leaves the port unbound.
     */
    public void bind(int directionFlags) {
        try {
            if (localAddress != null)
                unbind();
            IUDPTransport udpTransport = getUDPTransport();
            IVHost vhost = track.getVHost();
            udpTransport.setRTPContext(vhost.getRTPContext());
            udpTransport.setTimeToLive(ttl);
            // Stays null unless the application's RTP properties name an interface. A name that
            // cannot be resolved logs a warning and binding goes on with null.
            InetAddress ifAddr = null;
            try {
                IApplicationInstance appInstance = track.getRTPStream()
                        .getAppInstance();
                if (appInstance != null) {
                    String ifAddrStr = appInstance.getRTPProperties()
                            .getPropertyStr(FileChunk.getChars(-54 - -51, ""), null);
                    if (ifAddrStr != null)
                        ifAddr = InetAddress.getByName(ifAddrStr);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(RTPPort.class).warn(
                        FileChunk.getChars(55 * 41, "")
                                + e.toString());
            }
            udpTransport.setMulticastInterfaceAddress(ifAddr);
            RTPUDPDatagramConfig rtpDatagramConfig = null;
            // Only the value 1 selects the incoming datagram config; every other value, including
            // combined flags, uses the outgoing one.
            if (directionFlags == 1)
                rtpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
            else
                rtpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
            RTPStream rtpStream = track.getRTPStream();
            if (rtpStream != null)
                blockUDPOut = rtpStream.isBlockUDPOut();
            // A non-null local address marks the port as bound for unbind() and for later bind()
            // calls.
            localAddress = udpTransport
                    .bind(rtpDatagramConfig, this, inIpAddress, inPort,
                            outIpAddress, outPort, directionFlags);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPPort.class).error(
                    FileChunk.getChars(-4 - 21, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The finally block clears localAddress even when the transport's unbind throws, so a later
     * bind() does not try to release the same address again.
     */
    public void unbind() {
        try {
            if (localAddress != null)
                getUDPTransport().unbind(localAddress);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPPort.class).error(
                    Base64.valueOf("", 56 + 15) + e.toString());
        } finally {
            localAddress = null;
        }
    }
    
    public void shutdown()
    {
    	unbind();
    }

    public synchronized IRTPMessageHandler getHandler() {
        return handler;
    }

    public synchronized void setHandler(IRTPMessageHandler handler) {
        this.handler = handler;
    }

    /**
     * Does nothing while no outgoing connection is set, and drops any send exception without
     * logging it.
     */
    public void sendMessage(byte[] msg, int off, int len) {
        try {
            if (outgoingConnection != null)
                outgoingConnection.sendMessage(msg, off, len);
        } catch (Exception e) {
        }
    }

    /**
     * Both short overloads pass a null remote address to the four-argument form.
     */
    public void sendResponse(byte[] msg) {
        sendResponse(msg, 0, msg.length, null);
    }
    
    public void sendResponse(byte[] msg, int offset, int len)
    {
    	sendResponse(msg,offset,len,null);
    }

    /**
     * The whole method holds this object's lock, so the session check, the path decision and the
     * write cannot interleave with sessionOpened or sessionClosed. With no session the packet is
     * dropped and a debug line is logged.
     */
    public void sendResponse(byte[] msg, int offset, int len,
            SocketAddress remoteAddress) {
        synchronized (this) {
            if (session == null) {
                WMSLoggerFactory.getLogger(RTPPort.class).debug(
                        FileChunk.getChars(88 + 43, ""));
            } else {
                // Once interleavedState is 1 this check fails, so every later call returns without
                // writing.
                if (interleavedState < 0 || interleavedState == 0) {
                    if (interleavedState == 0) {
                        RTPStream rtpStream = track.getRTPStream();
                        // The choice is made on the first send with an open session. A play-mode
                        // stream forced to RTSP interleaving sets state 1 and drops this packet.
                        // Any other stream sets -1 and writes.
                        if (rtpStream.isModePlay()
                                && rtpStream.isForceRTSPInterleaved()) {
                            // packets go over the RTSP connection instead
                            interleavedState = 1;
                            return;
                        } else {
                            interleavedState = -1;
                            if (blockUDPOut)
                                WMSLoggerFactory.getLogger(RTPPort.class)
                                        .info(FileChunk.getChars(1194 / 219, ""));
                        }
                    }
                    try {
                        // With blockUDPOut set, the state is -1 by this point, so the packet is
                        // not written.
                        if (blockUDPOut) {
                            if (interleavedState >= 0) {
                                session.write(msg, offset, len, remoteAddress);
                            }
                        } else
                            session.write(msg, offset, len, remoteAddress);
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(RTPPort.class).error(
                                FileChunk.getChars(1 - -13, "")
                                        + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Stores the session for sendResponse. When the stream has both a managed delivery delay and a
     * count above zero, for example a delay of 10 and a count of 4, and the session is the
     * MINA-backed type, both values are stored as attributes on the underlying MINA session. That
     * step is skipped when the stream has no application instance.
     */
    public synchronized void sessionOpened(IUDPTransportSession session) {
        this.session = session;
        if (track != null) {
            RTPStream rtpStream = track.getRTPStream();
            if (rtpStream != null) {
                int udpManageDeliveryDelay = rtpStream
                        .getUDPManagedDeliveryDelay();
                int udpManageDeliveryCount = rtpStream
                        .getUDPManagedDeliveryCount();
                if (udpManageDeliveryDelay > 0 && udpManageDeliveryCount > 0
                        && session instanceof RTPUDPTransportMinaSession) {
                    IApplicationInstance appInstance = rtpStream
                            .getAppInstance();
                    if (appInstance != null) {
                        WMSLoggerFactory
                                .getLogger(RTPPort.class)
                                .info(Base64.valueOf("", 37 * 15)
                                        + appInstance.getContextStr() + ""
                                        + rtpStream.getStreamName() + FileChunk.getChars(49 * 51, "")
                                        + udpManageDeliveryCount + FileChunk.getChars(-54 - -37, "")
                                        + udpManageDeliveryDelay);
                        RTPUDPTransportMinaSession rtpSession = (RTPUDPTransportMinaSession) session;
                        rtpSession.session.setAttribute(
                                FileChunk.getChars(-14 - 14, ""), new Integer(
                                        udpManageDeliveryDelay));
                        rtpSession.session.setAttribute(
                                FileChunk.getChars(29 * 29, ""), new Integer(
                                        udpManageDeliveryCount));
                    }
                }
            }
        }

    }

    /**
     * Clearing the session makes later sendResponse calls drop their packets until a new session
     * opens.
     */
    public synchronized void sessionClosed(IUDPTransportSession session) {
        this.session = null;
    }

    /**
     * handler is read here without the lock its accessors use. The message must be a MINA
     * ByteBuffer; its backing array is passed from index 0 up to the buffer's limit. A cast
     * failure or a handler exception is logged and not rethrown.
     */
    public void handleMessage(SocketAddress remoteAddress, Object msg) {
        try {
            ByteBuffer buf = (ByteBuffer) msg;
            if (handler != null) {
                byte[] buffer = buf.array();
                handler.handleMessage(remoteAddress, buffer, 0, buf.limit());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPPort.class).error(
                    FileChunk.getChars(-5 - 16, "") + e.toString());
            e.printStackTrace();
        }
    }

    public boolean isInMulticast() {
        return inMulticast;
    }

    public boolean isOutMulticast() {
        return outMulticast;
    }

    public boolean isMulticast() {
        return multicast;
    }

    public int getTTL() {
        return ttl;
    }

    public void setTTL(int ttl) {
        this.ttl = ttl;
    }

    public int getAddressCount() {
        return addressCount;
    }

    /**
     * Stored only; no shown method of this class reads it.
     */
    public void setAddressCount(int addressCount) {
        this.addressCount = addressCount;
    }

    public boolean isBlockUDPOut() {
        return blockUDPOut;
    }

    public void setBlockUDPOut(boolean blockUDPOut) {
        this.blockUDPOut = blockUDPOut;
    }
}
