/*
 * Serves a segmented HTTP streaming protocol over MINA IoSessions, answering playlist,
 * encryption-key and media-chunk requests for live, DVR and file-index sources. service receives
 * every message. Type-3 messages replay a deferred request or enforce idle and stall timeouts; all
 * other messages go to serviceMsg, which picks a handler from the URL suffix. Each handler parses
 * the request into a RequestInfo, resolves the stream name, finds or creates an HTTP session,
 * validates it and writes the response. A request that cannot be answered yet is stored as the
 * connection's pending request and retried on a later type-3 message until requestTimeout passes.
 * Requests that end neither handled nor deferred get a 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Also serves as the IHTTPSessionFactory that creates HTTPStreamerSessionCupertino instances.
 * Several handlers cast sessions and super.dvrPlayerAdapter to the Cupertino types, so both must
 * keep those types.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Every log call in the handlers looks up its logger by this class.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Set only by init, from the logger's debug level. It keeps the per-request debug and info
	 * messages, and the string building they need, off the normal path.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a deferred request may wait, measured from the original message's create time.
	 * After that, service drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection that has nothing left to write,
	 * used only when the last request set closeOnIdle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before closing a connection whose last request did not set closeOnIdle. It
	 * is also the limit for how long the scheduled write byte count may stay unchanged before the
	 * connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default MIME strings. init can replace each one from the HTTP streamer properties.
	 * onMediaFile picks one of the video and audio types from the chunk's stream mode, and
	 * onEncKey uses keyMimeType.
	 */
	protected String playlistMimeType = Base64.valueOf("",60 + 126);
	protected String videoMimeType = Base64.valueOf("",920 / 152);
	protected String audioAACMimeType = FileChunk.getChars(1225 / 233,"");
	protected String audioMP3MimeType = Base64.valueOf("",983 / 151);
	protected String audioAC3MimeType = Base64.valueOf("",441 / 104);
	protected String keyMimeType = FileChunk.getChars(-15 - 48,"");
	/**
	 * Query parameter names. The audio-only one counts if present, whatever its value. The
	 * play-start and play-duration values are parsed as longs, and the caption one feeds
	 * buildCaptionRequest.
	 */
	protected String audioOnlyQueryParameter = Base64.valueOf("",3 * 15);
	protected String playStartQueryParameter = Base64.valueOf("",19 * 59);
	protected String playDurationQueryParameter = Base64.valueOf("",1343 / 199);
	protected String captionLanguageQueryParameter = FileChunk.getChars(13 * 5,"");

	/**
	 * Does no setup of its own; configuration is read later in init.
	 */
	public HTTPStreamerAdapterCupertinoStreamer()
	{
		super();
	}

	/**
	 * Calls super.init first and then installs a DvrPlayerAdapterCupertino. onPlaylist, onEncKey
	 * and getDvrCupertinoFragments cast super.dvrPlayerAdapter to that class, so another adapter
	 * type there would throw ClassCastException.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(1);
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each property lookup passes the field's current value as the default, so an unset
		// property leaves the default assigned at declaration.
		playlistMimeType = getProperties().getPropertyStr(Base64.valueOf("",33 + 106),playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.getChars(1015 / 148,""),videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.getChars(69 + 125,""),audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(115 + 87,""),audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(FileChunk.getChars(12 - 34,""),audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.getChars(39 * 13,""),keyMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.valueOf("",31 + 70),requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(49 * 23,""),tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(27 * 25,""),tcpKeepAliveTimeout);
		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.valueOf("",21 * 41),audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(258 / 70,""),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.valueOf("",649 / 126),playDurationQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.valueOf("",13 * 31),captionLanguageQueryParameter);

		// debugLog is decided once here. Changing the logger level later does not turn per-request
		// logging on or off.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Reads two properties from the application's HTTP streamer properties. The second lookup
	 * defaults to the first lookup's result, so the second key wins when both are set. Example:
	 * neither set gives 10000, only the first set to 6000 gives 6000, and both set gives the
	 * second value.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		final WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(Base64.valueOf("",59 - 60),10000);
		chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(13 * 41,""),chunkDurationTarget);
		return chunkDurationTarget;
	}

	/**
	 * Cuts the path at the first occurrence of the marker before asking the base class, so only
	 * the part in front of it is matched.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int queryPos = path.indexOf("");
		if (queryPos >= 0)
			path = path.substring(0, queryPos);

		boolean canHandle = super.canHandle(path);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.valueOf("",63 * 33)+path+Base64.valueOf("",1006 / 221)+canHandle);
		}
		return canHandle;
	}

	/**
	 * startTime is taken once and passed on, so every timeout check and session touch in this call
	 * uses the same clock value.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long startTime = System.currentTimeMillis();
		
		// A type-3 message carries no request of its own. It either replays the pending request or
		// runs the connection's idle and stall checks.
		if (requestMessage.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("",44 + 34));

			// The pending request is cleared before it is replayed. A handler that defers again
			// stores it anew, which is what isPendingRequest detects just below.
			RtmpRequestMessage pendingRequestMessage = sessionInfo.getAndClearPendingRequest();
			if (pendingRequestMessage != null)
			{
				serviceMsg(startTime, session, pendingRequestMessage, responseMessage);

				// The age is measured from the original message's create time, so retries do not
				// restart the clock. Example: created at 1000 and replayed at 9500 gives 8500,
				// which is over the default 8000, so the request is dropped and the response gets
				// 404.
				if (sessionInfo.isPendingRequest())
				{
					long requestTime = startTime - pendingRequestMessage.getCreateTime();
					if (requestTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",43 * 63)+requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// With no pending request, idleTime counts milliseconds since the session's last
				// read or write.
				long lastIoTime = session.getLastIoTime();
				long idleTime = startTime - lastIoTime;

				long bytesToWrite = session.getScheduledWriteBytes();
				boolean sessionClosed = false;
				// Nothing is queued for writing, so the stall tracker is reset to -1. The
				// connection is then closed once it has been idle past tcpTimeToLive when
				// closeOnIdle is set, or past tcpKeepAliveTimeout otherwise.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);

					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					// Bytes are still queued. When the count differs from the last recorded one,
					// the new count and time are stored. When it stays the same for more than
					// tcpKeepAliveTimeout, the connection is closed. Example: 4096 bytes recorded
					// at 0 and still 4096 at 5001 closes the session with the default limit.
					long lastBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTime = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(startTime);
					}
					else
					{
						long idleTimeTotal = startTime - lastBytesToWriteTime;
						if (idleTimeTotal > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				// Each HTTP session attached to a connection that is still open is touched with
				// startTime. The double cast only converts the raw set's element type.
				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> sessions = (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : sessions)
					{
						httpSession.touch(startTime);
					}
				}
			}
		}
		else
		{
			// Every message type other than 3 is handled at once.
			serviceMsg(startTime, session, requestMessage, responseMessage);
		}
	}

	/**
	 * Wraps the RTMP message in HTTP request and response adapters and routes it to exactly one
	 * handler, or to none. Exceptions are logged and swallowed, so the caller always returns
	 * normally and the response stays as the handler left it.
	 */
	public void serviceMsg(long startTime, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("",54 - 38));
			String requestUrl = requestMessage.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.getChars(-63 - 32,"") + requestUrl);

			IHTTPRequest request = new HTTPStreamerRequest(requestMessage);
			IHTTPResponse response = new HTTPStreamerResponse(responseMessage);
			IVHost vhost = requestMessage.getVHost();

			String rangeHeader = request.getHeader(Base64.valueOf("",72 - 24));
			String connectionHeader = request.getHeader(Base64.valueOf("",57 * 3));

			boolean closeOnIdle = false;
			// closeOnIdle is recomputed on every request, so the most recent request decides which
			// idle limit service applies to the connection.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.valueOf("",566 / 126)))
			{
				closeOnIdle = true;
			}
			sessionInfo.setCloseOnIdle(closeOnIdle);

			boolean headRequest = false;
			// A non-blank header read into rangeHeader, whose text after the first marker equals a
			// fixed value, is treated as an availability probe and skips the normal handlers.
			if (rangeHeader != null)
			{
				rangeHeader = rangeHeader.trim();
				if (rangeHeader.length() > 0)
				{
					int rangePos = rangeHeader.indexOf("");
					if (rangePos >= 0 && rangeHeader.substring(rangePos+1).equals(FileChunk.getChars(1101 / 201,"")))
						headRequest = true;
				}
			}

			int queryPos = requestUrl.indexOf("");
			if (queryPos >= 0)
				requestUrl = requestUrl.substring(0, queryPos);

			// The probe check comes before the suffix checks. A URL matching none of the suffixes
			// reaches no handler, and its response code is not set here.
			if (headRequest)
			{
				onCheckAvailability(startTime, session, vhost, request, response);
			}
			else if (requestUrl.endsWith(FileChunk.getChars(53 * 15,"")) || requestUrl.endsWith(Base64.valueOf("",-50 - 49)))
			{
				onPlaylist(startTime, session, vhost, request, response);
			}
			else if (requestUrl.endsWith(Base64.valueOf("",115 + 74)))
			{
				onEncKey(startTime, session, vhost, request, response);
			}
			else if (requestUrl.endsWith(FileChunk.getChars(61 * 61,""))
					|| requestUrl.endsWith(Base64.valueOf("",87 - 9)) || requestUrl.endsWith(Base64.valueOf("",-56 - -32)))
			{
				onMediaFile(startTime, session, vhost, request, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("",293 / 83)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A non-empty value replaces every occurrence of token. An empty value instead runs up to
	 * three passes, each removing a different literal pattern built around the token. The loop
	 * stops as soon as the token is gone, so later passes run only on what earlier ones left.
	 * value must not be null, since its length is read first.
	 */
	private final String replaceTokens(String input, String token, String value)
	{
		if (value.length() <= 0)
		{
			for (int phase = 0; phase < 3; phase++)
			{
				if (input.indexOf(token) < 0)
					break;

				switch (phase)
				{
					case 0:
						if (input.indexOf("" + token + "") >= 0)
							input = input.replace("" + token + "", "");
						break;
						
					case 1:
						if (input.indexOf("" + token + "") >= 0)
							input = input.replace("" + token + "", "");
						break;
						
					case 2:
						if (input.indexOf("" + token) >= 0)
							input = input.replace("" + token, "");
						break;
				}
			}
		}
		else
			input = input.replace(token, value);
		return input;
	}

	/**
	 * Answers the availability probe without creating or looking up a real HTTP session. It writes
	 * a short playlist-typed body when the file, DVR stream manager or live packetizer exists, and
	 * otherwise defers for repeaters or answers 404.
	 */
	public void onCheckAvailability(long startTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// ri.handled and ri.deferred decide the outcome at the end: handled keeps the written
		// response, deferred queues the request for retry, and neither gives 404.
		RequestInfo ri = new RequestInfo();
		ri.sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(1283 / 189,""));

		// Every break process jumps past the rest of the try block to that final handled and
		// deferred check.
		process:
		try
		{
			if (ri.parseRequest(request, FileChunk.getChars(91 - 22,"")))
			{
				setThreadContext(ri.appInstance);

				boolean isLive = isLive(ri.appInstance);
				boolean isRepeater = isRepeater(ri.appInstance);
				boolean isDvr = isDvr(ri.appInstance, ri.queryParams);

				String dvrId = determineDvrId(isDvr, isRepeater);

				// resolveStreamName needs a session, so a throwaway one filled from the request is
				// passed in. It is not stored on the connection.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), ri.appInstance, isRepeater, ri.streamName);
				if (streamNameParts.resolvedName != null)
				{
					String response404String;
					int contentType = ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					// The source kinds are tested in order: content type 2 with a file check, then
					// DVR, then live, then a plain file check. Despite its name, response404String
					// holds the body written on success.
					if (contentType == 2)
					{
						if (HTTPStreamerSessionCupertino.doesFileExist(ri.appContext, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
						{
							response404String = FileChunk.getChars(28 - 10,"");
						}
						else
							break process;
					}
					else if (isDvr)
					{
						// For a repeater the DVR repeat is started before the manager lookup, so a
						// missing manager may exist on a later retry. That is why repeaters defer
						// while other streams only log a warning and get 404.
						if (isRepeater)
							startDvrRepeat(ri.appContext, streamNameParts.repeaterName);

						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, streamNameParts.resolvedName, !isRepeater);
						if (dvrStreamManager == null)
						{
							if (isRepeater)
								ri.deferred = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(56 + 47,""), FileChunk.getChars(90 - 55,""), ri.requestUrl, streamNameParts.resolvedName));

							break process;
						}

						response404String = FileChunk.getChars(117 - 41,"");
						
					}
					else if (isLive)
					{
						MediaStreamMap streamList = ri.appInstance.getStreams();

						// The live repeat is started before the packetizer lookup for the same
						// reason. A missing packetizer defers repeaters and answers 404 to others.
						if (isRepeater)
							startLiveStreamRepeat(ri.appContext, streamNameParts.repeaterName);

						ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer,
								false);

						if (streamPacketizer == null)
						{
							if (isRepeater)
								ri.deferred = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(5 * 7,"") + ri.requestUrl + FileChunk.getChars(13 + 66,"") + streamNameParts.resolvedName);

							break process;
						}
						response404String = Base64.valueOf("",858 / 130);
					}
					else
					{
						if (HTTPStreamerSessionCupertino.doesFileExist(ri.appContext, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
						{
							response404String = Base64.valueOf("",1054 / 164); 
						}
						else
							break process;
					}
					// Headers are set before the body is written, and the cache-control value
					// comes from the application context's playlist setting.
					response.setHeader(Base64.valueOf("",95 + 11), playlistMimeType);
					response.setHeader(Base64.valueOf("",120 + 57), ri.appContext.getCacheControlPlaylist());
					response.setHeader(FileChunk.getChars(1088 / 208,""), getHTTPDate());
					response.getOutputStream().write(response404String.getBytes());
					ri.handled = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(88 - 13,"")+e.toString());
			e.printStackTrace();
		}
		// Reached after success, break process or a caught exception alike. Only requests that set
		// deferred are queued, so exceptions end in 404.
		if (ri.handled == false)
		{
			if (ri.deferred)
				ri.sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}
	
	/**
	 * Returns the given session untouched when it is non-null. Otherwise it returns a new
	 * HTTPStreamerSessionCupertino, filled from the request when one is given, which this method
	 * does not keep anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionCupertino();

			if (request != null)
				httpSession.extractHTTPRequestInfo(request);
		}
		return httpSession;
	}

	/**
	 * Per-request state shared by the four handlers. It is a non-static inner class so
	 * parseRequest can use the adapter's logger settings, query parameter names and app-context
	 * lookup.
	 */
	class RequestInfo
	{
		/**
		 * handled means the response is complete. deferred means the request should be stored and
		 * retried on the next type-3 message.
		 */
		boolean handled = false;
		boolean deferred = false;
		RtmpSessionInfo sessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		/**
		 * Comes from the parsed URL. A value above 0 asks for one rendition, which handlers map to
		 * a stream name through the file index.
		 */
		long bitrate = 0;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;

		/**
		 * Returns false, leaving fields partly filled, when the URL header is missing or no
		 * application context can be found or created. Handlers then answer 404. On success every
		 * field below requestUrl is set, and appInstance is non-null only then.
		 */
		final boolean parseRequest(IHTTPRequest request, String logPrefix)
		{
			requestUrl = request.getHeader(Base64.valueOf("",107 + 38));
			if (requestUrl == null)
				return false;
			// The URL is decoded before parsing, so names taken from it, such as appName and
			// streamName, are decoded text and are encoded again when written into playlists.
			requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("",9 * 53)+logPrefix+Base64.valueOf("",27 + 73)+requestUrl);
			}

			streamingUrl = new CupertinoStreamingURL(requestUrl, true);
			appName = streamingUrl.getAppName();
			appInstanceName = streamingUrl.getAppInstanceName();
			streamName = streamingUrl.getStreamName();
			queryStr = streamingUrl.getQueryStr();
			bitrate = streamingUrl.getBitrate();
			// Later code reads and writes this map. onPlaylist and onEncKey add the session id to
			// it before query strings are rebuilt.
			queryParams = HTTPUtils.splitQueryStr(queryStr);

			queryParams.containsKey(audioOnlyQueryParameter);
			audioOnly = queryParams.containsKey(audioOnlyQueryParameter);

			// The final argument asks for the context to be created if absent, so null here means
			// no context could be made for that application and instance.
			appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
			if (appContext == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",15 * 17)+logPrefix+FileChunk.getChars(33 * 25,"")+requestUrl+Base64.valueOf("",63 * 35)+appName+""+appInstanceName);
				return false;
			}
			// A configured playlist host domain wins over the host-style header value. Either one
			// gets the context's protocol prefix. With neither, the base URL is empty, so URLs
			// built from it carry no host.
			playlistHostDomain = appContext.getPlaylistHostDomain();
			playlistBaseUrl = request.getHeader(Base64.valueOf("",1060 / 198));
			if (playlistHostDomain != null)
				playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
			else if (playlistBaseUrl != null)
				playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
			else
				playlistBaseUrl = "";
			appInstance = appContext.getAppInstance();
			return true;
		}
	}

	/**
	 * Builds and writes the playlist for a request. Depending on the URL and source, that is the
	 * file index's own playlist, a generated multibitrate playlist, or a single rendition's chunk
	 * list from a DVR store, live packetizer or file index. It creates the session on the first
	 * request, stores DVR playlist state on it, and runs validation, acceptance, redirect and
	 * domain checks before writing. Sources that are not ready defer the request for retry.
	 */
	public void onPlaylist(long startTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo ri = new RequestInfo();
		ri.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("",19 + 38));
		RtmpSessionInfo sessionInfo = ri.sessionInfo;

		process:
		try
		{
			if (ri.parseRequest(request, FileChunk.getChars(120 + 55,"")))
			{
				setThreadContext(ri.appInstance);

				// The stream domain string is computed up front. It is used for session lookup and
				// later for the domain protection check.
				String streamDomainStr = getStreamDomainStr(ri.appInstance, ri.streamName);
				String sessionId = parseSessionId(ri.queryStr);
				boolean isHTTPOrigin = ri.appContext.isHTTPOriginOn();
				// In HTTP origin mode a license check runs at most once per 5000 ms, timed by
				// lastHTTPOriginLicenseCheck. The timestamp is updated before the check, so a
				// failing check is not repeated inside the window. Any failure becomes a
				// LicensingException, which the outer catch logs, ending in 404.
				if (isHTTPOrigin)
				{
					if (lastHTTPOriginLicenseCheck < 0 || ((startTime - lastHTTPOriginLicenseCheck) > 5000L))
					{
						lastHTTPOriginLicenseCheck = startTime;
						try
						{
							String sinfo = (String) MediaStreamBase.sinfo.get("");
							BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
							String ws = RTMPRequestAdapter.fS(bi.toByteArray(), sinfo);
							int pos = ws.indexOf(Base64.valueOf("",39 * 45)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
							if (pos < 0)
							{
								int pos2 = ws.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(976 / 172,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
								if (pos2 < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				// didCreate tells whether this request made the session. First-request setup
				// below, such as repeat start, DVR state and notifySessionCreate, depends on it.
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(request, this, ri.appContext, sessionId, streamDomainStr, isHTTPOrigin, startTime);
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean httpSessionCreated = httpSessionGetResponse.didCreate;

				// Any URL that is not a chunk list is answered with the generated multibitrate
				// playlist, unless the file-index branch comes first.
				boolean multibitratePlaylist = !ri.streamingUrl.isChunkList();
				boolean isLive = isLive(ri.appInstance);
				boolean isRepeater = isRepeater(ri.appInstance);
				boolean isDvr = isDvr(ri.appInstance, ri.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);
				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

				// Built once from the caption query parameter and passed to every getIndex call in
				// this method.
				TimedTextRequest captionRequest = buildCaptionRequest(ri);

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), ri.appInstance, isRepeater, ri.streamName);

				if (streamNameParts.resolvedName != null)
				{
					// A null session ends in 404, so every later use of httpSession in this method
					// can assume it is non-null.
					if(httpSession == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(51 - -44,"") + ri.requestUrl + Base64.valueOf("",3 * 5) + ri.appName + "" + ri.appInstanceName);
						break process;
					}
					
					// Only on a new DVR session for a repeater: with content type 2, a DVR repeat
					// starts for every stream named in the index, stopping at the first name that
					// does not resolve. Otherwise only the requested stream's repeat starts.
					if (httpSessionCreated && isDvr)
					{
						// create any repeater streams
						if (isRepeater)
						{
							if (ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, captionRequest);
								if (httpStreamerCupertinoIndex != null)
								{
									List<String> indexStreamNames = httpStreamerCupertinoIndex.getStreamNames();

									for (int i = 0; i < indexStreamNames.size(); i++)
									{
										String indexStreamName = indexStreamNames.get(i);
										HTTPStreamerStreamNameParts indexStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), ri.appInstance, isRepeater, indexStreamName);

										if (indexStreamNameParts.resolvedName == null)
											break;

										if (isRepeater)
											startDvrRepeat(ri.appContext, indexStreamNameParts.repeaterName);
									}
								}
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break process;

								if (isRepeater)
									startDvrRepeat(ri.appContext, streamNameParts.repeaterName);
							}
						}
					}

					// An existing DVR session reuses the playlist request kept in its
					// DvrSessionInfo and the adapter's alignment. A new one computes them from the
					// stream stores found now.
					if (isDvr)
					{
						if (!httpSessionCreated)
						{
							if (httpSession != null)
							{
								DvrSessionInfo sessionInfoDvr = httpSession.getDvrSessionInfo();
								if (sessionInfoDvr != null)
								{
									dvrPlaylistRequest = sessionInfoDvr.getPlaylistRequest();
									dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}
						else
						{
							if (ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								// Collects one DVR store per index stream. A stream without a
								// manager or store is skipped, and the request is deferred for
								// repeaters or only logged for others.
								IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, captionRequest);
								List<IDvrStreamStore> alignedStores = new ArrayList<IDvrStreamStore>();
								List<Long> alignedBitrates = new ArrayList<Long>();

								if (httpStreamerCupertinoIndex != null)
								{
									List<Long> indexStreamBitrates = httpStreamerCupertinoIndex.getStreamBitrates();
									List<String> indexStreamNames = httpStreamerCupertinoIndex.getStreamNames();

									for (int i = 0; i < indexStreamNames.size(); i++)
									{
										String indexStreamName = indexStreamNames.get(i);
										// Bitrates and names are read by the same position, so the
										// index must return lists of matching length and order. A
										// shorter bitrate list throws, and the outer catch turns
										// that into 404.
										long indexStreamBitrate = indexStreamBitrates.get(i);

										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, indexStreamName, true);
										if (dvrStreamManager == null)
										{
											if (isRepeater)
												ri.deferred = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("",30 - 63), Base64.valueOf("",13 + 32), ri.requestUrl, indexStreamName));
										}
										else
										{
											String dvrVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, indexStreamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrVersionName);
											if (dvrStreamStore == null)
											{
												if (isRepeater)
													ri.deferred = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("",33 * 31),FileChunk.getChars(49 + 42,""), ri.requestUrl, dvrVersionName));
											}
											else
											{
												// Both lists grow together, so position i in each
												// describes the same rendition when they are handed
												// to getDvrMbrPlaylistAlignment.
												alignedStores.add(dvrStreamStore);
												alignedBitrates.add(indexStreamBitrate);
											}
										}
									}

									// Request and alignment are computed only when at least one
									// store was found. They are derived from all collected stores
									// together.
									if (!alignedStores.isEmpty())
									{
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(ri.appContext, alignedStores, ri.queryParams);

										if (dvrPlaylistAlignment == null)
											dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(ri.appContext, alignedBitrates, alignedStores);
									}
								}
							}
							else
							{
								// Single-stream DVR: a missing manager or store defers repeaters
								// and ends other requests in 404.
								IDvrStreamStore dvrStreamStore = null;
								String streamName = streamNameParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, streamName, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
									{
										ri.deferred = true;
										break process;
									}

									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(19 - 63,""), Base64.valueOf("",456 / 70), ri.requestUrl, streamName));
									break process;
								}

								String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
								dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
								if (dvrStreamStore == null)
								{
									if (isRepeater)
									{
										ri.deferred = true;
										break process;
									}

									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("",14 + 113),FileChunk.getChars(7 + 3,""),ri.requestUrl,dvrStreamVersionName));
									break process;
								}

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(ri.appContext, dvrStreamStore, ri.queryParams);
							}

							// Any deferral aborts even if some stores were found, so the whole
							// request waits for a retry.
							if (ri.deferred)
								break process;
						}
					}

					// A new session stores the resolved name and extension. DVR sessions also get
					// a DvrSessionInfo holding the playlist request and the alignment id, and
					// later requests on the session read them back through getDvrSessionInfo.
					if (httpSessionCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if (isDvr)
						{
							String originId = null;
							if (dvrPlaylistAlignment != null)
								originId = dvrPlaylistAlignment.getId();

							httpSession.setDvrSessionInfo(new DvrSessionInfo(ri.appInstance, dvrId, null, dvrPlaylistRequest, originId));
						}
					}

					// Outside origin mode the session id is added to the query parameters, so
					// every URL built from queryStr carries it. queryStrNoDvr is the same set
					// without the DVR parameters.
					if (!isHTTPOrigin)
					{
						ri.queryParams.put(FileChunk.getChars(54 + 68,""), httpSession.getSessionId());
					}
					String queryStr = HTTPUtils.assembleQueryStr(ri.queryParams);
					String queryStrNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(ri.queryParams));
					
					// Attaching the session to the connection lets service touch it on later
					// type-3 messages.
					sessionInfo.addHTTPSession(httpSession);

					// Repeaters not served from a file index check again that the DVR store or
					// live packetizer exists after starting the repeat, deferring when it does
					// not. That way no session state goes further for a stream that is not present
					// yet.
					if (isDvr && (isRepeater && ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
					{
						if (isRepeater)
							startDvrRepeat(ri.appContext, streamNameParts.repeaterName);
						
						IDvrStreamStore dvrStreamStore = null;
						String streamName = streamNameParts.resolvedName;

						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, streamName, false);
						if (dvrStreamManager == null)
						{
							if (isRepeater)
							{
								ri.deferred = true;
								break process;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("",749 / 113),FileChunk.getChars(15 * 53,""),ri.requestUrl,streamName));
							break process;
						}

						String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
						dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
						if (dvrStreamStore == null)
						{
							if (isRepeater)
							{
								ri.deferred = true;
								break process;
							}

							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-7 - 19,""),FileChunk.getChars(829 / 214,""),ri.requestUrl,dvrStreamVersionName));
							break process;
						}
					}
					else if (isLive && (isRepeater && ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
					{
						MediaStreamMap streamList = ri.appInstance.getStreams();

						if (isRepeater)
							startLiveStreamRepeat(ri.appContext, streamNameParts.repeaterName);

						ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer,
								false);

						if (streamPacketizer == null)
						{
							if (isRepeater)
								ri.deferred = true;
							else
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",27 - 13) + ri.requestUrl + Base64.valueOf("",39 * 41) + streamNameParts.resolvedName);

							break process;
						}
					}
					
					// markSessionValid reports two flags. An invalid session gets a warning and
					// 403, and an inactive one gets 403 without logging. Both set handled, so
					// neither is deferred nor turned into 404.
					boolean isValid = false;
					boolean isActive = false;
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpSessionVerify = markSessionValid(ri.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, ri.queryStr, FileChunk.getChars(677 / 115,""), httpSession, request.getRemoteAddr(), startTime, isDvr, isLive);
						isValid = httpSessionVerify.isValidated;
						isActive = httpSessionVerify.isActive;
					}

					if (!isValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",59 * 55) + ri.requestUrl + FileChunk.getChars(92 + 113,""));
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}
					if (!isActive)
					{
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}
					// Only sessions that passed validation are announced, so a new but rejected
					// session never triggers notifySessionCreate.
					if (httpSessionCreated)
						notifySessionCreate(httpSession,ri.appInstance);

					// Session values are the defaults and matching query parameters override them.
					// A value that does not parse as a long, for example "abc", is ignored and the
					// session value stays.
					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

					String queryParam = ri.queryParams.get(playStartQueryParameter);
					if (queryParam != null)
					{
						try
						{
							playStart = Long.parseLong(queryParam);
						}
						catch (Exception e)
						{
						}
					}

					queryParam = ri.queryParams.get(playDurationQueryParameter);
					if (queryParam != null)
					{
						try
						{
							playDuration = Long.parseLong(queryParam);
						}
						catch (Exception e)
						{
						}
					}

					// The acceptance and redirect flags are checked before any playlist work. A
					// redirect lets the session write its own response and counts as handled.
					if (!httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-58 - 35,"") + ri.requestUrl + Base64.valueOf("",628 / 173) + httpSession.getSessionId() + "");
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}

					if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("",12 - -48) + ri.requestUrl + Base64.valueOf("",15 * 3) + httpSession.getSessionId() + FileChunk.getChars(999 / 160,"") + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(response);
						ri.handled = true;
						break process;
					}

					// The domain check rejects only when protection is active for the context and
					// the session does not list streamDomainStr as valid.
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && ri.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",397 / 74) + ri.requestUrl + FileChunk.getChars(55 * 57,"") + httpSession.getSessionId() + FileChunk.getChars(-25 - 34,"") + streamDomainStr + Base64.valueOf("",74 - 9) + httpSession.validStreamDomainToString());
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}
					
					// Marks playlists whose placeholders must be substituted before sending. It is
					// set on the file-index and chunk-list paths but not on the generated
					// multibitrate playlist, which is built with final values.
					boolean isHit = false;

					// Compression stays off unless the DVR chunk-list path copies the settings
					// from the DVR adapter context.
					boolean gzipEnabled = false;
					int gzipThreshold = 4000;

					IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = null;
					String streamName;

					// For content type 2, the index with the requested play range is loaded first.
					// Its raw stream names become valid domains for the session, and repeater
					// streams are locked with the live or DVR packetizer and repeater names. A
					// missing index gives 404.
					if(ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest);
						if (httpStreamerCupertinoIndex == null)
							break process;

						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());
							if (isRepeater && !isDvr)
								httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, ri.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, ri.appContext.getStreamTypeStr());
						}

					}

					String playlistStr;
					// Exactly one of three branches builds playlistStr: the index's own playlist
					// when no bitrate was asked for, a generated multibitrate playlist, or the
					// chunk list of one rendition.
					if (ri.bitrate <= 0 && ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						// playlist straight from the index, no bitrate selected
						String useQueryStr = httpSession.getUserQueryStr();
						if (useQueryStr != null)
						{
							if (queryStr.length() > 0)
								queryStr += "";

							queryStr += useQueryStr;
							queryStrNoDvr += useQueryStr;
						}
						if (httpStreamerCupertinoIndex == null)
							break process;
						isHit = true;
						playlistStr = httpStreamerCupertinoIndex.getPlaylistStr(ri.audioOnly);
					}
					else if (multibitratePlaylist)
					{
						// build a multibitrate playlist
						String useQueryStr = httpSession.getUserQueryStr();
						if (useQueryStr != null)
						{
							if (queryStr.length() > 0)
								queryStr += "";

							queryStr += useQueryStr;
							queryStrNoDvr += useQueryStr;
						}

						// playlistName comes from the request URL cut at the marker. The ten
						// characters starting at a case-insensitive match are then replaced with
						// another string. Example: a match at position 20 replaces characters 20
						// through 29.
						String playlistName = ri.requestUrl;
						int questionMark = playlistName.indexOf("");
						if (questionMark > 0)
							playlistName = playlistName.substring(0, questionMark);

						int playlistExtPos = playlistName.toLowerCase().indexOf(FileChunk.getChars(38 - 23,""));
						if (playlistExtPos >= 0)
							playlistName = playlistName.substring(0, playlistExtPos) + Base64.valueOf("",600 / 180) + playlistName.substring(playlistExtPos + 10);

						boolean isAutoCreateMultibitratePlaylist = ri.appContext.isAutoCreateMultibitratePlaylist();
						boolean isUseCalculatedVideoBitrate = ri.appContext.isUseCalculatedVideoBitrate();
						boolean isUseCalculatedAudioBitrate = ri.appContext.isUseCalculatedAudioBitrate();
						boolean isCalculatePlaylistBitrates = ri.appContext.isCalculatePlaylistBitrates();
						boolean isCalculateCodecs = ri.appContext.isCalculateCodecs();
						boolean isCalculateResolution = ri.appContext.isCalculateResolution();
						boolean isRelativePlaylistPlaylists = ri.appContext.isRelativePlaylistPlaylists();
						int extXVersion = ri.appContext.getExtXVersion();
						int codecStringFormatId = ri.appContext.getCodecStringFormatId();
						boolean isFloatingPointDurations = ri.appContext.isFloatingPointDurations();
						int defaultVideoBitrate = ri.appContext.getDefaultVideoBitrate();
						int defaultAudioBitrate = ri.appContext.getDefaultAudioBitrate();
						// Both calculated values start at the configured defaults. The DVR branch
						// overwrites them; the other branches leave them alone.
						int calculatedAudioBitrate = defaultAudioBitrate;
						int calculatedVideoBitrate = defaultVideoBitrate;
						String chunklistName = ri.appContext.getChunklistName();

						int maxCalulatedAudioBitrate = ri.appContext.getMaxCalulatedAudioBitrate();
						int maxCalulatedVideoBitrate = ri.appContext.getMaxCalulatedVideoBitrate();
						int bitrateAdjustmentFactor = ri.appContext.getBitrateAdjustmentFactor();

						String codecsStr = "";
						String codecsAudioStr = "";
						String resolutionStr = "";

						boolean isAudioMultiplexOn = false;
						LiveStreamPacketizerCupertino lspc = null;
						IHTTPStreamerCupertinoIndex oi = null;

						// Codec, resolution and bitrate data are gathered only when the context
						// auto-creates multibitrate playlists or calculates their bitrates.
						if (isAutoCreateMultibitratePlaylist || isCalculatePlaylistBitrates)
						{
							if (isDvr)
							{
								if (isRepeater)
									startDvrRepeat(ri.appContext, streamNameParts.repeaterName);

								streamName = streamNameParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, streamName, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
										ri.deferred = true;
									else
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("",1144 / 210),FileChunk.getChars(47 - -6,""), ri.requestUrl, streamName));
								}
								else
								{
									String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
									if (dvrStreamStore == null)
									{
										if (isRepeater)
											ri.deferred = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("",168 / 37),Base64.valueOf("",61 * 23),ri.requestUrl,dvrStreamVersionName));
									}
									else
									{
										// The playlist request is converted to the manifest's time
										// scale before its start is used to pick the audio codec
										// entry and average bitrates. The audio rendition is
										// offered only when auto-create is on and the store has
										// video.
										IDvrManifest manifest = dvrStreamStore.getManifest();
										DvrPlaylistRequest convertedDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
										isAudioMultiplexOn = ri.appContext.isAutoCreateMultibitratePlaylist();

										if (!dvrStreamStore.hasVideo())
											isAudioMultiplexOn = false;

										String audioCodecStr = null;
										if (dvrStreamStore.hasAudio())
										{
											DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(convertedDvrPlaylistRequest.getPlaylistStart());
											if (manifestEntry != null && (manifestEntry instanceof DvrManifestCodecEntry))
											{
												DvrManifestCodecEntry codecEntry = manifestEntry;

												audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
											}

											// calculatedVideoBitrate is first set to the audio
											// average and then has the video average added, so it
											// describes audio plus video. Example: audio 128000
											// and video 2000000 give 128000 for audio and 2128000
											// for video.
											long avgBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, IVHost.CONTENTTYPE_AUDIO, convertedDvrPlaylistRequest.getPlaylistStart());
											calculatedAudioBitrate = (int) avgBitrate;
											calculatedVideoBitrate = calculatedAudioBitrate;
										}

										String videoCodecStr = null;
										String videoResolutionStr = null;
										if (dvrStreamStore.hasVideo())
										{
											IDvrManifest dvrManifest = dvrStreamStore.getManifest();
											// The video codec entry is taken at time 0, while the
											// audio entry uses the converted playlist start.
											DvrManifestCodecEntry de = dvrManifest.getCodecEntryForTime(0);
											if (de != null && (de instanceof DvrManifestCodecEntry))
											{
												DvrManifestCodecEntry codecEntry = de;
												MediaCodecInfoVideo codecInfo = codecEntry.getVideoCodec();
												videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo, codecStringFormatId, false);
												videoResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfo);
											}
											long avgBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, IVHost.CONTENTTYPE_VIDEO, convertedDvrPlaylistRequest.getPlaylistStart());
											calculatedVideoBitrate += (int) avgBitrate;
										}
										
										// The video and audio codec strings are joined with a
										// separator when both exist; otherwise whichever exists is
										// used. Each part is then wrapped into the fragment
										// appended to the playlist entry line.
										String audioVideoCodecStr = null;
										if (videoCodecStr != null && audioCodecStr != null)
											audioVideoCodecStr = videoCodecStr + FileChunk.getChars(-6 - -62,"") + audioCodecStr;
										else if (videoCodecStr != null)
											audioVideoCodecStr = videoCodecStr;
										else if (audioCodecStr != null)
											audioVideoCodecStr = audioCodecStr;

										if (audioCodecStr != null)
											codecsAudioStr = FileChunk.getChars(65 + 89,"") + audioCodecStr + "";
										if (audioVideoCodecStr != null)
											codecsStr = FileChunk.getChars(538 / 167,"") + audioVideoCodecStr + "";
										if (videoResolutionStr != null)
											resolutionStr = FileChunk.getChars(57 * 23,"") + videoResolutionStr;
									}
								}
							}
							else if (isLive)
							{
								MediaStreamMap streamList = ri.appInstance.getStreams();

								if (isRepeater)
									startLiveStreamRepeat(ri.appContext, streamNameParts.repeaterName);

								ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);

								if (streamPacketizer == null)
								{
									if (isRepeater)
										ri.deferred = true;
									else
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",21 * 41) + ri.requestUrl + Base64.valueOf("",20 - 6) + streamNameParts.resolvedName);
								}
								else
								{
									// For live sources the audio-only rendition flag and the codec
									// and resolution strings come from the packetizer itself.
									lspc = (LiveStreamPacketizerCupertino) streamPacketizer;

									isAudioMultiplexOn = lspc.isAudioOnlyRendition();

									String tmpCodecsStr = lspc.getCodecsStr(codecStringFormatId);
									if (tmpCodecsStr != null)
										codecsStr = FileChunk.getChars(25 * 39,"") + tmpCodecsStr + "";

									tmpCodecsStr = lspc.getCodecsAudioStr(codecStringFormatId);
									if (tmpCodecsStr != null)
										codecsAudioStr = FileChunk.getChars(108 + 123,"") + tmpCodecsStr + "";

									tmpCodecsStr = lspc.getResolutionStr();
									if (tmpCodecsStr != null)
										resolutionStr = Base64.valueOf("",1054 / 225) + tmpCodecsStr;
								}
							}
							else
							{
								// values from the VOD index
								oi = ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest);
								if (oi != null)
								{
									isAudioMultiplexOn = oi.getAudioBitrate() > 0 && oi.getVideoBitrate() > 0;

									String tmpCodecsStr = oi.getCodecsStr(codecStringFormatId);
									if (tmpCodecsStr != null)
										codecsStr = Base64.valueOf("",23 * 61) + tmpCodecsStr + "";

									tmpCodecsStr = oi.getCodecsAudioStr(codecStringFormatId);
									if (tmpCodecsStr != null)
										codecsAudioStr = FileChunk.getChars(39 - 23,"") + tmpCodecsStr + "";

									tmpCodecsStr = oi.getResolutionStr();
									if (tmpCodecsStr != null)
										resolutionStr = FileChunk.getChars(879 / 242,"") + tmpCodecsStr;
								}
							}
						}

						// A missing DVR manager, store or live packetizer found while gathering
						// data defers the whole playlist.
						if (ri.deferred)
							break process;

						// The source is chosen in order: live packetizer, DVR value, then file
						// index (audio plus video plus ID3). The result is scaled by
						// bitrateAdjustmentFactor percent with integer division and capped when
						// the maximum is above 0. Example: 2000000 at 110 gives 2200000, capped to
						// 2000000 by a maximum of 2000000. A result of 0 keeps the configured
						// default.
						if (isUseCalculatedVideoBitrate)
						{
							long calcBandwidth = 0;
							if (lspc != null)
								calcBandwidth = lspc.getCalculatedBitrate();
							else if (isDvr)
							{
								calcBandwidth = calculatedVideoBitrate;
							}
							else if (oi != null)
								calcBandwidth = oi.getAudioBitrate() + oi.getVideoBitrate() + oi.getID3Bitrate(false);
							if (calcBandwidth > 0)
								calcBandwidth = (calcBandwidth * bitrateAdjustmentFactor) / 100;
							if (calcBandwidth > 0)
							{
								defaultVideoBitrate = (int) calcBandwidth;
								if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
									defaultVideoBitrate = maxCalulatedVideoBitrate;
							}
						}

						// Same scaling and cap for audio, with the file index adding only its
						// audio bitrate and the ID3 bitrate for the audio case.
						if (isUseCalculatedAudioBitrate)
						{
							long calcBandwidth = 0;
							if (lspc != null)
								calcBandwidth = lspc.getCalculatedAudioBitrate();
							else if (isDvr)
							{
								calcBandwidth = calculatedAudioBitrate;
							}
							else if (oi != null)
								calcBandwidth = oi.getAudioBitrate() + oi.getID3Bitrate(true);
							if (calcBandwidth > 0)
								calcBandwidth = (calcBandwidth * bitrateAdjustmentFactor) / 100;
							if (calcBandwidth > 0)
							{
								defaultAudioBitrate = (int) calcBandwidth;
								if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
									defaultAudioBitrate = maxCalulatedAudioBitrate;
							}
						}

						// Values gathered above are discarded when the context does not want
						// codecs or resolution in the playlist.
						if (!isCalculateCodecs)
						{
							codecsStr = "";
							codecsAudioStr = "";
						}
						if (!isCalculateResolution)
						{
							resolutionStr = "";
						}

						// The playlist gets a header line, then a version line only when
						// extXVersion is above 0, then an entry line with the video bitrate,
						// codecs and resolution. The URI is relative (chunklistName plus a suffix)
						// or absolute (base URL plus the encoded playlistName), with the query
						// string appended when non-empty.
						StringBuffer playlist = new StringBuffer();
						playlist.append(Base64.valueOf("",373 / 91));

						if (extXVersion > 0)
							playlist.append(Base64.valueOf("",13 * 13).replace("",extXVersion+"")+"\n");

						playlist.append(Base64.valueOf("",907 / 229)+defaultVideoBitrate+codecsStr+resolutionStr+"\n");

						playlist.append((isRelativePlaylistPlaylists ? (chunklistName + Base64.valueOf("",-1 - 21)) : (ri.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(playlistName))) + (queryStr.length() > 0 ? "" + queryStr : "") + "\n");

						if (isAutoCreateMultibitratePlaylist)
						{
							if (isAudioMultiplexOn)
							{
								// The optional second entry reuses the same URI with
								// audioOnlyQueryParameter added and advertises defaultAudioBitrate
								// with the audio codec fragment.
								playlist.append(Base64.valueOf("",429 / 139)+defaultAudioBitrate+codecsAudioStr+"\n"+(isRelativePlaylistPlaylists ? (chunklistName + Base64.valueOf("",952 / 143)) : (ri.playlistBaseUrl + ""+HTTPStreamerUtils.urlEncode(playlistName))) + ""+audioOnlyQueryParameter + (queryStr.length() > 0 ? "" + queryStr : "") + "\n");
							}
						}

						playlistStr = playlist.toString();
					}
					else
					{
						// Chunk-list path. A requested bitrate is mapped to a stream name through
						// the index, and the name is resolved again with the real session so the
						// later lookups use that rendition.
						streamName = ri.streamName;

						if (ri.bitrate > 0 && (ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2))
						{
							// map the requested bitrate to a stream name through the index
							IHTTPStreamerCupertinoIndex oi = ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest);
							if (oi != null)
							{
								String tmpStreamName = oi.getStreamNameByBitrate(ri.bitrate);
								if (tmpStreamName != null)
								{
									streamName = tmpStreamName;
									streamNameParts = resolveStreamName(httpSession, ri.appInstance, isRepeater, streamName);
								}
							}
						}

						// DVR chunk list. A store must exist and isPlaylistReady must pass,
						// otherwise repeaters or not-ready stores defer. Unlike the availability
						// probe, a missing manager or store for non-repeaters ends in 404.
						if (isDvr)
						{
							if (isRepeater)
								startDvrRepeat(ri.appContext, streamNameParts.repeaterName);

							streamName = streamNameParts.resolvedName;

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, streamName, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									ri.deferred = true;
									break process;
								}

								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(25 - -13,""),FileChunk.getChars(21 * 51,""),ri.requestUrl,streamName));
								break process;
							}

							String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
								{
									ri.deferred = true;
									break process;
								}

								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("",-61 - -37),FileChunk.getChars(195 / 32,""),ri.requestUrl,dvrStreamVersionName));
								break process;
							}

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								ri.deferred = true;
								break process;
							}

							// Alignment with more than one entry selects the multibitrate absolute
							// playlist; otherwise the plain absolute playlist is built with the
							// same arguments.
							boolean multiAligned = dvrPlaylistAlignment != null && dvrPlaylistAlignment.size() > 1;
							byte[] playlistBytes = null;
							if (multiAligned)
								playlistBytes = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(ri.appContext, dvrStreamStore, ri.audioOnly, dvrPlaylistRequest, dvrPlaylistAlignment);
							else
								playlistBytes = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getAbsolutePlaylist(ri.appContext, dvrStreamStore, ri.audioOnly, dvrPlaylistRequest, dvrPlaylistAlignment);

							// An empty result is treated as not ready yet and deferred rather than
							// answered with 404.
							if (ArrayUtils.isEmpty(playlistBytes))
							{
								ri.deferred = true;
								break process;
							}

							playlistStr = new String(playlistBytes);
							// One placeholder takes the query string without DVR parameters and
							// the other takes the full one. An empty query string makes
							// replaceTokens remove the placeholder instead.
							playlistStr = replaceTokens(playlistStr, Base64.valueOf("",57 - 22),queryStrNoDvr);
							playlistStr = replaceTokens(playlistStr, FileChunk.getChars(371 / 116,""),queryStr);

							// Only this branch turns on compression, using the DVR adapter
							// context's flag and threshold.
							DvrPlayerAdapterContextCupertino dvrAdapterContext = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getDvrAdapterContext(ri.appContext);
							gzipEnabled = dvrAdapterContext.useGzip;
							gzipThreshold = dvrAdapterContext.gzipThreshold;
						}
						else if (isLive)
						{
							MediaStreamMap streamList = ri.appInstance.getStreams();

							if (isRepeater)
								startLiveStreamRepeat(ri.appContext, streamNameParts.repeaterName);

							ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);

							if (streamPacketizer == null)
							{
								if (isRepeater)
									ri.deferred = true;
								else
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",976 / 165) + ri.requestUrl + FileChunk.getChars(1079 / 179,"") + streamNameParts.resolvedName);
								break process;
							}

							// The live playlist is fetched first, but an empty packetizer playlist
							// still defers, so the client's request waits until chunks exist.
							playlistStr = ri.audioOnly ? ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistStr();

							if (((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyPlaylist())
							{
								ri.deferred = true;
								break process;
							}
						}
						else
						{
							IHTTPStreamerCupertinoIndex oi = ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest);
							if (oi == null)
								break process;

							playlistStr = oi.getPlaylistStr(ri.audioOnly);
						}
						isHit = true;
					}

					// A null or empty playlist defers repeaters and gives 404 to everything else.
					if (playlistStr != null && playlistStr.length() > 0)
					{
						// Placeholders are replaced with the base URL, the encoded app, instance
						// and requested stream names, and the parameter names. The bitrate
						// placeholder is filled only when a bitrate was requested and is removed
						// otherwise. The query placeholders are handled last through
						// replaceTokens.
						if (isHit)
						{
							String bitrateQueryStr = "";
							if (ri.bitrate > 0)
								bitrateQueryStr = FileChunk.getChars(41 - -64,"") + ri.bitrate;

							playlistStr = playlistStr.replace(FileChunk.getChars(39 * 19,""), ri.playlistBaseUrl);
							playlistStr = playlistStr.replace(FileChunk.getChars(15 * 39,""), HTTPStreamerUtils.urlEncode(ri.appName));
							playlistStr = playlistStr.replace(Base64.valueOf("",33 + 97),HTTPStreamerUtils.urlEncode(ri.appInstanceName));
							playlistStr = playlistStr.replace(FileChunk.getChars(5 - 47,""), HTTPStreamerUtils.urlEncode(ri.streamName));
							playlistStr = playlistStr.replace(Base64.valueOf("",28 + 119), bitrateQueryStr);
							playlistStr = playlistStr.replace(FileChunk.getChars(4 - 14,""), ""+audioOnlyQueryParameter);
							playlistStr = playlistStr.replace(FileChunk.getChars(123 + 18,""), ""+playStartQueryParameter);
							playlistStr = playlistStr.replace(Base64.valueOf("",-31 - 26), ""+playDurationQueryParameter);

							playlistStr = replaceTokens(playlistStr, FileChunk.getChars(19 * 21,""), queryStrNoDvr);
							playlistStr = replaceTokens(playlistStr, FileChunk.getChars(38 - 32,""), queryStr);
						}

						if (httpSession != null)
							httpSession.addUserHTTPHeaders(response);

						// Compression needs three things: the client accepts it, the source
						// enabled it, and the playlist is longer than the threshold. The threshold
						// compares characters, not bytes, and is 4000 unless the DVR context set
						// it.
						boolean acceptGzip = acceptsGzipEncoding(request);

						boolean useGzip = gzipEnabled && playlistStr.length() > gzipThreshold;
						if (acceptGzip && useGzip)
							response.setHeader(Base64.valueOf("",428 / 116),"");

						response.setHeader(FileChunk.getChars(25 * 29,""),playlistMimeType);
						response.setHeader(FileChunk.getChars(49 * 43,""), ri.appContext.getCacheControlPlaylist());
						response.setHeader(FileChunk.getChars(35 * 27,""), getHTTPDate());

						byte[] responseBytes = playlistStr.getBytes();

						// A HEAD request writes no body and counts no output. It forces the
						// content length to the uncompressed playlist byte count and returns 200.
						if (isHeadRequest(request))
						{
							if (responseBytes != null)
							{
								((HTTPStreamerResponse) response).setForcedContentLength(responseBytes.length);
								response.setResponseCode(200);
							}
						}
						else
						{
							if (acceptGzip && useGzip)
								responseBytes = ZipUtils.toGzip(responseBytes);

							// The session's output counter includes the response header size as
							// well as the body bytes.
							response.getOutputStream().write(responseBytes);

							if (responseBytes != null && httpSession != null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length + response.getHeaderSize(), 1);
						}
						ri.handled = true;
					}
					else
					{
						if (isRepeater)
							ri.deferred = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("",43 - 16)+e.toString());
			e.printStackTrace();
		}

		if (ri.handled == false)
		{
			if (ri.deferred)
				ri.sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Compares the request method case-insensitively against a fixed name; a null method counts as
	 * not HEAD.
	 */
	private final boolean isHeadRequest(IHTTPRequest request)
	{
		boolean isHead = false;
		String reqStr = request.getMethod();
		if (reqStr != null && reqStr.equalsIgnoreCase(FileChunk.getChars(33 * 37,"")))
			isHead = true;
		return isHead;
	}

	/**
	 * Returns the encryption key bytes for the requested stream when the context allows key
	 * requests and the key comes from an internal CupertinoEncInfo. Module hooks run before the
	 * key is sent and may reject or redirect the session. Missing sources or keys end in 404, and
	 * nothing here defers.
	 */
	public void onEncKey(long startTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo ri = new RequestInfo();
		ri.sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(44 - -63,""));

		process:
		try
		{
			if (ri.parseRequest(request, Base64.valueOf("",38 - 7)))
			{
				setThreadContext(ri.appInstance);

				// Key requests switched off in the application context get 403 and count as
				// handled.
				if (!ri.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(59 * 61,"") + ri.requestUrl + FileChunk.getChars(29 * 53,""));
					response.setResponseCode(403);
					ri.handled = true;
					break process;
				}

				String streamDomainStr = getStreamDomainStr(ri.appInstance, ri.streamName);
				boolean isLive = isLive(ri.appInstance);
				boolean isRepeater = isRepeater(ri.appInstance);

				TimedTextRequest captionRequest = buildCaptionRequest(ri);

				String sessionId = parseSessionId(ri.queryStr);
				boolean isHTTPOrigin = ri.appContext.isHTTPOriginOn();
				// Same rate-limited origin license check as in onPlaylist, sharing the
				// lastHTTPOriginLicenseCheck timestamp.
				if (isHTTPOrigin)
				{
					if ((lastHTTPOriginLicenseCheck < 0 || ((startTime - lastHTTPOriginLicenseCheck) > 5000L)))
					{
						lastHTTPOriginLicenseCheck = startTime;
						try
						{
							String sinfo = (String) MediaStreamBase.sinfo.get("");
							BigInteger it = (BigInteger) MediaStreamBase.sinfo.get("");
							String ws = RTMPRequestAdapter.fS(it.toByteArray(), sinfo);
							int pos = ws.indexOf(FileChunk.getChars(61 * 13,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
							if (pos < 0)
							{
								int pos2 = ws.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(-14 - 1,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
								if (pos2 < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(request, this, ri.appContext, sessionId, streamDomainStr, isHTTPOrigin, startTime);
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean httpSessionCreated = httpSessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), ri.appInstance, isRepeater, ri.streamName);
				if (streamNameParts.resolvedName != null)
				{
					if (httpSessionCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
					}
					
					boolean isValid = false;
					boolean isActive = false;

					// A session carrying DvrSessionInfo is treated as DVR. dvrVersionName is then
					// set to dvrPacketizer and used as the DVR id in the manager lookup below.
					boolean isDvrSession = false;
					String dvrVersionName = null;								
					if (httpSession != null)
					{
						if(httpSession.getDvrSessionInfo() != null)
						{
							isDvrSession = true;
							dvrVersionName = dvrPacketizer;								
						}
						HTTPStreamerSessionValid sessionValidation = markSessionValid(ri.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, ri.queryStr, FileChunk.getChars(-42 - -62,""), httpSession, request.getRemoteAddr(), startTime, isDvrSession, isLive);
						isValid = sessionValidation.isValidated;
						isActive = sessionValidation.isActive;
						// The session is attached to the connection before its validity flags are
						// acted on.
						ri.sessionInfo.addHTTPSession(httpSession);
					}
					
					// Without a session there is nothing to validate, and the request ends in 404.
					if (httpSession == null)
						break process;

					if (!isValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",110 + 90) + ri.requestUrl + FileChunk.getChars(25 - 40,""));
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}
					if (!isActive)
					{
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}
					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

					String queryParam = ri.queryParams.get(playStartQueryParameter);
					if (queryParam != null)
					{
						try
						{
							playStart = Long.parseLong(queryParam);
						}
						catch (Exception e)
						{
						}
					}

					queryParam = ri.queryParams.get(playDurationQueryParameter);
					if (queryParam != null)
					{
						try
						{
							playDuration = Long.parseLong(queryParam);
						}
						catch (Exception e)
						{
						}
					}

					ri.queryParams.put(FileChunk.getChars(1230 / 229,""), httpSession.getSessionId());
					
					IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = null;
					String streamName = ri.streamName;

					// A requested bitrate is mapped to a stream name through the file index. The
					// index's raw names become valid domains, and repeater streams are locked the
					// same way as in onPlaylist.
					if (ri.bitrate > 0 && (ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2))
					{
						httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest);
						if (httpStreamerCupertinoIndex != null)
						{
							if (httpSession != null)
							{
								httpSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());
								if (isRepeater && !isDvrSession)
									httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, ri.appContext.getStreamTypeStr());
								else if (isDvrSession && isRepeater)
									httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, ri.appContext.getStreamTypeStr());
							}

							String tmpStreamName = httpStreamerCupertinoIndex.getStreamNameByBitrate(ri.bitrate);
							if (tmpStreamName != null)
							{
								streamName = tmpStreamName;
								streamNameParts = resolveStreamName(httpSession, ri.appInstance, isRepeater, streamName);
							}
						}
					}

					// Finds the key source. DVR uses the first CupertinoEncInfo in the manager's
					// current encryptions, with an empty list giving 404. Live asks the
					// packetizer, and anything else asks the file index. A null encInfo after this
					// step ends in 404.
					CupertinoEncInfo encInfo = null;
					if(isDvrSession)
					{
						String dvrStreamName = streamNameParts.resolvedName;
						
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrVersionName, dvrStreamName, true);
						if (dvrStreamManager == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-40 + 116,"") + ri.requestUrl + Base64.valueOf("",39 + 44) + dvrStreamName);
							break process;
						}
						
						String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
						if (dvrStreamStore == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(39 * 51,"") + ri.requestUrl + Base64.valueOf("",31 - 27) + dvrStreamVersionName);
							break process;
						}
						
						// A manager that is not a DvrStreamManagerBase leaves encInfo null, which
						// the check below turns into 404.
						if(dvrStreamManager instanceof DvrStreamManagerBase)
						{
							DvrStreamManagerBase dvrStreamManagerBase = (DvrStreamManagerBase)dvrStreamManager;
							List<IDvrEncryptionInfo> encList = dvrStreamManagerBase.getCurrentEncryptions();
							if(!encList.isEmpty())
							{
								for(IDvrEncryptionInfo encInfoBase : encList)
								{
									if(encInfoBase instanceof CupertinoEncInfo)
									{
										encInfo = (CupertinoEncInfo)encInfoBase;
										break;
									}
								}
							}
							else
								break process;
						}
						
						if(encInfo == null)
							break process;
					}
					else if (isLive)
					{
						ILiveStreamPacketizer streamPacketizer = ri.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
						if (streamPacketizer == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(39 * 29,"") + ri.requestUrl + Base64.valueOf("",1102 / 216) + liveStreamPacketizer);
							break process;
						}

						encInfo = ((LiveStreamPacketizerCupertino) streamPacketizer).getEncryptionInfo();
					}
					else
					{
						IHTTPStreamerCupertinoIndex oi = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest);
						if (oi == null)
							break process;

						encInfo = oi.getEncInfo();
					}

					// Only internal keys are served; otherwise nothing is written and the request
					// gets 404. The request hook runs before the acceptance and redirect checks,
					// which therefore see any change it makes to the session.
					if (encInfo != null && encInfo.isInternal())
					{
						ri.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpSession, request, response);

						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(59 + 13,"") + ri.requestUrl + FileChunk.getChars(91 - 58,""));
							response.setResponseCode(403);
							ri.handled = true;
							break process;
						}

						if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(92 + 9,"") + ri.requestUrl + Base64.valueOf("",613 / 124) + httpSession.getSessionId() + FileChunk.getChars(48 - 14,"") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(response);
							ri.handled = true;
							break process;
						}

						// A null key gives 404. The data hook receives the key buffer before any
						// header is set or byte written.
						byte[] buffer = encInfo.getEncKeyBytes();
						if (buffer != null)
						{
							ri.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpSession, request, response, buffer);

							if (httpSession != null)
								httpSession.addUserHTTPHeaders(response);

							response.setHeader(FileChunk.getChars(-12 - 56,""), keyMimeType);
							response.setHeader(FileChunk.getChars(-52 - 48,""), ri.appContext.getCacheControlEncKey());
							response.setHeader(Base64.valueOf("",47 * 7), getHTTPDate());

							response.getOutputStream().write(buffer);

							if (buffer != null && httpSession != null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(buffer.length + response.getHeaderSize(), 1);

							ri.handled = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1026 / 207,"")+e.toString());
			e.printStackTrace();
		}

		if (ri.handled == false)
		{
			if (ri.deferred)
				ri.sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Sends one media chunk for the requested file name from a DVR store, file index or live
	 * packetizer, honouring a byte range and HEAD requests. The session is validated and checked
	 * for acceptance, redirect and stream domain first. Missing sessions, sources or chunks end in
	 * 403 or 404, and nothing here defers.
	 */
	public void onMediaFile(long startTime, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		RequestInfo ri = new RequestInfo();
		ri.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("",751 / 238));

		// Counts the bytes of every block iterated, including for HEAD requests, and is used for
		// the forced length and the IO counters.
		int totalWritten = 0;

		process:
		try
		{
			if (ri.parseRequest(request, FileChunk.getChars(28 - 23,"")))
			{
				setThreadContext(ri.appInstance);

				String streamDomainStr = getStreamDomainStr(ri.appInstance, ri.streamName);
				boolean isLive = isLive(ri.appInstance);
				boolean isRepeater = isRepeater(ri.appInstance);
				boolean isDvr = isDvr(ri.appInstance, ri.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest captionRequest = buildCaptionRequest(ri);

				String sessionId = parseSessionId(ri.queryStr);
				boolean isHTTPOrigin = ri.appContext.isHTTPOriginOn();
				if (isHTTPOrigin)
				{
					if ((lastHTTPOriginLicenseCheck < 0 || ((startTime - lastHTTPOriginLicenseCheck) > 5000L)))
					{
						lastHTTPOriginLicenseCheck = startTime;
						try
						{
							String sinfo = (String) MediaStreamBase.sinfo.get("");
							BigInteger it = (BigInteger) MediaStreamBase.sinfo.get("");
							String ws = RTMPRequestAdapter.fS(it.toByteArray(), sinfo);
							int pos = ws.indexOf(FileChunk.getChars(63 - 34,"") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
							if (pos < 0)
							{
								int pos2 = ws.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(644 / 191,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
								if (pos2 < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(request, this, ri.appContext, sessionId, streamDomainStr, isHTTPOrigin, startTime);
				IHTTPStreamerSession httpSession = httpSessionGetResponse.httpStreamerSession;
				boolean httpSessionCreated = httpSessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), ri.appInstance, isRepeater, ri.streamName);
				if (streamNameParts.resolvedName != null)
				{
					if (httpSessionCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						// A new DVR session here stores only the app instance and id, without the
						// playlist request that onPlaylist stores.
						if (isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(ri.appInstance, dvrId));
					}

					boolean isValid = false;
					// isActive starts true, but isValid starts false, so a null session still ends
					// in 403 instead of 404.
					boolean isActive = true;
					int streamType = 0;
					if (httpSession != null)
					{

						HTTPStreamerSessionValid sessionValidation = markSessionValid(ri.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, ri.queryStr, Base64.valueOf("",-12 - 10), httpSession, request.getRemoteAddr(), startTime, isDvr, isLive);
						isValid = sessionValidation.isValidated;
						isActive = sessionValidation.isActive;
						streamType = httpSession.getSessionType();
						ri.sessionInfo.addHTTPSession(httpSession);
					}

					if (!isValid)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.valueOf("",1348 / 229) + ri.requestUrl + FileChunk.getChars(47 * 3,""));
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}

					if (!isActive)
					{
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}

					if (httpSessionCreated)
						notifySessionCreate(httpSession,ri.appInstance);

					// httpSession cannot be null here, because isValid becomes true only after
					// markSessionValid ran on a session.
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && ri.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(FileChunk.getChars(57 * 53,"") + ri.requestUrl + Base64.valueOf("",1167 / 243) + streamDomainStr + FileChunk.getChars(696 / 154,"") + httpSession.validStreamDomainToString());
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}

					if (httpSession != null && !httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.valueOf("",49 * 39) + ri.requestUrl + FileChunk.getChars(93 - 78,""));
						response.setResponseCode(403);
						ri.handled = true;
						break process;
					}

					if (httpSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(FileChunk.getChars(36 - 9,"") + ri.requestUrl + FileChunk.getChars(98 + 21,"") + httpSession.getSessionId() + FileChunk.getChars(25 - 14,"") + httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(response);
						ri.handled = true;
						break process;
					}

					// The chunk file name is the text after the last marker in the URL, cut at the
					// first occurrence of a second marker.
					int pos = ri.requestUrl.lastIndexOf("");
					if (pos >= 0)
					{
						String chunkFileName = ri.requestUrl.substring(pos + 1);
						pos = chunkFileName.indexOf("");
						if (pos >= 0)
							chunkFileName = chunkFileName.substring(0, pos);

						// The session's stored type wins. A stored 0 falls back to
						// determineSessionType, and the result picks the DVR branch for 3, the
						// file-index branch for 2 and the live branch otherwise.
						if (streamType == 0)
							streamType = determineSessionType(isLive, isDvr);

						long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

						String queryParam = ri.queryParams.get(playStartQueryParameter);
						if (queryParam != null)
						{
							try
							{
								playStart = Long.parseLong(queryParam);
							}
							catch (Exception e)
							{
							}
						}

						queryParam = ri.queryParams.get(playDurationQueryParameter);
						if (queryParam != null)
						{
							try
							{
								playDuration = Long.parseLong(queryParam);
							}
							catch (Exception e)
							{
							}
						}

						IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = null;
						LiveStreamPacketizerCupertinoChunk cc = null;
						String streamName = ri.streamName;

						if (ri.bitrate > 0 && (ri.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2))
						{
							httpStreamerCupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, ri.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest);
							if (httpStreamerCupertinoIndex != null)
							{
								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());
									if (isRepeater && !isDvr)
										httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, ri.appContext.getStreamTypeStr());
									else if (isDvr && isRepeater)
										httpSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, ri.appContext.getStreamTypeStr());
								}

								String tmpStreamName = httpStreamerCupertinoIndex.getStreamNameByBitrate(ri.bitrate);
								if (tmpStreamName != null)
								{
									streamName = tmpStreamName;
									streamNameParts = resolveStreamName(httpSession, ri.appInstance, isRepeater, streamName);
								}
							}
						}

						// DVR chunk: the repeat is started for repeaters, but a missing manager or
						// store ends in 404 without deferring. Alignment from the session lets
						// getDvrCupertinoFragments map the chunk to another rendition's store.
						if (streamType == 3)
						{
							// check for repeater and start streams if needed
							if (isRepeater)
								startDvrRepeat(ri.appContext, streamNameParts.repeaterName);

							String dvrStreamName = streamNameParts.resolvedName;

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(ri.appInstance, dvrId, dvrStreamName, true);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.valueOf("",1138 / 172),FileChunk.getChars(1030 / 219,""), ri.requestUrl, dvrStreamName));
								break process;
							}

							String dvrStreamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersionName);
							if (dvrStreamStore == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.valueOf("",936 / 145),Base64.valueOf("",104 + 94),ri.requestUrl,dvrStreamVersionName));
								break process;
							}

							IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
							if (httpSession != null)
								dvrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);

							cc = getDvrCupertinoFragments(ri.appContext, dvrStreamStore, chunkFileName, dvrPlaylistAlignment);
						}
						else if (streamType == 2)
						{
							IHTTPStreamerCupertinoIndex oi = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(ri.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, captionRequest);
							if (oi == null)
								break process;

							// The chunk is logged on the session even when the index returned
							// none.
							cc = oi.getChunk(chunkFileName, ri.audioOnly);

							((HTTPStreamerSessionCupertino) httpSession).logVODChunk(cc);
						}
						else
						{
							MediaStreamMap streamList = ri.appInstance.getStreams();

							if (isRepeater)
								startLiveStreamRepeat(ri.appContext, streamNameParts.repeaterName);

							ILiveStreamPacketizer streamPacketizer = streamList.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (streamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.valueOf("",35 * 37) + ri.requestUrl + Base64.valueOf("",715 / 140) + streamNameParts.resolvedName);
								break process;
							}

							// Live chunks are looked up by file name in either the audio-only or
							// the full rendition of the packetizer.
							cc = ri.audioOnly ? ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkAudioByFilename(chunkFileName) : ((LiveStreamPacketizerCupertino) streamPacketizer).getChunkByFilename(chunkFileName);

							((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(cc);
						}

						// Without a chunk nothing is written and the request ends in 404.
						if (cc != null)
						{
							// checkAndSetPlayLogged makes the play entry appear once per session
							// rather than once per chunk.
							if (!httpSession.checkAndSetPlayLogged())
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(null, httpSession.getStream(), Base64.valueOf("",22 + 63), "", 200, httpSession.getStreamName());

							// Stream modes 2, 3 and 4 pick the MP3, AAC and AC3 types; every other
							// mode keeps the video type.
							String chunkMimeType = videoMimeType;
							switch (cc.getStreamMode())
							{
								case 2:
									chunkMimeType = audioMP3MimeType;
									break;
								case 3:
									chunkMimeType = audioAACMimeType;
									break;
								case 4:
									chunkMimeType = audioAC3MimeType;
									break;
							}
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(response);
							
							response.setHeader(FileChunk.getChars(1126 / 172,""), chunkMimeType);
							// Cacheable chunks get a fixed cache-control value; others get the
							// context's media chunk setting.
							response.setHeader(FileChunk.getChars(29 - -52,""), cc.isCacheable() ? FileChunk.getChars(127 - 96,"") : ri.appContext.getCacheControlMediaChunk());
							response.setHeader(Base64.valueOf("",621 / 191), getHTTPDate());

							OutputStream os = response.getOutputStream();

							// Output streams that offer the faster byte-array write are written
							// through it; others use the plain OutputStream write.
							IFasterByteArrayWriteReference osRef = null;
							if (os instanceof IFasterByteArrayWriteReference)
								osRef = (IFasterByteArrayWriteReference) os;

							List<LiveStreamingCupertinoBlock> blocks = cc.getBlockList();
							Iterator<LiveStreamingCupertinoBlock> blockIterator = blocks.iterator();

							// With a range, the start and length are normalised first. A negative
							// start with a positive length becomes a suffix range, clamped at 0. A
							// negative start without a length means the whole chunk, and a length
							// of 0 or less means to the end.
							if (request instanceof HTTPStreamerRequest)
							{
								HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest) request).getByteRange();
								if (byteRange != null)
								{
									List<LiveStreamingCupertinoBlock> segments = null;

									segments = new ArrayList<LiveStreamingCupertinoBlock>();

									int bytesSending = 0;
									int rangeOffset = (int) byteRange.getRangeStart();
									int rangeLen = (int) byteRange.getRangeLen();

									if (rangeOffset < 0)
									{
										if (rangeLen > 0)
										{
											rangeOffset = cc.getSize() - rangeLen;
											if (rangeOffset < 0)
												rangeOffset = 0;
										}
										else
										{
											rangeOffset = 0;
											rangeLen = Integer.MAX_VALUE;
										}
									}
									else if (rangeLen <= 0)
									{
										rangeLen = Integer.MAX_VALUE;
									}

									// Whole blocks are skipped until the offset is used up, then
									// slices are collected until the length runs out. Example:
									// three 1000-byte blocks with start 1500 and length 1000 skip
									// the first block, take 500 from the second block's midpoint
									// and 500 from the third, for 1000 bytes.
									while (blockIterator.hasNext())
									{
										LiveStreamingCupertinoBlock block = blockIterator.next();

										byte[] b = block.getBuffer();

										int bufSize = block.getLen();
										int bufOffset = block.getOffset();

										if (rangeOffset > 0)
										{
											int offsetBy = rangeOffset;
											if (offsetBy > bufSize)
												offsetBy = bufSize;
											rangeOffset -= offsetBy;
											bufOffset += offsetBy;
											bufSize -= offsetBy;
										}

										if (rangeOffset > 0)
											continue;

										if (rangeLen > 0)
										{
											int rangeBufSize = rangeLen;
											if (rangeBufSize > bufSize)
												rangeBufSize = bufSize;

											rangeLen -= rangeBufSize;
											bytesSending += rangeBufSize;

											segments.add(new LiveStreamingCupertinoBlock(b, bufOffset, rangeBufSize));
										}

										if (rangeLen <= 0)
											break;
									}

									// When the range selects no bytes, the full block list is sent
									// without a 206 status.
									if (bytesSending > 0)
									{
										response.setResponseCode(206);
										response.setHeader(FileChunk.getChars(58 - -31,""), Base64.valueOf("",43 * 31) + byteRange.getRangeStart() + "" + (byteRange.getRangeStart() + bytesSending - 1) + "" + cc.getSize());

										blocks = segments;
										blockIterator = blocks.iterator();
									}
								}
							}

							// A HEAD request still iterates the blocks to count their length but
							// writes nothing, then forces that length and 200.
							boolean isHead = isHeadRequest(request);

							while (blockIterator.hasNext())
							{

								LiveStreamingCupertinoBlock block = blockIterator.next();

								if (!isHead)
								{
									if (osRef != null)
										osRef.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
									else
										os.write(block.getBuffer(), block.getOffset(), block.getLen());
								}

								totalWritten += block.getLen();
							}

							if(isHead)
							{
								((HTTPStreamerResponse) response).setForcedContentLength(totalWritten);
								response.setResponseCode(200);
							}

							if (debugLog)
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(Base64.valueOf("",113 + 57) + totalWritten);

							// The media stream's counter gets body bytes only; the session's
							// counter adds the response header size.
							if (httpSession != null)
							{
								IMediaStream s = httpSession.getStream();
								if (s != null)
									s.getMediaIOPerformance().incrementMessagesOut(totalWritten, 1);
								
								httpSession.getIOPerformanceCounter().incrementMessagesOut(totalWritten + response.getHeaderSize(), 1);
							}
							ri.handled = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).error(Base64.valueOf("",33 - -27)+e.toString());
			e.printStackTrace();
		}

		if (ri.handled == false)
		{
			if (ri.deferred)
				ri.sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Maps a chunk file name to DVR data and converts it into a packetizer chunk. Stream modes 2,
	 * 3 and 4 mark an audio-only rendition, so no video is read. When the alignment has an entry
	 * for the index, the chunk is read from its actual store and index, with its delta passed to
	 * the conversion. ID3 data is always passed as null.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, String chunkFileName, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFileName);

		boolean isAudioOnlyRendition = false;
		switch (streamMode)
		{
			case 2:
			case 3:
			case 4:
				isAudioOnlyRendition = true;
				break;
		}

		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		int actualIndex = chunkIndex;
		long actualDelta = 0;
		DvrMbrAlignedEntry dvrMbrAlignedEntry = null;

		if (dvrPlaylistAlignment != null)
			dvrMbrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);

		if (dvrMbrAlignedEntry != null)
		{
			actualDvrStreamStore = dvrMbrAlignedEntry.actualStore;
			actualIndex = (int) dvrMbrAlignedEntry.actualStoreIndex;
			actualDelta = dvrMbrAlignedEntry.delta;
		}

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoDvrManifestEntry = null;

		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioDvrManifestEntry = null;

		DvrChunk id3DataDvrChunk = null;
		DvrManifestEntry id3DataDvrManifestEntry = null;

		// A null store, including one taken from an alignment entry, gives null, which onMediaFile
		// answers with 404.
		if (actualDvrStreamStore != null)
		{
			if (!isAudioOnlyRendition && actualDvrStreamStore.hasVideo())
			{
				videoDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_VIDEO, actualIndex);
				videoDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_VIDEO, actualIndex);
			}

			if (actualDvrStreamStore.hasAudio())
			{
				audioDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_AUDIO, actualIndex);
				audioDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_AUDIO, actualIndex);
			}

			// When neither video nor audio data exists at the index, a warning with the store
			// context and manifest entries is logged and null is returned.
			if (videoDvrChunk == null && audioDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("",330 / 108),Base64.valueOf("",59 - 13),actualDvrStreamStore.getContextStr(),Integer.valueOf(actualIndex),audioDvrManifestEntry,videoDvrManifestEntry));
				return null;
			}

			DvrPlayerAdapterCupertino dvrPlayerAdapterCupertino = (DvrPlayerAdapterCupertino) super.dvrPlayerAdapter;
			return (LiveStreamPacketizerCupertinoChunk) dvrPlayerAdapterCupertino.convertDvrChunks(httpStreamerAppContext, actualDvrStreamStore, streamMode, videoDvrManifestEntry, videoDvrChunk, audioDvrManifestEntry, audioDvrChunk, id3DataDvrManifestEntry, id3DataDvrChunk, actualDelta);
		}

		return null;
	}
		
	/**
	 * Factory hook that gives the shared session code a Cupertino session, which the handlers
	 * later cast to HTTPStreamerSessionCupertino.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	/**
	 * Always returns a request object. A null RequestInfo or an absent caption parameter leaves it
	 * without language IDs. The parameter is lowercased before parsing, and a parse failure is
	 * ignored, leaving the IDs unset. queryParams must already be filled by parseRequest.
	 */
	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (requestInfo == null)
			return timedTextRequest;
		
		String timedTextLanguageIDs = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(timedTextLanguageIDs))
		{
			timedTextLanguageIDs = timedTextLanguageIDs.toLowerCase();

			try
			{
				timedTextRequest.setLanguageIDs(TimedTextRequest.parseTimedTextLanguageIDs(timedTextLanguageIDs));
			}
			catch (Exception e)
			{}
		}
		
		return timedTextRequest;
	}
}
