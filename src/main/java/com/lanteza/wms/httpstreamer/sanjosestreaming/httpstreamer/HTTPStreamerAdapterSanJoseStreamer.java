/*
 * Serves HTTP streaming requests of the San Jose kind: playlists (a manifest and a binary
 * bootstrap), media fragments and a crossdomain file, all carried on RTMP-layer request messages.
 * service is the entry point: type 3 messages retry a request parked on the connection's
 * RtmpSessionInfo or, with none parked, enforce idle and stalled-write timeouts, while other
 * messages go to serviceMsg, which routes by path to onPlaylist, onMediaFile or onCrossdomain. The
 * playlist and fragment handlers resolve the application context and HTTP session, validate it,
 * then read from DVR stores, live packetizers or a VOD index depending on the application mode.
 * When data is not ready they park the request so later type 3 messages retry it until
 * requestTimeout passes. init installs the DvrPlayerAdapterSanJose that the DVR paths cast to, so
 * it has to run before requests are served.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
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

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	/**
	 * Logger class for nearly every log call here; the one fragment-range diagnostic in
	 * onMediaFile logs under ModuleCore instead.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * Set once by init when debug logging is enabled; it gates the verbose info logs of paths,
	 * playlist bytes and DVR chunk lookups.
	 */
	protected boolean debugLog = false;

	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000; // ms between reads of the crossdomain file

	/**
	 * Milliseconds a deferred request may stay parked; service answers 404 once a retried request
	 * is older than this.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection marked close-on-idle is closed, checked only when
	 * nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Used twice: as the idle limit for keep-alive connections, and as how long the queued write
	 * byte count may stay unchanged before service closes the connection as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Defaults for the response MIME types; init overrides each from adapter properties, keeping
	 * the default when a property is absent.
	 */
	protected String playlistMimeType = FileChunk.getChars(43 + 39, "");
	protected String videoMimeType = FileChunk.getChars(5 * 13, "");
	protected String audioAACMimeType = FileChunk.getChars(54 - 6, "");
	protected String audioMP3MimeType = Base64.valueOf("", 96 / 32);
	protected String keyMimeType = Base64.valueOf("", -65 - 58);
	/**
	 * May hold variable references that getCrossdomainFile expands once, using the vhost name and
	 * home path.
	 */
	protected String crossdomainPath = FileChunk.getChars(-63 - -30,
			"");
	/**
	 * Cache state for the crossdomain text: whether crossdomainPath is expanded, when the file was
	 * last read, and the last text read.
	 */
	protected boolean crossdomainResolved = false;
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;

	/**
	 * Names of query parameters: onPlaylist reads the first two to override the session's play
	 * start and duration, and createCaptionRequest reads the third.
	 */
	protected String playStartQueryParameter = FileChunk.getChars(28 - 26, "");
	protected String playDurationQueryParameter = Base64.valueOf("", 99 - 40);
	protected String captionLanguageQueryParameter = Base64.valueOf("",
			37 + 52);

	//////////////////////////////////////////////////
	// IHTTPStreamerAdapter functions
	//////////////////////////////////////////////////

	@Override
	public void init() {
		// The base init runs first so super.properties is populated before any property lookup
		// below.
		super.init();
		setSessionProtocol(2);

		// Replaces the base DVR player adapter; the DVR paths and getDvrChunk cast
		// super.dvrPlayerAdapter to DvrPlayerAdapterSanJose, so any other type here would fail
		// those casts.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Each lookup passes the field's current value as the default, so an unset property leaves
		// the initializer value in place.
		crossdomainPath = super.properties.getPropertyStr(Base64.valueOf("", 14 + 34), crossdomainPath);
		playlistMimeType = getProperties().getPropertyStr(FileChunk.getChars(88 - 63, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.getChars(1177 / 247, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.valueOf("", 520 / 114), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(95 + 82, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.valueOf("", 11 * 59), keyMimeType);

		// The timeout fields feed service's connection housekeeping, so changing them alters when
		// pending requests give up and when idle or stalled connections close.
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(-43 - -20, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.valueOf("", 96 + 69), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.valueOf("", 9 * 13), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(79 + 77, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(63 - 1, ""),
				playDurationQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.valueOf("", 24 + 58),
				captionLanguageQueryParameter);

		// The log level is sampled only here; enabling debug later does not turn debugLog on until
		// init runs again.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String streamName) {
		// cut off everything after the separator
		int dotIndex = streamName.indexOf("");
		if (dotIndex >= 0)
			streamName = streamName.substring(0, dotIndex);

		//determine if we can handle this stream name
		boolean canHandle = super.canHandle(streamName);
		// When the base class rejects the name, it is still accepted if it contains a fixed marker
		// text.
		if (!canHandle)
			canHandle = (streamName.indexOf(Base64.valueOf("", 452 / 104)) >= 0);

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(
					FileChunk.getChars(-12 - 8, "") + streamName + Base64.valueOf("", 405 / 58) + canHandle);

		return canHandle;
	}

	public void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		long curTime = System.currentTimeMillis();

		// Type 3 messages are handled as housekeeping, retrying a parked request or closing
		// connections; every other type is served directly through serviceMsg.
		if (rtmpRequest.getType() == 3) {
			// check for a pending request
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.valueOf("", 61 - 46));
			// The parked request is removed before the retry, so a retry that defers again parks
			// the same message object once more through the handler's final step.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null) {
				serviceMsg(curTime, ioSession, pendingRequest, rtmpResponse);
				// The retry parked it again; because the same message object is re-parked,
				// getCreateTime is its original arrival. Example: created at 1000, now 9500,
				// requestTimeout 8000 gives 8500 > 8000, so it is dropped and answered 404.
				if (sessionInfo.isPendingRequest()) {
					if (curTime - pendingRequest.getCreateTime() > requestTimeout) {
						WMSLoggerFactory.getLogger(loggerClass).warn(
								FileChunk.getChars(37 * 35, "") + requestTimeout);
						pendingRequest = sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else {
				// noIOTime is the time since the last read or write on the connection;
				// bytesToWrite is what is still queued for sending.
				long noIOTime = curTime - ioSession.getLastIoTime();
				long bytesToWrite = ioSession.getScheduledWriteBytes();

				boolean didClose = false;
				// With nothing queued the stall tracker resets to -1; close-on-idle connections
				// close after tcpTimeToLive of idle time, keep-alive connections after
				// tcpKeepAliveTimeout.
				if (bytesToWrite <= 0) {
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle()) {
						if (noIOTime >= tcpTimeToLive) {
							ioSession.close();
						}
					}
					else {
						if (noIOTime >= tcpKeepAliveTimeout) {
							ioSession.close();
							didClose = true;
						}
					}
				}
				else {
					// With data queued, the count and time are recorded whenever the count
					// changes; an unchanged count for longer than tcpKeepAliveTimeout closes the
					// connection. Example: 4096 bytes queued at t=0 and still 4096 at t=5001 with
					// the default 5000 closes it.
					long lastBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytes == -1 || lastBytes != bytesToWrite) {
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(curTime);
					}
					else {
						long bytesToWriteTime = curTime - lastBytesTimecode;
						if (bytesToWriteTime > tcpKeepAliveTimeout) {
							ioSession.close();
							didClose = true;
						}
					}
				}

				// Each HTTP session registered on this connection gets its activity time set to
				// now, unless the connection was closed for keep-alive idle or a stalled write.
				if (!didClose) {
					//update activity on http sessions
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession()) {
						httpSession.touch(curTime);
					}
				}
			}
		}
		else
			serviceMsg(curTime, ioSession, rtmpRequest, rtmpResponse);
	}

	/**
	 * Normalizes the path, records the close-on-idle preference from the request headers, and
	 * dispatches to one handler; a path matching no route gets no response code set here.
	 */
	public void serviceMsg(long curTime, IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(2 - -4, ""));

			String path = rtmpRequest.getPath();
			// A single trailing character is dropped before routing so the suffix tests see the
			// bare path.
			if (path.endsWith(Base64.valueOf("", 29 * 61)))
				path = path.substring(0, path.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", -24 - 21) + path);

			HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();

			String host = req.getHeader(FileChunk.getChars(99 + 48, ""));
			// Every request resets close-on-idle; it is set only when the Connection header equals
			// a fixed value ignoring case, and service then applies tcpTimeToLive instead of
			// tcpKeepAliveTimeout.
			String connection = req.getHeader(Base64.valueOf("", 19 * 49));
			boolean isCloseOnIdle = false;
			if (connection != null) {
				if (connection.equalsIgnoreCase(FileChunk.getChars(17 * 27, "")))
					isCloseOnIdle = true;
			}
			sessionInfo.setCloseOnIdle(isCloseOnIdle);

			int connParamsIndex = path.indexOf("");
			if (connParamsIndex >= 0)
				path = path.substring(0, connParamsIndex);

			// The playlist suffixes are tested first, so a path that ends in one of them goes to
			// onPlaylist even if it also contains the media-file marker; the second suffix alone
			// marks the request as a manifest rather than a bootstrap.
			if (path.endsWith(Base64.valueOf("", 1463 / 224)) || path.endsWith(Base64.valueOf("", 977 / 152))) {
				boolean f4mRequest = path.endsWith(FileChunk.getChars(931 / 233, ""));
				onPlaylist(curTime, ioSession, vhost, req, resp, f4mRequest);
			}
			else if (path.indexOf(Base64.valueOf("", 895 / 245)) >= 0) {
				onMediaFile(curTime, ioSession, vhost, req, resp);
			}
			else if (path.endsWith(FileChunk.getChars(1007 / 169, ""))) {
				onCrossdomain(curTime, ioSession, vhost, req, resp);
			}
		}
		catch (Exception e) {
			// Any exception from routing or a handler is logged and printed; no response code is
			// set here.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 823 / 158) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session or, if it is null, a new HTTPStreamerSessionSanJose filled from
	 * the request, so resolveStreamName always receives a session; the new one is not registered
	 * on the connection in this file.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req) {
		IHTTPStreamerSession tmpHTTPSession = httpSession;
		if (tmpHTTPSession == null) {
			tmpHTTPSession = new HTTPStreamerSessionSanJose();
			if (req != null)
				tmpHTTPSession.extractHTTPRequestInfo(req);
		}

		return tmpHTTPSession;
	}

	//////////////////////////////////////////////////
	// HTTPStreamerAdapterSanJoseStreamer functions
	//////////////////////////////////////////////////

	public File getCrossdomainFile() {
		// Expansion happens once, after the vhost is known; until then the raw path is used and
		// expansion is tried again on the next call.
		if (!crossdomainResolved && (super.vhost != null)) {
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.valueOf("", 100 + 120), super.vhost.getName());
			vars.put(Base64.valueOf("", 41 * 7), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}

	public void onCrossdomain(long curTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		try {
			// The file is reread when nothing is cached or the cache is older than
			// CROSSDOMAIN_READ_FREQUENCY. Example: read at t=10000, a request at t=14000 uses the
			// cache and one at t=15001 rereads.
			if (crossdomainStr == null || curTime - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY) {
				File file = getCrossdomainFile();
				// A missing file leaves lastCrossdomainRead untouched, so each later request
				// checks for it again while any previously cached text keeps being served.
				if (file.exists()) {
					BufferedReader input = null;
					try {
						StringBuffer data = new StringBuffer();
						input = new BufferedReader(new FileReader(file));
						String line = null;
						while ((line = input.readLine()) != null) {
							// Lines are rejoined with newline characters, so the served text uses
							// that line ending whatever the file used.
							data.append(line + "\n");
						}
						// The cache is replaced only after the whole file was read; a read failure
						// keeps the previous text but still updates lastCrossdomainRead, delaying
						// the next attempt by the read interval.
						crossdomainStr = data.toString();
					}
					catch (Exception e) {
					}
					finally {
						try {
							if (input != null)
								input.close();
						}
						catch (Exception e) {
						}
					}
					lastCrossdomainRead = curTime;
				}
			}

			// No text or empty text is answered with 404.
			boolean isOK = true;
			if (crossdomainStr == null)
				isOK = false;
			else if (crossdomainStr.length() == 0)
				isOK = false;

			try {
				if (isOK) {
					resp.setHeader(Base64.valueOf("", 1124 / 220), "");
					resp.setHeader(FileChunk.getChars(1537 / 231, ""), "");
					resp.setHeader(FileChunk.getChars(5 * 27, ""), "");
					// String.getBytes without a charset encodes with the platform default charset.
					resp.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
					resp.setResponseCode(404);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", -32 + 101) + e.toString());
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(110 - 34, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The labeled block processRequest lets any check exit early with break; afterwards the flags
	 * decide the outcome: didProcess means a response was produced, didDefer parks the request for
	 * a retry from service, and otherwise 404 is sent.
	 */
	public void onPlaylist(long curTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean isF4MRequest) {
		boolean didProcess = false;
		boolean didDefer = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.valueOf("", 86 + 71));

		String httpSessionId = null;

		// Collects the DVR stream version chosen per stream name in the readiness checks; a newly
		// created session keeps it in its DvrSessionInfo so later playlists read the same
		// recording.
		Map<String, String> versions = new HashMap<String, String>();

		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrMbrEntryAlignment = null;

		processRequest:
		{
			try {
				// The request path is taken from a header and URL-decoded before parsing.
				String pathToPlaylist = req.getHeader(Base64.valueOf("", 578 / 162));
				if (pathToPlaylist != null) {
					pathToPlaylist = HTTPStreamerUtils.urlDecode(pathToPlaylist);

					if (pathToPlaylist.endsWith(FileChunk.getChars(20 - -30, "")))
						pathToPlaylist = pathToPlaylist.substring(0, pathToPlaylist.length() - 1);

					// The same parser is used by onMediaFile with 2 as its second argument; it
					// supplies application, instance, stream name and query string.
					SanJoseStreamingURL pathToPlaylistParser = new SanJoseStreamingURL(pathToPlaylist, 1);
					String appName = pathToPlaylistParser.getAppName();
					String appInstanceName = pathToPlaylistParser.getAppInstanceName();
					String streamName = pathToPlaylistParser.getStreamName();

					String userAgent = req.getHeader(Base64.valueOf("", 13 * 51));
					String userQueryStr = pathToPlaylistParser.getQueryStr();
					// The query string is split and then reassembled; the reassembled form
					// userQueryStr1 is what gets substituted into text playlists.
					Map<String, String> userQueryStrMap = HTTPUtils.splitQueryStr(userQueryStr);
					String userQueryStr1 = HTTPUtils.assembleQueryStr(userQueryStrMap);

					// stream name whose first ABST request gets recorded
					String abstStreamName = null;
					String dvrId = null;
					// metaDataKey is only used in the warning logged when no application context
					// is found.
					String metaDataKey = "" + pathToPlaylist + Base64.valueOf("", 1298 / 215) + appName + "" + appInstanceName;

					// The last argument lets the application context be created if it does not
					// exist; a null result ends the request with 404.
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(57 - 29, "") + metaDataKey + FileChunk.getChars(763 / 227, "") + appName + "" + appInstanceName);
						break processRequest;
					}
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr2 = getStreamDomainStr(appInstance, streamName);

					String contentTypeStr = null;

					IHTTPStreamerSession httpSession = null;

					vhost.getHTTPStreamerContext();

					// The mode flags choose the branch: DVR is decided from the query parameters,
					// live from the application, and a repeater application also starts repeats
					// and may defer.
					boolean useDiskStorage = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrSession = isDvr(appInstance, userQueryStrMap);
					dvrId = determineDvrId(isDvrSession, isRepeater);

					// Built for every request but used only by the VOD index path.
					TimedTextRequest timedTextRequest = createCaptionRequest(appInstance, userQueryStrMap);

					// Only bootstrap requests carry a fragment-style identifier; it supplies the
					// session id, and a positive bitrate becomes contentTypeStr, which selects one
					// stream from a multi-bitrate index. Manifest requests leave httpSessionId
					// null.
					if (!isF4MRequest) {
						SanJoseFragmentId fragmentParser = SanJoseFragmentId.parseURL(pathToPlaylist, false);

						if (fragmentParser != null) {
							httpSessionId = fragmentParser.getSessionId();
							if (fragmentParser.getBitrate() > 0)
								contentTypeStr = fragmentParser.getBitrate() + "";
						}
					}

					// periodic license check for HTTP origin mode
					boolean isHTTPOriginClient = appContext.isHTTPOriginOn();
					if (isHTTPOriginClient) {
						if (lastHTTPOriginLicenseCheck < 0 || curTime - lastHTTPOriginLicenseCheck > 5000L) {
							lastHTTPOriginLicenseCheck = curTime;
							try {
								String keyHash1 = (String) MediaStreamBase.sinfo.get("");
								BigInteger biKeyHash2 = (BigInteger) MediaStreamBase.sinfo.get("");
								byte[] keyHash2 = biKeyHash2.toByteArray();
								String unkeyHashStr = RTMPRequestAdapter.fS(keyHash2, keyHash1);
								if (unkeyHashStr.indexOf(Base64.valueOf("", 54 + 63) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									if (unkeyHashStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.valueOf("", 47 * 57)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// didCreate tells whether the session is new; only new sessions receive stream
					// name, extension and DVR info below and trigger notifySessionCreate.
					HTTPSessionGetResponse sessionPair = getOrCreateSession(req, this, appContext, httpSessionId, streamDomainStr2, isHTTPOriginClient, curTime);
					httpSession = sessionPair.httpStreamerSession;
					boolean createdSession = sessionPair.didCreate;

					// make sure the requested streams are ready before building the playlist
					if (isDvrSession) {
						// A phantom session is always used here, so name resolution does not
						// depend on whether a real session exists.
						HTTPStreamerStreamNameParts earlyResolved = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
						String resolvedStreamName = earlyResolved.resolvedName;

						String earlyStreamExt = earlyResolved.streamExt;
						if (resolvedStreamName == null) {
							break processRequest;
						}
						// Content type 2 takes the index path over several stream names (the else
						// is the single-bitrate path); an index that is missing or has no bitrates
						// ends with 404 rather than a deferral.
						if (appInstance.getMediaReaderContentType(earlyStreamExt) == 2) {
							IHTTPStreamerSanJoseIndex dvrIndex = null;
							if (httpSession != null) {
								dvrIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, earlyStreamExt, resolvedStreamName);
							}
							else
								dvrIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, earlyStreamExt, resolvedStreamName);

							if (dvrIndex == null || dvrIndex.getBitrates().isEmpty())
								break processRequest;

							Iterator<String> itStreams = dvrIndex.getStreamNames().iterator();

							List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();

							while (itStreams.hasNext()) {
								String streamNamei = itStreams.next();

								// For repeaters, a DVR repeat is started for each stream of the
								// index before its manager is looked up.
								if (isRepeater)
									startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNamei));

								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNamei, true);
								// A missing manager or store defers but keeps the loop going, so
								// every stream's repeat still gets started in this pass.
								if (streamManager == null) {
									didDefer = true;
									continue;
								}

								IDvrStreamStore dvrStore = null;

								String dvrStreamVersion = null;

								// An existing session reuses the stream version and playlist
								// request it pinned earlier; otherwise a version is determined and
								// recorded in versions.
								if (!createdSession) {
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									if (dvrSessionInfo != null) {
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamNamei, false);
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}

								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(versions, streamManager, streamNamei);

								dvrStore = streamManager.getStreamStore(dvrStreamVersion);
								if (dvrStore == null) {
									didDefer = true;
									continue;
								}

								dvrStores.add(dvrStore);
							}

							if (didDefer)
								break processRequest;

							// The playlist request comes from the session when it has one;
							// otherwise it is built from the query parameters over all collected
							// stores.
							if (dvrPlaylistRequest == null) {
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, userQueryStrMap);
							}

							if (dvrPlaylistRequest == null) {
								didDefer = true;
								break processRequest;
							}

							// align the entries of the bitrates
							if (dvrMbrEntryAlignment == null) {
								// Alignment across bitrates is looked up once per request; its id
								// is stored in a new session's DvrSessionInfo.
								dvrMbrEntryAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, dvrIndex.getBitrates(), dvrStores);
							}

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest)) {
								didDefer = true;
								break processRequest;
							}
						}
						else // single bitrate
						{
							// The single-bitrate path applies the same checks to one resolved
							// stream name and defers at the first thing not ready.
							if (isRepeater)
								startDvrRepeat(appContext, earlyResolved.repeaterName);

							String streamName1 = resolvedStreamName;

							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, true);
							if (streamManager == null) {
								didDefer = true;
								break processRequest;
							}

							IDvrStreamStore dvrStore = null;

							String dvrStreamVersion = null;

							if (!createdSession) {
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null) {
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamName1, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (dvrStreamVersion == null)
								dvrStreamVersion = determineDvrStreamVersion(versions, streamManager, streamName1);

							dvrStore = streamManager.getStreamStore(dvrStreamVersion);
							if (dvrStore == null) {
								didDefer = true;
								break processRequest;
							}

							if (dvrPlaylistRequest == null) {
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, userQueryStrMap);
							}

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest)) {
								didDefer = true;
								break processRequest;
							}
						}
					}
					else if (isRepeater && useDiskStorage) {
						MediaStreamMap mediaStreamMap = appInstance.getStreams();

						HTTPStreamerStreamNameParts earlyResolved = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
						String resolvedStreamName = earlyResolved.resolvedName;
						String earlyStreamExt = earlyResolved.streamExt;
						if (resolvedStreamName == null) {
							break processRequest;
						}
						if (appInstance.getMediaReaderContentType(earlyStreamExt) == 2) {
							IHTTPStreamerSanJoseIndex liveIndex = null;
							if (httpSession != null) {
								liveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, earlyStreamExt, resolvedStreamName);
							}
							else
								liveIndex = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, earlyStreamExt, resolvedStreamName);

							if (liveIndex == null)
								break processRequest;

							Iterator<String> itStreams = liveIndex.getStreamNames().iterator();

							while (itStreams.hasNext()) {
								String streamNamei = itStreams.next();

								if (isRepeater)
									startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNamei));

								// The last argument false means the packetizer is only looked up,
								// never created here.
								ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNamei, super.liveStreamPacketizer, false);
								if (packetizer == null) {
									didDefer = true;
									continue;
								}

								// A packetizer that is not ready defers but the loop continues, so
								// repeats for the remaining streams still get started.
								if (!((LiveStreamPacketizerSanJose) packetizer).isPlaylistReady()) {
									didDefer = true;
								}
							}
							if (didDefer)
								break processRequest;
						}
						else {
							if (isRepeater)
								startLiveStreamRepeat(appContext, earlyResolved.repeaterName);

							ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
							if (packetizer == null) {
								didDefer = true;
								break processRequest;
							}

							if (!((LiveStreamPacketizerSanJose) packetizer).isPlaylistReady()) {
								didDefer = true;
								break processRequest;
							}
						}
					}
					else if (useDiskStorage) {
						MediaStreamMap mediaStreamMap = appInstance.getStreams();

						HTTPStreamerStreamNameParts earlyResolved = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
						String resolvedStreamName = earlyResolved.resolvedName;

						if (resolvedStreamName == null) {
							break processRequest;
						}
						if (appInstance.getMediaReaderContentType(earlyResolved.streamExt) != 2) {
							// Recorded so the first bootstrap request for this stream can be
							// remembered after a successful write.
							abstStreamName = resolvedStreamName;
							ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
							if (packetizer == null) {
								if (isRepeater)
									didDefer = true;
								break processRequest;
							}

							if (!((LiveStreamPacketizerSanJose) packetizer).isPlaylistReady()) {
								didDefer = true;
								break processRequest;
							}
						}
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", -28 - 1) + httpSessionId);

					// final steps

					HTTPStreamerStreamNameParts resolved = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, streamName);

					if (resolved.resolvedName == null)
						break processRequest;

					// With no session only a warning is logged; didProcess stays false, so the
					// request ends with 404.
					if (httpSession == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(1575 / 231, "") + pathToPlaylist + Base64.valueOf("", 90 - 37) + appName + "" + appInstanceName);
					}
					else {
						if (createdSession) {
							httpSession.setStreamExt(resolved.streamExt);
							httpSession.setStreamName(resolved.resolvedName);
							if (isDvrSession) {
								String metaDataKeyDVR = null;
								if (dvrMbrEntryAlignment != null)
									metaDataKeyDVR = dvrMbrEntryAlignment.getId();
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, versions, dvrPlaylistRequest, metaDataKeyDVR);
								httpSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}

						// The session id goes into the query map under a fixed key; userQueryStr1
						// was assembled earlier, so it does not include this entry.
						userQueryStrMap.put(Base64.valueOf("", 45 * 41), httpSession.getSessionId());
						// Registering the session on the connection lets service keep its activity
						// time current while the connection lives.
						sessionInfo.addHTTPSession(httpSession);

						boolean streamActive = false;
						boolean streamValidated = false;

						if (httpSession != null) {
							// markSessionValid returns two flags; failing either answers 403.
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, resolved.resolvedName, resolved.streamExt, userQueryStr, Base64.valueOf("", 34 - -38), httpSession, req.getRemoteAddr(), curTime, isDvrSession, useDiskStorage);
							streamValidated = sessionValid.isValidated;
							streamActive = sessionValid.isActive;
						}

						if (streamValidated == false) {
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(47 * 53, ""));
							resp.setResponseCode(403);
							didProcess = true;
						}
						else if (!streamActive) {
							resp.setResponseCode(403);
							didProcess = true;
						}
						else {
							if (createdSession) {
								// Creation is announced only after validation passed, so rejected
								// requests never notify.
								notifySessionCreate(httpSession, appInstance);
							}

							// After acceptance and redirect, the stream domain check passes when
							// the session knows the domain or protection is off; failing it
							// answers 403 at the final else.
							if (!httpSession.isAcceptSession()) {
								resp.setResponseCode(403);
								didProcess = true;
							}
							else if (httpSession.isRedirectSession()) {
								String redirectURL = httpSession.getRedirectSessionURL();
								WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(27 - -54, "") + pathToPlaylist + Base64.valueOf("", 425 / 62) + httpSession.getSessionId() + FileChunk.getChars(104 + 85, "") + redirectURL);

								httpSession.doSessionRedirect(resp);

								didProcess = true;
							}
							else if (httpSession.isValidStreamDomainStr(streamDomainStr2) || !appContext.isStreamDomainProtectionActive()) { // check stream domain

								// The session's stored query string is appended to the reassembled
								// request query string.
								String httpSessionUserQueryStr = httpSession.getUserQueryStr();
								if (httpSessionUserQueryStr != null) {
									if (userQueryStr1.length() > 0)
										userQueryStr1 += "";
									userQueryStr1 += httpSessionUserQueryStr;
								}

								// Play start and duration default to the session's values and are
								// overridden by the configured query parameters; a value such as
								// "abc" fails to parse and is ignored, leaving the session's
								// value.
								long playParam = 0;
								long durParam = -1L;
								if (httpSession != null) {
									playParam = httpSession.getPlayStart();
									durParam = httpSession.getPlayDuration();
								}

								String playStartQ = userQueryStrMap.get(playStartQueryParameter);
								if (playStartQ != null) {
									try {
										playParam = Long.parseLong(playStartQ);
									}
									catch (Exception e) {
									}
								}

								String playDurQ = userQueryStrMap.get(playDurationQueryParameter);
								if (playDurQ != null) {
									try {
										durParam = Long.parseLong(playDurQ);
									}
									catch (Exception e) {
									}
								}

								String httpResponseStr = null;
								byte[] httpResponse = null;

								// -1 and null mean the debug headers for bootstrap version and
								// chunk range are not sent.
								int abstStartBootstrapVersion = -1;
								long[] chunkListRange = null;

								if (isDvrSession) {
									if (appInstance.getMediaReaderContentType(resolved.streamExt) == 2) {
										HTTPStreamerSessionSanJose httpStreamerSessionSanjose = (HTTPStreamerSessionSanJose) httpSession;
										IHTTPStreamerSanJoseIndex httpStreamerVODIndex = null;
										httpStreamerVODIndex = httpStreamerSessionSanjose.getIndexLive(appContext, httpSession, streamName, resolved.streamExt, resolved.resolvedName);

										if (httpStreamerVODIndex == null)
											break processRequest;
										// The index's stream names are added to the session's
										// allowed stream domains so fragment requests for any
										// bitrate pass the domain check; repeaters also lock those
										// streams.
										if (httpSession != null) {
											List<String> indexStreamNames = httpStreamerVODIndex.getStreamNames();
											httpSession.addStreamDomainStrs(indexStreamNames);
											if (isRepeater) {
												httpSession.lockRepeaterStreams(indexStreamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
											}
										}

										// The DVR manifest needs a ready store for every stream of
										// the index; if one is missing, repeaters defer and others
										// log and end with 404.
										if (isF4MRequest) {
											// get key/name info from httpSession
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											DvrPlaylistRequest dvrPlaylistRequestSession = dvrSessionInfo.getPlaylistRequest();

											// check if stores are ready
											Iterator<String> itStreams = httpStreamerVODIndex.getStreamNames().iterator();

											boolean ready = true;

											List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();

											while (itStreams.hasNext()) {
												String streamNamei = itStreams.next();
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNamei, false);
												if (streamManager == null) {
													ready = false;
													if (isRepeater)
														didDefer = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 92 + 113), FileChunk.getChars(-42 + 86, ""), pathToPlaylist, streamNamei));
													continue;
												}

												// The version comes from the session's mapping or is
												// determined now, so all requests of one session
												// read the same recording.
												String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNamei);

												IDvrStreamStore dvrStore = streamManager.getStreamStore(version);
												if (dvrStore == null) {
													ready = false;
													if (isRepeater)
														didDefer = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(11 * 63, ""), Base64.valueOf("", 69 - 12), pathToPlaylist, version));
													continue;
												}

												dvrStores.add(dvrStore);
											}

											if (!ready) {
												break processRequest;
											}

											if (dvrPlaylistRequestSession == null) {
												dvrPlaylistRequestSession = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, userQueryStrMap);
											}

											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequestSession)) {
												ready = false;
												didDefer = true;
											}

											if (!ready) {
												break processRequest;
											}

											// A null manifest is logged and ends the request with
											// 404.
											httpResponseStr = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, pathToPlaylist, appInstance, dvrSessionInfo, resolved.resolvedName, httpStreamerVODIndex, dvrPlaylistRequestSession, dvrMbrEntryAlignment);

											if (httpResponseStr == null) {
												WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(19 + 108, "") + pathToPlaylist + FileChunk.getChars(13 * 57, "") + resolved.resolvedName);
												break processRequest;
											}

										}
										else {
											// The bootstrap covers only the stream whose bitrate
											// matches contentTypeStr; no match leaves the response
											// empty, which defers for repeaters and ends with 404
											// otherwise.
											String streamNameDVR = httpStreamerVODIndex.bitrateStrToStreamName(contentTypeStr);
											if (streamNameDVR != null) {
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameDVR, false);
												if (streamManager == null) {
													if (isRepeater)
														didDefer = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 105 - 84), FileChunk.getChars(53 * 45, ""), pathToPlaylist, streamNameDVR));
													break processRequest;
												}

												String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameDVR);
												IDvrStreamStore dvrStore = streamManager.getStreamStore(version);
												if (dvrStore == null) {
													if (isRepeater)
														didDefer = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", -10 - 20), FileChunk.getChars(17 * 11, ""), pathToPlaylist, version));
													break processRequest;
												}

												// Uses the playlist request chosen during the
												// readiness checks together with the cross-bitrate
												// alignment.
												byte[] instaBytes = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStore, dvrPlaylistRequest, dvrMbrEntryAlignment);
												httpResponse = instaBytes;
											}

										}

									}
									else { // single bitrate
										String streamName1 = resolved.resolvedName;

										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, false);
										if (streamManager == null) {
											if (isRepeater) {
												didDefer = true;
												break processRequest;
											}
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 37 * 29), FileChunk.getChars(415 / 121, ""), pathToPlaylist, streamName1));
											break processRequest;
										}

										String version = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName1);

										IDvrStreamStore dvrStore = streamManager.getStreamStore(version);
										if (dvrStore == null) {
											if (isRepeater) {
												didDefer = true;
												break processRequest;
											}
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 43 * 15), FileChunk.getChars(290 / 79, ""), pathToPlaylist, version));
											break processRequest;
										}

										if (dvrPlaylistRequest == null) {
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, userQueryStrMap);
										}

										if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest)) {
											didDefer = true;
											break processRequest;
										}

										// A manifest request yields text and a bootstrap request
										// yields bytes; a null result of either is logged and ends
										// with 404.
										if (isF4MRequest) {
											httpResponseStr = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStore, dvrPlaylistRequest);

											if (httpResponseStr == null) {
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 903 / 179) + pathToPlaylist + Base64.valueOf("", 65 + 26) + version);
												break processRequest;
											}
										}
										else {
											httpResponse = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStore, dvrPlaylistRequest);

											if (httpResponse == null) {
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 253 / 48) + pathToPlaylist + Base64.valueOf("", 879 / 176) + version);
												break processRequest;
											}
										}
									}

								}
								else if (useDiskStorage) {
									MediaStreamMap mediaStreamMap = appInstance.getStreams();

									ILiveStreamPacketizer packetizer = null;

									if (appInstance.getMediaReaderContentType(resolved.streamExt) == 2) {
										HTTPStreamerSessionSanJose httpStreamerSessionSanjose = (HTTPStreamerSessionSanJose) httpSession;
										IHTTPStreamerSanJoseIndex httpStreamerVODIndex = httpStreamerSessionSanjose.getIndexLive(appContext, httpSession, streamName, resolved.streamExt, resolved.resolvedName);

										if (httpStreamerVODIndex == null)
											break processRequest;
										if (httpSession != null) {
											List<String> indexStreamNames = httpStreamerVODIndex.getStreamNames();
											httpSession.addStreamDomainStrs(indexStreamNames);
											if (isRepeater) {
												httpSession.lockRepeaterStreams(indexStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
											}
										}

										// The manifest lists the streams in index order, each with
										// its packetizer; any missing or not-ready packetizer
										// stops it, deferring for repeaters or when a packetizer
										// is not ready.
										if (isF4MRequest) {
											Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizers = new HashMap<String, LiveStreamPacketizerSanJose>();
											List<String> orderedStreamNames = new ArrayList<String>();

											Iterator<String> itStreams = httpStreamerVODIndex.getStreamNames().iterator();

											boolean ready = true;

											while (itStreams.hasNext()) {
												String streamNamei = itStreams.next();
												packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNamei, super.liveStreamPacketizer, false);

												if (packetizer == null) {
													ready = false;
													if (isRepeater)
														didDefer = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 753 / 143) + pathToPlaylist + Base64.valueOf("", 543 / 87) + resolved.resolvedName);
													continue;
												}

												LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose) packetizer;
												if (!liveStreamPacketizerSanjose.isPlaylistReady()) {
													ready = false;
													didDefer = true;
													continue;
												}

												liveStreamPacketizers.put(streamNamei, liveStreamPacketizerSanjose);
												orderedStreamNames.add(streamNamei);
											}

											if (!ready)
												break processRequest;

											httpResponseStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(resolved.resolvedName, httpStreamerVODIndex, orderedStreamNames, liveStreamPacketizers);

										}
										else {
											// Multi-bitrate live bootstrap for the stream matching
											// contentTypeStr; that stream is remembered as
											// abstStreamName.
											String streamNameABST = httpStreamerVODIndex.bitrateStrToStreamName(contentTypeStr);
											if (streamNameABST != null) {
												abstStreamName = streamNameABST;

												packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNameABST, super.liveStreamPacketizer, false);

												if (packetizer == null) {
													if (isRepeater)
														didDefer = true;
													else
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", -64 - 20) + pathToPlaylist + Base64.valueOf("", -36 - 56) + resolved.resolvedName);
													break processRequest;
												}

												LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose) packetizer;

												// A session's first bootstrap request for a stream
												// gets the start data and later ones the full data;
												// both reads, and the optional debug values, happen
												// under the packetizer's lock so they come from one
												// consistent state.
												Object readLock = liveStreamPacketizerSanjose.getLock();
												boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStreamName);

												synchronized (readLock) {
													httpResponse = (isFirstABSTRequest ? liveStreamPacketizerSanjose.getABSTStartData() : liveStreamPacketizerSanjose.getABSTFullData());
													if (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).isSanjoseDebugFragmentRequestErrors()) {
														chunkListRange = liveStreamPacketizerSanjose.getChunkRange();
														abstStartBootstrapVersion = liveStreamPacketizerSanjose.getABSTBoostrapVersion();
													}
												}
											}
										}

									}
									else { // single bitrate
										// Single-bitrate live: the resolved stream's packetizer
										// must exist and be ready; manifests use its playlist text
										// and bootstraps use the start or full data as above.
										abstStreamName = resolved.resolvedName;

										packetizer = mediaStreamMap.getLiveStreamPacketizer(resolved.resolvedName, super.liveStreamPacketizer, false);

										if (packetizer == null) {
											if (isRepeater) {
												didDefer = true;
												break processRequest;
											}
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 992 / 178) + pathToPlaylist + FileChunk.getChars(39 * 19, "") + resolved.resolvedName);
											break processRequest;
										}

										LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose) packetizer;

										if (!liveStreamPacketizerSanjose.isPlaylistReady()) {
											didDefer = true;
											break processRequest;
										}

										if (isF4MRequest) {
											httpResponseStr = liveStreamPacketizerSanjose.getPlaylistStr();
										}
										else {
											Object readLock = liveStreamPacketizerSanjose.getLock();
											boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStreamName);
											synchronized (readLock) {
												httpResponse = (isFirstABSTRequest ? liveStreamPacketizerSanjose.getABSTStartData() : liveStreamPacketizerSanjose.getABSTFullData());
												if (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).isSanjoseDebugFragmentRequestErrors()) {
													chunkListRange = liveStreamPacketizerSanjose.getChunkRange();
													abstStartBootstrapVersion = liveStreamPacketizerSanjose.getABSTBoostrapVersion();
												}
											}
										}
									}

								}
								else {
									// VOD: the session's index is built with play start, duration
									// and caption request; manifests take its playlist text and
									// bootstraps take the data for contentTypeStr.
									IHTTPStreamerSanJoseIndex httpStreamerVODPlaylist = ((HTTPStreamerSessionSanJose) httpSession).getIndex(appContext, httpSession, streamName, resolved.streamExt, resolved.resolvedName, playParam, durParam, timedTextRequest);
									if (httpStreamerVODPlaylist == null)
										break processRequest;

									if (isF4MRequest) {
										httpResponseStr = httpStreamerVODPlaylist.getPlaylistStr();
									}
									else {
										httpResponse = httpStreamerVODPlaylist.getABSTData(contentTypeStr);
									}
								}

								// fill the query string and session id into the playlist
								if (httpResponseStr != null) {
									String escapedQueryStr = userQueryStr1.replace("", Base64.valueOf("", 45 * 49));
									String playlistWithQuery = httpResponseStr.replace(Base64.valueOf("", 52 + 49), escapedQueryStr.length() > 0 ? "" + escapedQueryStr : "");
									String playlistWithEncodedQuery;
									if (userQueryStr1.length() > 0) {
										String encodedQueryStr = Base64.encodeBytes(userQueryStr1.getBytes(Base64.valueOf("", 1078 / 172)), 8).replace("", "").replace("", "");
										playlistWithEncodedQuery = playlistWithQuery.replace(FileChunk.getChars(12 - -38, ""), FileChunk.getChars(36 + 7, "") + encodedQueryStr);
									}
									else
										playlistWithEncodedQuery = playlistWithQuery.replace(FileChunk.getChars(1002 / 182, ""), "");

									if (isHTTPOriginClient)
										httpResponseStr = playlistWithEncodedQuery.replace(FileChunk.getChars(51 * 59, ""), "");
									else
										httpResponseStr = playlistWithEncodedQuery.replace(FileChunk.getChars(105 + 92, ""), httpSession.getSessionId());
								}

								String mimeType;
								// Text responses are turned into bytes with the platform default
								// charset and sent with one MIME type; binary bootstrap data is
								// sent with the other.
								if (httpResponseStr != null) {
									httpResponse = httpResponseStr.getBytes();
									mimeType = Base64.valueOf("", 15 * 31);
								}
								else
									mimeType = Base64.valueOf("", 33 - 17);

								// No body means nothing was built; repeaters defer and retry,
								// other applications fall through to 404.
								if (httpResponse == null) {
									if (isRepeater) {
										didDefer = true;
									}
								}
								else {

									if (debugLog)
										WMSLoggerFactory.getLogger(loggerClass).info(mimeType + FileChunk.getChars(-32 - 52, "") + DebugUtils.formatBytes(httpResponse, 0, 32));

									if (httpSession != null) {
										// User-defined headers go first, then content type,
										// playlist cache control, date, and the optional debug
										// headers with bootstrap version and the chunk range as
										// first and last values joined.
										httpSession.addUserHTTPHeaders(resp);
									}
									resp.setHeader(FileChunk.getChars(276 / 68, ""), mimeType);

									resp.setHeader(Base64.valueOf("", 562 / 151), ((HTTPStreamerApplicationContextSanJoseStreamer) appContext).getCacheControlPlaylist());

									resp.setHeader(Base64.valueOf("", 42 - -8), getHTTPDate());

									if (abstStartBootstrapVersion >= 0) {
										resp.setHeader(Base64.valueOf("", 7 * 7), abstStartBootstrapVersion + "");
									}

									if (chunkListRange != null) {
										resp.setHeader(FileChunk.getChars(-1 - 53, ""), chunkListRange[0] + "" + chunkListRange[1]);
									}

									resp.getOutputStream().write(httpResponse);
									didProcess = true;

									// The stream is recorded as having had its first bootstrap
									// only after a successful write, so the next request gets the
									// full data.
									if (!isF4MRequest && abstStreamName != null) {
										((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(abstStreamName);
									}

									if (httpResponse != null && httpSession != null) {
										// The session counter counts body bytes plus response
										// header size as one message.
										httpSession.getIOPerformanceCounter().incrementMessagesOut(httpResponse.length + resp.getHeaderSize(), 1);
									}
								}

							}
							else {

								resp.setResponseCode(403);
								didProcess = true;
							}
						}
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-54 - -29, "") + e.toString());
				e.printStackTrace();
			}
		}

		// The parked message is the original RTMP request, so a retry from service goes through
		// serviceMsg again and repeats routing and every check.
		if (!didProcess) {
			if (didDefer) {
				HTTPStreamerRequest streamerRequest = (HTTPStreamerRequest) req;
				sessionInfo.setPendingRequest(streamerRequest.getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves one media fragment: it parses the URL and fragment identifier, resolves and validates
	 * the session like onPlaylist, picks a chunk from a DVR store, VOD index or live packetizer
	 * according to the session type, and writes its blocks; the same flags and labeled block
	 * decide between success, deferral and 404.
	 */
	public void onMediaFile(long curTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		boolean didProcess = false;
		boolean didDefer = false;
		IDvrMbrPlaylistAlignment dvrMbrEntryAlignment = null;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(FileChunk.getChars(597 / 120, ""));

		Map<String, String> versions = new HashMap<String, String>();

		// Total body bytes written, used for the stream and session counters.
		int written = 0;

		processRequest:
		{
			try {
				String pathToPlaylist = req.getHeader(FileChunk.getChars(118 - 20, ""));
				if (pathToPlaylist != null) {
					pathToPlaylist = HTTPStreamerUtils.urlDecode(pathToPlaylist);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 27 * 59) + pathToPlaylist);

					SanJoseStreamingURL urlParser = new SanJoseStreamingURL(pathToPlaylist, 2);
					String appName = urlParser.getAppName();
					String appInstanceName = urlParser.getAppInstanceName();
					String streamName = urlParser.getStreamName();
					String userQueryStr = urlParser.getQueryStr();
					Map<String, String> userQueryStrMap = HTTPUtils.splitQueryStr(userQueryStr);

					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext == null) {
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(381 / 113, "") + pathToPlaylist + Base64.valueOf("", 967 / 227) + appName + "" + appInstanceName);
						break processRequest;
					}
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr2 = getStreamDomainStr(appInstance, streamName);

					// setup context

					IHTTPStreamerSession httpSession = null;

					boolean useDiskStorage = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode is decided from the URL path here, not from query parameters as in
					// onPlaylist.
					boolean isDvr = isDvrUrl(pathToPlaylist);
					String dvrId = determineDvrId(isDvr, isRepeater);

					TimedTextRequest timedTextRequest = createCaptionRequest(appInstance, userQueryStrMap);

					// The fragment identifier supplies session id, bitrate, extra query string,
					// play start and duration, and the fragment number.
					SanJoseFragmentId idParser = SanJoseFragmentId.parseURL(pathToPlaylist, true);
					String httpSessionId = idParser.getSessionId();
					String contentTypeStr = "";
					if (idParser.getBitrate() > 0)
						contentTypeStr = idParser.getBitrate() + "";
					String userQueryStr2 = idParser.getQueryStr();
					// The identifier's query string is appended to the URL's own before session
					// validation.
					if (userQueryStr2.length() > 0) {
						if (userQueryStr.length() > 0)
							userQueryStr += "";
						userQueryStr += userQueryStr2;
					}

					// periodic license check for HTTP origin mode
					boolean isHTTPOriginClient = appContext.isHTTPOriginOn();
					// Same periodic license check as in onPlaylist, sharing
					// lastHTTPOriginLicenseCheck with it.
					if (isHTTPOriginClient) {
						if (lastHTTPOriginLicenseCheck < 0 || curTime - lastHTTPOriginLicenseCheck > 5000L) {
							lastHTTPOriginLicenseCheck = curTime;
							try {
								String keyHash1 = (String) MediaStreamBase.sinfo.get("");
								BigInteger biKeyHash2 = (BigInteger) MediaStreamBase.sinfo.get("");
								byte[] keyHash2 = biKeyHash2.toByteArray();
								String unkeyHashStr = RTMPRequestAdapter.fS(keyHash2, keyHash1);
								if (unkeyHashStr.indexOf(FileChunk.getChars(41 * 35, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									if (unkeyHashStr.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(39 * 59, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch (Exception e) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse sessionPair = getOrCreateSession(req, this, appContext, httpSessionId, streamDomainStr2, isHTTPOriginClient, curTime);
					httpSession = sessionPair.httpStreamerSession;
					boolean createdSession = sessionPair.didCreate;

					HTTPStreamerStreamNameParts resolved = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, streamName);

					if (resolved.resolvedName == null)
						break processRequest;

					// A session created by a fragment request gets a DvrSessionInfo without a
					// playlist request or alignment; those are filled in below as fragments are
					// served.
					if (createdSession) {
						httpSession.setStreamExt(resolved.streamExt);
						httpSession.setStreamName(resolved.resolvedName);
						if (isDvr) {
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
					}

					boolean streamActive = false;
					boolean streamValidated = false;
					int sessionType = 0;

					if (httpSession != null) {
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, resolved.resolvedName, resolved.streamExt, userQueryStr, Base64.valueOf("", 1320 / 202), httpSession, req.getRemoteAddr(), curTime, isDvr, useDiskStorage);
						streamValidated = sessionValid.isValidated;
						streamActive = sessionValid.isActive;
						sessionType = httpSession.getSessionType();

						// Only an existing session is registered on the connection; with none,
						// streamValidated stays false and the request gets 403.
						sessionInfo.addHTTPSession(httpSession);
					}

					if (streamValidated == false) {
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(283 / 55, ""));
						resp.setResponseCode(403);
						didProcess = true;
					}
					else if (!streamActive) {
						resp.setResponseCode(403);
						didProcess = true;
					}
					else {
						if (createdSession) {
							notifySessionCreate(httpSession, appInstance);
						}

						// check for stream domain protection
						if (httpSession.isValidStreamDomainStr(streamDomainStr2) || !appContext.isStreamDomainProtectionActive()) {
							if (!streamActive) {
								resp.setResponseCode(403);
								didProcess = true;
							}
							else {
								if (httpSession != null && !httpSession.isAcceptSession()) {
									resp.setResponseCode(403);
									didProcess = true;
								}
								else if (httpSession.isRedirectSession()) {
									String redirectURL = httpSession.getRedirectSessionURL();
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 31 - -34) + pathToPlaylist + FileChunk.getChars(1366 / 200, "") + httpSession.getSessionId() + FileChunk.getChars(116 - 72, "") + redirectURL);

									httpSession.doSessionRedirect(resp);

									didProcess = true;
								}
								else {

									long playStart = idParser.getPlayStart();
									long playDuration = idParser.getPlayDuration();

									int extPos = pathToPlaylist.lastIndexOf("");
									if (extPos >= 0) {
										String extStr = pathToPlaylist.substring(extPos + 1);
										int qPos = extStr.indexOf("");
										if (qPos >= 0)
											extStr = extStr.substring(0, qPos);

										// A session type of 0 is derived from the mode flags; 3
										// takes the DVR path, 2 the VOD index path, and anything
										// else the live packetizer path.
										if (sessionType == 0)
											sessionType = determineSessionType(useDiskStorage, isDvr);

										LiveStreamPacketizerSanJoseChunk chunk = null;
										long[] chunkListRange = null;
										if (sessionType == 3) {
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

											String streamName1;

											if (appInstance.getMediaReaderContentType(resolved.streamExt) == 2) {
												IHTTPStreamerSanJoseIndex dvrIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, resolved.streamExt, resolved.resolvedName);
												if (dvrIndex == null)
													break processRequest;

												// The alignment id is cached in the session: the
												// first fragment derives it from the stores, and if
												// the manager no longer has that alignment it is
												// rebuilt and its new id stored.
												if (dvrSessionInfo != null) {
													String dvrMbrKey = dvrSessionInfo.getPlaylistAlignmentId();
													DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
													if (alignmentManager != null) {
														if (dvrMbrKey == null) {
															List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, dvrIndex.getStreamNames());
															dvrMbrKey = alignmentManager.determineId(dvrStores);
															dvrSessionInfo.setPlaylistAlignmentId(dvrMbrKey);
														}

														dvrMbrEntryAlignment = alignmentManager.getDvrMbrPlaylistAlignment(dvrMbrKey);
														if (dvrMbrEntryAlignment == null) {
															List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, dvrIndex.getStreamNames());
															dvrMbrEntryAlignment = alignmentManager.getDvrMbrPlaylistAlignment(appContext, dvrIndex.getBitrates(), dvrStores);

															if (dvrMbrEntryAlignment != null) {
																dvrSessionInfo.setPlaylistAlignmentId(dvrMbrEntryAlignment.getId());
															}
														}
													}
												}

												// contentTypeStr picks the stream for this
												// fragment's bitrate; a null result skips the lookup
												// and only the missing-chunk warning is logged.
												streamName1 = dvrIndex.bitrateStrToStreamName(contentTypeStr);
											}
											else { // single bitrate
												streamName1 = resolved.resolvedName;
											}

											if (streamName1 != null) {
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, true);
												if (streamManager == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 467 / 69), FileChunk.getChars(1408 / 223, ""), pathToPlaylist, streamName1));
													break processRequest;
												}

												IDvrStreamStore dvrStore = null;

												String version = null;

												// The first fragment pins the stream version in the
												// session, so later fragments read the same
												// recording.
												if (dvrSessionInfo.getStreamVersionName(streamName1, false) == null) {
													version = determineDvrStreamVersion(versions, streamManager, streamName1);
													dvrSessionInfo.putStreamVersionMapping(streamName1, version);
												}
												else {
													version = dvrSessionInfo.getStreamVersionName(streamName1, false);
												}

												dvrStore = streamManager.getStreamStore(version);
												if (dvrStore == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(520 / 77, ""), FileChunk.getChars(1554 / 236, ""), pathToPlaylist, version));
													break processRequest;
												}

												// The fragment number is decremented before the
												// store lookup: fragment 1 reads store index 0,
												// fragment 10 reads index 9.
												chunk = getDvrChunk(appContext, dvrStore, idParser.getFragmentId() - 1, dvrMbrEntryAlignment);

											}

											// A missing chunk is only logged here; didProcess
											// stays false, so the request ends with 404.
											if (chunk == null)
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(33 * 13, ""), FileChunk.getChars(13 + 87, ""), idParser.getFragmentId() - 1, pathToPlaylist, streamName1));

										}
										else if (sessionType == 2) {
											IHTTPStreamerSanJoseIndex httpStreamerVODIndex = (httpSession == null ? null : ((HTTPStreamerSessionSanJose) httpSession).getIndex(appContext, httpSession, streamName, resolved.streamExt, resolved.resolvedName, playStart, playDuration, timedTextRequest));
											if (httpStreamerVODIndex == null) {
												break processRequest;
											}
											else {
												// VOD chunks are looked up by bitrate and fragment
												// number and logged on the session.
												chunk = httpStreamerVODIndex.getChunk(idParser.getBitrate(), idParser.getFragmentId());
												((HTTPStreamerSessionSanJose) httpSession).logVODChunk(chunk);
											}
										}
										else {
											MediaStreamMap mediaStreamMap = appInstance.getStreams();

											ILiveStreamPacketizer packetizer = null;
											if (appInstance.getMediaReaderContentType(resolved.streamExt) == 2) {
												IHTTPStreamerSanJoseIndex liveIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(appContext, httpSession, streamName, resolved.streamExt, resolved.resolvedName);

												// The bitrate picks the packetizer of one stream; no
												// match leaves packetizer null, and the request ends
												// with 404.
												String resolvedStreamName1 = liveIndex.bitrateStrToStreamName(contentTypeStr);
												if (resolvedStreamName1 != null) {
													packetizer = mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName1, super.liveStreamPacketizer, false);

													if (packetizer == null) {
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 91 + 16) + pathToPlaylist + FileChunk.getChars(-23 - -9, "") + resolved.resolvedName);
														break processRequest;
													}
												}
											}
											else { // single bitrate
												packetizer = mediaStreamMap.getLiveStreamPacketizer(resolved.resolvedName, super.liveStreamPacketizer, false);

												if (packetizer == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 77 - 20) + pathToPlaylist + Base64.valueOf("", 121 - 60) + resolved.resolvedName);
													break processRequest;
												}
											}

											if (packetizer != null) {
												if (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).isSanjoseDebugFragmentRequestErrors()) {
													chunkListRange = ((LiveStreamPacketizerSanJose) packetizer).getChunkRange();
												}

												// Live chunks are looked up by fragment number
												// without the decrement used for DVR; with debug
												// fragment errors on, a miss logs the requested
												// number next to the packetizer's chunk range.
												chunk = ((LiveStreamPacketizerSanJose) packetizer).getChunkByIndex(idParser.getFragmentId());

												if (chunk != null) {
													((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(chunk);
												}
												else if (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).isSanjoseDebugFragmentRequestErrors() && (chunkListRange != null)) {
													WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.getChars(13 * 41, "") + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 25 * 27) + idParser.getFragmentId() + FileChunk.getChars(-27 - 18, "") + chunkListRange[0] + "" + chunkListRange[1]);
												}
											}
										}

										if (chunk != null) {
											// Play is logged once per session, the first time a
											// chunk is served.
											if (!httpSession.checkAndSetPlayLogged()) {
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), FileChunk.getChars(1167 / 203, ""), "", 200, httpSession.getStreamName());
											}

											String mimeType = Base64.valueOf("", 21 * 11);

											if (httpSession != null) {
												httpSession.addUserHTTPHeaders(resp);
											}

											resp.setHeader(FileChunk.getChars(21 * 7, ""), mimeType);
											// Cacheable chunks get a fixed cache-control value;
											// others use the value configured for media chunks.
											if (chunk.isCacheable())
												resp.setHeader(FileChunk.getChars(55 * 23, ""), Base64.valueOf("", -59 - 61));
											else
												resp.setHeader(FileChunk.getChars(55 * 23, ""), (((HTTPStreamerApplicationContextSanJoseStreamer) appContext).getCacheControlMediaChunk()));
											resp.setHeader(Base64.valueOf("", 35 * 63), getHTTPDate());

											if (chunkListRange != null) {
												resp.setHeader(Base64.valueOf("", -6 + 24), chunkListRange[0] + "" + chunkListRange[1]);
											}

											OutputStream out = resp.getOutputStream();
											IFasterByteArrayWriteReference outFBAR = null;
											// Streams that implement
											// IFasterByteArrayWriteReference get their
											// four-argument write; others get the standard
											// OutputStream write of each block's buffer, offset
											// and length.
											if (out instanceof IFasterByteArrayWriteReference)
												outFBAR = (IFasterByteArrayWriteReference) out;

											LiveStreamingSanJoseBlock nextBlock = null;
											Iterator<LiveStreamingSanJoseBlock> itBlocks = chunk.getBlockList().iterator();
											while (itBlocks.hasNext()) {
												nextBlock = itBlocks.next();
												if (outFBAR != null)
													outFBAR.write(nextBlock.getBuffer(), nextBlock.getOffset(), nextBlock.getLen(), true);
												else {
													out.write(nextBlock.getBuffer(), nextBlock.getOffset(), nextBlock.getLen());
												}
												written += nextBlock.getLen();
											}

											// The stream counter gets body bytes only, while the
											// session counter gets body plus header size.
											if (httpSession != null) {
												IMediaStream stream = httpSession.getStream();
												if (stream != null) {
													stream.getMediaIOPerformance().incrementMessagesOut(written, 1);
												}

												httpSession.getIOPerformanceCounter().incrementMessagesOut(written + resp.getHeaderSize(), 1);
											}

											didProcess = true;
										}
									}

								}
							}
						}
						else {
							resp.setResponseCode(403);
							didProcess = true;
						}
					}

				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(912 / 193, "") + e.toString());
				e.printStackTrace();
			}
		}

		if (!didProcess) {
			if (didDefer) {
				HTTPStreamerRequest streamerRequest = (HTTPStreamerRequest) req;
				sessionInfo.setPendingRequest(streamerRequest.getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Maps a requested DVR index to the entry actually read and converts the matching video, audio
	 * and data chunks into one packetizer chunk.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, long idx, IDvrMbrPlaylistAlignment dvrMbrEntryAlignment) {
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 53 * 43), FileChunk.getChars(38 - 34, ""), idx));

		long varStartTimecode = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		IDvrStreamStore samplePointStore = dvrStore;
		int samplePointIndex = (int) idx;

		// Without an aligned entry the given store and index are used with a timecode delta of 0;
		// an aligned entry substitutes its own store, index and delta.
		if (dvrMbrEntryAlignment != null) {
			alignedEntry = dvrMbrEntryAlignment.getAlignedEntryByIndex(dvrStore, idx);
		}

		if (alignedEntry != null) {
			samplePointStore = alignedEntry.actualStore;
			// The long index is narrowed to int for store lookups, so indexes beyond the int range
			// wrap.
			samplePointIndex = (int) alignedEntry.actualStoreIndex;
			varStartTimecode = alignedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dataManifestEntry = null;

		// Each track is fetched only when the store has that kind of content; a missing video or
		// audio entry is logged but passed on as null to the conversion.
		if (samplePointStore != null) {
			if (samplePointStore.hasVideo()) {
				videoManifestEntry = samplePointStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_VIDEO, samplePointIndex);
				videoChunk = samplePointStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_VIDEO, samplePointIndex);
				if (videoManifestEntry == null || videoChunk == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 61 * 35) + samplePointIndex);
				}
			}
			if (samplePointStore.hasAudio()) {
				audioManifestEntry = samplePointStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_AUDIO, samplePointIndex);
				audioChunk = samplePointStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_AUDIO, samplePointIndex);
				if (audioManifestEntry == null || audioChunk == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 971 / 164) + samplePointIndex);
				}
			}
			if (samplePointStore.hasData()) {
				dataManifestEntry = samplePointStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_DATA, samplePointIndex);
				dataChunk = samplePointStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_DATA, samplePointIndex);
			}
		}

		LiveStreamPacketizerSanJoseChunk lspChunk = (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).convertDvrChunks(appContext, samplePointStore, samplePointIndex, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk, dataManifestEntry, dataChunk, varStartTimecode);

		return lspChunk;
	}

	/**
	 * Takes the last path component before the final separator and reports whether it starts with
	 * a fixed marker after upper-casing, so the match ignores case.
	 */
	private final boolean isDvrUrl(String filename) {
		int idx = filename.lastIndexOf("");
		if (idx >= 0) {
			String name = filename.substring(0, idx);
			String[] components = name.split(FileChunk.getChars(-15 - -51, ""));
			if (components.length >= 1)
				return components[components.length - 1].toUpperCase().startsWith(FileChunk.getChars(21 - 28, ""));
		}
		return false;
	}

	// IHTTPSessionFactory

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance() {
		// This adapter passes itself to getOrCreateSession as the factory, so sessions are
		// HTTPStreamerSessionSanJose, which the handlers rely on when they cast.
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionSanJose();
		return httpStreamerSession;
	}

	/**
	 * Always returns a request; a non-empty language value is lower-cased and parsed, and a parse
	 * failure leaves the request without language IDs.
	 */
	private final TimedTextRequest createCaptionRequest(IApplicationInstance appInstance, Map<String, String> userQueryStrMap) {
		TimedTextRequest captionRequest = new TimedTextRequest();
		String captionLang = userQueryStrMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(captionLang)) {
			captionLang = captionLang.toLowerCase();
			try {
				captionRequest.setLanguageIDs(TimedTextRequest.parseTimedTextLanguageIDs(captionLang));
			}
			catch (Exception e) {
			}
		}

		return captionRequest;
	}
}
