/*
 * Handles the RTSP requests of one client RTP session, each in its own static method that takes
 * the session, the parsed request and a response list to append to. Most handlers first call the
 * session's matching on-hook and stop with 403 when the hook marks the session invalid. Each
 * handler then works on the RTPStream the session holds. That stream is created by DESCRIBE,
 * ANNOUNCE or SETUP through createRTSPStream. PAUSE, PLAY and RECORD only use a stream that is
 * already there. Every call uses a fresh RTPRequestStatus; a non-good status usually shuts the
 * session down and flags the response list as closing, and exceptions are caught, logged and
 * printed rather than rethrown.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Has no instance state; all per-request state lives in the RTPSession, its RTPStream and the
 * RTPRequestStatus each handler creates, so handlers can be called in any order but rely on
 * earlier requests having stored a stream on the session.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	// Create and initialize an RTP stream
	private static RTPStream createRTSPStream(RTPRequestStatus rtpRequestStatus, RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses, int streamMode, String sdpString, boolean isSetupRequest)
	{
		// Stays null only if an exception is thrown before the stream is constructed. A later
		// failure still returns the partly set-up stream, so callers must check both the return
		// value and rtpRequestStatus.
		RTPStream rtpStream = null;
		
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequest, isSetupRequest);
			
			// The URL id names the SDP source. SETUP uses the URL id from the same adapter as the
			// key when it looks in the context cache.
			String sdpFileName = rtpUrl.getUrlId();
		
			RTPContext rtpContext = rtspRequest.getVHost().getRTPContext();

			// A null SDP (DESCRIBE, or SETUP without a cached stream) builds the stream from the
			// name alone. ANNOUNCE passes the client's SDP body, which RTPUtils decodes into the
			// stream against the session's application instance.
			if (sdpString == null)
				rtpStream = new RTPStream(rtpContext,sdpFileName);
			else
				rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(), rtpContext, sdpFileName, sdpString);
        
			// The client's IP from the WMS session info becomes the stream's out host.
			String srcIPStr = rtspRequest.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(srcIPStr);
                
			// The stream is registered on the session before the alias lookup, so it stays
			// attached to the session even when that lookup fails with 404.
			session.addRTSPStream(rtpStream);
            
			// Keeps any host already on the stream, for example one set while decoding SDP, and
			// falls back to the URL host only when none is set.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();
			String streamNameEx = rtpUrl.getStreamName();
			String streamExtSeparator = FileChunk.getChars(49 * 41, "");
			
			// The application instance may map the requested name to a different play name. Null
			// means no mapping is allowed, which is answered with 404 and an invalid session, and
			// createStream is then skipped.
			String streamName = ((ApplicationInstance)session.getAppInstance()).internalResolvePlayAlias(streamNameEx, session);
			if (streamName == null)
			{
				RTSPStatics.setStatus(rtpRequestStatus, 404);
				session.setSessionValid(false);
			}
			else
			{
				// Splits the resolved name at the separator into the base name at index 0 and the
				// extension at index 1. Both are stored with the query string before createStream,
				// so the stream is created under the base name.
				String[] streamNameExtraParamArray = ModuleUtils.decodeStreamExtension(streamName, streamExtSeparator);
				streamName = streamNameExtraParamArray[0];
				String streamExt = streamNameExtraParamArray[1];

				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);

				// Create the stream
				rtpStream.createStream(rtpRequestStatus);
			}
		}
		catch (Exception ex)
		{
			// Failures are logged and swallowed. The caller gets whatever stream was built and
			// whatever status was already set.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-50 - -45, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return rtpStream;
	}
	
	/**
	 * Locks repeater streams for a one-element list that holds only this stream's name. It is
	 * called before describe by both DESCRIBE and SETUP in play mode, so both paths lock the same
	 * way.
	 */
	private static void lockStreamRepeaters(RTPStream rtpStream)
	{		
		List<String> repeaterVars = new ArrayList<String>();
		repeaterVars.add(rtpStream.getStreamName());		

		rtpStream.lockRepeaterStreams(repeaterVars);
	}
	
	/**
	 * Answers DESCRIBE and sends the stream's SDP as the response body. If the published stream is
	 * not ready and this is not the last deferred pass, the request is marked deferred and no
	 * response is added. A later pass with isLastDefer() true describes whether or not the stream
	 * is ready.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		try 
		{            
			boolean waitForPublishStream = false;
			
            RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			
			String sdpString = null;
            RTPStream rtpStream = null;
            IApplicationInstance appInstance = null;
			
        	// The session header is read once up front. It feeds both the redirect log line and
        	// the context header echoed back further down.
        	String sessionHeader = rtspRequest.getHeader(FileChunk.getChars(40 - 59, ""));
        	
			// A stream from an earlier DESCRIBE or SETUP is reused; only the first DESCRIBE
			// creates one, always in play mode 1.
			rtpStream = session.getRTSPStream();
			
			// If this is the first time receiving describe...
			if (rtpStream == null)
			{
				rtpStream = createRTSPStream(rtpRequestStatus, session, rtspRequest, rtspResponses, 1, null, false);
			}

			// The labeled block lets each rejection break straight to the shared status check and
			// response building that follow it.
			processRequest:
			{
				if (session != null) // Let all the modules know that describe() is being called...
				{
					session.onDescribe(rtspRequest, rtspResponses);
					
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break processRequest;
					}
					else if (session.isRedirectSession())
					{
						// A redirect requested by the hook is answered here with the hook's code,
						// its optional message and its optional URL header, and is then logged.
						// Breaking out still reaches the common tail below, which checks the
						// status and appends the normal response as well.
						RTSPStatics.setStatus(rtpRequestStatus, session.getRedirectSessionCode());
						RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
						rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
						String redirectSessionMessage = session.getRedirectSessionMessage();
						if (redirectSessionMessage != null)
							rtspResponse.setResponseMessage(redirectSessionMessage);
						rtspResponse.setCSeq(rtspRequest.getCSeq());
						rtspResponse.setHeader(FileChunk.getChars(26 + 13, ""),"");
						String redirectSessionURL = session.getRedirectSessionURL();
						if (redirectSessionURL != null)
							rtspResponse.setHeader(FileChunk.getChars(11 * 3, ""), redirectSessionURL);
						
						if (session != null)
							rtspResponse.setSession(session.getSessionId());					
						rtspResponses.addMessage(rtspResponse);		
						
						String logStr = Base64.valueOf("", 355 / 55);
						WMSLoggerFactory.getLogger(RTSPCore.class).info(logStr+sessionHeader+Base64.valueOf("", 807 / 167)+redirectSessionMessage+""+session.getRedirectSessionCode()+Base64.valueOf("", -64 - 39)+redirectSessionURL);
						break processRequest;
					}
				}

				// lock the repeater streams prior to describe
				lockStreamRepeaters(rtpStream);
				
				// Check to make sure the stream exists and get back the SDP header
				appInstance = rtpStream.getAppInstance();
				// A null app instance means the stream's application could not be resolved. That
				// case is answered with 403 and the session is marked invalid.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(-9 - -13, "")+rtpStream.getAppName()+Base64.valueOf("", 47 * 55));
					RTSPStatics.setStatus(rtpRequestStatus, 403);	
					session.setSessionValid(false);
				}
				else
				{
					if (session != null)
						session.setDescribe(true);

					// Describes now if this is the last deferred pass or the publisher is ready;
					// otherwise it only sets the wait flag.
					if (rtspRequest.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						// rtpStream.describe fills rtpRequestStatus and returns the SDP text. A
						// null result leaves the response without a body.
						sdpString = rtpStream.describe(session,rtpRequestStatus);
						// Debug output for SDP string
						if (sdpString != null && session.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.valueOf("", 125 + 84)+sdpString);
					}
					else
					{
						waitForPublishStream = true;
					}
				}
			}

			// Any failure status, whether from the hook, the app check, the alias lookup or
			// describe, shuts the session down and flags the responses as closing. The SDP is
			// dropped, so an error reply never carries a body.
			if (!rtpRequestStatus.isGood())
			{
            	session.setSessionValid(false);
            	session.shutdown(rtpRequestStatus);				
				rtspResponses.setIsDidClose(true);
        		sdpString = null;
			}
			
			// A deferred request gets no response in this pass, so the client waits until the
			// request is run again.
			if (waitForPublishStream)
			{
				rtspRequest.setDefer(true);
			}
			else
			{			
				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
				rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
				rtspResponse.setCSeq(rtspRequest.getCSeq());
				rtspResponse.setHeader(FileChunk.getChars(8 - 21, ""),"");

				Date now = new Date();
	    	    // The current time is formatted once with the server's default zone and locale and
	    	    // written under two headers.
	    	    String date = FastDateFormat.getInstance(Base64.valueOf("", 35 - 48), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				rtspResponse.setHeader(FileChunk.getChars(60 - -61, ""),date);			
				rtspResponse.setHeader(Base64.valueOf("", 677 / 125),date);
				rtspResponse.setHeader(Base64.valueOf("", 930 / 174),"");			
        
				// A context value taken from the request's session header is echoed back only when
				// that header contains the substring searched for. The value is trimmed and cut
				// before it is sent.
				if (sessionHeader != null)
				{
					String context = null;
					if (sessionHeader != null && sessionHeader.indexOf(FileChunk.getChars(33 * 13, ""))>=0)
					{
						context = sessionHeader.trim();
						int pos = context.indexOf("");
						if (pos>=0)
							context = context.substring(0,pos);
						if (!context.endsWith(""))
							context+="";		
					}
				
					if (context != null)
						rtspResponse.setHeader(FileChunk.getChars(6 - -4, ""),context);
				}
				
				if (session != null)
					rtspResponse.setSession(session.getSessionId());					        			
				
				// The body is the SDP text encoded with the platform default charset, because
				// getBytes() is called without one.
				if (sdpString != null)
				{
					try
					{
						rtspResponse.getOutputStream().write(sdpString.getBytes());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-19 - -57, "")+ex.toString());
					}
				}

				rtspResponses.addMessage(rtspResponse);

				// Only a valid session writes an access-log entry with code 200. The logging
				// values are filled just for this call and cleared right after it.
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,FileChunk.getChars(-66 - -25, ""),"",200,session.getSessionId());
					session.clearLoggingValues();					
				}
			}
        } 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(205 / 38, "")+ex.toString());
        	ex.printStackTrace();
        }
	}

	/**
	 * Answers ANNOUNCE. It takes the client's SDP body, builds a record-mode stream from it and
	 * announces it. Unlike DESCRIBE, it always builds a new stream and appends exactly one
	 * response unless an exception is thrown.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		try
		{
			String sdpString = null;
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			processRequest:
			{
				if (session != null)
				{
					session.onAnnounce(rtspRequest, rtspResponses);
					
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break processRequest;
					}
				}
				
				RTPContext rtpContext = rtspRequest.getVHost().getRTPContext();
				
				// The request body is the SDP. When the session has RTSP debugging on, the body is
				// logged in full.
				sdpString = rtspRequest.getBodyAsString();
				if (sdpString != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.valueOf("", 146 / 34)+sdpString);

				// Mode 2 marks the stream as inbound. Passing the SDP string makes
				// createRTSPStream decode the stream from the body instead of from the name.
				rtpStream = createRTSPStream(rtpRequestStatus, session, rtspRequest, rtspResponses, 2, sdpString, false);
				// With no session, the stream is parked in the RTPContext cache, where SETUP's
				// uncacheRTPStream can pick it up. With a session, it is added to the session
				// (createRTSPStream has already added it once).
				if (session == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					session.addRTSPStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance();				
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(16 - -59, "")+rtpStream.getAppName()+FileChunk.getChars(33 + 104, ""));
					RTSPStatics.setStatus(rtpRequestStatus, 403);	
					session.setSessionValid(false);
				}
				else
				{
					if (session != null)
						session.setAnnounce(true);

					// announce sets the final status. A valid session is then logged with code
					// 200.
					rtpStream.announce(rtpRequestStatus);
					
					if (session.isSessionValid())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,Base64.valueOf("", 264 / 56),"",200,session.getSessionId());
						session.clearLoggingValues();					
					}
				}
			}

			// On a failure status the session is invalidated and shut down, and the response list
			// is flagged as closing before the error reply is built.
			if (!rtpRequestStatus.isGood())
			{
            	session.setSessionValid(false);
            	session.shutdown(rtpRequestStatus);				
				rtspResponses.setIsDidClose(true);
			}

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
			rtspResponse.setCSeq(rtspRequest.getCSeq());
			rtspResponse.setHeader(FileChunk.getChars(13 * 33, ""),"");
			if (session != null)
				rtspResponse.setSession(session.getSessionId());					        			
			rtspResponses.addMessage(rtspResponse);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(410 / 61, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Runs the onGetParameter hook. For a valid session it appends a response carrying the CSeq,
	 * one extra header and the session id. When the hook invalidates the session, the method
	 * returns without appending any response, so the 403 set there is not sent.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			if (session != null)
			{
				session.onGetParameter(rtspRequest, rtspResponses);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage tsMessage = new RTSPResponseMessage();
			tsMessage.setCSeq(rtspRequest.getCSeq());
			tsMessage.setHeader(Base64.valueOf("", -17 - 35),"");
			if (session != null)
				tsMessage.setSession(session.getSessionId());					        			
			rtspResponses.addMessage(tsMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", -19 - -16)+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Same steps as getParameter but with the onSetParameter hook. Nothing in the request body is
	 * read here.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			if (session != null)
			{
				session.onSetParameter(rtspRequest, rtspResponses);

				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage tsMessage = new RTSPResponseMessage();
			tsMessage.setCSeq(rtspRequest.getCSeq());
			tsMessage.setHeader(Base64.valueOf("", 37 - 54),"");
			if (session != null)
				tsMessage.setSession(session.getSessionId());					        			
			rtspResponses.addMessage(tsMessage);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-3 - -19, "")+ex.toString());
			ex.printStackTrace();
		}
	}

    /**
     * Runs onOptions. For a valid session it appends a response with the CSeq, the session id when
     * there is a session, and three further headers. An invalidated session gets no response.
     */
    public static void options(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
    {
		try 
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			if (session != null)
			{
				session.onOptions(rtspRequest, rtspResponses);

				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

        	RTSPResponseMessage tsMessage = new RTSPResponseMessage();
            tsMessage.setCSeq(rtspRequest.getCSeq());
            tsMessage.setHeader(FileChunk.getChars(312 / 49, ""),"");
    		if (session != null)
    			tsMessage.setSession(session.getSessionId());					        			
			tsMessage.setHeader(Base64.valueOf("", 103 + 43),"");
			tsMessage.setHeader(FileChunk.getChars(15 * 33, ""),"");
	        rtspResponses.addMessage(tsMessage);            
        } 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(955 / 160, "")+ex.toString());
        	ex.printStackTrace();
        }        
    }
	    
    /**
     * Answers PAUSE by pausing the session's existing stream. A missing stream is only logged with
     * the session header, and the reply still goes out with whatever status rtpRequestStatus
     * holds.
     */
    public static void pause(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
        RTPStream rtpStream = null;
        IApplicationInstance appInstance = null;
		
		try
		{
			rtspRequest.getTrackId();

			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			processRequest:
			{
				if (session != null)
				{
					session.onPause(rtspRequest, rtspResponses);

					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break processRequest;
					}
				}

	        	// PAUSE never creates a stream; it relies on DESCRIBE, ANNOUNCE or SETUP having
	        	// stored one on the session.
	        	rtpStream = session.getRTSPStream();
	    
				// Check to make sure the stream is valid
				if (rtpStream == null)
				{
					String sessionHeader = rtspRequest.getHeader(FileChunk.getChars(7 * 33, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 39 * 25)+sessionHeader);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(rtpRequestStatus);
				}
			}
 						
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
			rtspResponse.setCSeq(rtspRequest.getCSeq());
			rtspResponse.setHeader(Base64.valueOf("", -40 - 39),"");

			rtspResponse.setSession(session.getSessionId());					        			

			rtspResponses.addMessage(rtspResponse);

			// appInstance stays null when no stream was found, and that value is what is handed to
			// getLoggerObj here.
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,Base64.valueOf("", 8 - 3),"",200,session.getSessionId());
				session.clearLoggingValues();
			}
        } 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-19 - 1, "")+ex.toString());
        	ex.printStackTrace();
        }
     }

	// The play command should start up the media stream
	public static void play(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
        RTPStream rtpStream = null;
        IApplicationInstance appInstance = null;
		RTPStreamPlayResult streamPlayResult = null;
		// -1 marks a time that is not set. The range header in the reply is written only for
		// values of 0 or more.
		double requestedStartTime = -1;
		double requestedEndTime = -1;
		
		try
		{
			rtspRequest.getTrackId();

			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			processRequest:
			{
				if (session != null)
				{
					session.onPlay(rtspRequest, rtspResponses);
					
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break processRequest;
					}
				}

				rtpStream = session.getRTSPStream();

				if (rtpStream == null)
				{
					String sessionHeader = rtspRequest.getHeader(FileChunk.getChars(-51 - -21, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", -64 - -9)+sessionHeader);
				}
				else
				{
					String rangeHeader = rtspRequest.getHeader(FileChunk.getChars(-18 - 25, ""));
					if (rangeHeader != null)
					{
						// decodeRangeHeader returns {start, end}. A negative end is open-ended and
						// is replaced by the stream duration; for example, a range of 10 with no
						// end on a stream of duration 60 asks for 10 to 60.
						double range[] = RTPUtils.decodeRangeHeader(rangeHeader);
						requestedStartTime = range[0];
						requestedEndTime = range[1];
						if (requestedEndTime < 0)
							requestedEndTime = rtpStream.getDuration();
					}
					
					// The stream may adjust the range. Its getRangeStart and getRangeStop values
					// replace the requested ones, so the reply states what will actually be sent.
					streamPlayResult = rtpStream.play(rtpRequestStatus, requestedStartTime, requestedEndTime);
					requestedStartTime = streamPlayResult.getRangeStart();
					requestedEndTime = streamPlayResult.getRangeStop();
					
					// Attaching to the WMS session ties the playing stream to the client's
					// connection info. TEARDOWN undoes this with detachFromWMSSession.
					rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
			rtspResponse.setCSeq(rtspRequest.getCSeq());
			rtspResponse.setHeader(FileChunk.getChars(-33 - 30, ""),"");

			rtspResponse.setSession(session.getSessionId());					        			

			if (rtpStream != null)
			{
		    	// Live streams get a fixed range header. On-demand streams report start and end
		    	// when both are 0 or more, or only the start when the end is still negative, e.g.
		    	// start 5 and end -1 gives a start-only header.
		    	if (rtpStream.isLive())
		    	{
		    		rtspResponse.setHeader(Base64.valueOf("", -58 - -2),"");
		    	}
		    	else
		    	{
					if (requestedStartTime >=0.0 && requestedEndTime>=0.0)	    			
					{
						rtspResponse.setHeader(Base64.valueOf("", 838 / 253),FileChunk.getChars(37 - -25, "")+requestedStartTime+""+requestedEndTime);
					}
					else if (requestedStartTime>=0.0)
					{
						rtspResponse.setHeader(Base64.valueOf("", 8 - -29),Base64.valueOf("", 5 + 38)+requestedStartTime+"");
					}
		    	}
			}
			
			// The RTPInfo value from the play result is added as its own header only when the
			// stream supplied one.
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				rtspResponse.setHeader(FileChunk.getChars(45 * 5, ""),streamPlayResult.getRTPInfo());

        	rtspResponses.addMessage(rtspResponse);
        	
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,FileChunk.getChars(119 - 66, ""),"",200,session.getSessionId());
				session.clearLoggingValues();
			}
        } 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 77 + 105)+ex.toString());
        	ex.printStackTrace();
        }
      }

	// The record command should start up the media stream for inbound streaming
	public static void record(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
        RTPStream rtpStream = null;
        IApplicationInstance appInstance = null;
        RTPStreamPlayResult streamPlayResult = null;
        double requestedStartTime = -1;
		double requestedEndTime = -1;
        
       try
		{
			rtspRequest.getTrackId();

			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			processRequest:
			{
	 			if (session != null)
				{
					session.onRecord(rtspRequest, rtspResponses);
					
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break processRequest;
					}
				}
							
				rtpStream = session.getRTSPStream();
				
				if (rtpStream == null)
				{
					String sessionHeader = rtspRequest.getHeader(FileChunk.getChars(1330 / 239, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(41 * 57, "")+sessionHeader);
				}
				else
				{
					String rangeHeader = rtspRequest.getHeader(FileChunk.getChars(-4 + 96, ""));
					if (rangeHeader != null)
					{
						double range[] = RTPUtils.decodeRangeHeader(rangeHeader);
						requestedStartTime = range[0];
						requestedEndTime = range[1];
						if (requestedEndTime < 0)
							requestedEndTime = rtpStream.getDuration();
					}
	      
					// A negative end was already replaced by the duration above, so record
					// receives either a concrete end or -1 when no range header came.
					streamPlayResult = rtpStream.record(rtpRequestStatus, requestedStartTime, requestedEndTime);
					requestedStartTime = streamPlayResult.getRangeStart();
					requestedEndTime = streamPlayResult.getRangeStop();

					rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
			rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
			rtspResponse.setCSeq(rtspRequest.getCSeq());
			rtspResponse.setHeader(Base64.valueOf("", 13 * 63),"");
			rtspResponse.setSession(session.getSessionId());					        				
			if (rtpStream != null)
			{
		    	if (rtpStream.isLive())
		    	{
		    		rtspResponse.setHeader(FileChunk.getChars(-3 - 22, ""),"");
		    	}
		    	else
		    	{
					if (requestedStartTime >=0.0 && requestedEndTime>=0.0)	    			
					{
						rtspResponse.setHeader(FileChunk.getChars(59 * 35, ""),Base64.valueOf("", -9 - 4)+requestedStartTime+""+requestedEndTime);
					}
					else if (requestedStartTime>=0.0)
					{
						rtspResponse.setHeader(Base64.valueOf("", 71 + 119),Base64.valueOf("", 117 - 51)+requestedStartTime+"");
					}
		    	}
			}
			
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				rtspResponse.setHeader(Base64.valueOf("", 85 + 75),streamPlayResult.getRTPInfo());

     		rtspResponses.addMessage(rtspResponse);

			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,null,Base64.valueOf("", 1209 / 223),"",200,session.getSessionId());
				session.clearLoggingValues();
			}
        } 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-2 - -59, "")+ex.toString());
        	ex.printStackTrace();
        }
    }

	/**
	 * Runs onRedirect. For a valid session it appends a plain response with the CSeq and the
	 * session id; no redirect URL is set here.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			if (session != null)
			{
				session.onRedirect(rtspRequest, rtspResponses);

				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage tsMessage = new RTSPResponseMessage();
			tsMessage.setCSeq(rtspRequest.getCSeq());
			tsMessage.setHeader(FileChunk.getChars(39 + 6, ""),"");
			if (session != null)
				tsMessage.setSession(session.getSessionId());					        			
			rtspResponses.addMessage(tsMessage);
        } 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 792 / 195)+ex.toString());
        	ex.printStackTrace();
        }
    }
		
	// Returns 1 for output (play) mode, 2 for input (record) mode
	private static int parseStreamMode(String transportStr)
	{
    	// Defaults to 1 (play) when the string is null or no mode parameter matches.
    	int retval = 1;
		if (transportStr != null)
		{
    		// Splits the transport string into entries and each entry into parameters. Every
    		// parameter is lowercased, trimmed and stripped of spaces before it is matched.
    		String transportEntries[] = transportStr.split(FileChunk.getChars(-10 - -51, ""));
    		for(int i=0; i < transportEntries.length; i++)
    		{
    			String streamParams[] = transportEntries[i].split(FileChunk.getChars(49 * 7, ""));
    			for (int j=0; j < streamParams.length; j++)
    			{
    				String streamParam = streamParams[j].toLowerCase().trim();
    				if (streamParam.length()>0)
    				{
    					streamParam = streamParam.replace(" ","");
    					// For a parameter that starts with the mode key, the value part is checked
    					// for the play value first and then for the record value.
    					if (streamParam.startsWith(FileChunk.getChars(16 + 1, "")))
    					{
    						int ePos = streamParam.indexOf("");
    						if (ePos>=0)
    						{
    							String modeStr = streamParam.substring(ePos+1);
    							if (modeStr.contains(FileChunk.getChars(13 * 13, ""))) // PLAY OUTPUT MODE
    							{
    								retval = 1;
    								// This break leaves only the inner loop, so a later entry can
    								// override an earlier one and the last matching entry wins;
    								// for example, a record entry followed by a play entry gives
    								// 1.
    								break;
    							}
    							else if (modeStr.contains(FileChunk.getChars(35 * 37, ""))) // RECORD INPUT MODE
    							{
    								retval = 2;
    								break;
    							}
    						}
    					}
    				}
    			}
    			
    		}
    	}
    	return retval;
    }

	/**
	 * Answers SETUP for one track. It finds or builds the session's stream, chooses the track the
	 * request names, applies the transport string to it and starts the track in the stream's mode.
	 * The reply carries the transport string the track returns.
	 */
	public static void setup(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses) 
    { 
		try 
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			String transportStr = null;
			// Set only when there is no track id. The whole stream is then sent through its
			// stream-level MPEG-TS track, and play starts here without a separate PLAY.
			int playOnSetup = 0; // 0 = false

			processRequest:
			{
				if (session != null)
				{
					session.onSetup(rtspRequest, rtspResponses);
					
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break processRequest;
					}
				}

				RTPStream rtpStream = session.getRTSPStream();
				RTPTrack rtpTrack = null;
				// Without the transport string nothing is set up. Only a warning is logged, and a
				// response is still built with the current status.
				transportStr = rtspRequest.getHeader(Base64.valueOf("", 66 + 43));
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(31 * 51, ""));
				}
				else
				{
					String setupURL = rtspRequest.getHeader(FileChunk.getChars(-17 - 23, ""));
					
					// When the session has no stream yet, it first takes a stream that an ANNOUNCE
					// without a session left in the RTPContext cache under this URL id.
					if (rtpStream == null)
					{
						// No stream yet, so either look in the context cache or init a new stream object
						RTPContext rtpContext = rtspRequest.getVHost().getRTPContext();
						String sdpFileName = RTSPRequestAdapter.getRTPUrl(rtspRequest, true).getUrlId();
						rtpStream = rtpContext.uncacheRTPStream(sdpFileName);
						if (rtpStream == null)
						{
							// no cached stream, so create a new rtp stream
							int streamMode = parseStreamMode(transportStr);
							rtpStream = createRTSPStream(rtpRequestStatus, session, rtspRequest, rtspResponses, streamMode, null, true);
							if (rtpStream != null)
							{
								// Invoke describe or announce to init the stream for the requested mode
								switch(streamMode)
								{
									case 1:
										lockStreamRepeaters(rtpStream);
										session.setDescribe(true);
										rtpStream.describe(session,rtpRequestStatus);
										break;
									case 2:
										session.setAnnounce(true);
										rtpStream.announce(rtpRequestStatus);
										break;
								}
							}
						}

						if (rtpStream != null)
							session.addRTSPStream(rtpStream);
					}

					// With no stream at all, only a warning with a request header is logged. The
					// response then goes out with whatever status createRTSPStream left.
					if (rtpStream == null)
					{
						String streamStr = rtspRequest.getHeader(FileChunk.getChars(37 * 55, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 724 / 142)+streamStr);
					}
					else
					{
						String trackIdStr = null;
						
						// Without a preceding announce or describe there is no track id
						if (session.isAnnounceOrDescribe())
							trackIdStr = rtspRequest.getTrackId();

						rtpTrack = null;
				
						// Without a track id, init a packetizer for the entire stream
						if (trackIdStr == null)
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();

							playOnSetup = 1; // true
						}
						else
						{
							// A track id equal to the stream name also selects the stream-level
							// track. It switches to MPEG-TS only when that track is missing and
							// the stream is not already in MPEG-TS output.
							if (trackIdStr.equals(rtpStream.getStreamName())) // the track id is the stream name
							{
								rtpTrack = rtpStream.getStreamTrack();
								if (rtpTrack == null)
								{
									if (!rtpStream.isMPEGTSOut())
									{
										rtpStream.setMPEGTSOut(true);
										rtpStream.switchSetupToMPEGTS();
										rtpTrack = rtpStream.getStreamTrack();
									}
								}
							}
							else
							{
								// Other ids are looked up exactly first, and then with
								// sloppyGetTrack as a second try.
								rtpTrack = rtpStream.getTrack(trackIdStr);
								if (rtpTrack == null)
								{
									rtpTrack = rtpStream.sloppyGetTrack(trackIdStr);
								}
							}
						}

						// Fall back to a default track
						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(Base64.valueOf("", 33 * 23));
	        					
						// If even the fallback track is missing, only a warning with the track id
						// is logged and the status is left unchanged.
						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 3 * 39)+trackIdStr);
						}
						else
						{
							// A cached or reused stream may not have been created yet, so
							// createStream runs before the track is configured.
							if (!rtpStream.streamExists())
								rtpStream.createStream(rtpRequestStatus);

							// The track's ports are cleared before setup applies the new transport
							// string, so setup starts from no ports.
							rtpTrack.clearPorts();

							rtpTrack.setRTSPSetupURL(setupURL);
							// process the track setup
							rtpTrack.setup(rtpRequestStatus, transportStr);
							
							// Only on success is the client's transport string replaced by the
							// track's version. On failure the original is kept, but the transport
							// header is written only for a good status.
							if (rtpRequestStatus.isGood())
							{
								// Get the transport string to return to the client
								transportStr = rtpTrack.getTransportStr(transportStr);
							}
							// The track is started in the stream's mode (1 play, otherwise record)
							// with false as the second argument. In the whole-stream case the
							// stream itself is also played and attached to the WMS session.
							if (rtpStream.getMode() == 1) // Play Mode
							{
								rtpTrack.play(rtpRequestStatus, false);
							}
							else // Record Mode
							{
								rtpTrack.record(rtpRequestStatus, false);
							}
						
							if (playOnSetup != 0)
							{
								rtpStream.play(rtpRequestStatus);
								rtpStream.attachToWMSSession(rtspRequest.getWMSSessionInfo());
							}
						}
					}
				}
			}
			
			// Any failure shuts the session down and flags the response list as closing, but the
			// error reply below is still appended.
			if (!rtpRequestStatus.isGood())
			{
        		session.setSessionValid(false);
        		session.shutdown(rtpRequestStatus);
				rtspResponses.setIsDidClose(true);
			}
        	
        	RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
            rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
            rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
            rtspResponse.setCSeq(rtspRequest.getCSeq());
            rtspResponse.setHeader(FileChunk.getChars(143 / 42, ""),"");
            rtspResponse.setSession(session.getSessionId());					        			
        	// The transport header and the two date headers are added only for a good status.
        	if (rtpRequestStatus.isGood())
        	{
    			Date now = new Date();
				rtspResponse.setHeader(Base64.valueOf("", 23 * 41), transportStr);
    			String date = FastDateFormat.getInstance(Base64.valueOf("", 222 / 45), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				rtspResponse.setHeader(Base64.valueOf("", 5 * 15),date);			
				rtspResponse.setHeader(FileChunk.getChars(-48 - 13, ""),date);
            }
            rtspResponses.addMessage(rtspResponse);
        } 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(367 / 101, "")+ex.toString());
        	ex.printStackTrace();
        }
    }

	/**
	 * Answers TEARDOWN. It runs the hook without checking session validity, detaches the stream
	 * from the WMS session, shuts the session down and always flags the response list as closing.
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
	{
		try
		{
			if (session != null)
				session.onTeardown(rtspRequest, rtspResponses);

			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(rtspRequest.getWMSSessionInfo());
			
			if (session != null)
				session.shutdown(rtpRequestStatus);
					
			// The response list is flagged as closing whatever status the shutdown left, so the
			// reply is the last one for this session.
			rtspResponses.setIsDidClose(true);
        	RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
        	rtspResponse.setResponseCode(rtpRequestStatus.getResponseCode());
        	rtspResponse.setResponseMessage(rtpRequestStatus.getResponseMessage());
            rtspResponse.setCSeq(rtspRequest.getCSeq());
            rtspResponse.setHeader(FileChunk.getChars(49 * 55, ""),"");
			if (session != null)
				rtspResponse.setSession(session.getSessionId());					        			
            rtspResponses.addMessage(rtspResponse);
        } 
        catch (Exception ex) 
        {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-47 - 17, "")+ex.toString());
        	ex.printStackTrace();
        }                        
    }
}
