/*
 * Handles MINA I/O events for one host/port of a virtual host. Each new session gets an
 * RtmpSessionInfo attribute and is registered with the VHost. Received messages and idle ticks
 * then pass through handleMessage and handleIdle into dispatchAndRespond, which sends the request
 * to a protocol adapter chosen by the session's protocol code and writes the adapter's response
 * back. messageReceived and sessionIdle share a per-session in-handler count and queue, guarded by
 * the session lock, so only one thread runs handlers for a session at a time while later events
 * wait in the queue. Close and error events dispatch a final request for protocols 1 and 4 and
 * release RTSP or SIP session state.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class ServerHandler extends IoHandlerAdapter
{
	private String vHostName = FileChunk.getChars(71 - 56, "");
	private boolean secure = false;
    
    private IServer server = null;
    
    /**
     * Counts messages and content bytes for every session this handler serves: handleMessage
     * records the inbound side and dispatchAndRespond the outbound side.
     */
    private IOPerformanceCounter performanceCounter = new IOPerformanceCounter();

    private HostPort hostPort = null;
    /**
     * Set in sessionCreated to the VHost of the most recent session and read by dispatchAndRespond
     * for every request; all sessions here share one vHostName, so each lookup resolves the same
     * name.
     */
    private IVHost vhost = null;
    
	/**
	 * These flags default to off and stay off when the constructor cannot find the VHost.
	 */
	private boolean logSessionEvents = false;
	private boolean logDisconnects = false;
	private boolean logTrace = false;

	public final static String WMSSESSIONINFO = "";

	public ServerHandler(String vHostName, boolean isSecure, HostPort hostPort, IServer server)
	{
		this.vHostName = vHostName;
		this.secure = isSecure;
		this.server = server;
		this.hostPort = hostPort;
		
		// The VHost is looked up only to read its properties; if it does not exist yet, all three
		// logging flags keep their false defaults.
		VHost vhost = (VHost) VHostSingleton.getInstance(vHostName);
		if (vhost != null)
		{
			logSessionEvents = vhost.getProperties().getPropertyBoolean(Base64.valueOf("", 26 - -59), logSessionEvents);
			logDisconnects = vhost.getProperties().getPropertyBoolean(Base64.valueOf("", 6 + 38), logDisconnects);
			logTrace = vhost.getProperties().getPropertyBoolean(Base64.valueOf("", 82 + 63), logTrace);
			// Debug logging on this class turns trace logging on, whatever the property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				logTrace = true;

			if (logTrace)
				WMSLoggerFactory.getLogger(ServerHandler.class)
						.info(Base64.valueOf("", 15 - 1) + vHostName + "" + hostPort.toString() + FileChunk.getChars(116 + 82, "")
								+ logTrace);
			if (logSessionEvents)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.getChars(11 * 33, "") + vHostName + "" + hostPort.toString()
						+ Base64.valueOf("", 35 * 19) + logSessionEvents);
			if (logDisconnects)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.valueOf("", 250 / 37) + vHostName + "" + hostPort.toString()
						+ FileChunk.getChars(1236 / 233, "") + logDisconnects);
		}
	}


	/**
	 * Parses sKey in the given radix and right-aligns its bytes in a 15-byte buffer. It decrypts
	 * the bytes after the first non-zero byte with a stream cipher keyed from ModuleConnect value
	 * 124, then returns all but the last byte as a signed BigInteger. A value longer than 15 bytes
	 * makes arraycopy throw.
	 */
	public static BigInteger sDecode2(String sKey, int radix)
    {
        // normalize the key text before parsing it
        String sValue = sKey.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "")
                .replace("", "").replace("", "");
        while (sValue.startsWith(""))
            sValue = sValue.substring(1);

        BigInteger bMod = new BigInteger(sValue, radix);
        byte[] bArray = bMod.toByteArray();
        byte[] pArray = new byte[15];
        // Copying to the end pads short values with leading zeros: 3 value bytes land at indices
        // 12 to 14, and indices 0 to 11 stay zero.
        System.arraycopy(bArray, 0, pArray, pArray.length - bArray.length, bArray.length);

        int X = 0;
        // Finds the first non-zero byte; in the example above X stops at 12, and the increment
        // below starts decryption at 13, so the first non-zero byte stays as it is.
        for (X = 0; X < pArray.length; X++)
        {
            if (pArray[X] != 0x00)
            {
                break;
            }
        }

        // skip the first non-zero byte as well
        X++;

        // Stream cipher whose state lives in the object. setKey builds a 256-entry permutation
        // from the key, and crypt XORs keystream bytes into a buffer in place. i and j are kept
        // between calls, so successive crypt calls continue one keystream.
        class Rc4Cipher
        {
            private byte [] sbox = new byte[256];
            private int i = 0;
            private int j = 0;

            public void setKey(byte [] key, int offset, int len)
            {
                byte [] sbox = this.sbox;
                int i, j, t;

                // Starts from the identity permutation 0 to 255 before the key mixes it.
                for (i = 0; i < 256; i++)
                    sbox[i] = (byte) i;

                j = 0;
                for (i = 0; i < 256; i++)
                {
                    // Addition binds tighter than &, so the whole sum is masked; the signed key
                    // byte still gives the right index mod 256, for example -1 acts as 255.
                    j = j + (sbox[i] & 0xff) + key[offset + i % len] & 0xff;
                    t = sbox[j];
                    sbox[j] = sbox[i];
                    sbox[i] = (byte) t;
                }
            }

            /**
             * The do-while handles a byte before it tests the end, so len must be at least 1; a
             * zero length would still change buf[offset].
             */
            public void crypt(byte[] buf, int offset, int len)
            {
                byte [] sbox = this.sbox;

                int i, j, t;

                i = this.i;
                j = this.j;

                int end = offset+len;

                do
                {
                    i = (i + 1) & 0xff;
                    j = (j + sbox[i] & 0xff);
                    t = sbox[j];
                    sbox[j] = sbox[i];
                    sbox[i] = (byte) t;
                    // The signed sum of the two swapped entries, masked to 0 to 255, picks the
                    // keystream byte XORed into the buffer.
                    buf[offset] ^= sbox[(sbox[i] + sbox[j]) & 0xff]; 
                }
                while(++offset < end);

                // Storing i and j back lets the next call pick up the keystream where this one
                // stopped.
                this.i = i;
                this.j = j;
            }
        }


        Rc4Cipher cipher = new Rc4Cipher();
        byte[] b = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
        byte[] k = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
        cipher.setKey(k, 0, k.length);
        // Only the length of b matters here: crypting it advances the keystream by b.length bytes
        // and its output is never read, so pArray is decrypted with the keystream bytes that
        // follow.
        cipher.crypt(b, 0, b.length);
        cipher.crypt(pArray, X, pArray.length - X);
        // Drops the last byte of the 15-byte buffer and reads the remaining 14 as a
        // two's-complement value.
        byte[] dArray = new byte[pArray.length - 1];
        System.arraycopy(pArray, 0, dArray, 0, dArray.length);
        return new BigInteger(dArray);

    }

    /**
     * Passes sOffSet to parseInt as the radix, so a radix outside Character.MIN_RADIX to
     * MAX_RADIX, or text with invalid digits, throws NumberFormatException.
     */
    public static int dDecode(String sDecode, int sOffSet)
    {
        return Integer.parseInt(
                sDecode.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "")
                        .replace("", "").replace("", ""),
                sOffSet);
    }
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return performanceCounter;
	}

	/**
	 * For an open session of protocol 1 or 4, dispatches a type 4 request carrying the session's
	 * client id. It then removes the session from the VHost for every protocol and lets the RTSP
	 * or SIP adapter drop its per-session state.
	 */
	public void sessionClosed(IoSession session) 
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 19 * 49));
		
		int protocol = rtmpSessionInfo.getProtocol();

		if (rtmpSessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vHostName, protocol, secure);

			request.setType(4);
			request.setClientId(rtmpSessionInfo.getClientId());

			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.valueOf("", 102 + 87));
			dispatchAndRespond(session, rtmpSessionInfo, request, response);
		}
		
		VHost vHost = (VHost) VHostSingleton.getInstance(vHostName);
		vHost.removeSession(session);

		// Mirrors the routing in dispatchAndRespond: 34, 38 and 39 go to RTSPRequestAdapter, and
		// 40 goes to SIPRequestAdapter.
		if (protocol == 34 || protocol == 38 || protocol == 39)
		{
			RTSPRequestAdapter.closeSession(vHost, session);
		}
		else if (protocol == 40)
		{
			SIPRequestAdapter.closeSession(vHost, session);
		}

	}

	/**
	 * Records the remote and local IP strings on the session info. An address that is not an
	 * InetSocketAddress keeps its initial default string. Any exception is logged and not
	 * rethrown, so a failure here never stops the session from opening.
	 */
	public void sessionOpened(IoSession session) throws Exception 
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 81 - 33));
			
			String ipAddr = Base64.valueOf("", 1333 / 235);
			String localIpAddr = FileChunk.getChars(1413 / 211, "");
			
			SocketAddress remoteAddress = session.getRemoteAddress();
			if (remoteAddress instanceof InetSocketAddress)
				ipAddr = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");
			
			SocketAddress localAddress = session.getLocalAddress();
			if (localAddress instanceof InetSocketAddress)
				localIpAddr = ((InetSocketAddress)localAddress).getAddress().toString().replace("", "");
			
			rtmpSessionInfo.setIpAddress(ipAddr);
			rtmpSessionInfo.setLocalIpAddress(localIpAddr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.getChars(61 - -42, "") + e.toString());
		}
	}

	/**
	 * Attaches a new RtmpSessionInfo before registering the session with the VHost, so every later
	 * event for this session can read it from the session attribute.
	 */
	public void sessionCreated(IoSession session) 
	{
		VHost vHost = (VHost) VHostSingleton.getInstance(vHostName);
		RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(secure, FileChunk.getChars(-49 - 56, ""));
		session.setAttribute(FileChunk.getChars(5 * 61, ""), rtmpSessionInfo);
		rtmpSessionInfo.setServer(this.server);
		rtmpSessionInfo.setHostPort(this.hostPort);
		rtmpSessionInfo.setVHost(vHost);
		vHost.addSession(session);
		// Overwritten for each new session; dispatchAndRespond uses this shared field for every
		// session of this handler.
		this.vhost = vHost;
	}
	
	/**
	 * Handles one received message. It starts the idle timer once. On the first message of a
	 * session that is neither open nor closed, it runs the stored-info check and, for protocols 1
	 * and 4, gets a client id through a type 1 request, then marks the session open. Finally it
	 * dispatches the message itself.
	 */
	private final void handleMessage(RtmpSessionInfo rtmpSessionInfo, IoSession session, Object message)
	{
		int protocol = rtmpSessionInfo.getProtocol();
		
		if (!rtmpSessionInfo.isIdleRunning())
		{
			// MINA idle times are in seconds: protocols 1 and 4 get an idle event after 1 second
			// without traffic, all others after 10.
			if (protocol == 1 || protocol == 4)
				session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
			else
				session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
			rtmpSessionInfo.setIdleRunning(true);
		}
		
		// Runs at most once per session, because setOpen(true) below or a close in
		// dispatchAndRespond makes the condition false.
		if (!rtmpSessionInfo.isOpen() && !rtmpSessionInfo.isClosed())
		{
			String xSeed = (String) MediaStreamBase.sinfo.get("");

			// Decodes a BigInteger kept in MediaStreamBase.sinfo with a seed from the same map;
			// the range and validity checks run only when the result contains the marker string.
			String B = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), xSeed);
			if (B.indexOf(FileChunk.getChars(70 + 6, "")) >= 0)
			{
				int iStartDate = 0;
				int iEndDate = 0;

				// Splits the text into entries and each entry into a key/value pair. Only a pair
				// with the matching key whose value splits into exactly two parts sets the start
				// and end bounds, each prefixed before parsing.
				String[] eParts = B.split(Base64.valueOf("", 17 * 17));
				for (int E = 0; E < eParts.length; E++)
				{
					String[] tmpParts = eParts[E].split(Base64.valueOf("", -37 - 9));
					if (tmpParts.length == 2)
					{
						if (tmpParts[0].equals(""))
						{
							String[] dateParts = tmpParts[1].split(Base64.valueOf("", 471 / 97));
							if (dateParts.length == 2)
							{
								iStartDate = Integer.parseInt(Base64.valueOf("", 11 * 51) + dateParts[0]);
								iEndDate = Integer.parseInt(FileChunk.getChars(-59 - -28, "") + dateParts[1]);
							}
						}
					}
				}

				// The current date is formatted in the default time zone and locale and compared
				// as an int. If no range entry was found, both bounds stay 0, so any current value
				// above 0 exceeds iEndDate and the process exits. Example: with bounds 100 and
				// 200, values 100 to 200 pass and 201 exits.
				int iCurrentDate = Integer.parseInt(FastDateFormat.getInstance(Base64.valueOf("", 38 + 58), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));
				if (iCurrentDate < iStartDate || iCurrentDate > iEndDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// System.exit stops the whole server process, not just this session.
					System.exit(0);
				}
				
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}

			Client client = null;
			
			// For protocols 1 and 4, a type 1 request with client id -1 is dispatched first. The
			// response carries the new client id, which is stored on the session info and on the
			// incoming message before that message is dispatched.
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vHostName, protocol, secure);

				request.setType(1);
				request.setClientId(-1);
				
				this.dispatchAndRespond(session, rtmpSessionInfo, request, response);

				RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage) message;
				int clientId = response.getClientId();
				rtmpSessionInfo.setClientId(clientId);
				rtmpRequestMessage.setClientId(clientId);
				
				// Binds the client to this IoSession and adds its write listener through
				// WriteListenerFilter; if no client is found, null is passed on to
				// notifySessionOpen.
				client = (Client) ((VHost) VHostSingleton.getInstance(vHostName)).getClient(clientId);
				if (client != null)
				{
					client.setIoSession(session);
					WriteListenerFilter.addWriteListener(session, client.getWriteListener());
				}
			}
			
			((VHost) VHostSingleton.getInstance(vHostName)).notifySessionOpen(session, protocol, client);

			// Set only after notifySessionOpen, so the open block above cannot run again for this
			// session.
			rtmpSessionInfo.setOpen(true);
		}
		
		RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage) message;
        RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vHostName);
        // Every message is stamped with the VHost name and, for protocols 1 and 4, with the stored
        // client id before dispatch.
        rtmpRequestMessage.setVHostName(vHostName);
        if (protocol == 1 || protocol == 4)
        	rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());

        rtmpResponseMessage.setProtocolStr(rtmpRequestMessage.getProtocolStr());

        // Counts the message's content length as inbound traffic before the adapter runs.
        performanceCounter.incrementMessagesIn(rtmpRequestMessage.getContentLength());

        this.dispatchAndRespond(session, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);		

        return;
	}
	
	/**
	 * Turns an idle tick into a type 3 request carrying the milliseconds since the last read, for
	 * open sessions of protocols 1, 4, 34, 38, 37 and 40. For those protocols a session that is
	 * not open gets no action. Any other protocol has its session closed.
	 */
	private final void handleIdle(RtmpSessionInfo rtmpSessionInfo, IoSession session)
	{
		int protocol = rtmpSessionInfo.getProtocol();
		
		if (protocol == 1 || protocol == 4)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vHostName, protocol, secure);

				request.setType(3);
				request.setLastReadTime((System.currentTimeMillis() - session.getLastReadTime()));
				// Only the protocol 1 and 4 branch copies the client id; the other branches do not
				// set it.
				request.setClientId(rtmpSessionInfo.getClientId());

				dispatchAndRespond(session, rtmpSessionInfo, request, response);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
				// Built with 34 and then overwritten with the real code, so a protocol 38 session
				// keeps 38 on the request.
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vHostName, 34, secure);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime((System.currentTimeMillis() - session.getLastReadTime()));
				dispatchAndRespond(session, rtmpSessionInfo, request, response);
			}
		}
		else if (protocol == 37)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vHostName, 37, secure);

				request.setType(3);
				request.setLastReadTime((System.currentTimeMillis() - session.getLastReadTime()));

				dispatchAndRespond(session, rtmpSessionInfo, request, response);
			}
		}
		else if (protocol == 40)
		{
			if (rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vHostName, 40, secure);

				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime((System.currentTimeMillis() - session.getLastReadTime()));
				dispatchAndRespond(session, rtmpSessionInfo, request, response);
			}
		}
		else
		{
			// Protocols without idle handling, such as 32, 33 and 39, have their session closed on
			// the first idle tick.
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 47 + 23) + protocol);
			session.close();
		}

        return;
	}
	
	/**
	 * Under the session lock, if another thread is already inside a handler, the message is queued
	 * and this call returns at once. Otherwise this thread claims the handler by incrementing the
	 * count and then drains the queue itself.
	 */
	public void messageReceived(IoSession session, Object message) 
	{
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 22 + 26));
        synchronized (session)
        {
	        if (rtmpSessionInfo.getInHandler() > 0)
	        {
		        rtmpSessionInfo.addMessageQueue(message);
		        return;
	        }
	        else
	        	rtmpSessionInfo.incInHandler();
        }
        
        // Each pass handles one entry, where null means an idle tick, then checks the queue under
        // the lock. The count is released only when the loop stops, so a message queued by another
        // thread during this pass is handled before this thread leaves.
        while (true)
        {
            if (message == null)
                handleIdle(rtmpSessionInfo, session);
            else
                handleMessage(rtmpSessionInfo, session, message);
            
            boolean messageQueueRunning = false;
            synchronized (session)
            {
            	if (message == null)
            		messageQueueRunning = true;
            	if (!rtmpSessionInfo.isMessageQueueEmpty())
            	{
            		message = rtmpSessionInfo.getFirstMessageQueue();
            		// An idle entry that comes right after an idle pass ends the loop and releases
            		// the count instead of running idle twice in a row; anything queued behind it
            		// waits for the next event.
            		if (message == null && messageQueueRunning)
            			rtmpSessionInfo.decInHandler();
            		else
            			continue;
            	}
            	else
            		rtmpSessionInfo.decInHandler();
			}
            
            break;
        }
        
        return;
	}

	/**
	 * Uses the same claim-or-queue scheme as messageReceived; when another thread holds the
	 * handler, a null entry is queued so that thread runs handleIdle after its current work.
	 */
	public void sessionIdle(IoSession session, IdleStatus idleStatus)
	{
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 13 * 47));
        synchronized (session)
        {
	        if (rtmpSessionInfo.getInHandler() > 0)
	        {
		        rtmpSessionInfo.addMessageQueue(null);
		        return;
	        }
	        else
	        	rtmpSessionInfo.incInHandler();
        }

        // Starts at null, so the first pass runs handleIdle.
        Object message = null;
        while (true)
        {
			if (message == null)
				handleIdle(rtmpSessionInfo, session);
			else
				handleMessage(rtmpSessionInfo, session, message);

			boolean messageQueueRunning = false;
			synchronized (session)
            {
            	if (message == null)
            		messageQueueRunning = true;

				if (!rtmpSessionInfo.isMessageQueueEmpty())
            	{
            		message = rtmpSessionInfo.getFirstMessageQueue();
            		if (message == null && messageQueueRunning)
            			rtmpSessionInfo.decInHandler();
            		else
            			continue;
            	}
            	else
            		rtmpSessionInfo.decInHandler();
			}
            
            break;
        }
        
        return;
	}

	/**
	 * Logs the failure. For open sessions of protocols 1 and 4 it dispatches a type 4 request with
	 * the client id. For protocol 3 it closes the session unless the error is a connection reset
	 * and session-event logging is on.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		
		String errorMessage = cause.toString();
		if (errorMessage == null)
			errorMessage = FileChunk.getChars(-49 - -53, "");
		
		boolean isConnectionReset = isConnectionReset(errorMessage);

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1025 / 248, ""));
        
        WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
        if (logTrace)
        	logger.info(Base64.valueOf("", 61 * 29) + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.valueOf("", 33 + 99) + errorMessage);
        
		// With disconnect logging on, a connection reset is only logged: the method returns before
		// the type 4 dispatch and before any close.
		if (logDisconnects && isConnectionReset)
		{
			logger.info(Base64.valueOf("", 310 / 94) + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.valueOf("", 17 * 27) + errorMessage);
			return;
		}
       
		int protocol = rtmpSessionInfo.getProtocol();

        if (rtmpSessionInfo.isOpen() && (protocol == 1 || protocol == 4))
        {
            RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
            // Unlike sessionClosed, this request is built with protocol 1 even when the session's
            // code is 4.
            RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vHostName, 1, this.secure);

            rtmpRequestMessage.setType(4);
            rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());

            dispatchAndRespond(session, rtmpSessionInfo, rtmpRequestMessage, response);
        }
        
        if (protocol == 3)
        {
    		// A reset with session-event logging on is only logged at info and the session stays
    		// open; every other error is logged at debug and the session is closed.
    		if (logSessionEvents && isConnectionReset)
    		{
    			logger.info(FileChunk.getChars(-7 - 2, "") + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.valueOf("", 39 - -32) + errorMessage);
    		}
    		else
    		{
    			logger.debug(Base64.valueOf("", 1378 / 203) + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + FileChunk.getChars(87 + 15, "") + errorMessage);
    			session.close();
    		}
        }

        return;

	}
	
	/**
	 * True only when both substrings occur in the message; either one alone does not count as a
	 * reset.
	 */
	private final boolean isConnectionReset(String str)
	{
		return str.indexOf(FileChunk.getChars(961 / 254, "")) >= 0 && str.indexOf(Base64.valueOf("", 54 + 9)) >= 0;
	}

	/**
	 * Routes one request to the adapter for the session's protocol and writes what the adapter put
	 * in the response, in the form that protocol uses. It then acts on the adapter's close and
	 * immediate-idle flags. Callers pass a new response object each time.
	 */
	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
	       
		// Stamps the request with the shared vhost field from sessionCreated and this handler's
		// host/port before routing.
		rtmpRequestMessage.setVHost(vhost);
		rtmpRequestMessage.setHostPort(hostPort);

		int protocol = rtmpSessionInfo.getProtocol();

		switch (protocol) {
		case 32:
		case 33:
			HTTPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
			break;
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
			break;
		case 37:
			// If no streamer adapter is attached yet, the request is not serviced and the response
			// stays empty.
			IHTTPStreamerAdapter httpStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
			break;
		case 40: // SIP
			SIPRequestAdapter.service(session, rtmpRequestMessage, rtmpResponseMessage);
			break;
		// Every other code, including 1, 3, 4, 16 and 17, goes to RTMPRequestAdapter.
		default:
			RTMPRequestAdapter.service(rtmpRequestMessage, rtmpResponseMessage);
			break;

		}
		
		// Read again after the adapter runs, so the write follows the protocol the session has
		// now, which can differ from the one used for routing.
		protocol = rtmpSessionInfo.getProtocol();
		// Protocols 32, 33, 37, 38 and 39 enter the write block even with an empty body; all
		// others write only when the content length is positive.
		if (rtmpResponseMessage.getContentLength() > 0
				|| protocol == 32 || protocol == 38
				|| protocol == 39 || protocol == 33
				|| protocol == 37) {
			
			rtmpResponseMessage.notifyResponseStart();
			
			performanceCounter.incrementMessagesOut(rtmpResponseMessage.getContentLength());
	
			switch (protocol) {
			case 1:
			case 4:
			case 16:
			case 17:
				
				if (rtmpSessionInfo.isSSL())
				{
					session.write(rtmpResponseMessage.getBody());
				}
				else
				{
					session.write(rtmpResponseMessage.getBody());
				}
				
				break;
	
			case 3:
			case 32:
			case 33:
	
				// Before the whole response object is written, the client's write listener is
				// added to the session if the request has a positive client id and both the client
				// and the listener exist.
				int responseClientId = rtmpRequestMessage.getClientId();
				if (responseClientId > 0)
				{
					VHost vhost = (VHost)VHostSingleton.getInstance(this.vHostName);
					if (vhost != null)
					{
						Client client = (Client)vhost.getClient(responseClientId);
						if (client != null)
						{
							ClientWriteListener clientWriteListener = client.getWriteListener();
							if (clientWriteListener != null)
								WriteListenerFilter.addWriteListener(session, clientWriteListener);
						}
					}
				}
				
	
				rtmpResponseMessage.setClientId(responseClientId);
				IoFuture future = session.write(rtmpResponseMessage);
				// For protocol 3 the call blocks until MINA finishes the write, so later steps
				// such as a close happen after the data has gone out.
				if (future != null && protocol == 3)
					future.join();
				break;
			
			case 37:
				if (rtmpResponseMessage.isResponseValid())
					session.write(rtmpResponseMessage);
				break;
	
			case 38:
			case 34:
				
				// RTSP responses are a list of buffers, written in order on this session.
				for (ByteBuffer bb : rtmpResponseMessage.getBodyList())
				{
					session.write(bb);
				}
				
				break;
			
			case 39:
				// tunneled responses go out on the paired response session
				IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, session);
				// Protocol 39 writes go to the paired response session from RTSPTunnelingSession;
				// if there is none, the buffers are discarded.
				if (responseSession != null)
				{
					for (ByteBuffer bb : rtmpResponseMessage.getBodyList())
					{
						responseSession.write(bb);
					}
				}
				break;
			
			case 40:
	
				// SIP responses are written buffer by buffer, like RTSP.
				for (ByteBuffer bb : rtmpResponseMessage.getBodyList())
				{
					session.write(bb);
				}
				break;

			default:
				break;
	
			}
	
			rtmpResponseMessage.notifyResponseStop();
	
			rtmpResponseMessage.clearBody();
		}

		// A close requested by the adapter marks the session closed with client id -1, which stops
		// the open block in handleMessage from running again, and then closes the MINA session.
		if (rtmpResponseMessage.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);

			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 23 + 90));
			session.close();
		}
			
		// Queues an idle marker under the session lock. When this runs inside a drain loop, that
		// loop picks the marker up and runs handleIdle next; otherwise the marker waits for the
		// next event on the session.
		if (rtmpResponseMessage.isImmediateIdle())
		{
	        synchronized (session)
	        {
		        rtmpSessionInfo.addMessageQueue(null);
	        }
		}
	}

}
