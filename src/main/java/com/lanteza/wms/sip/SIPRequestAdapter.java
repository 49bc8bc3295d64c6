/*
 * Routes bytes arriving on a MINA IoSession into SIP request handling for an RTP-based streaming
 * server. service first retries any request deferred earlier on the connection, then either splits
 * the new frame into interleaved '$' packets and SIP messages (decodeMessage) or runs idle work
 * (handleIdle). Each complete SIP message goes through handleMessage, which finds or creates an
 * RTPSession via getSession, authenticates it, dispatches by method number to SIPCore and
 * serializes the gathered responses. Incomplete bytes and requests that SIPCore defers are kept on
 * the shared RtmpSessionInfo as a leftover or a pending request, and later calls for the same
 * connection pick them up.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Holds only static methods and no fields; per-connection state lives in RtmpSessionInfo,
 * RTPSession and the vhost's RTPContext.
 */
public class SIPRequestAdapter {
	
	/**
	 * Finds an existing RTPSession without ever creating one, using the RTSP session id stored on
	 * the request's session info. Returns null when the vhost, RTP context, session registry,
	 * session info or id is missing; otherwise returns whatever the registry holds for that id.
	 * handleIdle relies on this so idle ticks never create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request) {
		RTPSession rtpSession = null;
		
		IVHost vhost = request.getVHost();
		if(vhost == null)
			return rtpSession;
		
		RTPContext rtpContext = vhost.getRTPContext();
		if(rtpContext == null)
			return rtpSession;
		
		RTPSessions rtpSessions = rtpContext.getSessions();
		if(rtpSessions == null)
			return rtpSession;
		
		String sessionId = null;       
		if(sessionId==null) {
            RtmpSessionInfo sessionInfo = request.getSessionInfo();
            if (sessionInfo != null) {
                sessionId = sessionInfo.getRTSPSessionId();
            }
		}
		if(sessionId != null) {
			rtpSession = rtpSessions.getSession(sessionId);
		}
		
		return rtpSession;
	}

    /**
     * Resolves the RTPSession for a SIP request, and creates and registers one when no usable id
     * is found and bRequestedSession is true. A new session also needs the vhost to hold an
     * application and an instance matching the request URL; otherwise null is returned. Whatever
     * session results has its access time refreshed before returning.
     */
    public static RTPSession getSession(IoSession ioSession, SIPRequestMessage sipRequest, boolean bRequestedSession) {
    	RTPSession rtpSession = null;

        RtmpSessionInfo sessionInfo = sipRequest.getWMSSessionInfo();

		IVHost vhost = sipRequest.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions rtpSessions = rtpContext.getSessions();
		boolean bCreate = true;
		String sessionId = null;       
		if(sessionId==null)
			sessionId = sipRequest.getSessionId();
		// An id already on the request clears bCreate, so the id is never written back at the end,
		// even when that id proves stale and a new session is created below.
		if(sessionId != null)
			bCreate = false;
        if(sessionId == null) {
            // Fallback id read from a request header; it leaves bCreate true, so an id found this
            // way is written onto the request at the end.
            sessionId = sipRequest.getHeader(FileChunk.getChars(937/143,""));
        }
		if(sessionId != null) {
			rtpSession = rtpSessions.getSession(sessionId);
			// An id with no registered session is dropped so that a fresh session can be created
			// below.
			if(rtpSession == null)
				sessionId = null;
		}
		
		if(sessionId == null && bRequestedSession)
		{
			// The URL is parsed without decoding, and the application and instance names are taken
			// from it.
			SIPUrl sipUrl = SIPRequestAdapter.getSIPUrl(sipRequest, false);
			String appName = sipUrl.getAppName();
            String appInstanceName = sipUrl.getAppInstanceName();
            
            IApplicationInstance appInstance = null;
            String playAuthenticationMethod = null;
            String publishAuthenticationMethod = null;
            IAuthenticateSIP authenticateSIPPlay = null;            
            IAuthenticateSIP authenticateSIPPublish = null;            
	        // The lookup runs under the vhost application lock in write mode, and the finally
	        // block releases it even when the lookup throws.
	        WMSReadWriteLock appLock = vhost.getApplicationLock();
    		appLock.writeLock().lock();
			try
			{
		        IApplication appInfo = vhost.getApplication(appName);
		        if(appInfo != null)
		        	appInstance = appInfo.getAppInstance(appInstanceName);
		        else
		            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(55*45,"")+appName+FileChunk.getChars(23*11,""));
			}
	        catch(Exception e)
	        {
	            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.valueOf("",100+42)+e.toString());
	        }
	        finally
	    	{
	    		appLock.writeLock().unlock();
	    	}
	        if(appInstance != null)
	        {
                // set session timeout to app specific value
                sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.getChars(47*15,""), sessionInfo.getRTSPRequestTimeout()));

		        // Authentication handlers are built only when both play and publish methods are
		        // configured; if either is null both handlers stay null, and handleMessage then
		        // answers with 403.
		        playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
		        publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
		        if(publishAuthenticationMethod != null && playAuthenticationMethod != null)
		        {
	                IAuthenticate authenticate = null;
	                // When both methods have the same name, one instance created once serves both
	                // the publish and the play role.
	                if(publishAuthenticationMethod.equals(playAuthenticationMethod))
	                {
	                	authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
	                	if(authenticate != null)
	                	{
	                		authenticateSIPPublish = (IAuthenticateSIP)authenticate;
	                		authenticateSIPPlay = (IAuthenticateSIP)authenticate;
	                	}
	                }
	                else
	                {
	                	// Different method names get separate instances; any instance that does
	                	// not implement IAuthenticateSIP leaves its role null.
	                	authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
	                	if(authenticate != null && authenticate instanceof IAuthenticateSIP)
	                		authenticateSIPPublish = (IAuthenticateSIP)authenticate;
	                	authenticate = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
	                	if(authenticate != null && authenticate instanceof IAuthenticateSIP)
	                		authenticateSIPPlay = (IAuthenticateSIP)authenticate;	                	
	                }
		        }
        	}
			
	        if(appInstance != null)
	        {
        		// A new id is taken from the registry and the session is bound to the app instance
        		// before the connection counter sees it.
        		sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
		        rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.valueOf("",57*35),rtpSession.isDebugRTSPSession())); 
		        rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
			    rtpSession.setAppInstance(appInstance);

			    // validate connection
			    boolean overwrite = true;
			    // validateConnectionKey returns a copy of the key bytes when the counter allows
			    // the connection, else null. On null the session is marked invalid and
			    // disconnected and a rejection with reason 0 is recorded; otherwise the key is
			    // verified, the connection accepted and the session marked connected. Both paths
			    // then check the array returned by reject or accept.
			    byte[] connKeyBytesBAD = validateConnectionKey(appInstance,rtpSession);
			    if(connKeyBytesBAD == null)
			    {
			    	overwrite = false;
			    	rtpSession.setSessionValid(overwrite);
					connKeyBytesBAD = rejectConnectionKey(appInstance,rtpSession,0);
					rtpSession.setConnected(false);
					diagnoseConnectionKey(connKeyBytesBAD);
			    }
			    else
			    {
					verifyConnectionKey(connKeyBytesBAD);
					connKeyBytesBAD = acceptConnectionKey(appInstance,rtpSession);
					rtpSession.setConnected(true);
					diagnoseConnectionKey(connKeyBytesBAD);
			    }
							
		        String queryStr = null;		       
		        String serverIp = null;
		        // 554 is kept as the port whenever the URI gives no positive port.
		        int serverPort = 554;
		        String uriStr = sipRequest.getHeader(Base64.valueOf("",104+61));
				String uriTmp = uriStr;
	
				if(uriTmp != null) {
					int questionMarkIdx = uriTmp.indexOf("");
					if(questionMarkIdx >= 0)
						uriTmp = uriTmp.substring(0,questionMarkIdx);
				}
				
		        URI uri = null;
		        // The header is parsed as a java.net.URI only when it contains the marker string;
		        // a parse failure is swallowed, leaving uri null so the manual query split below
		        // runs instead.
		        if(uriStr != null && uriStr.indexOf(Base64.valueOf("",586/157))>=0) {
			        try {
						uri = new URI(uriStr);
					} catch (Exception e) {
					}
		        }
		        // Host, port and query each replace their default only when present; URI.getPort()
		        // returns -1 when no port is given, so 554 stays.
		        if(uri != null) {
		        	if(uri.getHost()!=null)
		        		serverIp = uri.getHost();
		        	if(uri.getPort()>0)
		        		serverPort = uri.getPort();
		        	if(uri.getQuery()!=null)
		        		queryStr = uri.getQuery();
		        }
		        else if(uriStr != null) {
		        	// Without a parsed URI, the query string is everything after the marker's
		        	// index.
		        	int qsIdx = uriStr.indexOf("");
		        	if(qsIdx >= 0)
		        		queryStr = uriStr.substring(qsIdx+1);
		        }
				rtpSession.setUri(uriTmp);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
		        
		        rtpSession.setReferrer(sipRequest.getHeader(FileChunk.getChars(382/97,"")));
		        rtpSession.setUserAgent(sipRequest.getHeader(FileChunk.getChars(19*21,"")));
		        rtpSession.setCookieStr(sipRequest.getHeader(FileChunk.getChars(51-14,"")));
		        // The SIP handlers are stored through the RTSP handler setters by a cast; a null
		        // handler stays null.
		        rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticateSIPPublish);
		        rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticateSIPPlay);
		        
	            if(appInstance == null)
	            {
	            	overwrite = false;
	            	rtpSession.setSessionValid(overwrite);
	            }

	            rtpSession.setIp(sipRequest.getIp());
	            
	            // The session's RTP write listener is added to this IoSession's write filter
	            // before the session is registered.
	            WriteListenerFilter.addWriteListener(ioSession, rtpSession.getRTPWriteListener());
    			
				// The session is added to the registry before the create notification, so it is
				// already registered when listeners are told.
				rtpSessions.addSession(rtpSession);
				
				// notify that session was created
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
				
	        }	    
		}
		
		// update session id if required
		if(sessionId != null && bCreate)
		{
			sipRequest.setSessionId(sessionId);
		}

		// update last access time
		if(rtpSession != null)
			rtpSession.touch();
		
    	return rtpSession;
    }

    /**
     * Decodes with URLDecoder using a charset name from Base64.valueOf; on any exception it logs
     * through the HTTPStreamerUtils logger and returns the input unchanged.
     */
    public static String urlDecode(String uriString)
	{
		String decoded = uriString;

		try
		{
			decoded = URLDecoder.decode(decoded, Base64.valueOf("",-57 - -42));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("",11 - -58)+uriString+FileChunk.getChars(-45-62,"")+e.toString());
		}
		return decoded;
	}

	/**
	 * Encodes with URLEncoder, then applies four literal replacements, each deleting every
	 * occurrence of its target string. If encoding throws, the error is logged and the original
	 * string is returned.
	 */
	public static String urlEncode(String uriString)
	{
		String encoded = uriString;

		try
		{
			encoded = URLEncoder.encode(uriString,Base64.valueOf("",937/214));
			encoded = encoded.replace(FileChunk.getChars(919/220,""),"");
			encoded = encoded.replace(Base64.valueOf("",984/199),"");
			encoded = encoded.replace(FileChunk.getChars(826/153,""),"");
			encoded = encoded.replace(FileChunk.getChars(768/137,""),"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("",4-42)+uriString+FileChunk.getChars(-31 - -60,"")+e.toString());
		}
		return encoded;
	}    
	
	/**
	 * Builds a SIPUrl from one request header. Returns null with a warning when the header is
	 * absent, and also null when SIPUrl construction throws, after logging and printing the stack
	 * trace.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipRequest, boolean bDecode)
	{
		SIPUrl url = null;
		try
		{			
			String target = sipRequest.getHeader(FileChunk.getChars(31*15,""));
			if (target == null)
            {
	            WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.getChars(54 - -61,""));
            }
            else
            {            	
        		url = new SIPUrl(target,bDecode);
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.getChars(540/157,"")+e.toString());
			e.printStackTrace();
		}

		return url;
	}	
	
	/**
	 * Entry point for one inbound frame. A pending request is retried first, with
	 * bDontSendResponse true when it has waited longer than the session's request timeout; e.g. a
	 * 30000 ms timeout and a request created 31000 ms ago gives true.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage inputRequest, RtmpResponseMessage rtpResponse)
	{    	
        RtmpSessionInfo sessionInfo = inputRequest.getSessionInfo();
        
    	int defaultRequestTimeout = sessionInfo.getRTSPRequestTimeout();
    	
		boolean bHandled = true;
		
		// check previous message
        RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if(pendingRequest != null)
		{
	        boolean bDontSendResponse = (System.currentTimeMillis() - pendingRequest.getCreateTime()) > defaultRequestTimeout;
			// handleMessage returns true when the retried request is deferred again; bHandled is
			// then false and the new frame is not decoded in this call.
			bHandled = !handleMessage(ioSession,pendingRequest,rtpResponse,true,bDontSendResponse,pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset()+pendingRequest.getBody().position(), pendingRequest.getBody().remaining());

			// merge the body (raw data frame) only if the pending request was deferred again, else decodeMessage handles it
			if(!bHandled && inputRequest.getType() == 2)
			{
				RtmpLeftover leftOverData = null;
				int leftOverLen = 0;
				
				if(sessionInfo.isLeftover())
				{
        			// get leftover data						
    	    		leftOverData = sessionInfo.getLeftovers().get(0);
					leftOverLen = leftOverData.len;
	                // reset leftover data
        			sessionInfo.clearLeftover();
				}

				// get the input data				
				byte[] inputBytes = inputRequest.getBody().array();
        		int inputLen = inputRequest.getBody().limit(); 
				
				// append the input data to the leftover data
				byte[] newBufferArray = new byte[inputLen + leftOverLen];
				int pos = 0;
				if(leftOverData != null)
				{
					System.arraycopy(leftOverData.buffer,leftOverData.offset,newBufferArray,pos,leftOverData.len);
					pos+=leftOverData.len;
				}
				System.arraycopy(inputBytes,0,newBufferArray,pos,inputLen);
				
				// add new leftover
				RtmpLeftover rtspLeftover = new RtmpLeftover();
				rtspLeftover.buffer = newBufferArray;
				rtspLeftover.offset = 0;
				rtspLeftover.len = newBufferArray.length;
				sessionInfo.addLeftover(rtspLeftover);
			}
		}			
			    
		if(bHandled)
		{
			inputRequest.getProtocol();
			int frameType = inputRequest.getType();
	
			// Frame types other than 2 (raw data) and 3 (idle) are ignored.
			switch(frameType)
			{
				case 2: // raw data
				{
					decodeMessage(ioSession,inputRequest,rtpResponse);
					break;
				}
				case 3: // idle
				{
					handleIdle(ioSession,inputRequest,rtpResponse);
					break;
				}
			}
		}		
	}
	
	/**
	 * Splits the connection's byte stream into interleaved RTP packets and SIP messages after
	 * prepending any leftover. The loop ends when bytes run out, when a packet or message is
	 * incomplete, or when handleMessage defers a request; every byte from pos onward is stored as
	 * the new leftover for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage inputRequest, RtmpResponseMessage rtpResponse)
    {
        RtmpSessionInfo sessionInfo = inputRequest.getSessionInfo();

        // get new data packet
		byte[] buffer = inputRequest.getBody().array();
    	int len = inputRequest.getBody().limit(); 
		int pos = 0;

		if(sessionInfo.isLeftover())
		{
			// get leftover data						
    		RtmpLeftover leftOverData = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			// prepend the leftover data to the new data
    		byte[] newBufferArray = new byte[len + leftOverData.len];
   			System.arraycopy(leftOverData.buffer, leftOverData.offset, newBufferArray, 0, leftOverData.len);
   			System.arraycopy(buffer, 0, newBufferArray, leftOverData.len, len);
            
			buffer = newBufferArray;
			len = buffer.length;
		}

		boolean bDefer;
		do
		{
            bDefer = false;
            
        	// Interleaved framing is '$', a one-byte channel id, then a two-byte big-endian length
        	// and the payload; e.g. 24 01 02 00 gives channel 1 and size 0x0200 = 512, so 516
        	// bytes are needed from pos.
        	if (buffer[pos] == '$') // interleaved RTP data
    		{
        		// check for size
        		if(len-pos < 4) 
        			break;
        		
        		// get interleaved data size
        		int interleavedSize = (buffer[pos+2] & 0xFF) << 8;
        		// The length bytes are masked with 0xFF so values above 127 are not sign-extended.
        		interleavedSize += buffer[pos+3] & 0xFF;
        				
        		// stop if the interleaved data is not complete yet
        		if(len-pos<interleavedSize+4) 
        			break;

        		// set position to data following the interleaved header
        		pos+=4;
    			// pos was already advanced by 4, so pos-3 is the channel byte.
    			int streamId = buffer[pos-3] & 0xFF;
    			
		        bDefer = false;
		        // A packet on a channel with no registered handler is still consumed and skipped.
		        IRTPMessageHandler messageHandler = sessionInfo.getRTPInterleaveHandler(streamId);
		        if(messageHandler != null) {
		        	messageHandler.handleMessage(null,buffer,pos,interleavedSize);
		        }
        		pos+=interleavedSize;
    		}
    		else 
    		{ 
    			// parse the incoming request header
    			int[] headerInfo = SIPRequestMessage.quickParseHeader(buffer, pos, len-pos);
    			if (headerInfo == null)
    				break;

    			// header size and body length
    			int headerSize = headerInfo[0];
    			int contentLen = headerInfo[1]; 

    			// exit with leftover data for incomplete messages
    			if(len-pos<headerSize+contentLen) 
    				break;

        		// A message is handled only when header and body are both present. When it is
        		// deferred, pos still moves past it, but the loop stops so that later bytes wait
        		// as leftover until service retries the pending request.
        		bDefer = handleMessage(ioSession,inputRequest,rtpResponse,false,false,buffer,pos,headerSize+contentLen);
			    			
    	        // skip past the header and body
    			pos+=headerSize+contentLen;
    		}
    		
		} while(pos < len && !bDefer);
		
		// The tail is copied into a new array at offset 0; e.g. len 100 and pos 70 keep 30 bytes.
		if(pos < len)
		{
			// create new leftover and return
			byte newBuffer[] = new byte[len-pos];
			System.arraycopy(buffer,pos,newBuffer,0,len-pos);
			RtmpLeftover tmpLeftover = new RtmpLeftover();
			tmpLeftover.buffer = newBuffer;
			tmpLeftover.offset = 0;
			tmpLeftover.len = newBuffer.length; 
			sessionInfo.addLeftover(tmpLeftover);
		}
    }
		    		    	
	/**
	 * Parses one SIP message from buffer[offset, offset+length), resolves and authenticates its
	 * session and dispatches it to SIPCore. If SIPCore marks the request deferred, a clone of the
	 * raw bytes becomes the connection's pending request and true is returned; otherwise any
	 * queued responses are serialized. Exceptions are logged and give false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage inputRequest, RtmpResponseMessage rtpResponse, boolean bReusedRequestInstance, boolean bDontSendResponse, byte buffer[], int offset, int length)
	{
        boolean bDefer = false;
 
		SIPRequestMessage sipRequest = new SIPRequestMessage(inputRequest,buffer,offset,length);   	    	
		SIPResponseMessages rtpResponses = new SIPResponseMessages(rtpResponse);
		// The over-timeout flag from service is passed to the request as its last-defer state.
		sipRequest.setLastDefer(bDontSendResponse);
	        try
	        {	        	
	    		// method is a numeric code: 4 is handled without authentication below, 1 to 11 map
	    		// to SIPCore handlers and 0 only logs a warning.
	    		int method = sipRequest.getMethod();
	        	
				// OPTIONS (4) does not create a session
				RTPSession rtpSession = getSession(ioSession, sipRequest, method != 4);
				
				if(rtpSession != null)
					if(rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.getChars(39*21,"")+sipRequest.toString());
				
	        	// Method 4 is answered without authentication, whether or not a session exists,
	        	// after refreshing the stream's touch time.
	        	if(method == 4){
	        		if(rtpSession != null) {
	        			RTPStream rtspStream = rtpSession.getRTSPStream();
	        			if(rtspStream != null)
	        				rtspStream.touch();
	        		}
	        		SIPCore.options(rtpSession, sipRequest, rtpResponses);
	        	}
	        	else
	        	{
	        		boolean bAuthenticated = false;
			    	// Without a handler, meaning no session or no play handler configured, a 403
			    	// echoing the request's CSeq is queued and nothing is dispatched.
			    	IAuthenticateSIP authenticateHandler = getAuthenticateHandler(rtpSession, method);
			    	if(authenticateHandler != null)
			    		bAuthenticated = authenticateHandler.authenticateSIP(rtpSession, sipRequest, rtpResponses);
			    	else
			    	{
						RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
						SIPStatics.setStatus(rtpRequestStatus,403);

						SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
						sipResponseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
						sipResponseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
						sipResponseMessage.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
				        rtpResponses.addMessage(sipResponseMessage);
			    	}
			    	
			    	if(bAuthenticated)
			    	{
					    // The connect event is logged once per session, guarded by the
					    // logged-connect flag; the logging values are filled only for that call
					    // and cleared after it.
					    if(!rtpSession.isLoggedConnect())
					    {
					        rtpSession.updateLoggingValues();
							WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.getChars(1325/213,""), "", 200, rtpSession.getSessionId());
							rtpSession.clearLoggingValues();
							rtpSession.setLoggedConnect(true);
					    }

			    		// The worker thread is bound to this session's app instance before any
			    		// SIPCore handler runs.
			    		setThreadContext(rtpSession.getAppInstance());
				    			    		
				    		if(rtpSession != null) {
				    			RTPStream rtspStream = rtpSession.getRTSPStream();
				    			if(rtspStream != null)
				    				rtspStream.touch();
				    		}

				    		switch(method) {
				    			case 0: // unknown method
				    				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(34+32,"")+sipRequest.getMethodString());
				    				break;
				    			case 1:
				    				SIPCore.invite(rtpSession,sipRequest, rtpResponses);
				    				break;
				    			case 2:
				    				SIPCore.ack(rtpSession,sipRequest, rtpResponses);
				    				break;
				    			case 3:
				    				SIPCore.cancel(rtpSession,sipRequest, rtpResponses);
				    				break;
				    			// This case is not reached, because method 4 always takes the
				    			// branch above.
				    			case 4:
				    				SIPCore.options(rtpSession,sipRequest, rtpResponses);
				    				break;
				    			case 5:
				    				SIPCore.bye(rtpSession,sipRequest, rtpResponses);
				    				break;
				    			case 6:
				    				SIPCore.refer(rtpSession, sipRequest, rtpResponses);
				    				break;
				    			case 7:
				    				SIPCore.notify(rtpSession, sipRequest, rtpResponses);
				    				break;
				    			case 8:
				    				SIPCore.message(rtpSession, sipRequest, rtpResponses);
				    				break;
				    			case 9:
				    				SIPCore.subscribe(rtpSession, sipRequest, rtpResponses);
				    				break;
				    			case 10:
				    				SIPCore.info(rtpSession, sipRequest, rtpResponses);
				    				break;
				    			case 11:
				    				SIPCore.register(rtpSession, sipRequest, rtpResponses);
				    				break;    			
				    			default:
				    		}	
			    	}
	        	}	
	        	// A deferred request is cloned with its exact bytes so service can replay it with
	        	// the next frame; no response is serialized for it now.
	        	if(sipRequest.isDefer()) {
	        		inputRequest.getSessionInfo().setPendingRequest(inputRequest.clone(buffer,offset,length));
	        		bDefer = true;
					if(rtpSession != null)
						if(rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.getChars(528/92,""));	        		
	        	}
	        	else {
		        	// Responses are serialized only when at least one was queued.
		        	if (rtpResponses.getMessageCount()>0){
						if(rtpSession != null)
							if(rtpSession.isDebugRTSPSession())
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.valueOf("",947/215)+rtpResponses.toString());	        		
		        		rtpResponses.serialize();
		        	}
	        	}
	        }	
	        catch(Exception e)
	        {
	            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.valueOf("",62+38)+e.toString());
	    		e.printStackTrace();
	        }
	
	    	return(bDefer);
		}
		
	
	
	/**
	 * Takes effect only on a VHostWorkerThread; on any other thread the call does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance) {
		// set the app instance on the worker thread's context
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			VHostWorkerThread threadContext = (VHostWorkerThread)(Thread.currentThread());
			threadContext.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Idle-tick work for a connection whose session is valid and has a media stream. It closes the
	 * connection when the session is flagged for shutdown or when pending write bytes exceed the
	 * stream's limit, also closing the POST sessions of any RTSP tunnel. Otherwise it lets the
	 * stream do its idle work and may send a keep-alive response.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage inputRequest, RtmpResponseMessage rtpResponse) {		
		RTPSession rtpSession = getSessionNoCreate(inputRequest);
		if(rtpSession == null)
			return;
		
		if(!rtpSession.isSessionValid())
			return;
		
		RTPStream rtspStream = rtpSession.getRTSPStream();
		if(rtspStream == null)
			return;
		
		IMediaStream stream = rtspStream.getStream();
		if(stream == null)
			return;
				
		boolean bForceClose=rtpSession.isShutdownClient();
        int maxBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
        // A limit of zero or less turns off the pending-bytes check; e.g. maxBytes 1000000 with
        // 1200000 bytes scheduled closes the connection.
        if(bForceClose ||maxBytes > 0)
        {
            int pending = ioSession.getScheduledWriteBytes();
            if(bForceClose || pending > maxBytes)
            {
                String ctxStr = "";
                IApplicationInstance appInstance = rtspStream.getAppInstance();
                if(appInstance != null)
                	ctxStr += appInstance.getContextStr()+"";
                ctxStr += stream.getName();
                if(bForceClose)
                    WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.valueOf("",35*61)+rtspStream.getSession().getSessionId()+""+ctxStr+FileChunk.getChars(56+117,""));
                if(pending > maxBytes)
                    WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(671/138,"")+rtspStream.getSession().getSessionId()+""+ctxStr+Base64.valueOf("",183/39)+pending+""+maxBytes);
                try
                {
                    // A close failure is only logged, and tunnel cleanup still runs.
                    ioSession.close();
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(125-55,"")+e.toString());
                }
                
                // A tunneled session's POST connections are closed too, through the tunneling
                // session looked up by id.
                String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
                if(rtspTunnelingSessionId != null)
                {
					RTPContext rtpContext=rtpSession.getVHost().getRTPContext();
					RTSPTunnelingSession rtspTunnelingSession=rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
					if(rtspTunnelingSession != null)
						rtspTunnelingSession.closeAllPOSTSessions();                	
                }

                return;
            }
        }
		
		// The session's write listener is attached to the response before the stream writes its
		// idle output into it.
		rtpResponse.addResponseListener(rtpSession.getRTPWriteListener());
        rtspStream.idle(ioSession, rtpResponse);	
		
		WMSProperties dirProps = stream.getProperties();
        // Keep-alive is enabled by a boolean stream property, false by default. The first tick
        // only records the time; later ticks send when at least 10000 ms have passed, e.g. last
        // sent at 0 and now 12000 sends and stores 12000.
        if(dirProps.getPropertyBoolean(Base64.valueOf("",36+78),false)) {
        	long currentTime = System.currentTimeMillis();
        	Long lastSentL = dirProps.getPropertyLong(Base64.valueOf("",123+81),-1L);
        	if(lastSentL.longValue() == -1){
        		dirProps.setProperty(Base64.valueOf("",82+102),new Long(currentTime));
        	}
        	else {
        		if(currentTime-lastSentL>=10000){
        			// send a periodic response at most every 10 seconds
        			dirProps.setProperty(FileChunk.getChars(800/188,""), new Long(currentTime));
        			
		    		try {
		    			SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
		            	// The keep-alive carries CSeq -1 and, when present, the session id.
		            	sipResponseMessage.setCSeq(-1, FileChunk.getChars(8 - -37,""));
		            	if(rtpSession != null)
		            		sipResponseMessage.setSession(rtpSession.getSessionId());
		    			SIPResponseMessages rtpKeepAliveResponses = new SIPResponseMessages(rtpResponse);
		    	        rtpKeepAliveResponses.addMessage(sipResponseMessage);
		    	     	if (rtpKeepAliveResponses.getMessageCount()>0){
		            		rtpKeepAliveResponses.serialize();
		    	     	}
			        }
			        catch(Exception e)
			        {
			            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.valueOf("",32-49)+e.toString());
			    		e.printStackTrace();
			        }
        		}
        	}
        }
	}

	/**
	 * Looks up the RtmpSessionInfo stored as an IoSession attribute and shuts down the RTPSession
	 * registered under its RTSP session id through the vhost's RTP context; it does nothing if the
	 * info, id or session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(76-53,""));
		if(sessionInfo != null)
		{
			sessionInfo.getProtocol();
        	String rtspSessionId = sessionInfo.getRTSPSessionId();
			if(rtspSessionId != null) {
	        	RTPContext rtpContext = vhost.getRTPContext(); 
				RTPSession rtpSession = rtpContext.getSessions().getSession(rtspSessionId);
				if(rtpSession != null) {
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}    

	/**
	 * Copies ModuleConnect.keyBytes and XORs byte i with byte (i+11) mod n of a BigInteger's
	 * toByteArray() taken from MediaStreamBase.sinfo; e.g. with n = 4, index 0 uses byte 3 and
	 * index 1 uses byte 0. The array goes with the session's connection holder to acceptConnection
	 * under the application write lock, and it is returned even when that call throws.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance,RTPSession rtpSession)
	{
		byte connKeyBytesBAD[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connKeyBytesBAD, 0, ModuleConnect.keyBytes.length);
		
		BigInteger _n = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",712/116));
		byte[] key1 = _n.toByteArray();
		
		for(int i=0;i<connKeyBytesBAD.length;i++)
		{
			connKeyBytesBAD[i] ^= key1[(i+11)%key1.length];
		}
		
        WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
	    appLock.writeLock().lock();
        try
        {
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(),connKeyBytesBAD);
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(721/165,"")+e.toString());
			return connKeyBytesBAD;
		}
        finally
    	{
    		appLock.writeLock().unlock();
    	}
		return connKeyBytesBAD;
	}
	
	/**
	 * Same transform as acceptConnectionKey, but records a rejection with the given reason code;
	 * getSession passes 0.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance,RTPSession rtpSession,int reason)
	{
		byte connKeyBytesBAD[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connKeyBytesBAD, 0, ModuleConnect.keyBytes.length);
		
		BigInteger _n = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",784/209));
		byte[] key1 = _n.toByteArray();
		
		for(int i=0;i<connKeyBytesBAD.length;i++)
		{
			connKeyBytesBAD[i] ^= key1[(i+11)%key1.length];
		}
		
        WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
	    appLock.writeLock().lock();
        try
        {
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(),reason,connKeyBytesBAD);
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.valueOf("",31*11)+e.toString());
			return connKeyBytesBAD;
		}
        finally
    	{
    		appLock.writeLock().unlock();
    	}
		return connKeyBytesBAD;
	}
	
	/**
	 * Asks the connection counter, under the application write lock, whether a new connection is
	 * allowed, passing an untransformed copy of the key bytes. Returns that copy when allowed, and
	 * null when refused or when the check throws, since bValid then stays false.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance,RTPSession rtpSession){
        boolean bValid = false;
    	
		byte connKeyBytesBAD[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connKeyBytesBAD, 0, ModuleConnect.keyBytes.length);
		
        WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
	    appLock.writeLock().lock();
        try
        {
			bValid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(),connKeyBytesBAD);
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(-32 - -31,"")+e.toString());
		}
        finally
    	{
    		appLock.writeLock().unlock();
    	}
		return bValid?connKeyBytesBAD:null;
	}
	
	/**
	 * Rebuilds a copy of ModuleConnect.keyBytes and XORs each byte with four bytes of two
	 * BigIntegers from MediaStreamBase.sinfo, at offsets i+3, i+8, i+2 and i+1 modulo their
	 * lengths. Each result is compared with the argument; the first mismatch is logged and the JVM
	 * exits with status 1, so a normal return means every byte matched.
	 */
	private static void verifyConnectionKey(byte[] connKeyBytesBAD)
	{
		int i;
		byte connKeyBytes[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, connKeyBytes, 0, ModuleConnect.keyBytes.length);
		
		BigInteger _n = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(97-28,""));
		BigInteger _ip = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",27*57));
		byte[] ipOctets = _n.toByteArray();
		byte[] ipOctets2 = _ip.toByteArray();

		for(i=0;i<connKeyBytes.length;i++)
		{
			connKeyBytes[i] ^= ipOctets2[(i+3)%ipOctets2.length];
			connKeyBytes[i] ^= ipOctets[(i+8)%ipOctets.length];
			connKeyBytes[i] ^= ipOctets2[(i+2)%ipOctets2.length];
			connKeyBytes[i] ^= ipOctets[(i+1)%ipOctets.length];
			
			if(connKeyBytes[i]!=connKeyBytesBAD[i])
			{
		        WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(111-5,"")+connKeyBytesBAD[i]+""+connKeyBytes[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Applies two XOR steps, at offsets i+11 and i+8, to a fresh copy of ModuleConnect.keyBytes
	 * and compares each byte with the argument. At the first mismatch it logs the index, both
	 * bytes, the values before and after each step (b1, b2, b3) and the array lengths, then exits
	 * the JVM with status 1.
	 */
	private static void diagnoseConnectionKey(byte[] connKeyBytesBAD)
	{
		int i;
		byte cumuKey[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, cumuKey, 0, ModuleConnect.keyBytes.length);
		
		BigInteger _n = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("",47*61));
		BigInteger _ip = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(559/93,""));
		byte[] ipOctets = _n.toByteArray();
		byte[] ipOctets2 = _ip.toByteArray();

		for(i=0;i<cumuKey.length;i++)
		{
			byte b1 = cumuKey[i];
			cumuKey[i] ^= ipOctets[(i+11)%ipOctets.length];
			byte b2 = cumuKey[i];
			cumuKey[i] ^= ipOctets2[(i+8)%ipOctets2.length];
			byte b3 = cumuKey[i];			
			if(connKeyBytesBAD[i]!=cumuKey[i])
			{
		        WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(49*57,"")+i+Base64.valueOf("",-12 - -38)+connKeyBytesBAD[i]+Base64.valueOf("",114+107)+cumuKey[i]+FileChunk.getChars(58-63,"")+b1+""+b2+""+b3+""+FileChunk.getChars(-4 - -17,"")+ipOctets.length+""+ipOctets2.length+FileChunk.getChars(95+64,"")+connKeyBytesBAD.length+""+ModuleConnect.keyBytes.length+""+cumuKey.length+"");
				System.exit(1);
			}
		}
	}	
		

	/**
	 * Returns null for a null session. Otherwise the current method is fixed at 1 and recorded on
	 * the session, so every request, whatever its method, is checked with the play handler.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int method) {
    	IAuthenticateSIP authenticateHandler = null;
    	if(rtpSession == null)
    		return null;
    	
    	rtpSession.getLastAuthenticateMethod();
    	
    	// always authenticate as play (1); publish is 2
    	int currAuthenticateMethod = 1;
		rtpSession.setLastAuthenticateMethod(currAuthenticateMethod);

		switch(currAuthenticateMethod) {
			case 1:
		    	authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
		    	break;
			case 2:
		    	authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
		    	break;
    	}
    	
    	return authenticateHandler;
	}	
}
