/*
 * Serves Smooth Streaming over HTTP on top of a MINA IoSession: manifests, media and data
 * fragments, a client access policy file and publish uploads. service() either replays a request
 * that a handler parked on the connection's RtmpSessionInfo, or checks idle and stalled-write
 * timeouts. serviceMsg() sends each new request, by its path suffix, to one handler. Each handler
 * parses the URL, finds the application context and an HTTP session, validates it, fetches data
 * from a DVR store, live packetizer or file index, and writes headers and body. A handler that
 * cannot produce data yet marks the request for retry; its finally block parks it on the session
 * info for the next service() pass, and otherwise falls back to 404.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Also acts as the IHTTPSessionFactory passed to getOrCreateSession, so every session it creates
 * is a HTTPStreamerSessionSmoothStreamer. The handlers rely on that when they cast sessions to
 * that type.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Key passed to WMSLoggerFactory.getLogger in every log call of this class.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> thisClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static, so one switch affects every adapter instance; when set, handlers print request URLs,
	 * sizes and playlists to the console.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Milliseconds between re-reads of the client access policy file in onClientAccessPolicy;
	 * within this window the cached text is served.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * May contain variables; getClientAccessPolicyFile expands them once against the vhost name
	 * and home path.
	 */
	protected String clientAccessPolicyPath = null;
	/**
	 * Set once the variables in clientAccessPolicyPath have been expanded, so the expansion is
	 * never repeated.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last successful read of the policy file; -1 means it has never been read.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file text; null or empty makes onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Maximum age in milliseconds of a parked request; service() drops older ones and answers 404
	 * so they cannot block the connection forever.
	 */
	protected int requestTimeout = 12000;				// 12 seconds
	/**
	 * Idle limit used when the request asked for close-on-idle; the connection is closed once
	 * nothing is queued and it has been idle this long.
	 */
	protected int tcpTimeToLive = 500;					// half a second
	/**
	 * Idle limit for kept-alive connections, and also how long the queued write byte count may
	 * stay unchanged before service() treats the write as stalled and closes.
	 */
	protected int tcpKeepAliveTimeout = 5000;			// 5 seconds
	/**
	 * Per-session record of fragment requests still in progress, keyed by session id; every access
	 * is synchronized on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Background thread that prints dumpDebugRequests() every second.
	 */
	private DebugThread debugThread = null;
	
	/**
	 * Query parameter name for a play start override; read from the query string in onManifest and
	 * onISMVData and substituted into manifest templates.
	 */
	protected String playStartQueryParameter = Base64.valueOf("", 638 / 178);
	/**
	 * Query parameter name for a play duration override; used in the same places as
	 * playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = FileChunk.getChars(281 / 53, "");
	
	/**
	 * Sets only the default policy path; timeouts and parameter names keep their field defaults
	 * until init() reads the properties.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		clientAccessPolicyPath = Base64.valueOf("", -22 - -2);
		if (debugSessions != null)
			debugThread.start();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase#init()
	 */
	@Override
	public void init()
	{
		// Base initialisation comes first. Each property read below passes the current field value
		// as the default, so an unset property keeps the value from the field initialiser or
		// constructor.
		super.init();
		setSessionProtocol(0);
		// Both onManifest and onISMVData cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming,
		// so the adapter installed here must stay of that type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		// Overrides the policy path before any expansion; the expansion happens lazily on the
		// first policy request after the vhost is known.
		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.valueOf("", 21 * 41), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(44 - 50, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.valueOf("", 354 / 57), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(1486 / 219, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.valueOf("", -29 - -57), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.valueOf("", 19 - -43), playDurationQueryParameter);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase#canHandle(java.lang.String)
	 */
	@Override
	public boolean canHandle(String path)
	{
		int pos = -1;
		if ((pos = path.indexOf("")) >= 0)
			path = path.substring(0,pos);
		
		// The decision is left to the base class on the possibly trimmed path; this override only
		// adds debug logging of the path and the result.
		boolean result = super.canHandle(path);
		if (HTTPStreamerAdapterSmoothStreamer.doDebug)
			WMSLoggerFactory.getLogger(thisClass).info(FileChunk.getChars(-36 - 34, "")+path+FileChunk.getChars(41 + 105, "")+result);
		return result;
	}

	/**
	 * Builds one report of every debug session and its outstanding fragment requests and prints
	 * it. DebugThread calls it once a second. It synchronizes on debugSessions, so a null map
	 * would throw NullPointerException here.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.getChars(408 / 85, ""));
    	synchronized(debugSessions)
    	{
			// The whole walk runs under the map lock, so fragment handlers that add or remove
			// entries wait until the report is built.
			for(String sessionIdKey :debugSessions.keySet())
	    	{
				DebugSession debugSession = debugSessions.get(sessionIdKey);
				// Sessions mapped to null are skipped rather than failing the dump.
				if (debugSession == null)
					continue;
				for(String chunkIdKey : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(chunkIdKey);
					out.append(Base64.valueOf("", 1103 / 188)+sessionIdKey+""+chunkIdKey+""+debugRequest.fragmentType+"\n");
				}
				
	    	}
    	}
		if (out.length() > 0)
			System.out.println(out.toString());
	}

	/**
	 * Entry point for each message. For type 3 no new request is parsed: a parked request is
	 * replayed if there is one, otherwise the pass only does connection housekeeping. Every other
	 * type is a fresh request for serviceMsg. The single now value is passed down so all timeout
	 * checks compare against the same instant.
	 */
	public void service(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage resp)
	{
		long now = System.currentTimeMillis();

		if (msg.getType() == 3)
		{
			// The connection-level state shared by all handlers: pending request, close-on-idle
			// flag, write-stall tracking and the HTTP sessions bound to this connection.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 21 + 102));
			// Clears the slot before the replay. If the handler still cannot answer, its finally
			// block parks the request again, and isPendingRequest() below detects that.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if(pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, resp);
				// Age is measured from the request's creation time, not from the last retry. With
				// the default 12000 ms, a request created at t=0 and still parked at t=12001 is
				// dropped with a 404.
				if (sessionInfo.isPendingRequest())
				{
					// Check request time of pending request
					if (now - pendingRequest.getCreateTime() > requestTimeout)
					{
						// Time out this request so that it can never block future requests
						WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(184 / 58, "")+requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						resp.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write on the socket; the close decisions below
				// compare it with the two TCP limits.
				long sessionIdleTime = now - session.getLastIoTime();
				
				// Get number of bytes to write (bytes in the write queue)
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean sessionClosed = false;
				// Nothing is queued to write, so stall tracking is reset to -1 and only idleness
				// counts. Example: idle for 600 ms closes a close-on-idle connection (limit 500)
				// but not a kept-alive one (limit 5000).
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					if (sessionInfo.isCloseOnIdle())
					{
						// Check if idle time for the session is greater
						// than the time-to-live setting
						if (sessionIdleTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						// Check if idle time for the session is greater
						// than the keep-alive timeout setting
						if (sessionIdleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					// Bytes are still queued. If the count equals the previous sample, the write
					// has made no progress since that sample's time. Example: 4096 bytes sampled
					// at t=1000 and still 4096 at t=6001 gives 5001 > 5000, so the session closes.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if ((lastBytesToWriteBytes != -1) && (lastBytesToWriteBytes == bytesToWrite))
					{
						// check if the time delta is greater than the tcpKeepAliveTimeout
						// if yes then close session
						
						if ((now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						// The count changed, or this is the first sample, so a new baseline of
						// bytes and time is stored for the next pass.
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				if (!sessionClosed)
				{
					// Every HTTP session bound to this connection gets now as its last activity,
					// as long as the connection was not just closed; the raw Set cast adapts the
					// getter's element type.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(now);
				}
			}
		}
		else
			serviceMsg(now, session, msg, resp);
	}

	/**
	 * Chunked bodies go straight to onPublishChunked with the raw message. Other requests are
	 * wrapped as HTTPStreamerRequest/Response and sent to one handler by path suffix. Exceptions
	 * are logged and swallowed, so a failing request never propagates to service(). A path that
	 * matches no suffix reaches no handler, and this method sets no response code for it.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage msg, RtmpResponseMessage resp)
	{
		try
		{
			// Handlers and the close-on-idle flag below all work on this per-connection object
			// fetched from the IoSession attributes.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1230 / 182, ""));
			
			if (msg.isChunkedMsg())
				onPublishChunked(now, session, msg.getVHost(), msg, resp);
			else
			{
				// Get the path
				String path = msg.getPath();
				int pos = -1;
				if ((pos = path.indexOf("")) >= 0)
					path = path.substring(0,pos);

				// Create request and response objects
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(msg);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(resp);
				IVHost vhost = msg.getVHost();
				
				// Get Connection header
				String connectionHeader = httpRequest.getHeader(Base64.valueOf("", 20 + 23));
				// Defaults to keep-alive; only a Connection header matching the fixed value,
				// compared ignoring case, switches the connection to the shorter tcpTimeToLive
				// rule in service().
				boolean closeOnIdle = false;
				if (connectionHeader != null)
				{
					if (connectionHeader.equalsIgnoreCase(FileChunk.getChars(388 / 89, "")))
						closeOnIdle = true;
				}
				sessionInfo.setCloseOnIdle(closeOnIdle);

				// Service request path
				if (path.endsWith(FileChunk.getChars(-22 - 13, "")))
					onManifest(now, session, vhost, httpRequest, httpResponse);
				else if (path.endsWith(Base64.valueOf("", 1155 / 214)) || path.endsWith(FileChunk.getChars(37 * 45, "")))
					onISMVData(now, session, vhost, httpRequest, httpResponse);
				else if (path.endsWith(FileChunk.getChars(198 / 35, "")))
					onISMDData(now, session, vhost, httpRequest, httpResponse);
				else if (path.endsWith(FileChunk.getChars(59 - -7, "")))
					onClientAccessPolicy(now, session, vhost, httpRequest, httpResponse);
				else if (path.endsWith(Base64.valueOf("", 1445 / 217)) || (path.indexOf(FileChunk.getChars(-57 - 37, "")) >= 0))
					onPublish(now, session, vhost, httpRequest, httpResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(61 * 33, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands variables in the configured path at most once, using two keys mapped to the vhost
	 * name and home path. Before a vhost is attached, the unexpanded path is returned and
	 * expansion is tried again on the next call. After expansion, later changes to the path are
	 * not re-expanded.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && (super.vhost != null))
		{
			Map<String, String> evm = new HashMap<String, String>();
			evm.put(Base64.valueOf("", 25 * 57), super.vhost.getName());
			evm.put(FileChunk.getChars(18 - 10, ""), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, evm);
			clientAccessPolicyResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file from a cache that is refreshed at most every 5000 ms. Example: after
	 * a read at t=10000, a request at t=14000 gets the cached text and one at t=15001 re-reads the
	 * file. A missing file leaves the cache and timestamp unchanged, so old text keeps being
	 * served and the existence check repeats on every later request.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			if ((clientAccessPolicyStr == null) || (now - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File caf = getClientAccessPolicyFile();
				if (caf.exists())
				{
					BufferedReader fin = null;
					try
					{
						// Lines are joined with "\n", each followed by one, so the served text
						// always uses LF line ends and ends in a newline whatever the file used.
						StringBuffer out = new StringBuffer();
						fin = new BufferedReader(new FileReader(caf));
						String line = null;
						while((line = fin.readLine()) != null)
							out.append(line+"\n");
						// The cache is replaced only after the whole file was read. A read error
						// is swallowed and keeps the previous text, but lastClientAccessPolicyRead
						// still moves forward.
						clientAccessPolicyStr = out.toString();
					}
					catch(Exception e) {}
					finally
					{
						if (fin != null)
						{
							try { fin.close(); } catch(Exception e) {}
						}
					}
					lastClientAccessPolicyRead = now;
				}
			}
			
			// Missing or empty policy text gives 404; otherwise three fixed headers are set and
			// the text is written using the platform default charset.
			boolean result = true;
			if (clientAccessPolicyStr == null)
				result = false;
			else if (clientAccessPolicyStr.length() == 0)
				result = false;

			try
			{
				if (result)
				{
					resp.setHeader(Base64.valueOf("", 62 - -13), "");
					resp.setHeader(FileChunk.getChars(-46 - 18, ""), "");
					resp.setHeader(Base64.valueOf("", 562 / 94), "");
					resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
					resp.setResponseCode(404);
			}
			catch(Exception e)
			{
				// A write failure is only logged; the response code set so far stays as it is.
				WMSLoggerFactory.getLogger(thisClass).error(Base64.valueOf("", 69 + 22)+e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(70 - 10, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or a new unregistered HTTPStreamerSessionSmoothStreamer filled
	 * from the request. resolveStreamName then always gets a session object, even before a real
	 * one exists. A new object is built on every call with null and is not stored here.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (req != null)
				phantomSession.extractHTTPRequestInfo(req);
		}
		
		return phantomSession;
	}
	
	/**
	 * Builds the manifest. Steps: parse the URL and find the app context; run the licence check;
	 * get or create the session; resolve the stream name. Then a preflight per mode (DVR or live)
	 * may mark a retry. A new session is populated and validated, the playlist is built for DVR,
	 * live or file, placeholders are filled in, and headers and body are written.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// handled means a response was fully decided; retry means park the request for service()
		// to replay. Any return with neither flag set ends in a 404 from the finally block.
		boolean handled = false, retry = false;
		// Fetched before the try block because the finally block needs it to park a retry.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 427 / 86));
		
		try
		{
			// Get the full request url and unescape any escaped chars
			String requestURL = req.getHeader(FileChunk.getChars(16 + 42, ""));
			if (requestURL != null)
			{
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);
				if (doDebug)
					System.out.println(Base64.valueOf("", 30 + 69)+requestURL);

				SmoothStreamingURL url = new SmoothStreamingURL(requestURL, true);
				
				// Get the application name, the application instance name, the stream name, and the query string
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				// Parsed parameters drive isDvr, the DVR playlist request and the play range
				// overrides; what remains after those overrides is written back into the manifest.
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
	
				// Get the application context and IApplicationInstance
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// An unknown application is logged and answered 404 through the finally block.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(51 * 43, "")+requestURL+FileChunk.getChars(29 - -22, "")+appName+""+appInstanceName);
					return;
				}
				
				// Save the http application context if it is a Smooth Streamer application context
				HTTPStreamerApplicationContextSmoothStreamer appContextSS = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);

				// The three mode flags are fixed for the whole request; isDvr also depends on the
				// query parameters, so one application can serve both DVR and non-DVR manifests.
				boolean isLive = isLive(appInstance), isRepeater = isRepeater(appInstance), isDvr = isDvr(appInstance, queryParams);
				
				// DVR information
				Map<String, String> udpatedDvrStreamStores = new HashMap<String, String>();
				DvrPlaylistRequest playlistRequest = null;
				IDvrMbrPlaylistAlignment playlistAlignment = null;
				// The DVR stream id depends on both the DVR and repeater flags and is reused for
				// every stream manager lookup below.
				String dvrStreamId = determineDvrId(isDvr,isRepeater);
				
				// Manifest requests pass no session id, unlike the fragment handlers, which take
				// theirs from the fragment URL.
				String sessionId = null;
				
				// Check for HTTP origin license
				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				if (isHTTPOriginOn)
				{
					// License check code
					// Check to make sure we have an HTTP Origin license
					if ((super.lastHTTPOriginLicenseCheck < 0) || ((now - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = now;
						try
						{
							// sinfo check
							String sinfoS = (String)MediaStreamBase.sinfo.get("");
							BigInteger sinfoBI = (BigInteger)MediaStreamBase.sinfo.get("");
							String sinfoSD = RTMPRequestAdapter.fS(sinfoBI.toByteArray(), sinfoS);
							

							if ((sinfoSD.indexOf(Base64.valueOf("", 49 + 108)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (sinfoSD.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.valueOf("", 19 - -4))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							// Any error during the lookup is turned into the same
							// LicensingException. The outer catch logs it, and the request ends in
							// 404.
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				// Returns the session together with didCreate; that flag decides below whether the
				// session is populated and notifySessionCreate is called.
				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, now);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean needSessionNotify = httpSessionResp.didCreate;
				
				// Names are resolved with a throwaway phantom session built from the request, not
				// with httpSession. An unresolved name returns early and gets a 404.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
				
				if (streamNameParts.resolvedName == null)
					return;					

				String resolvedStreamName = streamNameParts.resolvedName;
				
				// Filled only on the single-stream live path; the live manifest branch reads the
				// ISMC template and bitrates from it later.
				ILiveStreamPacketizer liveStreamPacketizer = null;
				SmoothStreamingLivePlaylist livePlaylist = null;
				boolean isSmoothStreamSource = false;
				
				// DVR preflight. Every stream store the manifest needs must exist and be ready
				// before the session is populated; any gap returns early, with a retry for
				// repeaters or not-ready playlists.
				if (isDvr)
				{
					//  Smooth Stream packetizer
					isSmoothStreamSource = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
					if (isSmoothStreamSource)
					{
						// The multi-bitrate playlist is parsed from the resolved stream; if
						// parsing fails, the request gets 404 rather than a retry.
						livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, resolvedStreamName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null,req));
						if (livePlaylist == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(564 / 85, "")+requestURL);
							return;
						}
						
						// For each bitrate entry, a missing manager or store sets the error flag
						// but the loop goes on. All entries are then checked, and all repeats
						// started, in one pass before returning. Repeaters retry because the
						// stream may still be arriving; otherwise the gap is logged. An unresolved
						// entry name stops the loop without setting the flag.
						boolean preflightStreamListError = false;
						List<String> bitrates = livePlaylist.getBitrates();
						// Numeric bitrates taken from the playlist keys; used below to build the
						// multi-bitrate alignment.
						List<Long> bitrateValues = bitratesToLongs(bitrates);
						Iterator<String> bitrateIterator = bitrates.iterator();
						List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
						while(bitrateIterator.hasNext())
						{
							String bitrateKey = bitrateIterator.next();
							SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
							HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, playlistEntry.getStreamName());
							if (verifyEntry.resolvedName == null)
								break;
							
							// If repeater then start the repeat otherwise move along
							if (isRepeater)
								startDvrRepeat(appContext, verifyEntry.repeaterName);
							
							String entryStreamName = verifyEntry.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, entryStreamName, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
									retry = true;
								else
									WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.valueOf("", 766 / 214),FileChunk.getChars(1034 / 234, ""),requestURL,entryStreamName));
								preflightStreamListError = true;
								continue;
							}
							
							String dvrStreamVersion = determineDvrStreamVersion(udpatedDvrStreamStores, dvrStreamManager, entryStreamName);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
									retry = true;
								else
									WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.valueOf("", 715 / 203),Base64.valueOf("", 1128 / 206),requestURL,(dvrStreamVersion != null)?dvrStreamVersion:entryStreamName));
								preflightStreamListError = true;
								continue;
							}
							dvrStreamStores.add(dvrStreamStore);
						}
						
						// Check for errors
						if (preflightStreamListError)
							return;
						
						// Get playlist information. Do this after all of the stream store objects have been collected.
						if (playlistRequest == null)
							playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryParams);
						
						// Stores exist but the requested window is not available yet, so the
						// request is parked and replayed.
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest))
						{
							retry = true;
							preflightStreamListError = true;
						}
						
						// Check for errors
						if (preflightStreamListError)
							return;
						
						// If there is no alignment information then generate the alignment information. Do this after all of the stream store objects have been collected and the playlist information has been retrieved.
						if (playlistAlignment == null)
							playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, bitrateValues, dvrStreamStores);
					}
					else
					{
						// Single-stream DVR: the same checks as the loop, but each failure returns
						// at once.
						if (streamNameParts.resolvedName == null)
							return;
						
						// If repeater then start the repeat otherwise move along
						if (isRepeater)
							startDvrRepeat(appContext, streamNameParts.repeaterName);
						
						resolvedStreamName = streamNameParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, resolvedStreamName, true);
						if (dvrStreamManager == null)
						{
							if (isRepeater)
								retry = true;
							else
								WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.valueOf("", 624 / 100),FileChunk.getChars(37 * 35, ""),requestURL,resolvedStreamName));
							return;
						}
						
						String dvrStreamVersion = determineDvrStreamVersion(udpatedDvrStreamStores, dvrStreamManager, resolvedStreamName);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null)
						{
							if (isRepeater)
								retry = true;
							else
								WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.getChars(-43 - 35, ""),FileChunk.getChars(103 + 87, ""),requestURL,dvrStreamVersion));
							return;
						}
						
						// Get playlist information
						if (playlistRequest == null)
							playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
						
						// Not ready yet, so the manifest request is parked for a later replay.
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
						{
							retry = true;
							return;
						}
					}
				}
				else if (isLive)
				{
					MediaStreamMap streams = appInstance.getStreams();

					isSmoothStreamSource = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
					// A Smooth Streaming context supplies the minimum duration; any other context
					// uses 20000 ms.
					int playlistDuration= (appContextSS != null) ? appContextSS.getMinPlaylistStartDuration() : 20000;		// preflight check
					if (isSmoothStreamSource)
					{
						// Smooth Stream packetizer
						livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, resolvedStreamName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
						if (livePlaylist == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(-53 - 57, "")+requestURL);
							return;
						}
						
						boolean preflightStreamListError = false;
						// Same pattern as the DVR loop: a missing packetizer flags an error but
						// the loop continues, so every repeater stream is started in this pass.
						for(String bitrateKey : livePlaylist.getBitrates())
						{
							SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
							HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, playlistEntry.getStreamName());
							if (verifyEntry.resolvedName == null)
								break;
							
							// If repeater then start the repeat otherwise move along
							if (isRepeater)
							{
								startLiveStreamRepeat(appContext, verifyEntry.repeaterName);
							}
							
							ILiveStreamPacketizer verifyLivePacketizer = streams.getLiveStreamPacketizer(verifyEntry.resolvedName, super.liveStreamPacketizer, false);
							if (verifyLivePacketizer == null)
							{
								if (isRepeater)
									retry = true;
								else
									WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(31 * 51, "")+verifyEntry.resolvedName+FileChunk.getChars(35 - 32, "")+super.liveStreamPacketizer);
								preflightStreamListError = true;
								continue;
							}
							
							// A packetizer that exists but holds too little content means retry,
							// not 404.
							if (!((LiveStreamPacketizerSmoothStreaming)verifyLivePacketizer).testPlaylistDuration(playlistDuration))
							{
								retry = true;
								preflightStreamListError = true;
							}
						}
						
						if (preflightStreamListError)
							return;
					}
					else
					{
						if (streamNameParts.resolvedName == null)
							return;
						
						// If repeater then start the repeat otherwise move along
						if (isRepeater)
						{
							startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
						}
						
						// MediaStreamSource packetizer
						liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater)
							{
								retry = true;
								return;
							}
							
							WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(12 + 5, "")+requestURL + Base64.valueOf("", 21 * 59) + super.liveStreamPacketizer);
							return;
						}
						
						if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(playlistDuration))
						{
							retry = true;
							return;
						}
					}
				}
				
				// Only a new session gets its stream ext, resolved name and, for DVR, the
				// collected store versions, playlist request and alignment id. Existing sessions
				// keep what they were given when they were created.
				if (needSessionNotify)
				{
					// populate the IHTTPStreamerSession
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(resolvedStreamName);
					if (isDvr)
					{
						String playlistAlignmentId = null;
						if (playlistAlignment != null)
							playlistAlignmentId = playlistAlignment.getId();
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamId, udpatedDvrStreamStores, playlistRequest, playlistAlignmentId));
					}
				}

				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.valueOf("", 13 - -37)+requestURL+FileChunk.getChars(57 + 22, "")+appName+""+appInstanceName);
					return;
				}

				// perform authentication
				boolean isValidated = false, isActive = false;
				if (httpSession != null)
				{
					// Validation decides both authorisation (validated) and whether playback may
					// proceed (active). The session is bound to the connection before the checks
					// below, so service() touches it even if it is then rejected.
					HTTPStreamerSessionValid validResp = markSessionValid(appInstance, resolvedStreamName, streamNameParts.streamExt, queryStr, FileChunk.getChars(11 * 45, ""), httpSession, req.getRemoteAddr(), now, isDvr, isLive);
					isValidated = validResp.isValidated;
					isActive = validResp.isActive;
					sessionInfo.addHTTPSession(httpSession);
				}

				// Session validation
				if(!isValidated)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(-31 - -8, "")+requestURL+FileChunk.getChars(191 / 31, ""));
					resp.setResponseCode(403);
					handled = true;
					return;
				}
				else if (!isActive)
				{
					resp.setResponseCode(403);
					handled = true;
					return;
				}
				else if (needSessionNotify)
					notifySessionCreate(httpSession, appInstance);

				if (!httpSession.isAcceptSession())
				{
					resp.setResponseCode(403);
					handled = true;
					return;
				}
				else if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(thisClass).info(FileChunk.getChars(21 * 33, "")+requestURL+Base64.valueOf("", 322 / 58)+httpSession.getSessionId()+Base64.valueOf("", 63 - 15)+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					handled = true;
					return;
				}
				else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
				{
					resp.setResponseCode(403);
					handled = true;
					return;
				}

				httpSession.touch(now);

				// Stores the parsed playlist on the session, so later fragment requests find their
				// bitrate entries with getLivePlaylist instead of parsing again.
				if (isSmoothStreamSource)
					((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
				
				// Build playlist
				if (isActive)
				{
					long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
					long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();

					// Override play start and duration from the query string
					String playStartStr = queryParams.remove(playStartQueryParameter);
					if (playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(playStartStr);
						}
						catch(Exception e) {}
					}

					String playDurationStr = queryParams.remove(playDurationQueryParameter);
					if (playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationStr);
						}
						catch(Exception e) {}
					}

					// Build url parameters
					String queryString = HTTPUtils.assembleQueryStr(queryParams);

					String userQueryStr = httpSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						if (queryString.length() > 0)
							queryString += "";
						queryString += userQueryStr;
					}

					// Build the playlist
					String playlistStr = "";
					// Never changed from true, so placeholder substitution below always runs.
					boolean findReplaceWildcards = true;

					// Process the streaming service type
					if (isLive || isDvr)
					{
						if (isDvr)
						{
							if (isSmoothStreamSource)
							{
								if (livePlaylist != null)
								{
									// Uses the playlist request stored in the session, not the
									// local one, so an existing session keeps its original window.
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									DvrPlaylistRequest playlistRequestMBR = dvrSessionInfo.getPlaylistRequest();
									long mbrTimeScale = 0;
									
									// Resolve bitrates
									Map<String, String> bitratesRemaped = new HashMap<String, String>();
									// Bitrates are remapped only if every resolved value is
									// unique. Example: keys 300000 and 800000 that both compute to
									// 750000 clear uniqueBitrates, and the playlist keeps its
									// original keys.
									boolean uniqueBitrates = true;
									boolean useSMILBitrates = appContextSS.isSmoothStreamingUseSMILBitrates();
									for(String bitrateKey : livePlaylist.getBitrates())
									{
										SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
										HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
										if (verifyEntry.resolvedName == null)
											break;
										
										String resolvedStreamNameMBR = verifyEntry.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, resolvedStreamNameMBR, true);
										if (dvrStreamManager == null)
											continue;
										
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedStreamNameMBR);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
											continue;

										// Bitrate reported in SMIL mode: the entry's own video
										// bitrate when above 0, else the key itself.
										String bitrateVideoValue = bitrateKey;
										if (playlistEntry.getEntryBitrateVideo() > 0)
											bitrateVideoValue = playlistEntry.getEntryBitrateVideo()+"";
										
										// Convert the playlist start to the time scale of the stream store
										if (playlistRequestMBR != null)
										{
											// The playlist start is converted into this store's
											// time scale before calcBitrate uses it. If conversion
											// yields null, the value from the previous entry, or
											// 0, is used.
											DvrPlaylistRequest tmpPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequestMBR);
											if (tmpPlaylistRequest != null)
												mbrTimeScale = tmpPlaylistRequest.getPlaylistStart();
										}
										
										// Use the SMIL bitrate or the video bitrate calculated from the stream store
										String resolvedBitrate = (useSMILBitrates)?bitrateVideoValue:super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, IVHost.CONTENTTYPE_VIDEO, mbrTimeScale)+"";
										
										if (!bitratesRemaped.containsValue(resolvedBitrate))
											bitratesRemaped.put(bitrateKey,resolvedBitrate);
										else
										{
											uniqueBitrates = false;
											continue;
										}
									}
									if (uniqueBitrates)
										livePlaylist.remapBitrates(bitratesRemaped);
									
									// The negated SMIL flag is passed in, so the adapter knows
									// whether the bitrates were computed from the stores rather
									// than taken from the SMIL.
									playlistStr = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryParams, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrates, livePlaylist, playlistRequestMBR, playlistAlignment);
									if (httpSession != null)
									{
										// Adding the playlist's stream names lets later fragment
										// requests for any of them pass the stream domain check;
										// repeater streams are also locked against this session.
										List<String> streamNames = livePlaylist.getStreamNames();
										httpSession.addStreamDomainStrs(streamNames);
										if (isRepeater)
										{
											httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
										}
									}
								}
							}
							else
							{
								// Single-stream DVR: the manifest is the adapter's absolute
								// playlist; empty or null bytes give 404.
								IDvrStreamStore dvrStreamStore = null;
								resolvedStreamName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, resolvedStreamName, true);
								if (dvrStreamManager == null)
									return;
								
								String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedStreamName);
								dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
									return;
								
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext,dvrStreamStore, queryParams);
								
								byte[] playlistAbsoluteBytes = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, playlistRequest);
								if (ArrayUtils.isEmpty(playlistAbsoluteBytes))
									return;
								playlistStr = new String(playlistAbsoluteBytes);
							}
						}
						else
						{
							// Live multi-bitrate manifest assembled from XML pieces held by each
							// entry's packetizer. A first pass remaps bitrates and picks the audio
							// source entry; a second pass builds the quality levels.
							if (isSmoothStreamSource)
							{
								if (livePlaylist != null)
								{
									// Build the XML header block
									String XMLSmoothStreamingMedia = "";
									String XMLStreamIndexVideo = "", XMLQualityLevelsVideo = "", XMLSamplesVideo = "";
									boolean XMLIsAudio = false, XMLIsVideo = false, XMLisData = false, XMLisProtection = false;
									String XMLStreamIndexAudio = "", XMLQualityLevelsAudio = "", XMLSamplesAudio = "";
									String XMLData = "", XMLProtection = "";					
									
									// Get valid streams
									MediaStreamMap streams = appInstance.getStreams();
									// The audio source is the entry whose resolved name equals the
									// playlist's audio stream name; without a match, the first
									// entry with a packetizer is used.
									String liveStreamNameAudio = null;
									String playlistStreamNameAudio = livePlaylist.getAudioStreamName();
									String liveStreamNameAudioFirst = null;
									
									// Resolve bitrates
									Map<String, String> bitratesRemaped = new HashMap<String, String>();
									boolean uniqueBitrates = true;
									boolean useSMILBitrates = appContextSS.isSmoothStreamingUseSMILBitrates();
									for(String bitrateKey : livePlaylist.getBitrates())
									{
										// Get the bitrate
										SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
										HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
										if (verifyEntry.resolvedName == null)
											break;
										
										// Live packetizer for this entry
										ILiveStreamPacketizer verifyLivePacketizer = streams.getLiveStreamPacketizer(verifyEntry.resolvedName, super.liveStreamPacketizer, false);
										if (verifyLivePacketizer == null)
											continue;
										LiveStreamPacketizerSmoothStreaming livePacketizerSmoothStreamer = (LiveStreamPacketizerSmoothStreaming)verifyLivePacketizer;
										
										// Save the first stream name
										if (liveStreamNameAudioFirst == null)
											liveStreamNameAudioFirst = verifyEntry.resolvedName;
										
										// Save the audio stream name
										if (verifyEntry.resolvedName.equals(playlistStreamNameAudio))
											liveStreamNameAudio = verifyEntry.resolvedName;
										
										// Save the re-mapped bitrate value
										String bitrateVideoValue = bitrateKey;
										if (playlistEntry.getEntryBitrateVideo() > 0)
											bitrateVideoValue = playlistEntry.getEntryBitrateVideo()+"";
										
										// Without SMIL bitrates, the packetizer's measured video
										// bitrate is used; duplicates are handled as in the DVR
										// remap.
										String resolvedBitrate = (useSMILBitrates)?bitrateVideoValue:livePacketizerSmoothStreamer.getVideoBitrate()+"";
										
										if (!bitratesRemaped.containsValue(resolvedBitrate))
											bitratesRemaped.put(bitrateKey,resolvedBitrate);
										else
										{
											uniqueBitrates = false;
											continue;
										}
									}
									if (uniqueBitrates)
										livePlaylist.remapBitrates(bitratesRemaped);
									
									// No audio stream name was found
									if (liveStreamNameAudio == null)
										liveStreamNameAudio = liveStreamNameAudioFirst;
									
									// Counts the video quality levels written. Each level gets the
									// current index, and the final count goes into the video
									// stream index block. Example: three entries give levels 0, 1
									// and 2, and 3 is written into the block.
									int streamIndex = 0;
									// The second pass reads getBitrates() again after any remap
									// and uses these keys as the bitrate values in the quality
									// levels.
									Iterator<String> bitrateIterator = livePlaylist.getBitrates().iterator();
									while(bitrateIterator.hasNext())
									{
										// Get the bitrate
										String bitrateKey = bitrateIterator.next();
										SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
										HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
										if (verifyEntry.resolvedName == null)
											break;
										
										// Live packetizer for this entry
										ILiveStreamPacketizer verifyLivePacketizer = streams.getLiveStreamPacketizer(verifyEntry.resolvedName, super.liveStreamPacketizer, false);
										if (verifyLivePacketizer == null)
											continue;
										LiveStreamPacketizerSmoothStreaming livePacketizerSmoothStreamer = (LiveStreamPacketizerSmoothStreaming)verifyLivePacketizer;
										
										String XMLQualityLevelVideoEach = livePacketizerSmoothStreamer.getXMLQualityLevelVideo();
										XMLQualityLevelVideoEach = XMLQualityLevelVideoEach.replace(Base64.valueOf("", 39 * 35), bitrateKey);
										XMLQualityLevelVideoEach = XMLQualityLevelVideoEach.replace(FileChunk.getChars(29 * 39, ""),Base64.valueOf("", 38 - 56)+streamIndex+"");
										streamIndex++;
										
										// Only the audio source entry supplies the header, the
										// audio and video index blocks, samples, data, protection
										// and the media flags; other entries add only their video
										// quality level.
										if (verifyEntry.resolvedName.equals(liveStreamNameAudio))
										{
											XMLIsVideo = livePacketizerSmoothStreamer.isXMLIsVideo();
											XMLIsAudio = livePacketizerSmoothStreamer.isXMLIsAudio();
											XMLisData = livePacketizerSmoothStreamer.isXMLIsData();
											XMLisProtection = livePacketizerSmoothStreamer.isXMLIsProtection();
											String XMLQualityLevelsAudioEach = livePacketizerSmoothStreamer.getXMLQualityLevelAudio();
											int streamAudioBitrate = livePacketizerSmoothStreamer.getAudioBitrate();
											
											String resolvedBitrate = streamAudioBitrate+"";
											
											// The audio bitrate is the packetizer's measured value
											// unless SMIL mode is on and the playlist gives one.
											// The playlist's entry audio bitrate above 0 is
											// preferred over its string audio bitrate.
											String audioBitrate = null;
											if (livePlaylist.getEntryBitrateAudio() > 0)
												audioBitrate = livePlaylist.getEntryBitrateAudio()+"";
											else if (livePlaylist.getAudioBitrate() != null)
												audioBitrate = livePlaylist.getAudioBitrate();
											if ((useSMILBitrates) && (audioBitrate != null))
												resolvedBitrate = audioBitrate;
											XMLQualityLevelsAudioEach = XMLQualityLevelsAudioEach.replace(Base64.valueOf("", 487 / 151), resolvedBitrate);
											
											// Pick up the XML header block
											XMLSmoothStreamingMedia = livePacketizerSmoothStreamer.getXMLSmoothStreamingMedia();
											XMLStreamIndexVideo =  livePacketizerSmoothStreamer.getXMLStreamIndexVideo();
											XMLQualityLevelsVideo += XMLQualityLevelVideoEach;
											XMLSamplesVideo = livePacketizerSmoothStreamer.getXMLSamplesVideo();
											XMLStreamIndexAudio = livePacketizerSmoothStreamer.getXMLStreamIndexAudio();
											XMLQualityLevelsAudio = XMLQualityLevelsAudioEach;
											XMLSamplesAudio = livePacketizerSmoothStreamer.getXMLSamplesAudio();
											XMLData = livePacketizerSmoothStreamer.getXMLData();
											XMLProtection = livePacketizerSmoothStreamer.getXMLProtection();
										}
										else
											XMLQualityLevelsVideo += XMLQualityLevelVideoEach;
									}
									
									// Order: prefix, media header, audio block, video block, data,
									// protection, closing. If no entry matched the audio source,
									// every flag stays false and only the outer wrapper is
									// written.
									StringBuffer playlistBuffer = new StringBuffer();
									playlistBuffer.append(FileChunk.getChars(109 + 87, ""));
									 playlistBuffer.append(XMLSmoothStreamingMedia);
									if (XMLIsAudio)
									{
										playlistBuffer.append(XMLStreamIndexAudio);
										 playlistBuffer.append(XMLQualityLevelsAudio);
										 playlistBuffer.append(XMLSamplesAudio);
										playlistBuffer.append(Base64.valueOf("", 42 + 20));
									}
									if (XMLIsVideo)
									{
										playlistBuffer.append(XMLStreamIndexVideo.replace(Base64.valueOf("", 25 * 21), streamIndex+""));
										 playlistBuffer.append(XMLQualityLevelsVideo);
										 playlistBuffer.append(XMLSamplesVideo);
										playlistBuffer.append(Base64.valueOf("", 846 / 183));
									}
									if (XMLisData)
										playlistBuffer.append(XMLData);
									if (XMLisProtection)
										playlistBuffer.append(XMLProtection);
									playlistBuffer.append(Base64.valueOf("", -58 - 51));
									playlistStr = playlistBuffer.toString();
								}
								
								// livePlaylist cannot be null here, since the live preflight
								// returned when parsing failed.
								if (httpSession != null)
								{
									List<String> streamNames = livePlaylist.getStreamNames();
									httpSession.addStreamDomainStrs(streamNames);
									if (isRepeater)
									{
										httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
									}
								}
							}
							else
							{
								// Single live stream: the packetizer's ISMC template with its
								// video and audio bitrates filled in.
								if (liveStreamPacketizer == null)
									return;
								
								String XMLISMc = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
								int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
								int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
								
								playlistStr = XMLISMc.replace(Base64.valueOf("", 9 * 47), videoBitrate+"").replace(Base64.valueOf("", 707 / 188), audioBitrate+"");
							}
						}
					}
					else
					{
						// Get/Create the session index
						IHTTPStreamerSmoothStreamerIndex fileIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
						if (fileIndex == null)
							return;
						
						httpSession.addStreamDomainStrs(fileIndex.getStreamNames());
						playlistStr = fileIndex.getPlaylistStr();
					}

					httpSession.touch(now);

					// Post process the playlist
					if (findReplaceWildcards)
					{
						// Fills each template placeholder in turn: the two override parameter
						// names and two forms of the query string, one with a trailing separator
						// and one without.
						queryString = queryString.replace("", FileChunk.getChars(239 / 51, ""));

						playlistStr = playlistStr.replace(FileChunk.getChars(100 - 29, ""), playStartQueryParameter);
						playlistStr = playlistStr.replace(Base64.valueOf("", 57 * 5), playDurationQueryParameter);
						playlistStr = playlistStr.replace(FileChunk.getChars(763 / 130, ""), ((queryString.length() > 0) ? (""+queryString) : ""));
						playlistStr = playlistStr.replace(Base64.valueOf("", -28 - -13), ((queryString.length() > 0) ? (""+queryString+FileChunk.getChars(18 - -25, "")) : ""));
						
						// With HTTP origin on, the session-id placeholder is removed; otherwise it
						// is replaced with this session's id.
						if (isHTTPOriginOn)
							playlistStr = playlistStr.replace(FileChunk.getChars(19 * 55, ""), "");
						else
							playlistStr = playlistStr.replace(Base64.valueOf("", 7 + 30), httpSession.getSessionId());
					}
					if (doDebug)
						System.out.println(FileChunk.getChars(519 / 78, "")+playlistStr);

					// Set extra http headers
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(resp);

					// Cache headers come from appContextSS, which is why this handler needs a
					// Smooth Streaming context.
					resp.setHeader(FileChunk.getChars(38 + 120, ""), "");
					resp.setHeader(FileChunk.getChars(111 - 62, ""), appContextSS.getCacheControlPlaylist());
					resp.setHeader(Base64.valueOf("", 23 * 11), appContextSS.getCacheControlPlaylist());
					resp.setHeader(Base64.valueOf("", 43 - 1), getHTTPDate());

					// Encoded with the platform default charset; the session's outgoing counter
					// gets body plus header size as one message.
					byte[] playlistBytes = playlistStr.getBytes();
					resp.getOutputStream().write(playlistBytes);
					handled = true;

					httpSession.touch(now);

					if (playlistBytes != null)
					{
						if (httpSession != null)
							httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length+resp.getHeaderSize(), 1);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(1240 / 240, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit path: an unhandled request is parked for replay when retry is
			// set, and answered 404 otherwise.
			if (!handled)
			{
				if (retry)
					sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				else
					resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Prints the debug report every second forever. An exception is printed and the inner loop
	 * restarts, so the thread never ends. run() calls parent, which must be assigned before
	 * start().
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer parent;
		
		@Override
		public void run()
		{
			System.out.println(FileChunk.getChars(706 / 129, ""));
			while(true)
			{
				try
				{
					while(true)
					{
						parent.dumpDebugRequests();
						Thread.sleep(1000);
					}
				}
				catch(Exception e)
				{
					System.out.println(FileChunk.getChars(850 / 163, "")+e.toString());
				}
			}
		}
	}

	/**
	 * One outstanding fragment request: its fragment type and its start timecode as text.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Outstanding fragment requests of one client session, keyed by text.
	 */
	class DebugSession
	{
		Map<String,DebugRequest> requests = new HashMap<String,DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Serves one audio or video fragment. The URL gives the fragment id, and the session is looked
	 * up by the id it carries. After validation, bytes come from the DVR store, the file index or
	 * a live packetizer, depending on mode. If nothing is available yet, the request is parked and
	 * replayed by service().
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false, retry = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(27 * 41, ""));

		try
		{
			// Get the full request url and unescape any escaped chars
			String requestURL = req.getHeader(Base64.valueOf("", 31 - 17));
			if (requestURL != null)
			{
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);

				SmoothStreamingURL url = new SmoothStreamingURL(requestURL, true);
				
				// Get the application name, the application instance name, the stream name, and the query string
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
	
				// Get the application context and IApplicationInstance
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.valueOf("", 1045 / 243)+requestURL+Base64.valueOf("", 63 * 37)+appName+""+appInstanceName);
					return;
				}
				
				// Save the http application context if it is a Smooth Streaming application context
				HTTPStreamerApplicationContextSmoothStreamer appContextSS = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appContext:null;
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				
				// Flags
				boolean isLive = isLive(appInstance), isRepeater = isRepeater(appInstance), isDvr = isDvr(appInstance, queryParams);
				
				String dvrStreamId = determineDvrId(isDvr,isRepeater);
				
				// Extract the SmoothStreamerFragmentId information
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(requestURL);
				if (fragmentId == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.valueOf("", 3 * 49)+requestURL+"");
					return;
				}
				
				// Debug stuff
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				// Debug bookkeeping runs only when the map exists: it finds or creates entries
				// under the map lock, and they are removed after a successful write.
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
					}
				}

				// The session id comes from the fragment request
				String sessionId = fragmentId.getSessionId();
				
				// Check for HTTP origin license
				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				if (isHTTPOriginOn)
				{
					// License check code
					// Check to make sure we have an HTTP Origin license
					if ((super.lastHTTPOriginLicenseCheck < 0) || ((now - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = now;
						try
						{
							// sinfo check
							String sinfoS = (String)MediaStreamBase.sinfo.get("");
							BigInteger sinfoBI = (BigInteger)MediaStreamBase.sinfo.get("");
							String sinfoSD = RTMPRequestAdapter.fS(sinfoBI.toByteArray(), sinfoS);
							

							if ((sinfoSD.indexOf(Base64.valueOf("", 669 / 147)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (sinfoSD.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(7 * 27, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, now);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean needSessionNotify = httpSessionResp.didCreate;
				
				// The phantom helper passes the real session when there is one, so name resolution
				// sees that session's state.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					return;					
				
				// Populate the IHTTPStreamerSession
				if (needSessionNotify)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance,dvrStreamId));
				}
				
				PacketFragmentList fragments = null;
				if (httpSession != null)
				{
					// perform authentication
					boolean isValidated = false, isActive = false;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid validResp = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(8 + 109, ""), httpSession, req.getRemoteAddr(), now, isDvr, isLive);
						isValidated = validResp.isValidated;
						isActive = validResp.isActive;
						httpSession.getSessionType();
						sessionInfo.addHTTPSession(httpSession);
					}

					// Session validation
					if(!isValidated)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.valueOf("", 607 / 131)+requestURL+Base64.valueOf("", -38 - -14));
						resp.setResponseCode(403);
						handled = true;
						return;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						handled = true;
						return;
					}
					else if (needSessionNotify)
					{
						notifySessionCreate(httpSession, appInstance);
					}

					if (!httpSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						handled = true;
						return;
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(thisClass).info(Base64.valueOf("", 109 + 22)+requestURL+Base64.valueOf("", 63 * 19)+httpSession.getSessionId()+Base64.valueOf("", 13 * 45)+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						handled = true;
						return;
					}
					else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
					{
						resp.setResponseCode(403);
						handled = true;
						return;
					}

					// Defaults come from the session; get() leaves the parameters in queryParams,
					// which is not re-emitted on this path.
					long playStart = (httpSession == null) ? 0 : httpSession.getPlayStart();
					long playDuration = (httpSession == null) ? -1 : httpSession.getPlayDuration();
					
					// Override play start and duration from the query string
					String playStartStr = queryParams.get(playStartQueryParameter);
					if (playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(playStartStr);
						}
						catch(Exception e) {}
					}

					String playDurationStr = queryParams.get(playDurationQueryParameter);
					if (playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(playDurationStr);
						}
						catch(Exception e) {}
					}

					// DVR. Only video and audio fragments are served; other types return and get
					// 404.
					if (isDvr)
					{
						SmoothStreamingLivePlaylist livePlaylist = null;
						
						// Is the content type a Smooth Streaming source
						int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						boolean isSmoothStreamSource =  (contentType == 2);
						
						// Only video (9) and audio (8) fragments are served
						if ((fragmentId.getFragmentType() == IVHost.CONTENTTYPE_VIDEO) || (fragmentId.getFragmentType() == IVHost.CONTENTTYPE_AUDIO))
						{
							// The time code is stored in hundred nanosecond units and we need it in milliseconds
							// 1 millisecond equals 10,000 hundred-nanosecond units
							long startTimecode = fragmentId.getStartTimecode();
							// Integer division truncates: a timecode of 123456789 becomes 12345
							// ms.
							long targetTime = startTimecode/10000;

							String dvrStreamVersion = null;
							// Single-stream DVR: the fragment is found by time in the stream's
							// store; a missing manager or store is logged and answered 404.
							if (!isSmoothStreamSource)
							{
								if (isRepeater)
									startDvrRepeat(appContextSS, streamNameParts.repeaterName);
								
								String dvrStreamName = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, dvrStreamName, true);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.getChars(-30 - -11, ""),Base64.valueOf("", 43 * 35),requestURL,dvrStreamName));
									return;
								}
								
								dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.getChars(7 * 9, ""),FileChunk.getChars(44 - 11, ""),requestURL,dvrStreamVersion));
									return;
								}
								
								fragments = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentId.getFragmentType(), targetTime);
							}
							else
							{
								if (livePlaylist == null)
								{
									// Uses the playlist the manifest stored on the session.
									// Without one the fragment cannot be mapped to a stream, and
									// the request gets 404 rather than a retry.
									livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
									if (livePlaylist == null)
										return;
								}
								
								// Audio is taken from the first playlist entry
								if (fragmentId.getFragmentType() == IVHost.CONTENTTYPE_AUDIO)
								{
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);
									HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
									if (verifyEntry.resolvedName == null)
										return;
									
									// If repeater then start the repeat otherwise move along
									if (isRepeater)
										startDvrRepeat(appContextSS, verifyEntry.repeaterName);
									
									String dvrStreamName = verifyEntry.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, dvrStreamName, true);
									if (dvrStreamManager == null)
										return;
									
									dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
										return;
									
									IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
									// If there is alignment information then use the playlist index for a dvr store query
									if (playlistAlignment != null)
									{
										long timecodePlaylistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentId.getFragmentType(), targetTime, playlistAlignment);
										fragments = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentId.getFragmentType(), timecodePlaylistIndex, playlistAlignment);
									}
									else
										fragments = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentId.getFragmentType(), targetTime);
								}
								// Lookup the bitrate and the dvr stream store.
								else if (fragmentId.getFragmentType() == IVHost.CONTENTTYPE_VIDEO)
								{
									// The requested bitrate picks the entry; an unknown bitrate
									// falls back to entry 0.
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fragmentId.getBitrate()+"");
									if (playlistEntry == null)
										playlistEntry = livePlaylist.get(0);

									HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
									if (verifyEntry.resolvedName == null)
										return;
									
									// If repeater then start the repeat otherwise move along
									if (isRepeater)
										startDvrRepeat(appContextSS, verifyEntry.repeaterName);
									
									String dvrStreamName = verifyEntry.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, dvrStreamName, true);
									if (dvrStreamManager == null)
										return;
									
									dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
										return;
									
									IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
									// If there is alignment information then use the playlist index for a dvr store query
									if (playlistAlignment != null)
									{
										long timecodePlaylistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentId.getFragmentType(), targetTime, playlistAlignment);
										fragments = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentId.getFragmentType(), timecodePlaylistIndex, playlistAlignment);
									}
									else
										fragments = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentId.getFragmentType(), targetTime);
									
									// Fall back to the first playlist entry
									if ((fragments == null) && (playlistEntry.getIndex() > 0))
									{
										playlistEntry = livePlaylist.get(0);
										
										verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
										if (verifyEntry.resolvedName == null)
											return;
										
										dvrStreamName = verifyEntry.resolvedName;
										dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamId, dvrStreamName, true);
										if (dvrStreamManager == null)
											return;
										
										dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
										dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
											return;
										
										playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										// If there is alignment information then use the playlist index for a dvr store query
										if (playlistAlignment != null)
										{
											long timecodePlaylistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentId.getFragmentType(), targetTime, playlistAlignment);
											fragments = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentId.getFragmentType(), timecodePlaylistIndex, playlistAlignment);
										}
										else
											fragments = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentId.getFragmentType(), targetTime);
									}
								}
							}
						}
						else
							return;
					}
					else if	(!isLive)
					{
						// Get/Create the session index
						IHTTPStreamerSmoothStreamerIndex fileIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
						if (fileIndex == null)
							return;
						
						// Get the packet and save it in the buffers list
						fragments = fileIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
						
						((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, fragments);
					}
					else 
					{
						// Is the content type a Smooth Streaming source
						int contentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						boolean isSmoothStreamSource =  (contentType == 2);
						
						// Get valid streams
						MediaStreamMap streams = appInstance.getStreams();
						
						// Alignment tolerance
						int keyFrameAlignmentTolerance = appContextSS.getKeyFrameAlignmentTolerance();

						// Process
						if (isSmoothStreamSource)
						{							
							// Same entry selection as the DVR case: audio from entry 0, video by
							// bitrate with a fallback to entry 0; this time the packets come from
							// live packetizers.
							SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
							if (livePlaylist == null)
								return;
							
							// Lookup the bitrate and the live packetizer.
							if (fragmentId.getFragmentType() == IVHost.CONTENTTYPE_AUDIO)
							{
								// Audio is taken from the first playlist entry
								SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);
								HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
								if (verifyEntry.resolvedName == null)
									return;
								
								ILiveStreamPacketizer verifyLivePacketizer = streams.getLiveStreamPacketizer(verifyEntry.resolvedName, super.liveStreamPacketizer, false);
								if (verifyLivePacketizer == null)
									return;

								// Get the packet and save it in the buffers list
								fragments = ((LiveStreamPacketizerSmoothStreaming)verifyLivePacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
							}
							else if (fragmentId.getFragmentType() == IVHost.CONTENTTYPE_VIDEO)
							{
								// Lookup the bitrate and the live packetizer.
								SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fragmentId.getBitrate()+"");
								if (playlistEntry == null)
									playlistEntry = livePlaylist.get(0);
								
								HTTPStreamerStreamNameParts verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
								if (verifyEntry.resolvedName == null)
									return;
								
								ILiveStreamPacketizer liveStreamPacketizerSS = streams.getLiveStreamPacketizer(verifyEntry.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizerSS == null)
									return;
								
								fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerSS).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
								
								// Fall back to the first playlist entry
								if ((fragments == null) && (playlistEntry.getIndex() > 0))
								{
									playlistEntry = livePlaylist.get(0);
									
									verifyEntry = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, playlistEntry.getStreamName());
									if (verifyEntry.resolvedName == null)
										return;

									liveStreamPacketizerSS = streams.getLiveStreamPacketizer(verifyEntry.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizerSS == null)
										return;
									
									fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerSS).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
								}
							}
						}
						// MediaStreamSource packetizer
						else
						{
							// Get the live packetizer
							ILiveStreamPacketizer liveStreamPacketizerSS = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizerSS == null)
							{
								WMSLoggerFactory.getLogger(thisClass).warn(Base64.valueOf("", 834 / 228)+requestURL+FileChunk.getChars(-57 - -27, "")+super.liveStreamPacketizer);
								return;
							}

							// Get the packet and save it in the buffers list
							if (fragmentId.getFragmentType() == IVHost.CONTENTTYPE_VIDEO)
								fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerSS).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
							else if (fragmentId.getFragmentType() == IVHost.CONTENTTYPE_AUDIO)
								fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerSS).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
						}
						
						((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, fragments);
					}

					// Was any data retrieved. If not then retry later
					if (fragments == null)
					{
						if (doDebug)
							System.out.println(Base64.valueOf("", 29 - 10)+requestURL+"");
						retry = true;
						return;
					}
					
					// The play event is logged once per session, on its first successful fragment.
					if (!httpSession.checkAndSetPlayLogged())
					{
						WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), Base64.valueOf("", -35 - -52), "", 200, httpSession.getStreamName());
					}
					
					// Set extra http headers
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(resp);

					resp.setHeader(Base64.valueOf("", 7 * 21), "");
					resp.setHeader(Base64.valueOf("", 47 * 5), appContextSS.getCacheControlMediaChunk());
					resp.setHeader(Base64.valueOf("", 1 + 106), appContextSS.getCacheControlMediaChunk());
					resp.setHeader(Base64.valueOf("", 41 * 47), getHTTPDate());
					
					// Ready to write
					OutputStream output = resp.getOutputStream();
					// When the output stream supports it, buffers are written through
					// IFasterByteArrayWriteReference; otherwise plain OutputStream.write is used.
					IFasterByteArrayWriteReference iPacketOutputStream = null;
					if (output instanceof IFasterByteArrayWriteReference)
						iPacketOutputStream = (IFasterByteArrayWriteReference)output;
					
					// Write the fragments
					int totalCount = 0;
					List<IPacketFragment> buffers = (List<IPacketFragment>)(List)fragments.getFragments();
					for(IPacketFragment buf : buffers)
					{
						if (iPacketOutputStream != null)
							iPacketOutputStream.write(buf.getBuffer(), buf.getOffset(), buf.getLen(), true);
						else
							output.write(buf.getBuffer(), buf.getOffset(), buf.getLen());
						// The byte total feeds both the stream's counter and the session counter;
						// the session counter also includes the header size.
						totalCount += buf.getLen();
					}
					
					if (httpSession != null)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
							stream.getMediaIOPerformance().incrementMessagesOut(totalCount, 1);
						httpSession.getIOPerformanceCounter().incrementMessagesOut(totalCount+resp.getHeaderSize(), 1);
					}

					if (doDebug)
						System.out.println(FileChunk.getChars(-26 - -27, "")+requestURL+FileChunk.getChars(35 * 13, "")+totalCount);
					
					handled = true;
					
					// Remove the debug request
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							if (debugRequest != null)
								debugSession.requests.remove(fragmentId.getStartTimecode()+"");
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(52 + 116, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!handled)
			{
				if (retry)
					sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				else
					resp.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves one data fragment, only for live, non-DVR applications. Other modes reach no branch,
	 * stay unhandled and get 404. Session lookup and validation follow onISMVData.
	 */
	public void onISMDData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false, retry = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 41 * 29));

		try
		{
			// Get the full request url and unescape any escaped chars
			String requestURL = req.getHeader(Base64.valueOf("", 29 + 18));
			if (requestURL != null)
			{
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);

				SmoothStreamingURL url = new SmoothStreamingURL(requestURL, true);
				
				// Get the application name, the application instance name, the stream name, and the query string
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
	
				// Get the application context and IApplicationInstance
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(90 - 75, "")+requestURL+FileChunk.getChars(-1 - 50, "")+appName+""+appInstanceName);
					return;
				}
				
				// Save the http application context if it is a Smooth Streaming application context
				HTTPStreamerApplicationContextSmoothStreamer appContextSS = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appContext:null;
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);

				// Flags
				boolean isLive = isLive(appInstance), isRepeater = isRepeater(appInstance), isDvr = isDvr(appInstance, queryParams);
				
				String dvrStreamId = determineDvrId(isDvr,isRepeater);

				// Extract the SmoothStreamerFragmentId information
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(requestURL);
				if (fragmentId == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(43 - -63, "")+requestURL+"");
					return;
				}

				// Debug stuff
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				if (debugSessions != null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
					}
				}

				// The session id comes from the fragment request
				String sessionId = fragmentId.getSessionId();
				
				// Check for HTTP origin license
				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				if (isHTTPOriginOn)
				{
					// License check code
					// Check to make sure we have an HTTP Origin license
					if ((super.lastHTTPOriginLicenseCheck < 0) || ((now - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = now;
						try
						{
							// sinfo check
							String sinfoS = (String)MediaStreamBase.sinfo.get("");
							BigInteger sinfoBI = (BigInteger)MediaStreamBase.sinfo.get("");
							String sinfoSD = RTMPRequestAdapter.fS(sinfoBI.toByteArray(), sinfoS);
							

							if ((sinfoSD.indexOf(Base64.valueOf("", 195 / 41)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (sinfoSD.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(52 + 60, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, now);
				IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
				boolean needSessionNotify = httpSessionResp.didCreate;
				
				// Names are resolved with the real session when one exists, as in onISMVData.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName == null)
					return;					
				
				// populate the IHTTPStreamerSession
				if (needSessionNotify)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
					if (isDvr)
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance,dvrStreamId));
				}
				
				if (httpSession != null)
				{
					// perform authentication
					boolean isValidated = false, isActive = false;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid validResp = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.getChars(-28 - 13, ""), httpSession, req.getRemoteAddr(), now, isDvr, isLive);
						isValidated = validResp.isValidated;
						isActive = validResp.isActive;
						httpSession.getSessionType();
						sessionInfo.addHTTPSession(httpSession);
					}

					// Session validation
					if(!isValidated)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.valueOf("", 31 * 57)+requestURL+FileChunk.getChars(-40 + 71, ""));
						resp.setResponseCode(403);
						handled = true;
						return;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						handled = true;
						return;
					}
					else if (needSessionNotify)
						notifySessionCreate(httpSession, appInstance);

					if (!httpSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						handled = true;
						return;
					}
					else if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(thisClass).info(Base64.valueOf("", 5 * 49)+requestURL+Base64.valueOf("", -33 - 44)+httpSession.getSessionId()+Base64.valueOf("", 55 - -52)+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						handled = true;
						return;
					}
					else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
					{
						resp.setResponseCode(403);
						handled = true;
						return;
					}
					
					// Data fragments are only served from live packetizers
					if	(!isDvr && isLive)
					{
						// MediaStreamSource packetizer
						ILiveStreamPacketizer liveStreamPacketizerSS = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizerSS == null)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(Base64.valueOf("", 61 * 9)+requestURL+FileChunk.getChars(26 - 52, "")+super.liveStreamPacketizer);
							return;
						}
						
						// Get the data packet
						byte[] data = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerSS).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
						// No data for this timecode yet, so the request is parked for replay like
						// a missing media fragment.
						if (data == null)
						{
							if (doDebug)
								System.out.println(Base64.valueOf("", 58 - 54)+requestURL+"");
							retry = true;
							return;
						}
						
						if (!httpSession.checkAndSetPlayLogged())
						{
							WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), FileChunk.getChars(112 + 94, ""), "", 200, httpSession.getStreamName());
						}
						
						// Set extra http headers
						if (httpSession != null)
							httpSession.addUserHTTPHeaders(resp);
						
						if (!httpSession.checkAndSetPlayLogged())
						{
							WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), Base64.valueOf("", 27 * 49), "", 200, httpSession.getStreamName());
						}
	
						// Set extra http headers
						if (httpSession != null)
							httpSession.addUserHTTPHeaders(resp);

						resp.setHeader(FileChunk.getChars(51 * 55, ""), "");
						// Cache headers use the data chunk settings from appContextSS, so a Smooth
						// Streaming context is needed.
						resp.setHeader(FileChunk.getChars(53 * 13, ""), appContextSS.getCacheControlDataChunk());
						resp.setHeader(Base64.valueOf("", 68 - 57), appContextSS.getCacheControlDataChunk());
						resp.setHeader(FileChunk.getChars(467 / 98, ""), getHTTPDate());
						resp.getOutputStream().write(data);
						handled = true;

						if (doDebug)
							System.out.println(Base64.valueOf("", 854 / 158)+requestURL+Base64.valueOf("", 832 / 157)+data.length);						
						
						handled = true;
						
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								if (debugRequest != null)
									debugSession.requests.remove(fragmentId.getStartTimecode()+"");
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.valueOf("", 31 * 7)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!handled)
			{
				if (retry)
					sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				else
					resp.setResponseCode(404);
			}
		}
	}

	/**
	 * Handles a chunked publish message. When a header is present, the URL is cut at a fixed
	 * marker, the app is found and the request authenticated. An authentication failure sets fixed
	 * headers and returns. Then the body after the header is copied out, and 200 is answered when
	 * it ends with the chunked-encoding terminator "0\r\n\r\n".
	 */
	public void onPublishChunked(long now,IoSession session,IVHost vhost,RtmpRequestMessage msg,RtmpResponseMessage resp){
		System.out.println(FileChunk.getChars(47 * 45, ""));
		int bodyLen = msg.getContentLength();
		int headerLen = msg.getHeaderLength();
		// The message buffer holds header and body together; the body starts at offset headerLen.
		ByteBuffer body = msg.getBody();
		
		if (headerLen > 0) {
		    HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(msg);
			String header = httpRequest.getHeader(Base64.valueOf("", -67 + 125));
			
			if (header != null)
			{
				System.out.println(FileChunk.getChars(94 - 80, "")+header);
				
				String requestURL = header;
				// Requires the marker in the URL; without it, indexOf gives -1, substring throws,
				// and serviceMsg catches it.
				String sURL = requestURL.substring(0,requestURL.toLowerCase().indexOf(FileChunk.getChars(-1 - -41, "")));
				SmoothStreamingURL url = new SmoothStreamingURL(sURL, false);
				
				// Get the application name and the application instance name
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				url.getStreamName();
				HTTPUtils.splitQueryStr(url.getQueryStr());
				
				System.out.println(FileChunk.getChars(891 / 252, "")+appName+""+appInstanceName);
	
				// Get the application context and IApplicationInstance
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.valueOf("", 114 - 49)+header+FileChunk.getChars(38 - -9, "")+appName+""+appInstanceName);
				}
				else
				{
					// Save the http application context if it is a Smooth Streaming application context
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appContext:null;
					
					setThreadContext(appContext.getAppInstance());
					
					// Authenticate
					IAuthenticate authHandler = appContextSS.getAuthenticateHandler();
					if (authHandler != null)
					{
						HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(resp);
						if (!((IAuthenticateHTTPProvider)authHandler).authenticateHTTPProvider(vhost, httpRequest, httpResponse))
						{
							resp.setHeader(FileChunk.getChars(15 * 5, ""),"");
							resp.setHeader(FileChunk.getChars(31 * 61, ""),"");
							resp.setHeader(Base64.valueOf("", 53 * 37),getHTTPDate());
							// On an authentication failure two headers are removed and the method
							// returns without copying the body.
							resp.removeHeader(FileChunk.getChars(33 - 2, ""));
							resp.removeHeader(Base64.valueOf("", 1 + 112));
							return;
						}
					}
				}
			}
		}
	
		if (bodyLen > 0) {
			byte[] buf = new byte[bodyLen];
			// Copies exactly bodyLen bytes starting after the header; a buffer holding fewer bytes
			// makes get() throw BufferUnderflowException.
			body.position(headerLen);
			body.get(buf);
			
			System.out.println(FileChunk.getChars(106 - 30, "")+buf.length);
			// Example: a body ending in the bytes '0','\r','\n','\r','\n' is the final chunk and
			// gets 200. Any other ending sets no response code here, and only the length is
			// printed.
			if (buf.length >= 5 && buf[buf.length-5] == '0' && buf[buf.length-4] == '\r' && buf[buf.length-3] == '\n' &&
				buf[buf.length-2] == '\r' && buf[buf.length-1] == '\n')
			{
				resp.setResponseCode(200);
				resp.setHeader(Base64.valueOf("", 42 + 14),"");
				resp.setHeader(Base64.valueOf("", 232 / 66),"");
				resp.setHeader(FileChunk.getChars(586 / 99, ""),getHTTPDate());
				resp.removeHeader(FileChunk.getChars(1706 / 253, ""));
				resp.removeHeader(FileChunk.getChars(60 - -6, ""));
				resp.removeHeader(Base64.valueOf("", 1112 / 223));
				System.out.println(Base64.valueOf("", 61 + 60));
			}
		}
	}

	/**
	 * Handles a non-chunked publish request. It prints the header and body bytes, cuts the URL at
	 * a fixed marker and finds the app. For one suffix it authenticates and answers 200; for
	 * another it answers 404 explicitly. retry is never set, so any other request gets 404 from
	 * the finally block.
	 */
	public void onPublish(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false, retry = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1178 / 252, ""));
		
		System.out.println(FileChunk.getChars(43 * 11, ""));
		
		byte[] headerBytes = req.getHeaderBytes();
		if (headerBytes != null)
			System.out.println(Base64.valueOf("", 92 - 78)+headerBytes.length+Base64.valueOf("", 73 + 16)+DebugUtils.formatBytes(headerBytes));
		byte[] msgBytes = req.getMsgBytes();
		if (msgBytes != null)
			System.out.println(FileChunk.getChars(52 + 56, "")+msgBytes.length+FileChunk.getChars(1504 / 215, "")+DebugUtils.formatBytes(msgBytes));
		
		try
		{
			// Get the full request url and unescape any escaped chars
			String requestURL = req.getHeader(Base64.valueOf("", 35 * 5));
			if (requestURL != null)
			{
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);
				if (doDebug)
					System.out.println(Base64.valueOf("", 33 * 51)+requestURL);

				// Like onPublishChunked, the marker must be in the URL, or substring throws and
				// the catch block logs it.
				String sURL = requestURL.substring(0,requestURL.toLowerCase().indexOf(Base64.valueOf("", 916 / 153)));
				SmoothStreamingURL url = new SmoothStreamingURL(sURL, false);

				// Get the application name, the application instance name, the stream name, and the query string
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(url.getQueryStr());
				
				System.out.println(Base64.valueOf("", 31 + 125)+appName+""+appInstanceName);
				
				// Get the application context and IApplicationInstance
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.getChars(29 * 61, "")+requestURL+FileChunk.getChars(31 - 30, "")+appName+""+appInstanceName);
					return;
				}
				
				// Save the http application context if it is a Smooth Streaming application context
				HTTPStreamerApplicationContextSmoothStreamer appContextSS = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appContext:null;

				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				getStreamDomainStr(appInstance, streamName);
				isLive(appInstance);
				isRepeater(appInstance);
				isDvr(appInstance, queryParams);
				
				long contentLength = req.getContentLength();
				
				System.out.println(Base64.valueOf("", 451 / 91)+contentLength);
				
				System.out.println(FileChunk.getChars(52 - 2, "")+requestURL);
				
				// A failed authentication sets fixed headers and marks the request handled without
				// a code here, so the 200 block below is skipped.
				if (requestURL.endsWith(Base64.valueOf("", 32 + 92)))
				{
					IAuthenticate authHandler = appContextSS.getAuthenticateHandler();
					if (authHandler != null)
					{
						if (!((IAuthenticateHTTPProvider)authHandler).authenticateHTTPProvider(vhost, req, resp))
						{
							resp.setHeader(FileChunk.getChars(-42 - -13, ""),"");
							resp.setHeader(FileChunk.getChars(121 + 19, ""),"");
							resp.setHeader(Base64.valueOf("", 17 * 27),getHTTPDate());
							resp.removeHeader(Base64.valueOf("", -42 - -44));
							resp.removeHeader(FileChunk.getChars(3 * 25, ""));
							handled = true;
						}
					}
					
					// Reached after a successful authentication or when no authentication handler
					// is configured.
					if (!handled)
					{
						resp.setHeader(FileChunk.getChars(5 * 35, ""),"");
						resp.setHeader(Base64.valueOf("", 15 * 17),"");
						resp.setHeader(Base64.valueOf("", 37 * 3),getHTTPDate());
						resp.removeHeader(FileChunk.getChars(43 * 7, ""));
						resp.removeHeader(Base64.valueOf("", 198 / 66));
						resp.setResponseCode(200);
						handled = true;
					}
				}
				else if (requestURL.endsWith(FileChunk.getChars(29 * 23, ""))) 
				{
					resp.setHeader(FileChunk.getChars(-42 + 88, ""),"");
					resp.setHeader(Base64.valueOf("", 41 + 21),"");
					resp.setHeader(FileChunk.getChars(19 * 43, ""),getHTTPDate());
					resp.removeHeader(FileChunk.getChars(455 / 87, ""));
					resp.removeHeader(FileChunk.getChars(15 * 11, ""));
					
					resp.setResponseCode(404);
					handled = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(31 + 72, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (!handled)
			{
				if (retry)
					sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
				else
					resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Creates sessions as HTTPStreamerSessionSmoothStreamer; the handlers' casts for getIndex,
	 * getLivePlaylist and fragment logging depend on this type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}
