/*
 * Joins a tunneled exchange split across connections: one response IoSession that receives
 * replies, and request IoSessions whose bodies carry Base64 text of RTSP requests. handleMessage
 * skips an optional head, prepends leftover bytes kept per request session, decodes whole
 * 4-character groups, and hands each complete request to RTSPRequestAdapter on the response
 * session. Any surplus is kept for the next chunk. All mutable state is guarded by a single lock
 * object. The close methods detach the response session, drop request sessions, or shut down the
 * linked RTP session.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards responseSession, requestSessions, rtspSessionId and closeTime. getLock exposes it so
	 * callers can group several calls under it.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Taken from the first decoded request after which the response session's info holds a session
	 * id; closeSessionGET uses it to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;
	
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();

	/**
	 * -1 until closeSessionGET detaches the response session, after which it holds that moment in
	 * milliseconds.
	 */
	private long closeTime = -1L;
	
	class RequestSession
	{
		IoSession session = null;
		
		/**
		 * Encoded bytes left over from earlier chunks of this connection, or null when there are
		 * none.
		 */
		byte pendingBytes[] = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
	/**
	 * Follows the request connection's stored session info to its tunnel and returns that tunnel's
	 * response session. It returns null when any link is missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession requestSession)
	{
		IoSession responseSession = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)requestSession.getAttribute(FileChunk.getChars(29*49, ""));
		if (rtmpSessionInfo != null)
		{
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
	    	if (rtspTunnelingSessionId != null)
	    	{
	    		RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
	    		if (rtspTunnelingSession != null)
	    		{
	    			synchronized(rtspTunnelingSession.lock)
		    		{
		    			responseSession = rtspTunnelingSession.getResponseSession();
		    		}
	    		}
	    		
	    	}
		}

		return responseSession;
	}
	
	public static String requestToSessionId(RTPContext rtpContext, IoSession requestSession, RtmpRequestMessage requestMessage)
	{
	    String ipString = Base64.valueOf("", 7 + 90);
	    SocketAddress ipRaw = requestSession.getRemoteAddress();
	    if (ipRaw instanceof java.net.InetSocketAddress)
	        ipString = ((java.net.InetSocketAddress)ipRaw).getAddress().toString().replace("", "");

	    String rtspSessionId = null;

	    byte payload[] = requestMessage.getBody().array();
        if (payload != null)
        {
    		// Only the head, parseInfo[0] bytes long, is fully parsed; a head length of 0 skips
    		// parsing.
    		int[] parseInfo = RTSPRequestMessage.quickParseHeader(payload, 0, payload.length);
    		if (parseInfo != null && parseInfo[0]>0)
    		{
    			Map headers = RTSPRequestMessage.fullParseHeader(payload, 0, parseInfo[0]);
    			if (headers != null)
    			{
                    String s_sessionId = (String)headers.get(FileChunk.getChars(58 - 32, ""));
                    if (s_sessionId != null)
                        rtspSessionId = s_sessionId;
    			}
    			
    		}
        }

		return rtspSessionId==null?null:ipString + "" + rtspSessionId;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
    	{
			return responseSession;
    	}
	}
	
	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 17*53) + rtspTunnelingSessionId + "");

		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return rtspTunnelingSessionId;
		}
	}
	
	public void handleMessage(IoSession requestSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean parsedHeaderByQuickParse)
	{
		synchronized(lock)
		{	
			// The first message from a connection registers it, so later chunks and
			// closeSessionPOST can find it.
			RequestSession rSession = requestSessions.get(requestSession);
			if (rSession == null)
			{
				rSession = new RequestSession(requestSession);
				requestSessions.put(requestSession, rSession);
				 
    			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 55 + 82) + rtspTunnelingSessionId + "");

			}
			
			// Chunks that arrive while no response session is attached are dropped, not buffered.
			if (responseSession != null)
			{
	 			byte payload[] = requestMessage.getBody().array();
	 			int payloadHeaderOffset = 0;
	 			int payloadHeaderLength = 0;
				// Starts at the declared content length. When quick parsing finds a head, its
				// length is subtracted, so 120 with a 20-byte head leaves 100 bytes of encoded
				// text starting at offset 20.
				int payloadLength = requestMessage.getContentLength();

    			if (parsedHeaderByQuickParse)
    			{
	        		int[] parseInfo = RTSPRequestMessage.quickParseHeader(payload, 0, payload.length);
	        		if (parseInfo != null)		
	        		{
	        			payloadHeaderLength = parseInfo[0];
	        			payloadLength -= payloadHeaderLength;
	        		}
    			}
    			
    			// A negative value means the head was longer than the declared length, and the
    			// chunk is ignored.
    			if (payloadLength >= 0)
    			{
	    			if (rSession.pendingBytes != null)
	    			{
	    				// Pending bytes come first, then the new text after the head. The merged
	    				// buffer has no head, so the offsets reset to 0.
	    				byte fullBuffer[] = new byte[payloadLength + rSession.pendingBytes.length];
	    				int pos = 0;
	    				System.arraycopy(rSession.pendingBytes, 0, fullBuffer, pos, rSession.pendingBytes.length);
	    				pos += rSession.pendingBytes.length;
	    				System.arraycopy(payload, payloadHeaderOffset+payloadHeaderLength, fullBuffer, pos, payloadLength);
	    				pos += payloadLength;
	    				
	    				payload = fullBuffer;
	    				
	    				payloadHeaderOffset = 0;
	    				payloadHeaderLength = 0;
	    				payloadLength = pos;
	    				
	    				rSession.pendingBytes = null;
	    			}
	  				
    				if (payloadLength > 0)
    				{	
	    				// Base64 decodes in groups of 4 characters, so a trailing partial group is
	    				// left out: 103 bytes decode only the first 100.
	    				int payloadActualLength = payloadLength - (payloadLength%4);
	   					if (payloadActualLength > 0)
	   					{
	   						byte decodedPayload[] = null;
	   						try
	   						{
	   							// If decoding fails, the warning is logged and this chunk,
	   							// including any merged pending bytes, is not kept.
	   							decodedPayload = Base64.decode(new String(payload, payloadHeaderLength, payloadActualLength));
	   						}
	   						catch(Exception e)
	   						{
	   							WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 102 - 11) + rtspTunnelingSessionId + Base64.valueOf("", 25 + 40) + e.toString());
	   						}
	   						
	   						if (decodedPayload != null)
	   						{	
    	   						int decodedPayloadLen = decodedPayload.length;
    	   						boolean gotWholeRequest = false;
	
    	   						// check whether a whole request was received
    	   						int[] parseInfo = RTSPRequestMessage.quickParseHeader(decodedPayload, 0, decodedPayloadLen);
    	   						// The request counts as whole when the decoded bytes cover head
    	   						// length plus parseInfo[1]. The length is then trimmed so extra
    	   						// decoded bytes are not passed on.
    	   						if (parseInfo != null && decodedPayloadLen >= parseInfo[0]+parseInfo[1])
    	   						{
    	   							gotWholeRequest = true;
    	   							decodedPayloadLen = parseInfo[0]+parseInfo[1]; 
    	   						}
	   							
    	   						if (!gotWholeRequest)
    	   						{
    	   							System.out.println(FileChunk.getChars(89 - 22, "") + payloadLength);
	   								// When the request is incomplete, every encoded byte is kept
	   								// and decoded again once the next chunk is merged.
	   								rSession.pendingBytes = new byte[payloadLength];
	   								System.arraycopy(payload, payloadHeaderOffset+payloadHeaderLength, rSession.pendingBytes, 0, rSession.pendingBytes.length);
    	   						}
    	   						else
    	   						{
	       							// Converts the consumed decoded length back to an encoded
	       							// length to find where the next request's text starts. Each 3
	       							// bytes take 4 characters and a partial group rounds up, so 10
	       							// bytes give 12 + 4 = 16.
	       							int encodedPayloadLen = (decodedPayloadLen/3<<2) + ((decodedPayloadLen%3)>0?4:0);
	       							if (encodedPayloadLen < payloadLength)
	       							{
	
	       								// Characters beyond the consumed text, including any
	       								// trailing partial group, are saved for the next call.
	       								int leftoverPayloadLength = payloadLength-encodedPayloadLen;
	       								rSession.pendingBytes = new byte[leftoverPayloadLength];
	       								System.arraycopy(payload, payloadHeaderOffset+payloadHeaderLength+encodedPayloadLen, rSession.pendingBytes, 0, rSession.pendingBytes.length);
	       							}
    	   						
	   								try
	   								{
	   									IVHost vhost = rtpContext.getVHost();
	   									RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.valueOf("", 665/199));
	   									RtmpRequestMessage rtspRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhost.getName(), 34, false);
	   									rtspRequestMessage.setVHost(vhost);
	   									rtspRequestMessage.setBody(ByteBuffer.wrap(decodedPayload, 0, decodedPayloadLen));
	   									// Decoding runs against the response session so that
	   									// replies go out on that connection.
	   									RTSPRequestAdapter.decodeMessage(responseSession, rtspRequestMessage, responseMessage);
	   									String responseSessionId = rtmpSessionInfo.getRTSPSessionId();
		    	   						// Only the first session id seen is kept.
		    	   						if (rtspSessionId == null && responseSessionId != null)
			    	   						rtspSessionId = responseSessionId;
			    	   						
	   								}
	   								catch(Exception e)
	   								{
	   									WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 120 - 115) + rtspTunnelingSessionId + Base64.valueOf("", 31*39) + e.toString());
	   								}
    	   						}
   							}	
	   					}
	   					else
	   					{
	   						// less than one Base64 group: keep it for the next chunk
	   						rSession.pendingBytes = new byte[payloadLength];
	   						// For example, 3 leftover characters wait here until a later chunk
	   						// completes the group.
	   						System.arraycopy(payload, payloadHeaderOffset+payloadHeaderLength, rSession.pendingBytes, 0, payloadLength);
	   					}
    				}
    			}	
			}
		}
	}
	
	/**
	 * Idle handling is forwarded to the response session and does nothing while none is attached.
	 */
	public void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		synchronized(lock)
		{	
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
			}
			
		}
	}
	
	public long getCloseTime()
	{
		synchronized(lock)
		{	
			return closeTime;
		}
	}

	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean hadClient = false;
		
		RTPSessions sessions = null;
		RTPSession rtpSession = null;
		
		synchronized(lock)
		{	
			// Acts only when the closing connection is the current response session: it records
			// the close time, clears the session and looks up the RTP session by rtspSessionId.
			if (responseSession == session)
			{
				hadClient = true;

				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtpSession = sessions.getSession(rtspSessionId);
				}
				
	   			responseSession = null;
	   			closeTime = System.currentTimeMillis();
			}
		}
		
		try
		{
			// The RTP shutdown runs outside the lock and only for a connected session; errors are
			// logged, not thrown.
			if (sessions != null && rtpSession != null)
			{
				if (rtpSession.isConnected())
	    			rtpContext.shutdownRTPSession(rtpSession);
			}
			
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(14 + 37, "") + rtspTunnelingSessionId + FileChunk.getChars(1021/155, "") + e.toString());
		}
    		
    	WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 780/138) + rtspTunnelingSessionId + Base64.valueOf("", 82 + 72) + hadClient);
	}
	
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession requestSession = null;
		synchronized(lock)
		{	
			// An unknown connection gives null, which is logged as false.
			requestSession = requestSessions.remove(session);
		}

		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 41 - -1) + rtspTunnelingSessionId + FileChunk.getChars(119 - 94, "") + (requestSession!=null));
	}
	
	public void closeAllPOSTSessions()
	{
		List<RequestSession> s = new ArrayList<RequestSession>();
		synchronized(lock)
		{	
			// Connections are copied under the lock and closed outside it. Each failure is logged
			// and the remaining connections are still closed.
			s.addAll(requestSessions.values());
		}

		for(RequestSession rs : s)
		{
			try
			{
				rs.session.close();
			}
			catch(Exception e)
			{
	    		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(838/136, "") + rtspTunnelingSessionId + Base64.valueOf("", 946/159) + e.toString());
			}
		}
	}

	
	public void shutdown()
	{
		synchronized(lock)
		{	
			// Drops references only: it does not close connections, touch the RTP session or
			// change closeTime.
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(115 + 68, "") + rtspTunnelingSessionId + "");

	}
	
}
