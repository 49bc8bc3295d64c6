/*
 * Turns bytes received on an RTSP connection into handled RTSP requests and manages the RTP
 * sessions behind them. service is the entry point: it first retries any deferred request, then
 * routes by message type and protocol to the HTTP tunnelling handlers, to decodeMessage for
 * received data, or to an idle handler. decodeMessage splits the data into interleaved RTP frames
 * and RTSP messages and keeps incomplete tails as leftovers in the RtmpSessionInfo for the next
 * call. handleMessage resolves or creates the RTPSession through getSession, picks a play or
 * publish authentication handler and calls the matching RTSPCore method. A deferred request is
 * stored back as the connection's pending request. Session creation also calls the application's
 * connection counter under the vhost application write lock and runs byte checks that end the
 * process on mismatch.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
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
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * All members are static and the class has no fields. Per-connection state lives in
 * RtmpSessionInfo, in the vhost's RTPContext and in the RTPSession objects.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTPSession by the RTSP session id recorded in the request's
	 * RtmpSessionInfo, walking through the vhost, its RTP context and the session table. Returns
	 * null if any link is missing or the id is unknown, and never creates a session, which is why
	 * the idle path uses it.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage) {
		
		RTPSession session = null;
		IVHost vhost = requestMessage.getVHost();
		
		if (vhost != null) {
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null) {
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null) {
					
					String sessionId = null;
					
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					
					if (sessionId != null)
						session = sessions.getSession(sessionId);
					
				} 
			} 
		} 
		
		return session;
	}
	
	/**
	 * Resolves the RTPSession for a request, creating one when createFlag is set and no live
	 * session matches. Creation needs the application instance named by the request URL. It
	 * registers the session together with its write listener and authentication handlers. A
	 * returned session is touched to refresh its activity time. Null means no session was found or
	 * none could be created.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage requestMessage, boolean createFlag, boolean isSETUP)
	{
		RTPSession session = null;
	
		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();
		
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		// Set when the request carried no parsed session id, so that an id found through the
		// fallback header or a newly created id is written back onto the request at the end.
		boolean newIdFlag = false;
		
		if (sessionId == null)
		{
			sessionId = requestMessage.getSessionId();
			if (sessionId == null)
				newIdFlag = true;
		}
		
		if (sessionId == null)
			sessionId = requestMessage.getHeader(Base64.valueOf("", 1011 / 241));
		
		if (sessionId != null) 
		{
			// An id the table no longer knows is dropped, so with createFlag set a stale id leads
			// to a fresh session instead of a failed lookup.
			session = sessions.getSession(sessionId);
		    if (session == null)
		    	sessionId = null;
		}
		
		if (sessionId == null && createFlag)
		{
			// isSETUP selects how RTPUrl parses the request URL into the application and instance
			// names used below.
			RTPUrl rtpUrl = getRTPUrl(requestMessage,isSETUP);
			
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();
			
			IApplicationInstance appInstance = null;
			IAuthenticateRTSP handlerPublish = null;
			IAuthenticateRTSP handlerPlay = null;
			
			// The application lookup runs under the vhost application write lock. A missing
			// application is only logged and leaves appInstance null, so no session is created and
			// the method returns null.
			WMSReadWriteLock vhostLock = vhost.getApplicationLock();
			vhostLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.valueOf("", 9 + 80)+appName+FileChunk.getChars(-19 - 10, ""));
				}				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.valueOf("", 115 + 69)+e.toString());
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// An RTP property of the application instance can override the connection's
				// request timeout, with the current value as default. service later compares the
				// age of a pending request against this value in milliseconds.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.valueOf("", -49 - 55), sessionInfo.getRTSPRequestTimeout()));

				String publishAuthHandler = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthHandler = appInstance.getRTPPlayAuthenticationMethod(); 
				// Handlers are built only when both method names are set. When the names are
				// equal, one instance serves both play and publish. Otherwise each side gets its
				// own instance, and each is kept only if it implements IAuthenticateRTSP; a side
				// left null leads to a 403 later in handleMessage.
				if (publishAuthHandler != null && playAuthHandler != null)
				{
					IAuthenticate authHandler = null;
					
					if (publishAuthHandler.equals(playAuthHandler))
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthHandler);
						if (authHandler != null)
						{
							handlerPlay = (IAuthenticateRTSP) authHandler;
							handlerPublish = (IAuthenticateRTSP) authHandler;
						}
					} 
					else
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthHandler);
						if (authHandler != null && authHandler instanceof IAuthenticateRTSP)
							handlerPublish = (IAuthenticateRTSP) authHandler;
						authHandler = AuthenticationFactory.createInstance(appInstance, playAuthHandler);
						if (authHandler != null && authHandler instanceof IAuthenticateRTSP)
							handlerPlay = (IAuthenticateRTSP) authHandler;
					}

				}
			}
			
			if (appInstance != null)
			{
				// A new id is taken from the session table, but the session only becomes visible
				// to lookups at addSession below, after it is configured.
				sessionId = sessions.getNextSessionId();
				
				session = new RTPSession(sessionId);
				
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.valueOf("", 19 - 6),session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)ioSession);
				
				// validate connection counter
				byte[] validateBytes = validateConnectionBytes(appInstance,session);
				// validateConnectionBytes returns null when the counter refuses the connection.
				// The session is then marked invalid and unconnected, and rejectConnectionBytes
				// records the refusal with reason 0. Either way the session is still registered
				// below, so later requests find it and handleIdle skips it as invalid.
				if (validateBytes == null)	// connection should be rejected
				{
					session.setSessionValid(false);
					
					byte[] rejectBytes = rejectConnectionBytes(appInstance,session, 0);
					session.setConnected(false);
					
					// Each byte array returned by the counter calls is checked by a verify method,
					// which ends the process with exit code 1 if any byte differs from the value
					// it recomputes.
					verifyConnectionBytesDetailed(rejectBytes);
				}
				else
				{
					verifyConnectionBytes(validateBytes);
					byte[] acceptBytes = acceptConnectionBytes(appInstance,session);
					session.setConnected(true);
					
					verifyConnectionBytesDetailed(acceptBytes);
				}
				
				session.setReferrer(requestMessage.getHeader(FileChunk.getChars(1428 / 209, "")));
				
				String serverIp = null;
				// 554 is the standard RTSP port and stays in use unless the parsed URI names a
				// port.
				int serverPort = 554;
				
				String queryStr = null;
				String uriStr = requestMessage.getHeader(FileChunk.getChars(802 / 139, ""));
				String cleanUrlStr = uriStr;
				if (cleanUrlStr != null)
				{
					int s = cleanUrlStr.indexOf("");
					if (s >= 0)
						cleanUrlStr = cleanUrlStr.substring(0,s);
				}
				
				URI uri = null;
				// A java.net.URI is built only when the header contains the marker tested here. A
				// parse failure is swallowed and leaves uri null, so the plain string branch below
				// is used instead.
				if (uriStr != null && uriStr.indexOf(Base64.valueOf("", 351 / 94)) >= 0)
				{
					try
					{
						uri = new URI(uriStr);
					}
					catch(Exception e) {}
				}
				
				// Host, a positive port and the query from a parsed URI replace the defaults.
				// URI.getPort returns -1 when no port is given, which the > 0 test skips, keeping
				// 554.
				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				}
				else if (uriStr != null)
				{
					int s = uriStr.indexOf("");
					if (s >= 0)
						queryStr = uriStr.substring(s+1);					
				}
				
				session.setUri(cleanUrlStr);
				session.setServerIp(serverIp);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);

				session.setUserAgent(requestMessage.getHeader(Base64.valueOf("", 1129 / 165)));
				session.setCookieStr(requestMessage.getHeader(Base64.valueOf("", 900 / 251)));
				session.setAuthenticatePublishHandler(handlerPublish);
				session.setAuthenticatePlayHandler(handlerPlay);
				
				if (appInstance == null)
					session.setSessionValid(false);
				
				session.setIp(requestMessage.getIp());
				
				// The order is fixed: the write listener is hooked to this IoSession, then the
				// session is added to the table, then creation listeners are notified with the
				// configured session.
				WriteListenerFilter.addWriteListener(ioSession, session.getRTPWriteListener());
								
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			} 
		} 
		
		// The id is written back only when the request's parsed session id was empty, so a
		// response built from this request can carry it.
		if (sessionId != null)
		{
			if (newIdFlag)
				requestMessage.setSessionId(sessionId);
		}
		
		if (session != null)
		{
			session.touch();
		}		

		return session;
	}

	/**
	 * Decodes a URL-encoded string with the charset given here. On an unsupported charset or a
	 * malformed escape the error is logged and the input is returned unchanged. Each successful
	 * call also prints the input and the result to standard output.
	 */
	public static String urlDecode(String str)
	{
		String ret = str;
		try
		{
			ret = URLDecoder.decode(ret,Base64.valueOf("", 90 + 93));
			System.out.println(Base64.valueOf("", 63 - 45)+str+""+ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("", 107 + 25)+str+Base64.valueOf("", 796 / 211)+e.toString());
		}
		return ret;
	}

	/**
	 * Encodes with URLEncoder and then rewrites four substrings of the result through the replace
	 * calls. On failure the error is logged and the original string is returned.
	 */
	public static String urlEncode(String str)
	{
		String ret = str;
		try
		{
			ret = URLEncoder.encode(str,FileChunk.getChars(13 * 29, ""));
			ret = ret.replace(Base64.valueOf("", 53 - -19), "").replace(Base64.valueOf("", 120 + 57), "");
			ret = ret.replace(Base64.valueOf("", 30 - 42), "").replace(FileChunk.getChars(120 - 104, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(869 / 125, "")+str+FileChunk.getChars(3 * 37, "")+e.toString());
		}
		return ret;
	}

	
	/**
	 * Builds an RTPUrl from the request URL header. Returns null with a warning when the header is
	 * absent. If RTPUrl throws, the warning is logged, the stack trace is printed and null is
	 * returned.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage,boolean isSETUP)
	{
		RTPUrl rtpUrl = null;
		try {
			String url = requestMessage.getHeader(Base64.valueOf("", 1175 / 208));
			if (url == null) {
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.valueOf("", -43 - -12));
			}
			else
			{
				rtpUrl = new RTPUrl(url,isSETUP);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(182 / 57, "") + e.toString());
			e.printStackTrace();
		}
		return rtpUrl;
	}
	
	
	/**
	 * Handles each event on a connection. A saved deferred request is retried first and flagged as
	 * the last attempt once it is older than the timeout. For example, created at 1000 ms, checked
	 * at 13000 and a timeout of 10000 gives an age of 12000, so the flag is true. Type 2 carries
	 * received data and type 3 an idle tick. Protocols 38 and 39 go to the tunnelling handlers and
	 * any other protocol goes to decodeMessage or handleIdle.
	 */
	public static void service(IoSession session,
			RtmpRequestMessage requestMessage,
			RtmpResponseMessage responseMessage) {

		boolean sendIdleFlag = true;

		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		int timeout = rtmpSessionInfo.getRTSPRequestTimeout();

		// handle pending messages
		RtmpRequestMessage pendingMessage = rtmpSessionInfo.getAndClearPendingRequest();
		if (pendingMessage != null) {
			// handleMessage returns true when the retried request was deferred again. sendIdleFlag
			// then becomes false and this call does no further dispatch.
			sendIdleFlag = !handleMessage(
					session,
					pendingMessage,
					responseMessage,
					true,
					(System.currentTimeMillis() - pendingMessage
							.getCreateTime()) > timeout,
					pendingMessage.getBody().array(),
					pendingMessage.getBody().arrayOffset() + pendingMessage.getBody().position(),
					pendingMessage.getBody().remaining());

			// keep the data for later only if the pending request was deferred again, else decodeMessage handles it
			if (!sendIdleFlag && requestMessage.getType() == 2) {
				RtmpLeftover leftovers = null;
				int readLeftovers = 0;
				if (rtmpSessionInfo.isLeftover()) {
					leftovers = rtmpSessionInfo.getLeftovers().get(0);
					readLeftovers = leftovers.len;
					rtmpSessionInfo.clearLeftover();
				}

				// The new body, read from index 0 up to its limit, is appended after any leftover
				// bytes. The combined buffer is stored as the only leftover, so the next
				// decodeMessage sees the old bytes first. For example, a 5-byte leftover and a
				// 20-byte body give a 25-byte buffer with the body starting at offset 5.
				byte[] buffer = requestMessage.getBody().array();
				int bufferOffset = 0;
				int bufferLen = requestMessage.getBody().limit();

				// combine any old remaining bytes that could not be processed
				byte[] workBuffer = new byte[bufferLen + readLeftovers];
				bufferOffset = 0;
				if (leftovers != null) {
					System.arraycopy(leftovers.buffer,leftovers.offset,workBuffer,bufferOffset,leftovers.len);
					bufferOffset += leftovers.len;
				}
				System.arraycopy(buffer, 0, workBuffer, bufferOffset, bufferLen);

				// set the remaining bytes to be processed
				RtmpLeftover newLeftovers = new RtmpLeftover();
				newLeftovers.buffer = workBuffer;
				newLeftovers.offset = 0;
				newLeftovers.len = workBuffer.length;
				rtmpSessionInfo.addLeftover(newLeftovers);
			}
		}

		if (sendIdleFlag) {
			int protocol = requestMessage.getProtocol();
			switch (requestMessage.getType()) {
			case 2:
				if (protocol == 38)
					handleTunellingGET(session, requestMessage, responseMessage);
				else if (protocol == 39)
					handleTunellingPOST(session, requestMessage,
							responseMessage);
				else
					decodeMessage(session, requestMessage, responseMessage);
				break;
			case 3:
				if (protocol == 38
						|| protocol == 39)
					handleTunnelingIdle(session, requestMessage,
							responseMessage);
				else
					handleIdle(session, requestMessage, responseMessage);
				break;
			}
		}
	}
	
	/**
	 * Parses the received body, prefixed by any leftover, as a run of messages. A 0x24 byte starts
	 * an interleaved frame: a channel byte, a 16-bit big-endian length, then the payload, which
	 * goes to the channel's RTP handler or is dropped when none is registered. Any other byte
	 * starts an RTSP message. Parsing stops at an incomplete frame or message, or after a deferred
	 * message, and the unparsed tail becomes the leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		
		byte[] buffer = requestMessage.getBody().array();
		int bufferOffset = 0;
		int bufferLen = requestMessage.getBody().limit();
		
		if (sessionInfo.isLeftover()) {
			RtmpLeftover leftovers = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();	// we just use the first one here
			
			// combine any old remaining bytes that could not be processed
			byte[] workBuffer = new byte[bufferLen + leftovers.len];
			
			System.arraycopy(leftovers.buffer, leftovers.offset, workBuffer,0, leftovers.len);
			System.arraycopy(buffer, 0, workBuffer, leftovers.len, bufferLen);
			
			// set the remaining bytes to be processed
			buffer = workBuffer;
			bufferLen = buffer.length;
			bufferOffset = 0;
		} 
		
		boolean isDone = false;
		do
		{
			if (buffer[bufferOffset] == 0x24)
			{
				// Fewer than 4 bytes means the frame header itself is incomplete, so the loop
				// stops and these bytes are kept for the next call.
				if (bufferLen-bufferOffset < 4)
					break;
				// Worked example: the bytes 24 01 02 10 give channel 1 and length 0x0210 = 528.
				// The frame then needs 532 bytes in all, and bufferOffset advances by 532.
				int len = (buffer[bufferOffset+2] & 0xff) << 8 | (buffer[bufferOffset+3] & 0xff);
				
				if (bufferLen-bufferOffset < len+4)
					break;				
				
				int channel = (buffer[bufferOffset+1] & 0xff);
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(channel);
				if (handler != null)
					handler.handleMessage(null, buffer, bufferOffset+4, len);
				bufferOffset += 4 + len;
			}
			else
			{
				// quickParseHeader returns two lengths whose sum is the full message size, or
				// null. A message is handled only when that sum fits in the bytes that remain.
				int[] msgHeadlen = RTSPRequestMessage.quickParseHeader(buffer,bufferOffset,bufferLen-bufferOffset);
				// check to see if we have enough bytes to be parsed
				if (msgHeadlen == null || bufferLen-bufferOffset < (msgHeadlen[0]+msgHeadlen[1]))
					break;
				// For fresh data both flags are false. If the message is deferred, handleMessage
				// has already cloned its bytes as the pending request, so the offset still moves
				// past them and the loop stops. Later bytes stay as leftover until service retries
				// the request.
				isDone = handleMessage(session, requestMessage, responseMessage,false, false, buffer, bufferOffset, msgHeadlen[0]+msgHeadlen[1]); 
				bufferOffset += msgHeadlen[0]+msgHeadlen[1];
				if (isDone)
					break;
			}
		} while (bufferOffset < bufferLen);  // the loop is here because we could receive more than one message at a TCP receive

		// The tail is copied into a new array sized exactly to it, so the leftover does not point
		// into the request body buffer.
		if (bufferOffset < bufferLen)
		{
			byte[] remainingBuffer = new byte[bufferLen-bufferOffset];
			System.arraycopy(buffer, bufferOffset, remainingBuffer,0, bufferLen-bufferOffset);
			
			RtmpLeftover newLeftovers = new RtmpLeftover();
			newLeftovers.buffer = remainingBuffer;
			newLeftovers.offset = 0;
			newLeftovers.len = remainingBuffer.length;
			sessionInfo.addLeftover(newLeftovers);
		}
	}
	
	// handler side: 1 = play handler, 2 = publish handler
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession session, int rtspMethod)
	{
		IAuthenticateRTSP authHandler = null;
		
		if(session == null) return null;
		
		// The side used for the previous request is the starting point, so methods not listed keep
		// it. Codes 2 and 7 select publish and codes 1 and 6 select play. Code 9 selects play only
		// if no side was chosen yet. Code 0 is logged and keeps the old side. The choice is saved
		// on the session before the handler is read, and side 0 yields null.
		int handlerSide = session.getLastAuthenticateMethod();
		
		switch(rtspMethod)
		{
		case 2:
			handlerSide = 2;
			break;
		case 1:
			handlerSide = 1;
			break;
		case 6:
			handlerSide = 1;
			break;
		case 0:
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(27 - -41, "") + rtspMethod);
			break;
		case 9:
			if(handlerSide == 0)
				handlerSide = 1;
			break;
		case 7:
			handlerSide = 2;
			break;
		default:
			break;
		}
		
		session.setLastAuthenticateMethod(handlerSide);
		
		switch(handlerSide)
		{
		case 1:
			authHandler = session.getAuthenticatePlayHandler();
			break;
		case 2:
			authHandler = session.getAuthenticatePublishHandler();
			break;
		default:
			break;
		}
		
		return authHandler;
	}
	
	
	/**
	 * Handles one complete RTSP message held in buffer from bufferOffset for bufferLen bytes. Code
	 * 4 never creates a session, and code 9 makes the URL parse as SETUP. Codes 4 and 3 skip
	 * authentication and go to RTSPCore.options; every other method needs a handler that accepts
	 * the request, else a 403 is queued. Returns true only when the request asked to be deferred.
	 * Exceptions are logged and give false.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, 
			boolean isPendingChk, boolean isLastAttempt, byte[] buffer, int bufferOffset, int bufferLen)
	{
		boolean isPending = false;
		
		RTSPRequestMessage request = new RTSPRequestMessage(requestMessage,buffer,bufferOffset,bufferLen);
		RTSPResponseMessages response = new RTSPResponseMessages(responseMessage);
		
		// The last-attempt flag from service is stored on the request before any handler or
		// RTSPCore method sees it.
		request.setLastDefer(isLastAttempt);
		
		try
		{
			int rtspMethod = request.getMethod();
			RTPSession rtpSession = getSession(session, request, rtspMethod!=4, rtspMethod==9);
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.valueOf("", 1562 / 240)+request.toString());
			
			if (rtspMethod == 4 || rtspMethod == 3)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						rtpStream.touch();
					}
				}
				RTSPCore.options(rtpSession, request, response);
			}
			else
			{
				boolean callRTSPMethod = true;
				
				boolean callSuccess = false;

				IAuthenticateRTSP handler = selectAuthenticateHandler(rtpSession, rtspMethod);
				
				if(handler != null)
				{
					// The handler's result decides both whether the request counts as successful
					// and whether the RTSP method runs. The handler receives the response object
					// and may add messages of its own.
					callRTSPMethod = callSuccess = handler.authenticateRTSP(rtpSession, request, response);
				}
				else
				{
					// Without a handler the request is refused with status 403 carrying the
					// request's CSeq, and no RTSPCore method runs.
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					RTSPResponseMessage rtspMsg = new RTSPResponseMessage();
					rtspMsg.setResponseCode(rtpRequestStatus.getResponseCode());
					rtspMsg.setResponseMessage(rtpRequestStatus.getResponseMessage());
					rtspMsg.setCSeq(request.getCSeq());
					response.addMessage(rtspMsg);
					
					callRTSPMethod = callSuccess = false;
				}

				if (callSuccess)
				{
					// The connect log entry with status 200 is written once per session, on the
					// first request that passes authentication, and the logged flag blocks
					// repeats.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.valueOf("", 484 / 94), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						
						rtpSession.setLoggedConnect(true);
					}
					
					// The application instance is attached to the current thread before the
					// RTSPCore call, so code running in that call can see it.
					setThreadContext(rtpSession.getAppInstance());
					
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							rtpStream.touch();
						}
					}
					
					if(callRTSPMethod)
					{
						switch (rtspMethod)
						{
						case 4:
							RTSPCore.options(rtpSession, request, response);
							break;
						case 1:
							RTSPCore.describe(rtpSession, request, response);
							break;
						case 2:
							RTSPCore.announce(rtpSession, request, response);
							break;
						case 9:
							RTSPCore.setup(rtpSession, request, response);
							break;
						case 6:
							RTSPCore.play(rtpSession, request, response);
							break;
						case 5:
							RTSPCore.pause(rtpSession, request, response);
							break;
						case 11:
							RTSPCore.teardown(rtpSession, request, response);
							break;
						case 7:
							RTSPCore.record(rtpSession, request, response);
							break;
						case 3:
							RTSPCore.getParameter(rtpSession, request, response);
							break;
						case 10:
							RTSPCore.setParameter(rtpSession, request, response);
							break;
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.valueOf("", 60 + 4) + request.getMethodString());
							break;
						case 8:
							RTSPCore.redirect(rtpSession, request, response);
							break;							
						}
					}
				}

			}
			
			// Deferral takes precedence: the message bytes are cloned as the connection's pending
			// request, and any queued response messages are not serialized in this call.
			if (request.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buffer, bufferOffset, bufferLen));
				isPending = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(7 * 63, ""));
			}
			else if (response.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.valueOf("", -32 - -63)+response.toString());
				response.serialize();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(-55 - 37, "") + e.toString());
			e.printStackTrace();
		}
		
		return isPending;
	}

	/**
	 * Does nothing on threads that are not a VHostWorkerThread.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);		
	}
	
	/**
	 * Runs on an idle tick for a plain RTSP connection and ignores sessions that are missing or
	 * invalid. The connection is closed when the client is flagged for shutdown, or when a
	 * positive write limit is set and more bytes are queued than that limit. Closing also closes
	 * every POST side of its tunnelling session. Otherwise the stream's idle work runs and an
	 * optional periodic session response is sent.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession session = getSessionNoCreate(requestMessage);
		
		if (session == null || !session.isSessionValid()) {
			
			// no point in continuing if there's no session
			return;
		}
		
		RTPStream rtpStream = session.getRTSPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
			{
				boolean shutdownClient = session.isShutdownClient();
				int maxBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
				// A limit of 0 or less turns off the backlog check, so only the shutdown flag can
				// close the connection.
				if (shutdownClient || maxBytes > 0)
				{
					int writeBacklogSize = ioSession.getScheduledWriteBytes();
					// For example, with a limit of 500000 and 600000 bytes scheduled for writing
					// the connection is closed, while 400000 bytes would not close it.
					if (shutdownClient || writeBacklogSize > maxBytes)
					{
						String fullName = "";
						
						IApplicationInstance appInst = rtpStream.getAppInstance();
						if (appInst != null)
							fullName += appInst.getContextStr()+"";
						fullName += stream.getName();
						
						if (shutdownClient)
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(708 / 150, "")+rtpStream.getSession().getSessionId()+""+fullName+Base64.valueOf("", 43 * 31));
						if (writeBacklogSize > maxBytes)
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.valueOf("", -35 - -17)+rtpStream.getSession().getSessionId()+""+fullName+FileChunk.getChars(52 - 36, "")+writeBacklogSize+""+maxBytes);
												
						try
						{
							ioSession.close();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(77 + 123, "")+e.toString());
						}

						String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();
						if (rtspTunnelingSessionId != null)
						{
							RTSPTunnelingSession rtspTunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
							if (rtspTunnelingSession != null)
							{
								rtspTunnelingSession.closeAllPOSTSessions();
							}
						}
						
						return;
					}
				}
				
				// The session's write listener is added to the response before the stream's idle
				// call writes to it.
				responseMessage.addResponseListener(session.getRTPWriteListener());
				rtpStream.idle(ioSession, responseMessage);
				
				WMSProperties props = stream.getProperties();
				
				// periodically send a response carrying the session id
				if(props.getPropertyBoolean(Base64.valueOf("", 765 / 172), false))
				{
					long now = System.currentTimeMillis();
					
					// A stored time of -1 means nothing has been recorded yet, so the first tick
					// only records the current time. Later ticks send once at least 10000 ms have
					// passed. For example, last 5000 and now 15000 sends a response and records
					// 15000.
					Long lastSentTime = props.getPropertyLong(FileChunk.getChars(57 * 57, ""), -1L);
					
					if(lastSentTime.longValue() == -1)
					{
						props.setProperty(FileChunk.getChars(48 + 61, ""), new Long(now));
					}
					else
					{
						if((now - lastSentTime.longValue()) >= 10000) // Do every 10 seconds.
						{
							props.setProperty(FileChunk.getChars(-1 - 38, ""), new Long(now));							
							
							try
							{
								RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
								// No client request is being answered here, so the response uses
								// CSeq -1 and carries only the session id.
								rtspResponse.setCSeq(-1);
								
								if(session != null)
								{
									rtspResponse.setSession(session.getSessionId());
								}
								
								RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
								rtspResponseMessages.addMessage(rtspResponse);
								if (rtspResponseMessages.getMessageCount() > 0)
								{
									rtspResponseMessages.serialize();
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(359 / 74, "")+e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Releases what a closing connection holds. Tunnelling GET and POST connections are closed
	 * through their tunnelling session, and a plain connection shuts down its RTP session through
	 * the RTP context. Nothing happens if the session info attribute, the RTSP session id or the
	 * registered session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("", 33 * 35));
		
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			if (protocol == 38)
				closeTunellingGET(vhost, session);
			else if (protocol == 39)
				closeTunellingPOST(vhost, session);
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();
				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSessions sessions = rtpContext.getSessions();
					RTPSession rtpSession = sessions.getSession(sessionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
				}			
			}			
		}
	}
	
	/**
	 * Copies ModuleConnect.lc and XORs each byte i with byte (i+11) mod n of a BigInteger taken
	 * from MediaStreamBase.sinfo; with n = 16, byte 7 uses key byte 2. The result goes to the
	 * connection counter's acceptConnection under the vhost application write lock. The masked
	 * array is returned for checking even if the counter call throws, since that exception is only
	 * logged.
	 */
	private static byte[] acceptConnectionBytes(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] keyToSet = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,keyToSet,0,ModuleConnect.lc.length);
		
		// mask the connection bytes with the stored key
		BigInteger keyObject = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 39 * 35));
		byte[] keyBytes = keyObject.toByteArray();
		
		for(int i=0;i<keyToSet.length;i++)
		{
			keyToSet[i] ^= keyBytes[(i+11)%keyBytes.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(),keyToSet);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.valueOf("", 809 / 144)+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return keyToSet;
	}
	
	/**
	 * Uses the same masking as acceptConnectionBytes, then records the refusal with the given
	 * reason through rejectConnection under the vhost application write lock.
	 */
	private static byte[] rejectConnectionBytes(IApplicationInstance appInstance, RTPSession session, int reason)
	{
		byte[] keyToSet = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,keyToSet,0,ModuleConnect.lc.length);
		
		// mask the connection bytes with the stored key
		BigInteger keyObject = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 88 + 108));
		byte[] keyBytes = keyObject.toByteArray();
		
		for(int i=0;i<keyToSet.length;i++)
		{
			keyToSet[i] ^= keyBytes[(i+11)%keyBytes.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(),reason,keyToSet);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(120 - 43, "")+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return keyToSet;
	}
	
	/**
	 * Passes an unmasked copy of ModuleConnect.lc to validateNewConnection under the vhost
	 * application write lock. Returns that copy only when the call reports the connection as
	 * valid. A false result or an exception gives null, which getSession treats as a rejection.
	 */
	private static byte[] validateConnectionBytes(IApplicationInstance appInstance, RTPSession session)
	{
		boolean isValid = false;
		byte[] keyToSet = null;
		
		keyToSet = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,keyToSet,0,ModuleConnect.lc.length);
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), keyToSet);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.valueOf("", 22 + 6)+e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		
		if (!isValid)
			keyToSet = null;
		
		return keyToSet;
	}
	
	/**
	 * Recomputes each byte of ModuleConnect.lc XORed with four bytes of two BigIntegers, taken at
	 * offsets i+3, i+8, i+2 and i+1 modulo each key length, and compares it with compareKey. The
	 * first mismatch is logged with both values, and System.exit(1) ends the whole JVM. compareKey
	 * must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyConnectionBytes(byte[] compareKey)
	{
		byte[] keyToSet = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,keyToSet,0,ModuleConnect.lc.length);

		BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(4 - 23, ""));
		BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(623 / 176, ""));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			keyToSet[i] ^= secondKeyBytes[(i+3)%secondKeyBytes.length];
			keyToSet[i] ^= firstKeyBytes[(i+8)%firstKeyBytes.length];
			keyToSet[i] ^= secondKeyBytes[(i+2)%secondKeyBytes.length];
			keyToSet[i] ^= firstKeyBytes[(i+1)%firstKeyBytes.length];
			
			if (keyToSet[i] != compareKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 27 * 43)+compareKey[i]+""+keyToSet[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Performs the same kind of check with two XOR steps, at offsets i+11 and i+8 modulo each key
	 * length. On a mismatch it logs the index, both bytes, the value before and after each step
	 * and the array lengths, then calls System.exit(1).
	 */
	private static void verifyConnectionBytesDetailed(byte[] compareKey)
	{
		byte[] keyToSet = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,keyToSet,0,ModuleConnect.lc.length);

		BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(25 + 45, ""));
		BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(-26 - 3, ""));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		
		int offset = 8;
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			byte temp = keyToSet[i];
			
			keyToSet[i] ^= firstKeyBytes[(i+11)%firstKeyBytes.length];
			byte temp1 = keyToSet[i];

			keyToSet[i] ^= secondKeyBytes[(i+offset)%secondKeyBytes.length];
			byte temp2 = keyToSet[i];
			
			if (compareKey[i] != keyToSet[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 577 / 140)+i+
						FileChunk.getChars(47 - 34, "")+compareKey[i]+Base64.valueOf("", 29 * 33)+keyToSet[i]
						+FileChunk.getChars(-13 - 33, "")+temp+""+temp1+""+temp2+""
						+FileChunk.getChars(-49 - 42, "")+firstKeyBytes.length+""+secondKeyBytes.length
						+FileChunk.getChars(51 * 57, "")+compareKey.length+""+ModuleConnect.lc.length+""+keyToSet.length+"");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Finds the tunnelling session by the id stored on the connection's session info and closes
	 * this POST connection within it. Returns without action when there is no id or no registered
	 * session.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext context = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(25 * 57, ""));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionPOST(vhost,ioSession);
	}

	/**
	 * Finds the tunnelling session by the connection's tunnelling id and closes this GET
	 * connection within it. Returns without action when the id or the session is missing.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext context = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.valueOf("", 91 - 40));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionGET(vhost,ioSession);
	}
	
	/**
	 * Answers the GET half of an RTSP-over-HTTP tunnel. It builds the HTTP response header from
	 * the release project, version and build number and the current date. It then creates a
	 * tunnelling session whose response side is this connection, registers it and writes the
	 * header. When the connection has no tunnelling id, one is derived from the request; if that
	 * fails the connection is closed.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(55 * 11, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dateStr = dateFormat.format(new Date());
		
		StringBuffer headerData = new StringBuffer();
		
		headerData.append(FileChunk.getChars(55 - 13, ""));
		
		headerData.append(Base64.valueOf("", 11 * 37) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.valueOf("", -50 - -40) + ReleaseInfo.getBuildNumber() + Base64.valueOf("", 285 / 91));
		headerData.append(Base64.valueOf("", 51 * 15));
		headerData.append(FileChunk.getChars(26 + 9, "")+dateStr+FileChunk.getChars(16 - 5, ""));
		headerData.append(FileChunk.getChars(67 - 56, ""));
		headerData.append(Base64.valueOf("", 24 - -58));
		headerData.append(Base64.valueOf("", 63 - 55));

		RTPContext context = requestMessage.getVHost().getRTPContext();
		
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(context,ioSession,requestMessage);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}
		// A new RTSPTunnelingSession is created and put under the id on every call, including when
		// the id was already stored on the connection.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(context,rtspTunnelingSessionId);
		context.putRTSPTunnelingSession(rtspTunnelingSessionId, tunnelingSession);
		
		tunnelingSession.setResponseSession(ioSession);
		
		// write the response headers
		try
		{
			// getBytes uses the platform default charset. A write failure is only logged, and the
			// tunnelling session stays registered.
			responseMessage.getOutputStream().write(headerData.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 478 / 71)+e.toString());
		}
	}
	
	/**
	 * Hands the POST half of a tunnel to the tunnelling session registered under its id. The
	 * connection is closed with a warning when no id can be derived or no session exists for it.
	 * newSession is true only when the id was derived during this call.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext context = requestMessage.getVHost().getRTPContext();
		
		boolean newSession = false;
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(context,ioSession,requestMessage);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 56 - -7));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			newSession = true;
		}
		
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (tunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -27 - -41)+rtspTunnelingSessionId);
			return;
		}
		
		tunnelingSession.handleMessage(ioSession, requestMessage, responseMessage, newSession);
	}
	
	/**
	 * Forwards an idle tick on a tunnelled connection to its tunnelling session. Does nothing when
	 * the connection has no id or the id is not registered.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext context = requestMessage.getVHost().getRTPContext();
		
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.handleIdle(ioSession, requestMessage, responseMessage);
	}
	
}
