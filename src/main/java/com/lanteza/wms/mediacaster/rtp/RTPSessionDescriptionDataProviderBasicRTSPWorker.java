/*
 * Runs an RTSP client session for a media caster and turns the server's session description into
 * one that lists only the tracks it set up. doConnect opens the socket and onOpen sends the first
 * request. Each response read by onMessage is matched by CSeq to a request in pendingRequests, and
 * handleRequestResponse then sends the next request in a fixed chain until every enabled track has
 * a transport, when updateSessionData stores the result for getSDPData. The CSeq counter, session
 * id, stored credentials and track maps are shared state guarded by the worker's own lock. In
 * interleaved mode media frames arrive on the same connection and are handed to RTP handlers;
 * doIdle sends keep-alives once the description is ready, and close releases local ports.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Minimum size of the buffer decodeMessage allocates; a larger first chunk gets a buffer of
	 * its own size instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
    /**
     * Command names, lower-cased into knownCommands by the constructor.
     */
    public static final String[] RTSP_COMMANDS = new String[]{FileChunk.getChars(454 / 103, ""),
            FileChunk.getChars(18 + 105, ""),
            FileChunk.getChars(7 - 38, ""), Base64.valueOf("", 15 - 7),
            FileChunk.getChars(29 - -61, ""), FileChunk.getChars(31 * 17, ""),
            Base64.valueOf("", 113 / 36), FileChunk.getChars(12 + 101, ""),
            FileChunk.getChars(-64 - -52, ""),
            Base64.valueOf("", 3 * 9), FileChunk.getChars(88 - 34, "")};

	private IApplicationInstance application = null;
	
	/**
	 * Supplies the media caster and receives every outgoing request through rtspMessageHook before
	 * it is written.
	 */
	private RTPSessionDescriptionDataProviderBasic owner = null;
	/**
	 * Set only by updateSessionData after the last per-track request is answered; it stays null
	 * until then, and sessionStart does nothing while it is null.
	 */
	private String sdpData = null;
	private String bodyText = null;
	private String url = null;
	/**
	 * The url with its user info removed when stripUserInfo holds; it is the target of
	 * session-wide requests and the base for per-track targets when no content base is used.
	 */
	private String requestUrl = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	/**
	 * Set by doConnect from the connector and cleared by onClose; doIdle and close check it for
	 * null before writing.
	 */
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	/**
	 * Each outgoing request takes the current value and then increments it, so sequence numbers
	 * are unique and rising for the life of the worker, starting at 1.
	 */
	private int nextCSeq = 1;
	/**
	 * Reassembly buffer for the non-interleaved path: bytes from pendingOffset up to pendingLength
	 * have been received but not yet consumed as a complete response.
	 */
	private byte[] pendingBytes = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	/**
	 * Keyed by CSeq; the TreeMap keeps entries ordered, and handleResponse removes the run of
	 * lower numbers below an answered one.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>(); 
	/**
	 * Track ids in description order; nextTrackIndex walks this list so per-track requests go out
	 * one at a time, each sent when the previous one is answered.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Maps a track id to its lines and transport; it also holds the session-level pseudo-track
	 * under a fixed id.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int nextTrackIndex = 0;
	/**
	 * The first session id seen in any response; later values are ignored, and it is added to
	 * every later request that carries a session header.
	 */
	private String sessionId = null;
	/**
	 * Taken from the same response as sessionId; when positive, updateSessionData pings at half of
	 * it.
	 */
	private int sessionTimeout = 0;
	/**
	 * Ping interval used when the server gives no session timeout; a property can override it.
	 */
	private int defaultTimeout = 15000;
	
	private boolean unknownTrackDisabled = false;
	private boolean stripUserInfo = true;
	private String streamName = null;
	private int bandwidth = 0;
	
	/**
	 * Each entry is the first port of a local UDP pair acquired for a per-track request; close
	 * releases them all.
	 */
	private List<Integer> allocatedPorts = new ArrayList<Integer>();

	private Set<String> knownCommands = new HashSet<String>(); 

	/**
	 * One media section of the description: its raw lines, the ports and destination it names, and
	 * the transport header from the per-track response, which is parsed lazily.
	 */
	class RTSPTrack
	{
		public String trackId =  null;
		public List<String> lines = new ArrayList<String>();
		/**
		 * Copied from the per-track response; parseTransport reads it on the first call to most
		 * getters.
		 */
		public String transport = null;
		
		/**
		 * Set after the first parse attempt, even a failed one, so a bad header is parsed only
		 * once and the getters then return whatever was filled in.
		 */
		private boolean parsed = false;
		/**
		 * Starts as the port from the description line and its successor, and may be overwritten
		 * by the pair from the transport header.
		 */
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		/**
		 * -1 means no TTL; it is set only from a connection line with a positive value.
		 */
		private int ttl = -1;
		/**
		 * Uses the same codes as the worker's transportMode: 1 or 2, chosen from the first
		 * transport part.
		 */
		private int transportMode = 0;

		/**
		 * Splits the transport header into parts. The first part's protocol decides transportMode,
		 * and the second check wins when both match. Every part is then matched by prefix to set
		 * multicast, ssrc, destination, mode or a port pair. An exception stops parsing and is
		 * logged, and fields set before it are kept.
		 */
		private void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] transportParks = transport.split(FileChunk.getChars(29 * 55, ""));
					
					if (transportParks.length > 0)
					{
						String prot = transportParks[0].trim(); 
						if (prot.indexOf(FileChunk.getChars(15 - -49, "")) >= 0)
							transportMode = 2;
						if (prot.indexOf(Base64.valueOf("", 3 - 24)) >= 0)
							transportMode = 1;
					}
					
					
					for(int t=0; t<transportParks.length; t++)
					{
						String s = transportParks[t].trim();
						if (s.equalsIgnoreCase(Base64.valueOf("", 24 + 54)))
						{
							multicast = true;
						}
						else if (s.startsWith(Base64.valueOf("", 44 - 33)))
						{
							int equalsPos = s.indexOf("");
							if (equalsPos < 0)
								equalsPos = s.indexOf("");
							if (equalsPos >= 0)
							{
								// The text after the separator is kept in ssrcStr and decoded as
								// hex; the bytes become the long ssrc only when decoding
								// succeeded, otherwise ssrc stays 0.
								ssrcStr = s.substring(equalsPos+1);
								byte[] hexBytes = BufferUtils.decodeHexString(ssrcStr);
								if (hexBytes != null)
									ssrc = BufferUtils.byteArrayToLong(hexBytes, 0, hexBytes.length);
							}
						}
						else if (s.startsWith(FileChunk.getChars(-48 - -54, "")))
						{
							int equalsPos = s.indexOf("");
							if (equalsPos < 0)
								equalsPos = s.indexOf("");
							if (equalsPos >= 0)
								destination = s.substring(equalsPos+1);
						}
						else if (s.startsWith(Base64.valueOf("", 1 + 74)))
						{
							int equalsPos = s.indexOf("");
							if (equalsPos < 0)
								equalsPos = s.indexOf("");
							if (equalsPos >= 0)
								mode = s.substring(equalsPos+1);
						}
						else if (s.startsWith(FileChunk.getChars(15 - -25, "")))
						{
							int equalsPos = s.indexOf("");
							if (equalsPos < 0)
								equalsPos = s.indexOf("");
							if (equalsPos >= 0)
							{
								String portRangeStr = s.substring(equalsPos+1);
								int hyphenPos = portRangeStr.indexOf("");
								if (hyphenPos >= 0)
								{
									String portStr1 = portRangeStr.substring(0,hyphenPos);
									String portStr2 = portRangeStr.substring(hyphenPos+1);
									
									// If the second number fails to parse, clientPort is already
									// updated while clientCPort keeps its old value; the exception
									// is ignored.
									try
									{
										clientPort = Integer.parseInt(portStr1);
										clientCPort = Integer.parseInt(portStr2);
									}
									catch(Exception e){}
								}
							}
						}
						else if (s.startsWith(FileChunk.getChars(1010 / 250, "")))
						{
							// In mode 2 this part only logs a warning, and the ports keep their
							// earlier values.
							if (transportMode == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.valueOf("", 54 - 21)+transport);
								
							}
							else
							{
								int equalsPos = s.indexOf("");
								if (equalsPos < 0)
									equalsPos = s.indexOf("");
								if (equalsPos >= 0)
								{
									String portRangeStr = s.substring(equalsPos+1);
									int hyphenPos = portRangeStr.indexOf("");
									if (hyphenPos >= 0)
									{
										String portStr1 = portRangeStr.substring(0,hyphenPos);
										String portStr2 = portRangeStr.substring(hyphenPos+1);
										
										try
										{
											clientPort = Integer.parseInt(portStr1);
											clientCPort = Integer.parseInt(portStr2);
										}
										catch(Exception e){}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(43 * 27, "")+e.toString());
			}

			// Runs after the catch as well, so a failing header is not parsed again.
			parsed = true;
		}
		
		/**
		 * Returns null until a getter that parses has run, because this one does not call
		 * parseTransport.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();

			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();

			return clientCPort;
		}
		
		public String getDestination()
		{
			if (!parsed)
				parseTransport();

			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();

			return mode;
		}
		
		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();

			return multicast;
		}

		/**
		 * Does not parse either: ttl comes only from the description.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * Routes the interleaved frames of one channel to a handler; initial makes the first frame on
	 * that channel log once.
	 */
	class TrackHolder
	{
		boolean initial = true;
		IRTPMessageHandler rtp = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			rtp = handler;
		}
	}
	
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean decodeAuthParams = true;
	private boolean useFullUriForAuth = false;
	/**
	 * The tail of the last interleaved buffer that did not yet hold a whole frame or message; it
	 * is placed in front of the next buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Count of tracks set up in interleaved mode; track n asks for channels 2n and 2n+1.
	 */
	private int interleaveIndex = 0;
	/**
	 * Set by sessionStart and cleared by close; it supplies the tracks whose port numbers act as
	 * channel numbers.
	 */
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to its handler; sessionStart fills it, and frames for
	 * unmapped channels are skipped.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	
	/**
	 * A media frame found while decoding, held so that onMessage can hand it to its handler after
	 * the worker lock is released.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Filled under the worker lock during decoding and drained by onMessage right after; sender
	 * reports made from a response are queued here too.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	
	/**
	 * Taken from a header of the description response. It is the per-track and session-start
	 * target when useContentBase holds, and the logging context for parsed responses.
	 */
	private String contentBase = null;
	private boolean debugLogging = false;
	/**
	 * Shared by the first digest answer and by AuthInfo.getResponse, so every digest this worker
	 * sends has a fresh count, padded to eight digits: 12 becomes 00000012.
	 */
	private int nonceCounter = 1;

	/**
	 * When false, credentials are used only for the retried request, and later requests go out
	 * without an authorization header.
	 */
	private boolean storeAuthInfo = true;

	/**
	 * Credentials and challenge values kept after a 401 so every later request can carry an
	 * authorization header; it holds either a fixed basic value or the fields needed to recompute
	 * a digest per request.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicResponse = null;
		
		/**
		 * Returns basicResponse when it is set. Otherwise it rebuilds the uri from url, takes the
		 * next nonce count and computes a new MD5 digest for this command over the stored realm,
		 * nonce, qop and cnonce. The uri is the full URI without user info when useFullUriForAuth
		 * is set, else only the path.
		 */
		public String getResponse(String command, String url)
		{
			String authHeader = ""; 
			String response;
			if (basicResponse != null)
			{
				response = basicResponse;
			}
			else
			{
				try
				{
					URI u1 = new URI(url);
					// Rebuilding the URI with a null user-info part drops any credentials in url
					// from the digested uri.
					URI u2 = new URI(u1.getScheme(), null, u1.getHost(), u1.getPort(), u1.getPath(), u1.getQuery(), u1.getFragment());

					if (useFullUriForAuth)
						uri = u2.toString();
					else
						uri = u1.getPath();
				}
				catch(Exception ex)
				{
								
				}
												
				// Takes the shared counter and left-pads it with zeros to eight digits.
				nonceCount = nonceCounter+"";
				while(nonceCount.length() < 8)
					nonceCount = "0"+nonceCount;
										
				nonceCounter++;
			
				this.command = command;
								
				String md5digest = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, cnonce);
								
				authHeader += Base64.valueOf("", 804 / 175)+username+"";
				authHeader += Base64.valueOf("", -30 - -2)+realm+"";
				authHeader += FileChunk.getChars(57 + 104, "")+nonce+"";
				authHeader += FileChunk.getChars(96 + 14, "")+uri+"";
					
				// Without qop the count and cnonce fields are left out of the header.
				if (qop != null)
				{
					authHeader += FileChunk.getChars(123 + 61, "")+qop+"";
					authHeader += FileChunk.getChars(163 / 51, "")+nonceCount;
					authHeader += FileChunk.getChars(11 * 45, "")+cnonce+"";
				}
				
				authHeader += Base64.valueOf("", 505 / 103)+md5digest+"";
				
				response = FileChunk.getChars(54 - 20, "")+authHeader;
			}
				
			return response;

		}
	}
	
	/**
	 * Null until a 401 is answered with stored credentials; onOpen resets it, so a new connection
	 * starts without authorization.
	 */
	private AuthInfo authInfo = null;
	
	/**
	 * Optional property texts that updateSessionData appends as an extra line for tracks whose
	 * codec token matches one of two values.
	 */
	private String warningTextPrimary = null;
	private String warningTextSecondary = null;

	// 1: interleaved over the RTSP connection, 2: separate UDP ports
	private int transportMode = 2;
	
	/**
	 * If it is an RTPMediaCaster, it supplies the default transport mode.
	 */
	private MediaCaster mc = null;
	private boolean videoEnabled = true;
	private boolean audioEnabled = true;
	
	/**
	 * Reads its settings from the application's media caster properties when they exist. The
	 * transport mode comes from the media caster and is overridden by an explicit boolean
	 * property, where true gives 1 and false gives 2. Enabling debug level on the class logger
	 * also turns on debugLogging.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic owner, IApplicationInstance application)
	{
		this.owner = owner;
		this.application = application;
		
		mc = owner.getMediaCaster();
		
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties mediaCasterProperties = application.getMediaCasterProperties();
		if (mediaCasterProperties != null)
		{
			if (mc instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster)mc).getRTPRequestTransportMode();
			
			if (mediaCasterProperties.containsKey(FileChunk.getChars(96 + 81, "")))
			{
				if (mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 1155 / 185), false))
					transportMode = 1;
				else
					transportMode = 2;
			}

			defaultTimeout = mediaCasterProperties.getPropertyInt(FileChunk.getChars(1107 / 190, ""), defaultTimeout);
			
			streamName = mediaCasterProperties.getPropertyStr(FileChunk.getChars(14 - 16, ""), streamName);
			
			bandwidth = mediaCasterProperties.getPropertyInt(FileChunk.getChars(121 + 119, ""), bandwidth);
			
			useContentBase = mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 530 / 176), useContentBase);
			
			unknownTrackDisabled = mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 16 - 1), unknownTrackDisabled);

			debugLogging = mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 63 * 27), debugLogging);	

			decodeAuthParams = mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 27 + 29), decodeAuthParams);
			
			stripUserInfo = mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(-30 - 36, ""), stripUserInfo);
			
			useFullUriForAuth = mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 197 / 37), useFullUriForAuth);
			
			storeAuthInfo = mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 35 - -23), storeAuthInfo);
		
			videoEnabled = mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 84 + 110), videoEnabled);

			audioEnabled = mediaCasterProperties.getPropertyBoolean(Base64.valueOf("", 1070 / 239), audioEnabled);
			
			bandwidth = mediaCasterProperties.getPropertyInt(FileChunk.getChars(75 - 20, ""), bandwidth);
			
			warningTextPrimary = mediaCasterProperties.getPropertyStr(Base64.valueOf("", 45 - 12), warningTextPrimary);

			warningTextSecondary = mediaCasterProperties.getPropertyStr(FileChunk.getChars(31 * 35, ""), warningTextSecondary);
		}
		
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugLogging = true;
		
		for(int i=0; i<RTSP_COMMANDS.length; i++)
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
    /**
     * Logs at debug level when that is enabled and otherwise at info, so messages gated by
     * debugLogging still appear when only the property turned it on.
     */
    public void logDebug(String msg)
    {
		WMSLogger logger =WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
    }
    
    public void logDebug(WMSLogger logger, String msg)
    {
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
    }
    
	/**
	 * Sends a keep-alive request to requestUrl with the next CSeq, plus the session id and
	 * authorization when known. It is registered in pendingRequests like any other request, so its
	 * answer is matched and marked handled. Errors, including a null session, are logged rather
	 * than thrown.
	 */
	public synchronized void sendPing()
	{
		
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest pingReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			pingReq.setCommand(Base64.valueOf("", 79 + 10));
			pingReq.setTarget(requestUrl);
			pingReq.setCSeq(nextCSeq);
			if (authInfo != null)
				pingReq.addHeader(FileChunk.getChars(21 - -20, ""), authInfo.getResponse(pingReq.getCommand(), pingReq.getTarget()));
			if (sessionId != null)
				pingReq.addHeader(FileChunk.getChars(242 / 36, ""),sessionId);

			pendingRequests.put(new Integer(nextCSeq),pingReq);
			nextCSeq++;
			
			owner.rtspMessageHook(pingReq);
			
			byte[] pingBytes = pingReq.getMessage();
			
			if (debugLogging)
				logDebug(Base64.valueOf("", 718 / 185)+pingReq.getCommand());
			
			session.write(ByteBuffer.wrap(pingBytes));				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.valueOf("", 17 * 7)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when the connection opens. It clears stored credentials and sends the first request,
	 * marked initial so its answer triggers the next step. It then registers the session with the
	 * shared singleton under requestUrl, and that registration runs even when sending failed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest optionsReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				optionsReq.setCommand(Base64.valueOf("", 403 / 62));
				optionsReq.setTarget(requestUrl);
				optionsReq.setCSeq(nextCSeq);
				optionsReq.addHeader(Base64.valueOf("", 963 / 206), "");
				optionsReq.setInitialReq(true);
	
				pendingRequests.put(new Integer(nextCSeq),optionsReq);
				nextCSeq++;
				
				owner.rtspMessageHook(optionsReq);
				
				byte[] optionsBytes = optionsReq.getMessage();
				
				if (debugLogging)
					logDebug(FileChunk.getChars(65 - 13, "")+optionsReq.getCommand()+""+requestUrl+"\n"+optionsReq.toString());
				
				session.write(ByteBuffer.wrap(optionsBytes));
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(15 * 15, "")+e.toString());
			e.printStackTrace();
		}

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUrl, session);
	}

	/**
	 * Nulls session under the lock so doIdle and close stop writing, then removes the singleton
	 * entry for requestUrl.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.session = null;			
		}
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.valueOf("", 58 + 20));

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUrl, session);
	}
	
	/**
	 * These three fields guard a queue of incoming buffers, so that only one thread decodes at a
	 * time and buffers are decoded in arrival order.
	 */
	private Object bufferLock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();
	private boolean processing = false;
	
	/**
	 * Queues the buffer. The thread that finds no drain running becomes the drainer and loops
	 * until the queue is empty; other threads return at once. Each buffer is decoded under the
	 * worker lock, and in interleaved mode the media frames it produced are then dispatched
	 * without holding that lock.
	 */
	public void onMessage(IoSession session, ByteBuffer buf)
	{
		ByteBuffer bb = null;
					
		synchronized(bufferLock)
		{
			pendingBuffers.add(buf);
			if (!processing)
			{
				bb = pendingBuffers.remove(0);
				processing = true;
			}
		}
		
		// only the thread that took the first buffer drains the queue
		while(bb != null)
		{			
			
			if (transportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, bb);
				}
	
				// Dispatch runs outside synchronized(this) so media handlers do not hold up
				// requests from other threads; the list is cleared afterwards so no frame is
				// delivered twice.
				for(PenndingInterleaveMessage rtpMsg : pendingInterleaved)
				{
					rtpMsg.handler.handleMessage(null, rtpMsg.data, rtpMsg.offset, rtpMsg.length);
				}
				
				pendingInterleaved.clear();
			}
			else
			{
				synchronized(this)
				{
					decodeMessage(session, bb);
				}
			}
			
			// Checking the queue and clearing processing in one locked step keeps a buffer added
			// meanwhile from being left without a drainer.
			synchronized(bufferLock)
			{
				if (pendingBuffers.size() > 0)
				{
					bb = pendingBuffers.remove(0);
				}
				else
				{
					processing = false;
					bb = null;
				}
			}
		}
		
	}
	
	/**
	 * Splits a buffer that mixes framed media and text messages. A frame header gives the channel
	 * and length, and any other data is parsed as a message and passed to processResponses. A
	 * frame or message cut off at the end is saved in leftover and joined to the next buffer.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer rawIoBuf)
	{
		byte[] b = rawIoBuf.array();
		int l = rawIoBuf.limit();
		int offset = 0;
		
		// Earlier leftover bytes go first, so a split frame or message continues where it stopped.
		if (leftover != null)
		{
			RtmpLeftover lo = leftover;
			leftover = null;
			
			byte[] bb = new byte[l + lo.len];
			System.arraycopy(lo.buffer, lo.offset, bb, 0, lo.len);
			System.arraycopy(b, 0, bb, lo.len, l);
			b = bb;
			l = b.length;
		}

		do
		{
			
			// '$' starts a 4 byte interleaved frame header
			if (b[offset] == 36)
			{
				if (l - offset < 4)
					break;
				
				// The length is the big-endian 16-bit value after the channel byte. For example,
				// header bytes 36, 0, 0x01, 0x2C give channel 0 and 300 bytes, so 304 bytes must
				// be present before the frame is taken.
				int chLen = ((b[offset+2] & 0xff) << 8) + (b[offset+3] & 0xff);
				
				if (l - offset < 4 + chLen)
					break;
			
				int ch = b[offset+1]&0xff;

				// Frames on channels that no track mapped are skipped but still consumed.
				TrackHolder holder = interleavedTracks.get(new Integer(ch));
				if (holder != null)
				{
					PenndingInterleaveMessage rtpMsg = new PenndingInterleaveMessage();
					// The message points into b rather than copying it; onMessage delivers it
					// before the next buffer is decoded.
					rtpMsg.data = b;
					rtpMsg.offset = offset + 4;
					rtpMsg.length = chLen;
					rtpMsg.handler = holder.rtp;
				
					pendingInterleaved.add(rtpMsg);
				
					if (holder.initial)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(-11 - -35, "")+ch);
					
						holder.initial = false;
					}
				}

				offset += chLen + 4;
				
			}
			else
			{
				// quickParseHeader gives two lengths whose sum is the whole message. Null means
				// the header is not complete yet, and a shorter buffer also waits for more bytes.
				int[] len = RTSPRequestMessage.quickParseHeader(b, offset, l-offset);
									
				if (len == null)
				{
					break;
				}
				else if (l-offset >= len[0] + len[1])
				{
					processResponses(session, b, offset, len[0] + len[1]);
								
					offset += len[0] + len[1];
				}
				else
				{
					break;
				}
			}
		
		}
		while(offset < l);

		// reserve leftover
		
		if (offset < l)
		{
			// The remaining bytes are copied so leftover does not depend on the incoming buffer.
			byte[] remaining = new byte[l-offset];
			
			System.arraycopy(b, offset, remaining, 0, l-offset);
			
			RtmpLeftover lo = new RtmpLeftover();
			lo.buffer = remaining;
			lo.offset = 0;
			lo.len = remaining.length;
			leftover = lo;
		}
	}
		
	/**
	 * Non-interleaved path. It appends the buffer to pendingBytes, consumes every complete
	 * response from pendingOffset on and keeps a partial one for the next call. The array is
	 * dropped once all bytes are consumed.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer buf)
	{
		try
		{
			if (buf == null)
				return;
			
			int bufLen = buf.remaining();
			if (pendingBytes == null)
			{
				pendingOffset = 0;
				pendingLength = 0;
				// Example: with 1500 bytes pending and 1000 arriving into a 2048-byte array, a
				// 2500-byte array is made and the old 1500 bytes are copied, including those
				// already consumed before pendingOffset.
				pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, bufLen)];
			}
			else if (pendingLength + bufLen > pendingBytes.length)
			{
				byte[] newbuffer = new byte[pendingLength + bufLen];
				
				System.arraycopy(pendingBytes, 0, newbuffer, 0, pendingLength);
				
				pendingBytes = newbuffer;
			}
			
			buf.get(pendingBytes, pendingLength, bufLen);
			pendingLength += bufLen;
			
			int responseLength = processResponses(session, pendingBytes, pendingOffset, pendingLength - pendingOffset);
	
			// pendingOffset advances only by whole responses, so a partial response stays at the
			// front of the unconsumed region.
			pendingOffset += responseLength;
			
			if (pendingOffset == pendingLength)
			{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBytes = null;
			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.valueOf("", -47 - 41)+e.toString());
		}

	}
	
	/**
	 * Parses every complete response in b from offset for len bytes, then handles them in order,
	 * so a failure while handling does not change the byte count returned. Returns the number of
	 * bytes consumed, which is 0 when the first response is not complete.
	 */
	private final int processResponses(IoSession session, byte[] b, int offset, int len)
	{
		int totallen = 0;
		
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> re = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		
		try
		{
			while(true)
			{
				int responseLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(b, offset, len);
				// A length of 0 means the response is not complete yet, and a length beyond len
				// means its body has not fully arrived.
				if (responseLength == 0)
					break;
				if (responseLength > len)
					break;
						
				RTPSessionDescriptionDataProviderBasicRTSPResponse r = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				r.setLoggingContext(contentBase == null ? Base64.valueOf("", 70 - 11) : contentBase);
			
				r.parseMessage(b, offset, responseLength);
				
				re.add(r);
				
				offset += responseLength;
				len -= responseLength;
				totallen += responseLength;
				
				if (len == 0)
					break;					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.valueOf("", 103 - 74)+e.toString());
		}
			
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse r : re)
			{
				handleResponse(session, r);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(92 + 126, "")+e.toString());			
		}
		
		return totallen;
	}
	
	/**
	 * Routes a parsed message. When its protocol matches one value, it is a message the server
	 * sent unprompted and is answered at once; otherwise it is looked up by CSeq in
	 * pendingRequests and passed to handleRequestResponse. A negative or unknown CSeq is logged
	 * and the message is dropped.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse r)
	{
		try
		{
		
			int CSeq = r.getCSeq();	
			if (CSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(32 - -35, ""));
				return;
			}				
			
			String protocol = r.getProtocol();
			
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
	
			if (debugLogging)
				logDebug(logger,FileChunk.getChars(17 * 59, "")+r.toString());
	
			if (protocol.equalsIgnoreCase(Base64.valueOf("", 1432 / 230)))
			{
				// Only the first session id is kept.
				if (this.sessionId == null)
				{
					String sv = r.getSessionId();
					if (sv != null)
					{
						sessionId = sv;
						sessionTimeout = r.getSessionTimeout();
					}
				}
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest serverRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				// The message written back takes its command from r.getResponse() and reuses r's
				// CSeq instead of nextCSeq, so it never enters pendingRequests.
				serverRequest.setCommand(r.getResponse());
				serverRequest.setTarget(Base64.valueOf("", 789 / 194));
				serverRequest.setProtocol(FileChunk.getChars(7 * 59, ""));
				if (sessionId != null)
					serverRequest.addHeader(FileChunk.getChars(-25 - -45, ""), sessionId);
				if (authInfo != null)
					serverRequest.addHeader(Base64.valueOf("", -3 - 7), authInfo.getResponse(serverRequest.getCommand(), serverRequest.getTarget()));
				serverRequest.setCSeq(r.getCSeq());
				
				owner.rtspMessageHook(serverRequest);
				
				if (debugLogging)
					logDebug(logger,FileChunk.getChars(62 + 7, "")+serverRequest.getCommand()+" "+serverRequest.getTarget()+" "+serverRequest.getProtocol()+Base64.valueOf("", 1056 / 190)+r.getCSeq()+FileChunk.getChars(-58 + 70, "")+sessionId);
				
				session.write(ByteBuffer.wrap(serverRequest.getMessage()));
			}
			else
			{		
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(CSeq));
	
				if (request == null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(74 - 28, "")+CSeq);
					return;
				}
				
				handleRequestResponse(session, request, r);
				
				// Example: with 3, 4 and 5 pending, an answer to 5 removes 4 and then 3 and stops
				// at the first missing number. Entry 5 stays and is marked handled, so a repeated
				// answer to it returns early.
				CSeq--;
	
				while(pendingRequests.remove(new Integer(CSeq)) != null)
				{
					CSeq--;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(39 * 41, "")+e.toString());
		}
	}

	/**
	 * Acts on the answer to one of this worker's requests. A 401 triggers a single retry with
	 * credentials. Otherwise the request's command picks the next step: the initial request leads
	 * to another session-wide request, and the description request to parsing tracks and sending
	 * the first per-track request. Each per-track answer leads to the next one or to
	 * updateSessionData. The request is marked handled at the end, so duplicate answers are
	 * ignored.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse r)
	{
		try
		{
			if (debugLogging)
				logDebug(Base64.valueOf("", 22 - 56)+request.getCommand()+Base64.valueOf("", 430 / 140)+r.getHeader(Base64.valueOf("", 55 * 31))+Base64.valueOf("", 1218 / 180)+r.getStatus()+FileChunk.getChars(6 + 99, "")+request.isHandled());
						
			if (request.isHandled())
				return;
			
			int status = r.getStatus();
			
			if (this.sessionId == null)
			{
				String sv = r.getSessionId();
				if (sv != null)
				{
					sessionId = sv;
					sessionTimeout = r.getSessionTimeout();
				}
			}
			
			// Port pairs for per-track requests come from the virtual host's RTP context.
			RTPContext rtpContext = application.getVHost().getRTPContext();
	
			if (status == 401)
			{
				// A 401 to a request that already carried credentials only warns, so wrong
				// credentials do not cause a loop of retries.
				if (request.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.valueOf("", 41 - 4)+status+FileChunk.getChars(753 / 108, ""));
				}
				else if (userInfo != null)
				{
					String u = userInfo;
					String pp = "";
	
					// User info is split into user and password; when no separator is found, the
					// whole value is the user and the password stays empty.
					int colonPos = u.indexOf("");
					
					if (colonPos >= 0)
					{
						pp = userInfo.substring(colonPos+1);
						u = userInfo.substring(0, colonPos);
					}
	
					// Values are URL-decoded when decodeAuthParams is set; a decoding error keeps
					// the raw text.
					if (decodeAuthParams)
					{
						if (pp != null)
						{
							try {pp = URLDecoder.decode(pp, FileChunk.getChars(787 / 181, ""));} catch(Exception e) {}
						}
						
						if (u != null)
						{
							try {u = URLDecoder.decode(u, Base64.valueOf("", 43 * 25));} catch(Exception e) {}
						}
					}
					
					String authResp = null;
					String authNeg = null;
					String authHeaderKey = null;
					
					// Challenge headers are matched by prefix: one selects the digest challenge
					// and the other the basic one. authHeaderKey ends as the last header seen and
					// is used only in the warning when neither matched.
					List<String> headerList = r.getHeaderList(FileChunk.getChars(1217 / 221, ""));
					for(String h : headerList)
					{
						if (h.toLowerCase().startsWith(Base64.valueOf("", 33 * 23)))
							authResp = h;
						else if (h.toLowerCase().startsWith(Base64.valueOf("", 61 * 45)))
							authNeg = h;
						
						authHeaderKey = h;
					}
					
					if (authResp != null)
					{
						// The scheme prefix is cut off the challenge before its parameters are
						// parsed into a map.
						Map<String, String> authenticateValueMap = AuthenticationUtils.parseAuthenticationValues(authResp.substring(FileChunk.getChars(81 + 123, "").length()));
						
						String authCommand = null;
						String authUri = null;
						String realm = null;
						String nonce = null;
						String qop = null;
						String nonceCount = null;
						String cnonce = null;
							
						try
						{
							// As in AuthInfo.getResponse, the uri comes from requestUrl without
							// user info, unless the challenge supplies its own uri value below.
							URI u1 = new URI(requestUrl);
							URI u2 = new URI(u1.getScheme(), null, u1.getHost(), u1.getPort(), u1.getPath(), u1.getQuery(), u1.getFragment());

							if (useFullUriForAuth)
								authUri = u2.toString();
							else
								authUri = u1.getPath();
						}
						catch(Exception ex)
						{
										
						}
												
						authCommand = request.getCommand();
						realm = authenticateValueMap.get(Base64.valueOf("", 1182 / 244));
						nonce = authenticateValueMap.get(FileChunk.getChars(793 / 252, ""));
						qop = authenticateValueMap.get(FileChunk.getChars(533 / 117, ""));
						if (authenticateValueMap.containsKey(Base64.valueOf("", 763 / 173)))
							authUri = authenticateValueMap.get(FileChunk.getChars(35 - -54, ""));
							
						// With qop, the client nonce is 4 random bytes in hex (8 characters) from
						// a generator seeded with the current time, and the nonce count takes the
						// next value of the shared counter.
						if (qop != null)
						{
							byte[] rb = new byte[4];
							Random r1 = new Random(System.currentTimeMillis());
							r1.nextBytes(rb);
								
							cnonce = BufferUtils.encodeHexString(rb);
							
							nonceCount = nonceCounter+"";
							while(nonceCount.length() < 8)
								nonceCount = "0"+nonceCount;
										
							nonceCounter++;
						}
	
						// Stored info lets later requests recompute a digest; each later call to
						// getResponse replaces the stored nonce count.
						if (storeAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.command = authCommand;
							authInfo.uri = authUri;
							authInfo.username = u;
							authInfo.password = pp;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.qop = qop;
							authInfo.nonceCount = nonceCount;
							authInfo.cnonce = cnonce;
						}
							
						String md5digest = MD5DigestUtils.generateAuth(authCommand, authUri, u, pp, realm, nonce, qop, nonceCount, cnonce);
								
						String authHeader = "";
						authHeader += Base64.valueOf("", 1066 / 196)+u+"";
						authHeader += FileChunk.getChars(-56 - -28, "")+realm+"";
						authHeader += FileChunk.getChars(630 / 152, "")+nonce+"";
						authHeader += FileChunk.getChars(57 - 49, "")+authUri+"";
					
						if (qop != null)
						{
							authHeader += Base64.valueOf("", 125 + 100)+qop+"";
							authHeader += FileChunk.getChars(70 - 37, "")+nonceCount;
							authHeader += Base64.valueOf("", 91 - 22)+cnonce+"";
						}
						
						authHeader += FileChunk.getChars(-52 - 39, "")+md5digest+"";
						
						// The retry is a clone of the failed request with a new CSeq, marked as an
						// auth response so a second 401 only warns. It is registered before it is
						// written, so its answer can be matched.
						RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
						authRequest.setCSeq(nextCSeq);
						authRequest.addHeader(FileChunk.getChars(363 / 95, ""), FileChunk.getChars(-54 - 18, "")+authHeader);
						authRequest.setAuthResponse(true);
						
						pendingRequests.put(new Integer(nextCSeq),authRequest);
						nextCSeq++;
						
						owner.rtspMessageHook(authRequest);
						
						if (debugLogging)
							logDebug(FileChunk.getChars(21 * 47, "")+authRequest.getCommand()+"\n"+authRequest.toString());
						
						session.write(ByteBuffer.wrap(authRequest.getMessage()));
					}
					else if (authNeg != null)
					{
						// The basic answer is the Base64 of userInfo as it appears in the url, not
						// the decoded user and password.
						AuthenticationUtils.parseAuthenticationValues(authNeg.substring(FileChunk.getChars(1655 / 242, "").length()));
														
						String encodedAuthStr = "";
						encodedAuthStr += " ";
							
						encodedAuthStr += Base64.encodeBytes(userInfo.getBytes());
							
						if (storeAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.basicResponse = Base64.valueOf("", 423 / 64)+encodedAuthStr;
						}
								
						RTPSessionDescriptionDataProviderBasicRTSPRequest authRequest = request.clone();
						authRequest.setCSeq(nextCSeq);
						authRequest.addHeader(Base64.valueOf("", 355 / 55), FileChunk.getChars(32 + 26, "")+encodedAuthStr);
						authRequest.setAuthResponse(true);
						
						
						pendingRequests.put(new Integer(nextCSeq),authRequest);
						nextCSeq++;
						
						owner.rtspMessageHook(authRequest);
						
						if (debugLogging)
							logDebug(FileChunk.getChars(125 - 84, "")+authRequest.getCommand()+"\n"+authRequest.toString());
						
						session.write(ByteBuffer.wrap(authRequest.getMessage()));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.valueOf("", 368 / 86)+status+FileChunk.getChars(871 / 238, "")+authHeaderKey);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.valueOf("", -65 - 4)+status+FileChunk.getChars(84 - 55, ""));
				}						
			}
			else if (request.getCommand().equals(FileChunk.getChars(55 - -54, "")))
			{
				// Only the answer to the request onOpen marked initial sends the next session-wide
				// request; other answers to this command do nothing more.
				if (request.isInitialReq())
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest setParamReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					setParamReq.setCommand(Base64.valueOf("", 52 + 39));
					setParamReq.setTarget(requestUrl);
					setParamReq.setCSeq(nextCSeq);
					if (authInfo != null)
						setParamReq.addHeader(FileChunk.getChars(29 + 32, ""), authInfo.getResponse(setParamReq.getCommand(), setParamReq.getTarget()));
					
					pendingRequests.put(new Integer(nextCSeq),setParamReq);
					nextCSeq++;
								
					owner.rtspMessageHook(setParamReq);
					
					if (debugLogging)
						logDebug(Base64.valueOf("", 56 + 115)+setParamReq.getCommand()+"\n"+setParamReq.toString());
					
					session.write(ByteBuffer.wrap(setParamReq.getMessage()));
				}				
			}
			else if (request.getCommand().equals(FileChunk.getChars(733 / 123, "")))
			{
				// A non-200 answer only logs a warning, and the chain stops here.
				if (status != 200)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(-26 - 40, "")+status);
				else
				{
					
					String cb= r.getHeader(Base64.valueOf("", 72 + 39));
					
					if (cb != null)
						contentBase = cb;
					
					bodyText = r.getBodyAsString();
					
					if (bodyText != null)
					{
						WMSLogger descLogger = WMSLoggerFactory.getLogger(null);
						if (debugLogging)
							logDebug(descLogger,bodyText);
						
						// Parsing again clears earlier tracks. Session-level lines go to a
						// pseudo-track under a fixed id, which updateSessionData reads back.
						trackIds.clear();
						tracks.clear();
						
						RTSPTrack currentTrack = new RTSPTrack();
						currentTrack.trackId = Base64.valueOf("", 112 - 91);
						tracks.put(currentTrack.trackId, currentTrack);
	
						// Line endings are normalised to newlines before splitting.
						bodyText = bodyText.replace(FileChunk.getChars(-13 - 56, ""), "\n");
										
						bodyText = bodyText.replace("\r","\n");
										
						String[] sdpLines = bodyText.split("\n");
							
						boolean inTrack = false;
						String connectionDestination2 = null;
						int ttl2 = -1;
						boolean multicast2 = false;
						String mediaName = "";
						
						for(int li=0; li<sdpLines.length; li++)
						{
							String sdpLine = sdpLines[li].trim();
							
							// A line with this prefix opens a new track, which inherits any
							// connection destination, multicast flag and positive TTL seen before
							// the first track.
							if (sdpLine.startsWith(FileChunk.getChars(139 / 35, "")))
							{
								currentTrack = new RTSPTrack();
	
								if (connectionDestination2 != null)
								{
									currentTrack.destination = connectionDestination2;
									currentTrack.multicast = multicast2;
								}
								
								if (ttl2 > 0)
								{
									currentTrack.ttl = ttl2;
								}

								// The leading number of the second token is the track's port, and
								// the next port is taken for the control channel: 5000 gives 5000
								// and 5001. A port of 0 or a parse error leaves both ports at 0.
								String[] nameTokens = sdpLine.substring(2).split(Base64.valueOf("", 13 + 31));
								if (nameTokens.length > 1)
								{
									try
									{
										mediaName = nameTokens[0];
										
										String[] pid = nameTokens[1].split("");
										int mediaPort = Integer.parseInt(pid[0]);
										if (mediaPort > 0)
										{
											currentTrack.clientPort = mediaPort;
											currentTrack.clientCPort = mediaPort + 1;
										}
									}
									catch(Exception e){}
								}
								
								inTrack = true;
							}
							else if (sdpLine.startsWith(Base64.valueOf("", 45 - 28)))
							{
								// A connection line needs at least three tokens; the third is the
								// address, optionally followed by a TTL after a separator. Before
								// any track it sets the session defaults, and inside a track it
								// sets only that track.
								String connectionStr = sdpLine.substring(2).trim();
								
								if (connectionStr.length() > 0)
								{
									String[] connections = connectionStr.split(FileChunk.getChars(15 * 17, ""));
									if (connections.length >= 3)
									{
										String connectionDestination = connections[2].trim();
										String connectionTTL = null;
										
										int dpos = connectionDestination.indexOf("");
										if (dpos >= 0)
										{
											connectionTTL = connectionDestination.substring(dpos+1);
											connectionDestination = connectionDestination.substring(0, dpos);
										}
										int ttl = -1;
										if (connectionTTL != null)
										{
											try
											{
												ttl = Integer.parseInt(connectionTTL);
											}
											catch(Exception e){}
											
											// Only a positive TTL is kept; -1 remains when none is
											// given or it does not parse.
											if (ttl > 0)
											{
												if (!inTrack)
													ttl2 = ttl;
												else
													currentTrack.ttl = ttl;
											}
										}
										
										boolean multicastAddr = NetworkUtils.isAddressMulticast(connectionDestination);
		
										if (!inTrack)
										{
											connectionDestination2 = connectionDestination;
											multicast2 = multicastAddr;
										}
										else
										{
											currentTrack.destination = connectionDestination;
											currentTrack.multicast = multicastAddr;
										}
									}
								}
							}
							else if (sdpLine.startsWith(FileChunk.getChars(476 / 76, "")))
							{
								// A line with this prefix gives the track id from the text after
								// the separator. It counts only inside a track, and the track is
								// kept only if its media kind is enabled.
								int colonPos = sdpLine.indexOf("");
			        			
			        			if (colonPos >= 0)
			        			{
			        				String key = sdpLine.substring(colonPos+1);
			        				
				        			if (inTrack)
				        			{
				        				boolean trackDisabled = false;
				        				
				    					// The media name from the track's opening line decides:
				    					// one kind is gated by audioEnabled, another by
				    					// videoEnabled, and any other by unknownTrackDisabled.
				    					if (mediaName.toLowerCase().indexOf(FileChunk.getChars(36 + 38, "")) >= 0)			
				    					{
				    						if (!audioEnabled)
				    							trackDisabled = true;
				    					}
				    					else if (mediaName.toLowerCase().indexOf(FileChunk.getChars(1 + 42, "")) >= 0)	
				    					{
				    						if (!videoEnabled)
				    							trackDisabled = true;				    						
				    					}
				    					else
				    					{
				    						if (unknownTrackDisabled)
				    							trackDisabled = true;
				    					}
				    					
				    					// A disabled track is never added to tracks or trackIds,
				    					// so its lines are dropped and no request is sent for it.
				    					if (!trackDisabled)
										{
											trackIds.add(key);
			
											currentTrack.trackId = key;
											tracks.put(currentTrack.trackId, currentTrack);	
				    					}
				        			}
								}
			        		}
								
							// Every line, including the one that opened the track, is stored for
							// updateSessionData.
							currentTrack.lines.add(sdpLine);
						}
						
						// When no line gave a track id, the last open track is registered under a
						// fallback id, so a single-track description still gets a per-track
						// request.
						if (trackIds.size() <= 0 && (currentTrack != null && inTrack))
						{
							String trackId = "";
							trackIds.add(trackId);
							currentTrack.trackId = trackId;
							tracks.put(currentTrack.trackId, currentTrack);
						}
						
						
						if (debugLogging)
						{
							String trackList = "";
							
							Set<String> keys = tracks.keySet();
							for(String trackKey : keys)
							{
								if (trackList.length() > 0)
									trackList += "";
								
								if (trackKey.length() <= 0)
									trackKey = Base64.valueOf("", 507 / 79);
								
								trackList += trackKey;
							}
							
							logDebug(Base64.valueOf("", -62 - -16)+trackIds.size()+Base64.valueOf("", 51 * 35)+trackList+"");
						}
										
						// Sends the first per-track request; the rest follow one per answer in the
						// branch below. With no tracks nothing is sent and the chain ends here.
						if (trackIds.size() > nextTrackIndex)
						{
							String currentTrackId = trackIds.get(nextTrackIndex);
							RTSPTrack currentTrackObj = tracks.get(currentTrackId);
							nextTrackIndex++;
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							setupRequest.setCommand(FileChunk.getChars(37 - -17, ""));
							// An id containing this marker is used as the whole target. Otherwise
							// it is joined to contentBase, or, when the content base is off or
							// absent, inserted into requestUrl before a marker or appended to it.
							if (currentTrackId.indexOf(FileChunk.getChars(1044 / 178, "")) >= 0)
							{
								setupRequest.setTarget(currentTrackId);
							}
							else
							{
								if (useContentBase && contentBase != null)
								{
									String ncb = contentBase + currentTrackId;
									if (!contentBase.endsWith("") && !currentTrackId.startsWith(""))
										ncb = contentBase + "" + currentTrackId;
									setupRequest.setTarget(ncb);
								}
								else
								{
									int pmark = requestUrl.indexOf("");
									if (pmark >= 0)
										setupRequest.setTarget(requestUrl.substring(0, pmark) + "" + currentTrackId + requestUrl.substring(pmark));
									else
										setupRequest.setTarget(requestUrl + "" + currentTrackId);
								}
							}
								
							if (sessionId != null)
								setupRequest.addHeader(FileChunk.getChars(-30 - -35, ""), sessionId);
							
							// Interleaved mode asks for channel pair 2n and 2n+1 for the nth
							// track, so 0-1 and then 2-3.
							if (transportMode == 1)
							{
				    			setupRequest.addHeader(FileChunk.getChars(3 - -43, ""), Base64.valueOf("", -57 - -32)+((interleaveIndex<<1)+0)+""+((interleaveIndex<<1)+1));
								interleaveIndex++;
							}
				    		else
				    		{
				    			// A multicast track repeats the destination, ports and TTL from
				    			// the description. Otherwise a local UDP port pair is acquired and
				    			// recorded so close can release it.
				    			if (currentTrackObj.multicast)
				    				setupRequest.addHeader(FileChunk.getChars(29 * 19, ""), Base64.valueOf("", 80 + 12)+currentTrackObj.destination+FileChunk.getChars(-56 - -1, "")+currentTrackObj.clientPort+""+currentTrackObj.clientCPort + (currentTrackObj.ttl > 0 ? Base64.valueOf("", 231 / 41)+currentTrackObj.ttl :""));
				    			else
				    			{
									int localPort = rtpContext.acquireUDPPortPair();	
									allocatedPorts.add(new Integer(localPort));
									
				    				setupRequest.addHeader(Base64.valueOf("", -57 - 55), FileChunk.getChars(41 * 51, "")+localPort+""+(localPort+1));
	
				    			}
				    		}
	
							if (bandwidth > 0)
								setupRequest.addHeader(FileChunk.getChars(1094 / 200, ""), bandwidth+"");
							
							setupRequest.setCSeq(nextCSeq);
							if (authInfo != null)
								setupRequest.addHeader(FileChunk.getChars(33 + 63, ""), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));
							
							// The track id travels with the request, so its answer can be tied
							// back to the track.
							setupRequest.setTrackId(currentTrackId);
							
							pendingRequests.put(new Integer(nextCSeq),setupRequest);
							nextCSeq++;
										
							owner.rtspMessageHook(setupRequest);
							
							if (debugLogging)
								logDebug(Base64.valueOf("", 384 / 83)+setupRequest.getCommand()+"\n"+setupRequest.toString());
							
							session.write(ByteBuffer.wrap(setupRequest.getMessage()));
						}
					}
				}
			}
			else if (request.getCommand().equals(FileChunk.getChars(111 - 30, "")))
			{
				String rcTrackId = request.getTrackId();
				RTSPTrack rtspTrack = tracks.get(rcTrackId);
				// The answer's transport header is stored on the track and parsed lazily when
				// updateSessionData reads it.
				if (rtspTrack != null)
					rtspTrack.transport = r.getHeader(FileChunk.getChars(-23 - 5, ""));
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.valueOf("", 35 * 37)+rcTrackId);
	
				// The same target, transport and header rules as the first per-track request
				// apply. Once every track has been sent, updateSessionData builds the final
				// description.
				if (trackIds.size() > nextTrackIndex)
				{
					String currentTrackId = trackIds.get(nextTrackIndex);
					nextTrackIndex++;
									
					RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					setupRequest.setCommand(Base64.valueOf("", 107 - 82));
					if (currentTrackId.indexOf(Base64.valueOf("", 88 + 85)) >= 0)
					{
						setupRequest.setTarget(currentTrackId);
					}
					else
					{
						if (useContentBase && contentBase != null)
						{
							String ncb = contentBase + currentTrackId;
							if (!contentBase.endsWith("") && !currentTrackId.startsWith(""))
								ncb = contentBase + "" + currentTrackId;
							setupRequest.setTarget(ncb);
						}
						else
						{
							int pmark = requestUrl.indexOf("");
							if (pmark >= 0)
								setupRequest.setTarget(requestUrl.substring(0, pmark) + "" + currentTrackId + requestUrl.substring(pmark));
							else
								setupRequest.setTarget(requestUrl + "" + currentTrackId);
						}
					}
										
					if (sessionId != null)
						setupRequest.addHeader(FileChunk.getChars(23 + 14, ""), sessionId);
					
					RTSPTrack currentTrackObj = tracks.get(currentTrackId);
					
					if (transportMode == 1)
					{
		    			setupRequest.addHeader(FileChunk.getChars(-65 + 88, ""), FileChunk.getChars(59 * 43, "")+((interleaveIndex<<1)+0)+""+((interleaveIndex<<1)+1));
		    			interleaveIndex++;		    			
		    		}
					else
					{
		    			if (currentTrackObj.multicast)
		    				setupRequest.addHeader(FileChunk.getChars(5 * 53, ""), FileChunk.getChars(-38 - 26, "")+currentTrackObj.destination+FileChunk.getChars(21 - 57, "")+currentTrackObj.clientPort+""+currentTrackObj.clientCPort + (currentTrackObj.ttl > 0 ? FileChunk.getChars(45 * 17, "")+currentTrackObj.ttl :""));		    			
		    			else
		    			{
	    				
		    				int localPort = rtpContext.acquireUDPPortPair();
		    				allocatedPorts.add(new Integer(localPort));
							setupRequest.addHeader(Base64.valueOf("", 59 * 35), FileChunk.getChars(33 * 61, "")+localPort+""+(localPort+1));
	
		    			}
					}
	
					if (bandwidth > 0)
						setupRequest.addHeader(FileChunk.getChars(54 + 92, ""), bandwidth+"");
					
					setupRequest.setCSeq(nextCSeq);
					if (authInfo != null)
						setupRequest.addHeader(FileChunk.getChars(59 * 47, ""), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));
					
					setupRequest.setTrackId(currentTrackId);
					
					pendingRequests.put(new Integer(nextCSeq),setupRequest);
					nextCSeq++;
								
			    	session.write(ByteBuffer.wrap(setupRequest.getMessage()));
	
					if (debugLogging)
						logDebug(FileChunk.getChars(45 * 57, "")+setupRequest.getCommand()+"\n"+setupRequest.toString());
					
					owner.rtspMessageHook(setupRequest);
				}
				else
				{
					updateSessionData();
				}
			}
			else if (request.getCommand().equals(Base64.valueOf("", 530 / 83)))
			{
				// This runs only in interleaved mode with a started session. A header of the
				// answer lists values per track. For each track with both a name and a timestamp,
				// a sender report built from the current NTP time is queued for that track's
				// control handler.
				if (transportMode == 1 && rtpSession != null)
				{
					RTPStream rtspStream =  rtpSession.getRTSPStream();
					if (rtspStream != null)
					{
						String rtpInfo = r.getHeader(FileChunk.getChars(63 * 61, ""));
						if (rtpInfo != null)
						{
							rtpInfo = rtpInfo.trim();
							if (rtpInfo.length() > 0)
							{
								long ntpTimestamp = RTCPUtils.toNtpTime(System.currentTimeMillis());
				
								// Tracks are separated by one separator and their key/value pairs
								// by another; a key without a value leaves val null.
								String[] streamTokens = rtpInfo.split(FileChunk.getChars(97 + 90, ""));
								
								for(int t=0; t<streamTokens.length; t++)
								{
									String streamToken = streamTokens[t].trim();
										
									if (streamToken.length() > 0)
									{
										String trackName = null;
										long rtpTimestamp = -1;
										
										String[] trackTokens = streamToken.split(FileChunk.getChars(-87 + 100, ""));
										
										for(int tt=0; tt<trackTokens.length; tt++)
										{
											String trackToken = trackTokens[tt].trim();
											if (trackToken.length() > 0)
											{
												String key = trackToken;
												String val = null;
												int eqPos = trackToken.indexOf("");
												if (eqPos >= 0)
												{
													key = trackToken.substring(0, eqPos).trim();
													val = trackToken.substring(eqPos+1).trim();
												}
													
												if (key.equalsIgnoreCase(FileChunk.getChars(31 * 41, "")))
												{
													trackName = val;
												}
												else if (key.equalsIgnoreCase(FileChunk.getChars(30 - 14, "")))
												{
													try
													{
														rtpTimestamp = Long.parseLong(val);
													}
													catch(Exception e){}
												}
												else if (key.equalsIgnoreCase(Base64.valueOf("", -57 - -42)))
												{
													try
													{
														Long.parseLong(val);
													}
													catch(Exception e){}
												}
											}
										}
										
										if (trackName != null && rtpTimestamp >= 0)
										{
											// Only the part of the track name after the last
											// separator is used to find the track in the stream.
											String cleanedName = trackName;
											int slashPos = trackName.lastIndexOf("");
											if (slashPos >= 0)
												cleanedName = trackName.substring(slashPos + 1);
											
											RTPTrack track = rtspStream.getTrack(cleanedName);
											if (track != null)
											{
												byte[] rawMessage = RTCPUtils.createSenderReport(track, ntpTimestamp, rtpTimestamp, 0, 0);
												if (rawMessage != null)
												{
													PenndingInterleaveMessage rtpMsg = new PenndingInterleaveMessage();
													rtpMsg.data = rawMessage;
													rtpMsg.offset = 0;
													rtpMsg.length = rawMessage.length;
													rtpMsg.handler = track.getRTCPMessageHandler();
												
													pendingInterleaved.add(rtpMsg);
													
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.valueOf("", -58 - 44)+cleanedName);
													
													// Once a report is queued, the stream stops
													// resyncing audio and video on sender reports.
													rtspStream.setResyncAudioVideoOnSR(false);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (request.getCommand().equals(FileChunk.getChars(59 - 11, "")))
			{
				// The answer to this command closes the connection.
				session.close();
			}
				
			// Reached on every path that does not throw, including the warning paths after a 401.
			request.setHandled(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.valueOf("", -13 - -21)+e.toString());
		}
	}
	
	/**
	 * Builds the final description. It takes the session-level lines except those with one prefix,
	 * then an optional stream-name line, then each track's lines in trackIds order. Each track's
	 * media line is rewritten, with extra lines added for ssrc, interleaved transport and
	 * multicast output. The result is stored as sdpData, and the keep-alive timer starts.
	 */
	private final void updateSessionData()
	{
		try
		{
			String sdp = "";
	
			RTSPTrack sessionTrack = tracks.get(FileChunk.getChars(892 / 226, ""));
			if (sessionTrack != null)
			{
				for(String line : sessionTrack.lines)
				{
					if (!line.startsWith(Base64.valueOf("", 633 / 149)))
						sdp += line + Base64.valueOf("", 83 - 3);
				}
			}
							
			if (streamName != null)
			{
				sdp += Base64.valueOf("", 537 / 143)+streamName+FileChunk.getChars(12 - 53, "");
			}
				
			for(String trackId : trackIds)
			{
				RTSPTrack rtspTrack = tracks.get(trackId);
				if (rtspTrack != null)
				{
					boolean hasRtcpMux = false;
					
					String sourceCodecValue = null;
					int fmtp = -1;
					for(String line : rtspTrack.lines)
					{
						String addon = null;
						String transportStr = null;
						String ssrcStr = null;
						
						if (line.startsWith(Base64.valueOf("", 14 - 8)))
						{
							hasRtcpMux = true;
						}
						else if (line.startsWith(FileChunk.getChars(627 / 106, "")))
						{
							// In the media line, the port token is replaced by the client port (0
							// in interleaved mode). The first token is kept lower-cased for the
							// codec check, and the fourth, when numeric, becomes fmtp for the
							// extra line.
							String[] transportTokens = line.substring(2).split(FileChunk.getChars(-64 - -29, ""));
							
							int port = rtspTrack.getClientPort();

							if (transportMode == 1)	
								port = 0;
										
							if (transportTokens.length > 1)
								transportTokens[1] = port+"";
							
							if (transportTokens.length > 0)
								sourceCodecValue = transportTokens[0].trim().toLowerCase();
							
							if (transportTokens.length > 3)
							{
								try
								{
									fmtp = Integer.parseInt(transportTokens[3].trim());
								}
								catch(Exception e){}
							}
							
							// The line is rebuilt from its prefix and the tokens joined by single
							// spaces.
							line = FileChunk.getChars(49 * 55, "");
							
							for(int i=0; i<transportTokens.length; i++)
							{
								if (i > 0)
									line += ' ';
														
								line += transportTokens[i];
							}
			
							// The ssrc comes from the parsed transport header; 0 means none, and
							// no line is added.
							long ssrc = rtspTrack.getSSRC();
							if (ssrc > 0)
								ssrcStr = Base64.valueOf("", 1125 / 207) + ssrc + Base64.valueOf("", 45 * 7);
							
							// In interleaved mode, the track's port pair from the transport header
							// is written as a line of its own.
							if (transportMode == 1)
								transportStr = FileChunk.getChars(17 - 61, "") + rtspTrack.getClientPort() + "" + rtspTrack.getClientCPort();
							
							// add multicast output if specifed
							if (rtspTrack.multicast)
							{					
								addon = FileChunk.getChars(-56 - 29, "") + rtspTrack.getDestination() + (rtspTrack.getTTL() > 0 ? ""+rtspTrack.getTTL() : "");
							}
						}
					
						// Lines with this prefix are left out; any extra lines follow the line
						// that produced them.
						if (!line.startsWith(Base64.valueOf("", 86 + 38)))
							sdp += line + Base64.valueOf("", 1289 / 226);
						if (addon != null)
							sdp += addon + Base64.valueOf("", 31 * 21);
						if (ssrcStr != null)
							sdp += ssrcStr + Base64.valueOf("", 60 - 19);
						if (transportStr != null)
							sdp += transportStr + Base64.valueOf("", 96 + 90);
					}
				
					// The extra line needs no mux attribute, a numeric fourth token and a codec
					// match, and is added only if the matching property text is set.
					if (!hasRtcpMux && fmtp >= 0 && sourceCodecValue != null)
					{
						String extraLine = null;
						if (sourceCodecValue.equals(FileChunk.getChars(693 / 187, "")))
						{
							if (warningTextSecondary != null)
								extraLine = Base64.valueOf("", -27 - 39) + fmtp + " " + warningTextSecondary;
							Base64.valueOf("", 840 / 125);
						}
						else if (sourceCodecValue.equals(FileChunk.getChars(-42 - -25, "")))
						{
							if (warningTextPrimary != null)
								extraLine = FileChunk.getChars(3 * 39, "") + fmtp + " " + warningTextPrimary;
							Base64.valueOf("", 77 + 120);
						}
						
						if (extraLine != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.valueOf("", 793 / 137)+sourceCodecValue+FileChunk.getChars(6 + 23, "")+extraLine);
							sdp += extraLine + Base64.valueOf("", 3 + 107);
						}
					}
				}
			}
				
			WMSLogger descLogger = WMSLoggerFactory.getLogger(null);
			if (debugLogging)
				logDebug(descLogger, sdp);
		
			synchronized(this)
			{		
				sdpData = sdp;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(-53 - 52, "")+this.sessionId+FileChunk.getChars(233 / 48, "")+sessionTimeout);
				
				// Example: a session timeout of 60000 gives an interval of 30000; without one, the
				// default of 15000 is used. Setting lastActivityTime is what lets doIdle start
				// pinging.
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{	
					if (sessionTimeout > 0)
						pingInterval = (sessionTimeout / 2);
					else if (defaultTimeout > 0)
						pingInterval = defaultTimeout;
					
					lastActivityTime = System.currentTimeMillis();
				}
				
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(47 * 49, "")+e.toString());			
		}
	}
	
	/**
	 * Does nothing; keep-alives come from doIdle.
	 */
	public synchronized void onIdle(IoSession session)
	{
	}
	
	
	/**
	 * Stays -1 until updateSessionData runs, which keeps doIdle from pinging earlier; after that
	 * it moves only when a ping goes out.
	 */
	private long lastActivityTime = -1;
	private int pingInterval = 30000;
	
	/**
	 * Sends a ping once the interval has passed since the last one. For example, with an interval
	 * of 30000 and a last time of 100000, a call at 130000 pings and resets the time to 130000.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null)
			{
				if (lastActivityTime > 0)
				{
					long timeNow = System.currentTimeMillis();
					long timeElapsed = timeNow - lastActivityTime;
					
					if (timeElapsed >= pingInterval)
					{
						lastActivityTime = timeNow;
						sendPing();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.valueOf("", 65 + 69)+e.toString());
		}
	}

	/**
	 * Returns null until every track has been set up.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}
	
	/**
	 * Drops the RTP session and the channel map and releases every acquired UDP port pair. If
	 * still connected, it sends a closing request, waits for the write to finish and then closes
	 * the connection.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();
		
		RTPContext rtpContext = application.getVHost().getRTPContext();
		for(Integer localPort : allocatedPorts)
		{
			rtpContext.releaseUDPPortPair(localPort.intValue());
		}
		allocatedPorts.clear();
		
		if (session != null)
		{						
			RTPSessionDescriptionDataProviderBasicRTSPRequest reqData = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			reqData.setCommand(Base64.valueOf("", 650 / 111));
			reqData.setTarget(requestUrl);
			if (sessionId != null)
				reqData.addHeader(FileChunk.getChars(445 / 84, ""),sessionId);
			reqData.setCSeq(nextCSeq);
			if (authInfo != null)
				reqData.addHeader(Base64.valueOf("", 1559 / 223), authInfo.getResponse(reqData.getCommand(), reqData.getTarget()));
			
			pendingRequests.put(new Integer(nextCSeq),reqData);
			nextCSeq++;
			
			owner.rtspMessageHook(reqData);
			
			if (debugLogging)
				logDebug(Base64.valueOf("", -13 - 37)+reqData.getCommand()+"\n"+reqData.toString());
									
			// If write returns null, the connection is left open.
			WriteFuture wf = session.write(ByteBuffer.wrap(reqData.getMessage()));
			if (wf != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(54 + 107, ""));
			
				try
				{
					wf.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.valueOf("", 19 + 34)+e.toString());
				}
				
				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(755 / 143, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Resets the url state and parses host, port (554 when absent), path and user info from the
	 * url; with stripUserInfo the user info is cut out of requestUrl. It then connects through the
	 * virtual host's connector and returns true only when a session comes back. A url that fails
	 * to parse leaves host null and returns false.
	 */
	public synchronized boolean doConnect(String url, int applicationTimeout)
	{
		boolean retval = false;
		
		this.url = url;
		this.requestUrl = url;
		this.userInfo = null;
							
		String host = null;
		String pathStr = "";
		int port = 554;
		try
		{
			URI u = new URI(url);
			host = u.getHost();
			if (u.getPort() > 0)
				port = u.getPort();
			if (u.getPath() != null)
				pathStr = u.getPath();
			if (u.getQuery() != null)
				pathStr += "" + u.getQuery();
			if (u.getUserInfo() != null)
				userInfo = u.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.valueOf("", 58 + 118)+e.toString());
		}

		if (stripUserInfo)
		{
			if (userInfo != null)
			{
				try
				{
					int protocolEnd = url.indexOf(FileChunk.getChars(39 + 53, ""));
					
					if (protocolEnd >= 0)
					{
						// Moves past the three matched characters, so the kept prefix ends right
						// after the marker.
						protocolEnd += 3;
						int userInfoEnd = url.indexOf("",protocolEnd);
									
						if (userInfoEnd >= 0)
							requestUrl = url.substring(0,protocolEnd)+url.substring(userInfoEnd+1);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(107 + 76, "")+url +FileChunk.getChars(1101 / 176, "")+e.toString());
				}
			}
		}
			
		if (host != null)
		{
			// The timeout is rounded to seconds with a minimum of 1: 2500 gives 3 and 400 gives 1.
			int socktimeout = (int)Math.round(applicationTimeout / 1000.0);
			if (socktimeout <= 0)
				socktimeout = 1;
			
			if (debugLogging)
				logDebug(Base64.valueOf("", -53 - -21)+host+FileChunk.getChars(1447 / 207, "")+port+FileChunk.getChars(956 / 174, "")+socktimeout+Base64.valueOf("", 3 + 19)+streamName+FileChunk.getChars(-15 - -57, "")+pathStr);

			MediaCasterConnection connector = ((VHost)application.getVHost()).getMediaCasterConnection();
			
			try
			{
				session = connector.connect(handler, host, port, socktimeout, streamName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-49 - -55, "")+e.toString());
			}
				
			if (session != null)
				retval = true;
		}
		
		return retval;
	}

	/**
	 * Acts only when connected and sdpData is set. It sends a request to contentBase or requestUrl
	 * and keeps rtpSession. In interleaved mode it maps each track's RTP and RTCP in-port numbers,
	 * used as channel numbers, to holders so decodeMessageInterleaved can route frames.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest reqData = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				reqData.setCommand(FileChunk.getChars(913 / 200, ""));
				if (sessionId != null)
					reqData.addHeader(Base64.valueOf("", 860 / 175),sessionId);

				if (useContentBase && contentBase != null)
					reqData.setTarget(contentBase);
				else
					reqData.setTarget(requestUrl);
				reqData.setCSeq(nextCSeq);
				if (authInfo != null)
					reqData.addHeader(FileChunk.getChars(46 - 22, ""), authInfo.getResponse(reqData.getCommand(), reqData.getTarget()));
				
				
				reqData.addHeader(FileChunk.getChars(-30 - -26, ""), "");
								
				pendingRequests.put(new Integer(nextCSeq),reqData);
				nextCSeq++;
				
				owner.rtspMessageHook(reqData);
				
				if (debugLogging)
					logDebug(Base64.valueOf("", 759 / 169)+reqData.getCommand()+"\n"+reqData.toString());
				
				session.write(ByteBuffer.wrap(reqData.getMessage()));
				
				this.rtpSession = rtpSession;

				if (transportMode == 1)
				{
					// The map is rebuilt from the current stream, so channels from an earlier
					// session do not remain.
					interleavedTracks.clear();
					
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							for(String trackName : rtspStream.getTrackNames())
							{
								RTPTrack rtpTrack = rtspStream.getTrack(trackName);
								if (rtpTrack == null)
									continue;
								
								// Negative port numbers are skipped and get no channel.
								if (rtpTrack.getRTPInPortNum() >= 0)
									interleavedTracks.put(new Integer(rtpTrack.getRTPInPortNum()), new TrackHolder(rtpTrack.getRTPMessageHandler()));
								if (rtpTrack.getRTCPInPortNum() >= 0)
									interleavedTracks.put(new Integer(rtpTrack.getRTCPInPortNum()), new TrackHolder(rtpTrack.getRTCPMessageHandler()));
							}
						}
					}
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.valueOf("", 16 + 107)+e.toString());			
		}
	}
	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	
	/**
	 * onMessage reads the mode for each buffer, so a change switches the decoding path from the
	 * next buffer on.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
