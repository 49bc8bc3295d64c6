/*
 * Pulls a live audio stream from a remote server over a MINA session, decodes MP3 or AAC frames
 * and metadata, and republishes them as a clientless stream on the application instance. init
 * reads properties, creates and publishes the stream, then resolves the stream alias to a URL;
 * success schedules a Reconnector on the vhost thread pool, which opens the session. Bytes
 * arriving in onData go to a ShoutCastDecoder, whose callbacks into FrameReceiver write timed
 * audio and data packets into the stream. The watchdog resets the connection when no new packets
 * appear for streamTimeout, and sessionClosed and resetConnection reschedule reconnects. Session,
 * URL, stream and metadata state is guarded by the inherited lock, the reconnect and watchdog
 * flags by stateLock.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	//lower 40 bits of the system clock
	public final static long SYSTEMCLOCK_TIMECODEMASK =  ((long)1<<40) - 1;
	
	/******************************** ShoutCastReceiver ********************************/
	/* attributes */
	private ShoutCastDecoder decoder = null;
	/**
	 * Survives across sessions unless resetStream clears it; a new FrameReceiver restarts all
	 * timecode, codec and packet buffer state.
	 */
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL url = null;
	/**
	 * When set, openSession connects here instead of url; stopStream clears both.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
		
	/**
	 * Gates every reconnect: sessionClosed, resetConnection and the Reconnector loop check it.
	 * stopStream and an unparsable URL set it to false.
	 */
	private boolean streamResolved = false;
	/**
	 * Ensures at most one Reconnector is pending; set by scheduleReconnect and cleared by the
	 * Reconnector when it stops trying.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True while doWatchdogInternal runs; the Reconnector skips a connect attempt while it is set.
	 */
	private boolean watchdogActive = false;
	/**
	 * Kept apart from lock so the watchdog and the Reconnector can exchange their flags without
	 * waiting on lock.
	 */
	private Object stateLock = new Object();

	/**
	 * An AtomicReference lets MetaDataProvider read the header packet without taking lock.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);	// header
	/**
	 * In-stream metadata packets in arrival order, each stamped with its absolute timecode.
	 * onStreamStart relies on that order and prunes old entries.
	 */
	private LinkedList metaDataPackets = new LinkedList();	// in stream
	
	private String characterEncoding = FileChunk.getChars(27 * 25, "");
	/**
	 * Number of MP3 frames grouped into one audio packet; 1 or less writes each frame as its own
	 * packet.
	 */
	private int packetBufferSize = 4;
	private int mediaPacketLimit = 1;
	
	
	/**
	 * A HashSet, so adding the same listener twice registers it once. Access is synchronized on
	 * the set itself.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, metadata still reaches the listeners but no data packets are built or cached.
	 */
	private boolean sendOnMetaDataEvents = true;
	private boolean setTimecodesBasedOnSystemClock = false;
	
	
	public ShoutCastReceiver()
	{
		// The session handler is built once and reused for every connection; openSession only
		// updates its path and authority before each connect.
		mediaCasterType = 2;
		//workers handler
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(35 * 13, ""));
	}
	
	/**
	 * super.init must run first because getProperties and the media caster definition depend on
	 * it. setStream must run before resolveStream, since scheduleReconnect and openSession reach
	 * the thread pool and vhost through getStream().
	 */
	@Override
	public void init(MediaCasterStreamItem streamInfo, MediaCasterItem nmi, IApplicationInstance applicationInstance, String httpReferer, String userParams)
	{
		super.init(streamInfo, nmi, applicationInstance, httpReferer, userParams);

		// Each property lookup passes the current field value as the fallback, so an absent
		// property keeps the default.
		streamTimeout = getProperties().getPropertyInt(Base64.valueOf("", 61 * 49), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.valueOf("", -40 - 36),characterEncoding);
		
		packetBufferSize = getProperties().getPropertyInt(Base64.valueOf("", 5 * 11),packetBufferSize);
		mediaPacketLimit = getProperties().getPropertyInt(Base64.valueOf("", 965 / 206),mediaPacketLimit);
		setTimecodesBasedOnSystemClock = getProperties().getPropertyBoolean(Base64.valueOf("", 162 / 34),setTimecodesBasedOnSystemClock);

		//create stream
		MediaStreamMap streams = applicationInstance.getStreams();
		// The stream takes the next free index; stopStream removes it from the map by that index
		// again.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), nmi.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.valueOf("", 59 - 10), "", 200, null);

		//setup stream i/o
		String friendlyName = nmi.idStringToName(httpReferer);
		// The stream is published without recording; its append flag is read back and passed on
		// unchanged.
		boolean recordNotifyEvent = false;
		boolean recordStream = false;
		boolean appendStream = stream.isAppend();
		// Marked open but not playing: it is a source fed from the network, not a player.
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(recordStream);
		stream.setAppend(appendStream);
		stream.setName(httpReferer);
		stream.setExt(userParams);
		stream.setQueryStr("");

		//setup stream worker(s)
		stream.setMetaDataProvider(new MetaDataProvider());
		
        //setup stream notifications events
		streams.notifyPlayPublish(stream);

		//publish stream
		stream.startPublishing();
		// Global log values are set before the publish event is logged so that log entry carries
		// the vhost, application and instance names.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(11 * 53, ""), applicationInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 58 + 19), applicationInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(873 / 235, ""), applicationInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(-10 - -39, ""), "", 200, httpReferer);
		stream.notifyActionPublish(httpReferer, recordNotifyEvent, appendStream);
		
		//setup media reader hook
		setStream(stream);
		
		// After this log line, resolveStream parses the URL and, on success, hands the first
		// connection to the thread pool, so init returns without waiting on the network.
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(-24 - -23, "")+packetBufferSize);

		//get stream url
		resolveStream(friendlyName);
	}
	
	/******************************** connection ********************************/
	
	private final IoSession openSession()
	{
		// The Reconnector calls this while already holding lock; Java monitors are reentrant, so
		// the nested synchronized does not block. Returns null when url has been cleared or the
		// connect attempt throws.
		synchronized(lock)
		{
			//check
			if (url == null)
				return null;

			//get connection info
			ShoutCastURL _url = (redirectUrl == null ? url : redirectUrl);
			
			//debug info
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.valueOf("", 25 * 45)+_url.toString());

			//clear meta data cache
			headerMetaDataPacket.set(null);
			// Cached metadata from the previous connection is dropped so new players are not sent
			// stale titles or headers.
			metaDataPackets.clear();

			//connect
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			// The shared handler is pointed at the current target before connect so the new
			// session requests the right path.
			sessionHandler.setPath(_url.getPathWithQuery());
			sessionHandler.setAuthority(_url.getAuthority());
			
			//decoder is created again on the first data
			decoder = null;
			// The timeout comes from the media caster definition. Connect exceptions are only
			// logged, so the caller sees null and can try again.
			int connectTimeout = getMediaCasterDef().getConnectionTimeout();	
			IoSession session = null;
			try
			{
				session = mediaCasterConnection.connect(sessionHandler, _url.getIp(), _url.getPort(), connectTimeout);
			}
			catch(Exception e)
			{
				//can't connect
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(373 / 98, "")+e.toString());
			}

			return session;
		}
		
	}

	private final ShoutCastURL parseUrl(String streamUrl)
	{
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		String authority = null;
		try
		{
			URI uri = new URI(streamUrl);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();

			String authStr = uri.getAuthority();
			if (authStr != null)
			{
				int idx = authStr.indexOf("");
				if (idx >= 0)
					authority = authStr.substring(0, idx);
			}
		}
		catch(Exception e)
		{
			// Clearing host forces the null return below, even if some fields were read before the
			// exception.
			host = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(861 / 203, "")+e.toString());
		}

		if (port == -1)
			port = 80;
		if (path == null)
			path = "";	
		else if (path.length() == 0)
			path = "";	

		//debug
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(685 / 124, "")+streamUrl+Base64.valueOf("", 66 - 58)+host+Base64.valueOf("", 23 + 92)+port+FileChunk.getChars(5 * 19, "")+path);
	
		//check
		if (host == null)
			return null;
		
		//ok
		ShoutCastURL url = new ShoutCastURL(host, port, path,authority);
		if (query != null)
			url.setQuery(query);
		return url;
	}

	
	/************************************ handler ******************************************/
	
	private final void scheduleReconnect()
	{
		// Test-and-set under stateLock, then execute outside it, so concurrent callers start only
		// one Reconnector and no lock is held while the task is queued.
		boolean bSchedule = false;
		synchronized(stateLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				bSchedule = true;
			}
		}
		if (bSchedule)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * The alias is resolved through the application instance and the result parsed into url. Only
	 * a parsed URL sets success and schedules a connection. When the lookup returns null, a
	 * warning is logged, url is left as it was and nothing is scheduled.
	 */
	private final boolean resolveStream(String friendlyName)
	{
		boolean success = false;

		//get url from play list
		synchronized (lock)
		{			
			//get stream url 
			String ststreamNameLocal = friendlyName; 
			String streamNameLocal = ((ApplicationInstance)appInstance).internalResolveStreamAlias(friendlyName, this);
			if (streamNameLocal != null)
			{
				//parse stream url and store connection info
				url = parseUrl(streamNameLocal);
				if (url != null)
				{
					//on success schedule reconnect
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(23 * 53, "")+streamNameLocal+""+url.toString());
					streamResolved = true;
					success = true;
					scheduleReconnect();
				}
				else
				{
					//can't parse stream url
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.valueOf("", 28 - -16)); 
					streamResolved = false;
				}
			}
			else
			{
				//can't resolve stream
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.valueOf("", 22 + 30)+ststreamNameLocal);
				streamResolved = true;
			}
		}
		
		return success;
	}
	
	/**
	 * Clearing url and streamResolved first makes a running Reconnector return at its next check.
	 * By the time session.close triggers sessionClosed, streamResolved is false, so no reconnect
	 * is scheduled.
	 */
	private final void stopStream()
	{
		//clear state
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(289 / 60, "")+url);
			
			//clear handler state
			url = null;
			redirectUrl = null;
			streamResolved = false;
			
			//close session
			IoSession session = getLastSession();
			if (session != null)
			{
				//close session
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(29 * 41, ""));
				session.close();
			}

			//close publishing stream
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The index is read before the stream is closed, so the map entry can still be
				// removed if the stop calls below throw.
				int streamIndex = getStream().getSrc();
				try
				{
					//set log values
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-42 - -16, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 2 - -62), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 27 * 49), appInstance.getName());
					}
					
					//stop stream
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(122 - 8, ""), "", 200, stream.getName());
					// The stream is closed, publishing is stopped and unpublish listeners are
					// notified; an exception is logged and the map removal still runs.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(37 * 31, "")+e.toString());
				}
	
				//close stream
				streams.removeStream(streamIndex);
				setStream(null);
			}
		}
	}

	/******************************** session data *************************************/
	
	public void onData(ByteBuffer data)
	{
		// The decoder is recreated on the first data of each session, and a FrameReceiver is
		// created only when resetStream has cleared it. MINA's array() can throw for buffers
		// without a backing array; in that case limit bytes are copied out instead. Both the
		// stream and application counters count limit bytes as one message.
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			
			byte[] b = null;
			int l = data.limit();
			try
			{
				b = data.array();
			}
			catch(Exception e) {}
			if (b == null)
			{
				b = new byte[data.limit()];
				data.get(b);
			}
			
			decoder.addData(b, 0, l);
					
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(l, 1);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(l, 1);
		}
	}

	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if(stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.valueOf("", 534 / 93));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.valueOf("", 13 * 17));
		}
	}

	/**
	 * Run by the Reconnector before each connection series. Dropping frameReceiver makes onData
	 * build a new one, so timecodes restart with firstFrame set. The watchdog fields go back to -1
	 * so old sequence numbers and missing-data times are not carried over.
	 */
	public void resetStream()
	{
		//reset decoder
		if (decoder != null)
			decoder.reset();
		
		//reset frame receiver
		frameReceiver = null;
		
		//reset watchdog
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * Only the current session triggers a reconnect. Closures of older, replaced sessions are
	 * removed and otherwise ignored, and nothing reconnects once stopStream has cleared
	 * streamResolved.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(42 - -7, ""));
		synchronized(lock)
		{
			//skip outdated notification
			boolean bLastSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.valueOf("", 83 + 31)+bLastSession+FileChunk.getChars(973 / 231, "")+streamResolved);
			if (bLastSession && streamResolved)
				scheduleReconnect();
		}
	}
	
	/******************************** IMediaCaster *************************************/

	public void shutdown(boolean force)
	{
		// Shutdown tears down the session and the published stream through stopStream.
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(27 * 55, "")+url);
		stopStream();
	}

	/**
	 * Players are not tracked; the stream is fed whether or not anyone plays it.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
		//ignore
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		//ignore
	}

	/******************************** connection control *******************************/
	
	public void resetConnection()
	{
		// The current session is removed before closing, so its later sessionClosed is not treated
		// as current. The reconnect is scheduled here directly, and scheduleReconnect ignores
		// duplicates.
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(42 - -63, "")+session);
			if (session != null)
			{
				//close session
				removeSession(session);
				session.close();
			}
			
			//schedule reconnect
			if (streamResolved)
				scheduleReconnect();
		}
	}
	
	/**
	 * The watchdog calls this on timeout, which makes a forced reset the same as a connection
	 * reset.
	 */
	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * The redirect takes effect on the next openSession; the open session is not closed here. An
	 * unparsable URL sets redirectUrl to null, so connections fall back to url.
	 */
	public void doRedirect(String newUrl)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(newUrl);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.valueOf("", 17 - -5)+redirectUrl);
	}
	
	// ------------------------------------------------------------------------------------------------------
	// ----------------------------------   W A T C H D O G   ---------------------------------------------
	// ------------------------------------------------------------------------------------------------------
	@Override
	public boolean doWatchdog()
	{
		// The check is skipped while a reconnect is pending. Otherwise watchdogActive is raised,
		// so the Reconnector waits a further delay instead of connecting during the check.
		// Exceptions are logged and the flag is always lowered again.
		boolean streamStarted = false;
		synchronized(stateLock)
		{
			//skip while a reconnect is scheduled
			if (reconnectScheduled)
				return false;
			watchdogActive = true;
		}
		try
		{
			streamStarted = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.getChars(15 * 37, "")+e.toString());
		}
		synchronized(stateLock)
		{
			watchdogActive = false;
		}
		return streamStarted;
	}
		
	/**
	 * Returns false on every path. Example with streamTimeout 12000: a tick at t=0 sees the same
	 * newest sequence, so streamMissingTime becomes 0; at t=5000 the 5000 ms gap is within the
	 * timeout; at t=13000 it is 13000 > 12000, so timedOut is set and, if resetMediaCaster()
	 * agrees, the connection is reset. Any new sequence sets streamMissingTime back to -1.
	 */
	public boolean doWatchdogInternal()
	{
		//check
		if (!validateMediaCaster())
			return false;

		int noData = 0;
		boolean timedOut = false;
		long currentTime = System.currentTimeMillis();
		
		//set timeout reason: 1 disabled, 2 no session, 4 no stream, 100 active, 101 no new packets
		int streamTimeoutReason;
		if (streamTimeout <= 0)
			streamTimeoutReason = 1;
		else
		{
			synchronized(lock)
			{
				//check session
				IoSession session = getLastSession();
				if (session == null)
					streamTimeoutReason = 2;
				else
				{
					//check stream
					IMediaStream stream = getStream();
					if (stream == null)
						streamTimeoutReason = 4;
					else
					{
						streamTimeoutReason = 100;
						
						//check packets
						List packetList = stream.getPlayPackets();
						// An empty packet list counts as no data, the same as an unchanged
						// sequence.
						if (packetList.size() == 0)
						{
							//has no packets
							noData = 1;
						}
						else
						{
							// Only the newest packet's sequence is compared; any change since the
							// last tick means data is flowing.
							long streamSeq = ((AMFPacket)packetList.get(packetList.size()-1)).getSeq();
							if (streamSeq != streamLastSeq)
							{
								//has new packets
								streamLastSeq = streamSeq;
							}
							else
							{
								//has no new packets
								noData = 1;
							}
						}
						
						//check condition
						if (noData != 0)
						{
							streamTimeoutReason = 101;
							
							//set streamMissingTime
							if (streamMissingTime == -1)
								streamMissingTime = currentTime;
							else if ((currentTime - streamMissingTime) > streamTimeout)
								timedOut = true;
						}
						else
						{
							//reset streamMissingTime
							streamMissingTime = -1;
						}
						
						//reset stream running
						if (timedOut)
						{
							// The reset runs only when resetMediaCaster() returns true. forceReset
							// takes lock again, which is reentrant here.
							if(resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(currentTime);
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(-49 - 59, "")+url+Base64.valueOf("", 55 * 25));
								forceReset();
							}
						}
						else if (noData == 0)
							setStreamRunning(true);
					}
				}
			}
		}

		//set timeout reason
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(currentTime);

		return false;
	}

	/******************************** ICECAST ******************************************/
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}
	
	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		// Listener set access is synchronized on the set, which the notify methods also lock while
		// copying it.
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		// The listeners are copied under the set's monitor and called outside it, so a callback
		// can add or remove listeners without a ConcurrentModificationException. Listener
		// exceptions reach the caller; FrameReceiver catches them for header data and metadata but
		// not for encode info.
		List listeners = new ArrayList();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(Iterator i=listeners.iterator(); i.hasNext();)
		{
			IShoutCastMetaDataNotify listener = (IShoutCastMetaDataNotify)i.next();
			listener.onHeaderData(this, headerData);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List listeners = new ArrayList();
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(Iterator i=listeners.iterator(); i.hasNext();)
		{
			IShoutCastMetaDataNotify listener = (IShoutCastMetaDataNotify)i.next();
			listener.onMetaData(this, metaData);
		}
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List listeners = new ArrayList();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}

		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			IShoutCastMetaDataNotify listener = (IShoutCastMetaDataNotify) i.next();
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List listeners = new ArrayList();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}

		for (Iterator i = listeners.iterator(); i.hasNext();)
		{
			IShoutCastMetaDataNotify listener = (IShoutCastMetaDataNotify) i.next();
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Packets must arrive in ascending absolute timecode, because onStreamStart stops scanning at
	 * the first later packet.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}

	/**
	 * Replaces any earlier header packet; new players get only the latest one.
	 */
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}

	/******************************** FrameReceiver ************************************/
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/* data */
		boolean firstFrame = true;
				
		long baseTimecode = 0;
		/**
		 * Sample count since the last codec change or first frame; timecode is derived from it on
		 * each frame.
		 */
		long sampleTimecode = 0;
		/**
		 * Timecode in ms of the last audio frame, shared by both codecs and used to stamp metadata
		 * packets. It is 0 until the first frame, so metadata received earlier is stamped 0.
		 */
		long timecode = 0;
		int frameCount = 0;

		/**
		 * A value of -1 means no MP3 frame has been seen yet; the first frame fills these in and
		 * sends one encode-info notification.
		 */
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		/**
		 * Base added to the sample-derived time after a parameter change, so timecodes keep
		 * advancing from the change point.
		 */
		long mp3BaseTimecode = 0;

		/**
		 * The same first-frame and change tracking as the MP3 fields, for AAC.
		 */
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;

		/* packet info */
		PacketInfo packetInfo = new PacketInfo();
		/**
		 * Created on the first buffered MP3 frame, sized by packetBufferSize.
		 */
		PacketBuffer packetBuffer = null;

		/* helper */
		private final long samplesToMillis(long samplePosition, int sampleRate)
		{
			// Multiplying before dividing keeps precision: 1152 samples at 44100 Hz gives 1152000
			// / 44100 = 26 ms. Callers pass the total sample count, so truncation never
			// accumulates. A sampleRate of 0 throws ArithmeticException.
			return ((samplePosition * 1000)/sampleRate);
		}
		
		/* meta data handlers */
		private final AMFPacket buildMetaDataPacket(Map meta, String name, int streamSrc)
		{
			//create byte array
			AMFDataList amfDataList = new AMFDataList();
			//create values object
			AMFDataMixedArray obj0 = new AMFDataMixedArray();
			
			//log values only when debug is enabled
			WMSLogger logger = null;
			// Builds a data message from the map: the name string, then a mixed array holding each
			// entry. Four specific keys are stored as numbers and every other value as a string.
			// The serialized bytes become one data packet on streamSrc, sized to the byte count.
			// The logger is fetched only when debug is enabled, so per-entry logging costs nothing
			// otherwise.
			if(WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			else
				logger = null;

			if (logger != null)
				logger.debug(FileChunk.getChars(1382 / 215, "")); 
			
			//put values
			for (Iterator i=meta.keySet().iterator();i.hasNext();)
			{
			    String key = (String)i.next(); 
			    String val = (String)meta.get(key);
			    
			    if(logger != null)
			    	logger.debug(Base64.valueOf("", -42 - -29)+key+Base64.valueOf("", 38 - -5)+val);

				if (key.equals(Base64.valueOf("", 59 * 21)))
				{
					int irow = 0;
					// An unparsable value such as "abc" is stored as 0.0, not as a string.
					try { irow = Integer.parseInt(val); } catch(Exception e){}
					obj0.put(key, new AMFDataItem((double)irow));
				}
				else if (key.equals(Base64.valueOf("", 25 - -36)))
				{
					int irow = 0;
					try { irow = Integer.parseInt(val); } catch(Exception e){}
					obj0.put(key, new AMFDataItem((double)irow));
				}
				else if (key.equals(Base64.valueOf("", 323 / 63)))
				{
					int irow = 0;
					try { irow = Integer.parseInt(val); } catch(Exception e){}
					obj0.put(key, new AMFDataItem((double)irow));
				}
				else if (key.equals(FileChunk.getChars(21 * 19, "")))
				{
					int irow = 0;
					try { irow = Integer.parseInt(val); } catch(Exception e){}
					obj0.put(key, new AMFDataItem((double)irow));
				}
				else
				{
					obj0.put(key, new AMFDataItem(val));
				}
			}
			//add to list
			amfDataList.add(new AMFDataItem(name));
			amfDataList.add(obj0);

			//get bytes number
			byte[] dataRaw = amfDataList.serialize();
			int meteDataLength = dataRaw.length;

			//create packet for queue
			AMFPacket metaDataPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, streamSrc, meteDataLength);
			metaDataPacket.addData(dataRaw, 0, meteDataLength);
			return metaDataPacket;
		}
		
		/**
		 * Listeners are notified first, outside lock; their exceptions are logged so packet
		 * handling still runs. Two packets are then built under different names: one is cached
		 * with the current audio timecode for players that join later, the other is written into
		 * the live stream at that timecode.
		 */
		public void onMetaData(Map<String, String> meta)
		{
			//notify listener
			try
			{
				notifyMetaDataMetaData(meta);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(322 / 70, "")+e.toString());
			}

			//process meta data
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					//keep meta data packet for new players
					AMFPacket metaDataPacket = buildMetaDataPacket(meta, Base64.valueOf("", 119 + 50), stream.getSrc());
					metaDataPacket.setAbsTimecode(timecode);
					metaDataPackets.add(metaDataPacket);
				
					//send meta data into the stream
					metaDataPacket = buildMetaDataPacket(meta, FileChunk.getChars(27 * 31, ""), stream.getSrc());
					//add as data packet
					AMFDataList packet = new AMFDataList(metaDataPacket.getData());
					// A data packet is written as a sequence: type, timecode, size, start, then
					// the payload bytes.
					stream.setDataType(IVHost.CONTENTTYPE_DATA);
					stream.setDataTC(timecode, true);
					stream.setDataSize(metaDataPacket.getSize());
					
					stream.startDataPacket();
					stream.addDataData(metaDataPacket.getData(), 0, metaDataPacket.getSize());
				}
			}
		}

		/**
		 * Header data replaces the cached header packet and is not written into the live stream;
		 * MetaDataProvider sends it to each new player first.
		 */
		public void onHeaderData(Map<String, String> headers)
		{
			//notify listener
			try
			{
				notifyMetaDataHeaderData(headers);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.valueOf("", 15 * 31)+e.toString());
			}
			
			//process headers
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					//store headers meta data packet
					AMFPacket metaDataPacket = buildMetaDataPacket(headers,FileChunk.getChars(-84 + 85, ""),stream.getSrc());
					headerMetaDataPacket.set(metaDataPacket);
				}
			}
		}

		/* audio handlers */

		public void onCodecConfigAAC(AACFrame frame, byte[] aacFrame, long samplePosition)
		{
			//stream
			synchronized(lock)
			{
				// Sends a four-byte config packet at timecode 0: two leading bytes, then two bytes
				// written by AACUtils at offset 2. The first byte matches each AAC frame packet;
				// the second is 0x00 here and 0x01 in onFrameAAC, which tells config apart from
				// frame data.
				IMediaStream stream = getStream();
				if (stream == null)
					return;

				//calc time code				
				stream.setAudioTC(0, true);
				
				int	sampleRateIndex = frame.getRateIndex();
				int	channelIndex = frame.getChannelIndex();

				byte[] header = new byte[4];
				header[0] = (byte)0xAF;
				header[1] = (byte)0x00;
				AACUtils.encodeAACCodecConfig(frame, header, 2);
				
				stream.setAudioSize(header.length);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
			}
		}
		
		/**
		 * The frame starts at samplePosition in aacFrame; its 7 byte header is skipped.
		 */
		public void onFrameAAC(AACFrame frame, byte[] aacFrame, long samplePosition)
		{
			synchronized(lock)
			{
				//get stream will refer to stream
				IMediaStream stream = getStream();
				if (stream == null)
					return;
				
				//get sample rate value
				int newSamplesPerFrame = frame.getSampleCount();
				int newFrequency = frame.getSampleRate();
				int newChannels = frame.getChannels();

				//setup sample rate based on first frame
				if (aacFrequency == -1)
				{
					//init parameter
					aacFrequency = newFrequency;
					aacSamplesPerFrame = newSamplesPerFrame;
					aacChannels = newChannels;
					
					//notify
					notifyAACEncodeInfo(newFrequency, newChannels, newSamplesPerFrame);
				}

				//update sample rate
				if (!(aacFrequency == newFrequency && aacSamplesPerFrame == newSamplesPerFrame && aacChannels == newChannels))
				{
					//update parameter
					aacFrequency = newFrequency;
					aacSamplesPerFrame = newSamplesPerFrame;
					aacChannels = newChannels;
					
					//notify
					notifyAACEncodeInfo(newFrequency, newChannels, newSamplesPerFrame);

					//init frame shift
					aacBaseTimecode = timecode;
					sampleTimecode = 0;
				} 

				long deltaTime = 0;
				// The first frame starts at 0, or at the masked clock when
				// setTimecodesBasedOnSystemClock is on. The start time is folded into
				// sampleTimecode (1000 ms at 48000 Hz gives 48000 samples), so later frames resume
				// from it while aacBaseTimecode is still 0.
				if (firstFrame) 
				{
					long baseTime = 0;
					if(setTimecodesBasedOnSystemClock)
						baseTime = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK;
					sampleTimecode = (baseTime*aacFrequency)/1000;
					timecode = baseTime;
					deltaTime = baseTime;
				} 
				else
				{
					//sample shift, recalc every packet
					sampleTimecode = sampleTimecode+newSamplesPerFrame;
					// At 44100 Hz with 1024-sample frames, totals 1024, 2048, 3072, 4096, 5120 map
					// to 23, 46, 69, 92, 116 ms. The deltas are 23 except a 24 where truncation
					// catches up, so long-run drift stays under 1 ms.
					long timeCodeTemp = aacBaseTimecode+samplesToMillis(sampleTimecode, newFrequency);
					deltaTime = timeCodeTemp - timecode;
					timecode += deltaTime;
				} 

				// Later frames pass the delta; the first frame passes its start value with the
				// flag set.
				stream.setAudioTC(deltaTime, firstFrame);
				
				byte[] bodyTag = new byte[2];
				bodyTag[0] = (byte)0xAF;
				bodyTag[1] = (byte)0x01;
				
				// The packet holds the two-byte tag plus the frame minus its 7-byte header: a
				// 371-byte frame gives 2 + 364 = 366 bytes.
				stream.setAudioSize(bodyTag.length+frame.getSize() - 7);
				stream.startAudioPacket();
				stream.addAudioData(bodyTag, 0, bodyTag.length);
				stream.addAudioData(aacFrame, (int)(samplePosition+7), frame.getSize() - 7);

				firstFrame = false;
			}
		}

		/**
		 * Tracks parameters and notifies like the AAC handler, but does so before checking the
		 * stream, so encode info is reported even without a stream. mp3Code is the header written
		 * ahead of the frame data, once per packet.
		 */
		public void onFrameMP3(int newFrequency, int newSamplesPerFrame, int newChannels, byte[] mp3Frame, byte[] mp3Code, byte[] mp3Tail)
		{
			synchronized(lock)
			{
				//setup sample rate based on first frame
				if (mp3Frequency == -1)
				{
					//init parameter
					mp3Frequency = newFrequency;
					mp3SamplesPerFrame = newSamplesPerFrame;
					mp3Channels = newChannels;
					
					//notify
					notifyMP3EncodeInfo(newFrequency, newChannels, newSamplesPerFrame);
				}
						
				//update sample rate
				if (!(mp3Frequency == newFrequency && mp3SamplesPerFrame == newSamplesPerFrame && mp3Channels == newChannels))
				{
					//update parameter
					mp3Frequency = newFrequency;
					mp3SamplesPerFrame = newSamplesPerFrame;
					mp3Channels = newChannels;
					
					//notify
					notifyMP3EncodeInfo(newFrequency, newChannels, newSamplesPerFrame);

					//init frame shift
					mp3BaseTimecode = timecode;
					sampleTimecode = 0;
				}
						
				// Without a stream, no timecode advances and firstFrame stays set, so the first
				// frame written later starts timing afresh.
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long deltaTime = 0;
					if (firstFrame) 
					{
						long lastTime = 0;
						if(setTimecodesBasedOnSystemClock)
							lastTime = System.currentTimeMillis() & SYSTEMCLOCK_TIMECODEMASK; 
						sampleTimecode = (lastTime*mp3Frequency)/1000;
						timecode = lastTime;
						deltaTime = lastTime;
					} 
					else
					{
						//sample shift, recalc every packet
						sampleTimecode = sampleTimecode+newSamplesPerFrame;
						long timeCodeTemp = mp3BaseTimecode+samplesToMillis(sampleTimecode, newFrequency);
						deltaTime = timeCodeTemp - timecode;
						timecode += deltaTime;
					}

					//append packet to buffer with codec config
					if (packetBufferSize > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(packetBufferSize);
						
						//flush packet on parameter change
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(newFrequency, newSamplesPerFrame, newChannels))
						{
							packetBuffer.flush(stream, mp3Code);
						}
						
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(mp3Tail.length + mp3Frame.length);
						packetBuffer.add(mp3Frame, 0, mp3Frame.length);
						packetBuffer.add(mp3Tail, 0, mp3Tail.length);

						//check packet counter				
						packetBuffer.inc();
						if (packetBuffer.count >= packetBufferSize)
							packetBuffer.flush(stream, mp3Code);
						
						packetInfo.setMP3channels(newChannels);
						packetInfo.setMP3frequency(newFrequency);
						packetInfo.setMP3samplesPerFrame(newSamplesPerFrame);
					}
					else
					{
						// In unbuffered mode each frame is one packet: header, frame, then tail,
						// with the size set to their sum.
						stream.setAudioTC(deltaTime, firstFrame);
						stream.setAudioSize(mp3Frame.length + mp3Code.length + mp3Tail.length);
						stream.startAudioPacket();
						stream.addAudioData(mp3Code, 0, mp3Code.length);
						stream.addAudioData(mp3Frame, 0, mp3Frame.length);
						stream.addAudioData(mp3Tail, 0, mp3Tail.length);
					}

					firstFrame = false;
				}
			}
		}

		public void onTrim()
		{
			// The stream reference is read outside lock; only the trim runs under it.
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}

	
	/******************************** IMediaStreamMetaDataProvider *********************/
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * Each new player is first sent the header packet, read atomically without lock, then the
		 * latest in-stream metadata packet at or before its start timecode. With cached packets at
		 * 0, 300000 and 900000 and timecode 1000000, the one at 900000 is sent. Pruning then drops
		 * 0 and 300000, both more than 600000 ms old, and stops at 900000.
		 */
		public void onStreamStart(List outQueue, long timecode)
		{
			AMFPacket metaDataPacket = null;
			
			//get header meta data packet
			metaDataPacket = (AMFPacket)headerMetaDataPacket.get();
			if (metaDataPacket != null)
				outQueue.add(metaDataPacket);

			synchronized(lock)
			{
				AMFPacket lastMetaDataPackets = null;
				long lastAbsTimecode = -1;
				
				//find last meta data packet at or before timecode
				for(Iterator i=metaDataPackets.iterator();i.hasNext();)
				{
					AMFPacket curMetaDataPackets = (AMFPacket)i.next();
					// The early break relies on metaDataPackets being in ascending timecode order.
					if(timecode < curMetaDataPackets.getAbsTimecode())
						break;
					lastMetaDataPackets = curMetaDataPackets;
					lastAbsTimecode = lastMetaDataPackets.getAbsTimecode();
				}
				
				//send just before timecode packet
				if (lastMetaDataPackets != null)
				{
					metaDataPacket = lastMetaDataPackets;
					outQueue.add(metaDataPacket);
				
					//drop packets older than ten minutes, up to the sent one
					Iterator it;
					for(it=metaDataPackets.iterator(); it.hasNext();)
					{
						metaDataPacket = (AMFPacket)it.next();
						long metaAbsTimecode = metaDataPacket.getAbsTimecode();
						long dataTimeDiff = timecode-metaAbsTimecode;
						// Pruning stops at the sent packet or at the first packet within ten
						// minutes (600000 ms), so the sent packet and every later one stay cached.
						if (metaAbsTimecode == lastAbsTimecode || dataTimeDiff <= (10*60*1000))
							break;
						it.remove();
					}
				}
			}
		}
	}
		
	/******************************** PacketBuffer *************************************/	
	class PacketBuffer
	{
		/**
		 * Allocated once on the first chunk and never grown: capacity is (max(chunk, 512) *
		 * maxPackets) << 1, since * binds tighter than <<. A 417-byte chunk with maxPackets 4
		 * gives 512 * 4 * 2 = 4096 bytes. Everything gathered between flushes must fit in it.
		 */
		byte[] buffer = null;
		/**
		 * Bytes used in buffer; flush resets it to 0.
		 */
		int length = 0;
		/**
		 * Frames gathered since the last flush; the caller compares it with packetBufferSize.
		 */
		int count = 0;
		long timecode = 0;
		int maxPackets = 0;
		/**
		 * Timecode of the first frame in the current group, or -1 when the group is empty.
		 */
		long lastTimecode = -1;
		/**
		 * Start timecode of the last flushed group; -1 until the first flush.
		 */
		long previousFlushTimecode=-1;
		public PacketBuffer(int maxPackets)
		{
			this.maxPackets = maxPackets;
		}
		/**
		 * The first flush sends an absolute timecode of 0; later flushes send the gap between
		 * group starts. Groups starting at 0, 104 and 208 give 0, 104 and 104. An empty buffer
		 * sends nothing but still resets the counters.
		 */
		public void flush(IMediaStream stream, byte[] groupPacketHeader)
		{
			//flush valid packet
			if (buffer != null && length > 0)
			{
				if (previousFlushTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(lastTimecode - previousFlushTimecode, false);

				previousFlushTimecode=lastTimecode;
				lastTimecode=-1;
				
				//send packet
				stream.setAudioSize(groupPacketHeader.length + length);
				stream.startAudioPacket();
				stream.addAudioData(groupPacketHeader, 0, groupPacketHeader.length);
				stream.addAudioData(buffer, 0, length);
			}

			//reset packet buffer
			length = 0;
			count = 0;
		}
		/**
		 * Only the first call after a flush is stored, so the group keeps the timecode of its
		 * first frame.
		 */
		public void setTimecode(long timecode)
		{
			if(lastTimecode < 0)
				lastTimecode = timecode;
		}
		/**
		 * Only allocates; add does the same if setSize was not called first.
		 */
		public void setSize(int chunkSize)
		{
			if (buffer == null)
			{
				//increase internal buffer twice
				buffer = new byte[Math.max(chunkSize, 512)*maxPackets <<1];
			}
		}
		public void inc()
		{
			count++;
		}
		public void add(byte[] chunk, int s, int length)
		{
			if (buffer == null)
			{
				//increase internal buffer twice
				buffer = new byte[Math.max(length, 512)*maxPackets <<1];
			}
			// Appends at the current fill length; arraycopy throws IndexOutOfBoundsException if
			// the chunk overflows the fixed capacity.
			System.arraycopy(chunk, s, buffer, this.length, length);
			this.length += length;
		}
	}
	
	/******************************** PacketInfo ***************************************/	
	class PacketInfo
	{
		//mp3 parameter
		int mp3Frequency = -1;
		/**
		 * A value of -1 marks a parameter not yet recorded; isSet turns true once either codec's
		 * frequency is stored.
		 */
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		//aac parameter
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}
		public boolean isEqualAAC(int aacFrequency, int aacSamplesPerFrame, int aacChannels)
		{
			return this.aacFrequency == aacFrequency && this.aacSamplesPerFrame == aacSamplesPerFrame && this.aacChannels == aacChannels;
		}
		public boolean isEqualMP3(int mp3Frequency, int mp3SamplesPerFrame, int mp3Channels)
		{
			return this.mp3Frequency == mp3Frequency && this.mp3SamplesPerFrame == mp3SamplesPerFrame && this.mp3Channels == mp3Channels;
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}

	/******************************** Reconnector **************************************/
	/*
	 * retries to connect until a session is open or the stream is no longer resolved
	 */
	class Reconnector implements Runnable
	{
		/**
		 * Passed to the application instance in the connect start, success and failure
		 * notifications.
		 */
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Decoder, timecodes and the running flag are reset once, before the loop. Each pass
		 * sleeps at least 100 ms. It returns with reconnectScheduled cleared when the URL is gone,
		 * the stream is no longer resolved, the stream item is invalid, or a session opens; a
		 * failed connect is reported and retried.
		 */
		public void run()
		{
			try
			{
				//cleanup state
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);

				//try reconnect
				while(true)
				{
					//calculate reconnect schedule time
					long timeNow = System.currentTimeMillis();
					int delay = getReconnectDelay(timeNow);
					
					//safe
					delay = Math.max(delay, 100);

					//debug
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", -26 - -11)+delay);
					//schedule reconnect
					if (delay > 0)
						Thread.sleep(delay);
					
					//wait while the watchdog runs
					boolean bAbort = false;
					// While the watchdog runs, the attempt is skipped and the loop waits another
					// delay instead.
					synchronized(stateLock)
					{
						if (watchdogActive)
							bAbort = true;
					}
					if (bAbort)
						continue;
					
					// Validity is read before lock is taken and checked inside it, together with
					// url and streamResolved.
					boolean valid = getMediaCasterStreamItem().isValid();

					//schedule connect request
					timeNow = System.currentTimeMillis();
					// The attempt time is recorded and the stream timeout reset before connecting,
					// so a slow connect does not count as missing data.
					setConnectLastAttempt(timeNow);
					resetStreamTimeout();

					synchronized(lock)
					{
						//check parsed url
						if (url == null || !streamResolved || !valid)
						{
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							return;
						}

						//connect
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// openSession takes lock again, which is reentrant; the session is added
						// only when the connect succeeds.
						IoSession session = openSession();
						if (session != null)
						{
							//on success
							setConnectLastSuccess(timeNow);
							addSession(session);
							synchronized(stateLock)
							{
								reconnectScheduled = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						else
						{
							//on error
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.valueOf("", 1213 / 179)+e.toString());
			}
		}
	}
}
