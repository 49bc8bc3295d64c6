/*
 * Pulls a live stream from a remote server over an outbound connection and republishes it locally
 * as a clientless stream under the requested name. init creates the local stream and calls
 * connect, which decodes the resolved URL into an array of candidate URLs and schedules a
 * Reconnector on the vhost thread pool; the Reconnector opens a session at the current index and
 * moves to the next URL after each failed attempt. After the transport handshake, HandshakeResult,
 * ConnectResult and StreamCreateResult each send the next call, and StreamOnStatus turns the
 * remote status codes into local publish and unpublish notifications. The URL array, its index,
 * tryConnect and netConnection are read and written under the inherited lock, while
 * lockReconnector guards the reconnector and watchdog flags. IdleHandler pings and the watchdog's
 * sequence checks detect stalled connections or streams and call resetConnection, which closes the
 * session and starts the Reconnector again.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Connects to a remote server and receives the stream published there, making it available locally
 * under the given stream name.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * True while connect attempts should go on. connect sets it and disconnect clears it, as does
	 * a URL that fails to decode. When it is false, the Reconnector exits and neither
	 * sessionClosed nor resetConnection starts a new one.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index into liveMediaStreamURL where the next Reconnector run starts. The Reconnector reduces
	 * it modulo the array length, so callers may pass one past the end.
	 */
	protected int tryConnectStart = 0;

	/**
	 * Guarded by lockReconnector. startReconnector sets it so that at most one Reconnector is
	 * scheduled. The Reconnector clears it when it gets a session or gives up, and doWatchdog does
	 * nothing while it is set.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog runs. The Reconnector loop sees it and sleeps another round instead of
	 * attempting a connection at the same time.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Candidate source URLs decoded from the resolved stream name, selected by
	 * liveMediaStreamURLIndex. It is null after disconnect or a failed decode, and the Reconnector
	 * and openSession check for that before connecting.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
	/**
	 * Installed on each new NetConnection by the Reconnector. openSession passes a separate
	 * HandshakeResult to connect.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Attached to the connection in HandshakeResult.onResult. From then on it drives idle pings
	 * and forwards session open and close events to this receiver.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);	
	/**
	 * Parsed from a status reply in StreamOnStatus and zeroed by resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True once notifyPlayPublish has been sent for the current connection. Every path that sends
	 * notifyPlayUnpublish checks it first and then clears it, so each publish gets at most one
	 * unpublish.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Rebuilt by the Reconnector from the current URL's application, instance and stream name. It
	 * is used only in log messages.
	 */
	protected String contextStr = FileChunk.getChars(21 * 5, "");
	protected boolean resetOnStreamNotFound = false;
	
	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 764 / 179));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#init(com.lanteza.wms.mediacaster.MediaCasterStreamItem, com.lanteza.wms.mediacaster.MediaCasterItem, com.lanteza.wms.application.IApplicationInstance, java.lang.String, java.lang.String)
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem,MediaCasterItem mediaCasterItem,IApplicationInstance appInstance,String streamName,String streamNameIndex)
	{
		// The superclass must run first so that getProperties, mediaCasterDef and the other
		// inherited fields are ready.
		super.init(streamItem, mediaCasterItem, appInstance, streamName, streamNameIndex);

		WMSProperties props = getProperties();
		// Each property overrides its field only when present; otherwise the field keeps its
		// initial value. callFCSubscribe is read under two keys, and the second read keeps the
		// first result when its own key is absent.
		if (props != null)
		{
			streamTimeout = props.getPropertyInt(FileChunk.getChars(532 / 124, ""),streamTimeout);
			setStreamType = props.getPropertyStr(FileChunk.getChars(32 - 20, ""),setStreamType);
			callFCSubscribe = props.getPropertyBoolean(FileChunk.getChars(39 - -27, ""),callFCSubscribe);
			callFCSubscribe = props.getPropertyBoolean(Base64.valueOf("", 3 * 31),callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(Base64.valueOf("", 1479 / 220),removeDefaultAppInstance);
			resetOnStreamNotFound = props.getPropertyBoolean(FileChunk.getChars(9 + 108, ""),resetOnStreamNotFound);
		}
		
		MediaStreamMap streams = appInstance.getStreams();
		
		// The local stream has no client of its own. It takes the next free index in the
		// application's stream map and its type from the caster item.
		IMediaStream newStream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null,newStream, FileChunk.getChars(47 * 9, ""), "", 200, null);
		// The local stream is opened as neither play nor record, and it keeps whatever append flag
		// it already had.
		boolean isPlay = false;
		boolean isRecord = false;
		boolean isAppend = newStream.isAppend();
		
		newStream.setOpen(true);
		newStream.setPlay(isPlay);
		newStream.setRecord(isRecord);
		newStream.setAppend(isAppend);
		newStream.setName(streamName);
		newStream.setExt(streamNameIndex);
		newStream.setQueryStr("");
		newStream.initLiveStreamRepeating(streamItem.getLiveStreamPacketizer(), streamItem.getLiveStreamRepeater());
		setStream(newStream);

		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(76 - 26, "") + streamName + FileChunk.getChars(215 / 46, "") + newStream.getName());

		String lcSourceStreamName = streamName.toLowerCase();
		
		// A stream name starting with any of these prefixes only logs a warning; the connection
		// still proceeds.
		if  (   lcSourceStreamName.startsWith(FileChunk.getChars(111 + 71, ""))
			||  lcSourceStreamName.startsWith(Base64.valueOf("", 54 - 25))
			||  lcSourceStreamName.startsWith(FileChunk.getChars(43 * 57, ""))
			||  lcSourceStreamName.startsWith(FileChunk.getChars(991 / 156, ""))
			)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(27 * 11, "") + streamName + Base64.valueOf("", 81 - 52));			
		}
		
		// Listeners are told the stream is published before the remote connection is attempted.
		newStream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// The local stream name is mapped back to the caster id string, and only its name part is
		// passed on as the URL to connect to.
		connect(MediaCasterItem.parseIdString(mediaCasterItem.idStringToName(streamName)).getName());
	}
	
	/**
	 * Returns true when the alias-resolved URL decodes to at least one candidate, and then starts
	 * the Reconnector from index 0. On a decode failure it returns false and clears tryConnect, so
	 * later session closes do not reconnect.
	 */
	public boolean connect(String url)
	{
		boolean rc = false;
		
		url = ((ApplicationInstance)appInstance).internalResolveStreamAlias(url, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(39 * 27, "") + url+ "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				
				tryConnect = true;
				tryConnectStart = 0;
				rc = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(519 / 94, "") + url);
				
				tryConnect = false;
			}
		}
		return rc;
	}

	/**
	 * Refreshes the URL array from the caster id under the lock. It neither resets the index nor
	 * changes tryConnect, nor starts a Reconnector.
	 */
	public void resolveURL()
	{
		String idStr = mediaCasterDef.idStringToName(mediaCasterId);
		idStr = MediaCasterItem.parseIdString(idStr).getName();
		String url = ((ApplicationInstance)appInstance).internalResolveStreamAlias(idStr, this);
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(url);
		}
	}

	// sets the next connect attempt to start at the following URL
	private final void advanceUrlIndex()
	{
		synchronized (lock)
		{
			// Works from the index in use, not from tryConnectStart. With 3 URLs and index 2, the
			// next start is (2+1)%3 = 0.
			int urlIndex = liveMediaStreamURLIndex;
			urlIndex++;
			tryConnectStart = urlIndex % liveMediaStreamURL.length;
		}		
	}

	/**
	 * Tears down the current session and arranges a reconnect that starts at urlStart. The session
	 * is removed from the session list before it is closed, and the Reconnector is started from
	 * here when tryConnect is set.
	 */
	public void resetConnection(int urlStart)
	{
		synchronized (lock)
		{
			tryConnectStart = urlStart;
			
			IoSession lastSession = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 55 * 45) + lastSession);
			
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
		
			// Timecodes are reset before any unpublish notification, so the next publish starts
			// from fresh timecodes.
			resetStreamTimecodes();
			
			MediaStreamMap streams = getAppInstance().getStreams();
			// An unpublish is sent only if a publish was announced for this connection.
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}
			
			if (tryConnect)
				startReconnector();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#forceReset()
	 */
	@Override
	public void forceReset()
	{
		// A forced reset always starts again at the first URL.
		resetConnection(0);
	}
	
	/**
	 * Takes a snapshot of the session's written byte count, and of its written write-request count
	 * when writes are pending, as the ping starts. onResult compares these with the values at
	 * reply time.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long lastValidateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteId = -1;
		
		public PingResult(INetConnection inc,long lastValidateTime)
		{
			this.lastValidateTime = lastValidateTime;
			NetConnection nc = (NetConnection)inc;
			IoSession session = nc.getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				// Set to -1 when no write requests are scheduled.
				firstWriteId = session.getScheduledWriteRequests() > 0 ? session.getWrittenWriteRequests() : -1;
			}
		}
		
		/**
		 * Decides from the ping reply whether to reset the connection. A reply that is not
		 * negative is turned negative if the last ping write id is -1 or differs from the current
		 * count and either the written bytes changed between two nonzero snapshots (for example
		 * 5000 then 5200) or the connection's validate time moved. A reply still not negative then
		 * resets to URL 0. A negative one ends validation and stamps the time, so IdleHandler
		 * waits another full interval.
		 */
		public void onResult(INetConnection inc, long pingStartTime, int result, boolean isNegativeResult)
		{
			NetConnection nc = (NetConnection)inc;
			IoSession session = nc.getSession();
			long compWrittenBytes = 0;
			long compFirstWriteId = -1;
			long compLastWriteId = nc.getLastPingWriteId();
			if (session != null)
			{
				compWrittenBytes = session.getWrittenBytes();
				compFirstWriteId = session.getScheduledWriteRequests() > 0 ? session.getWrittenWriteRequests() : -1;
			}
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 62 - 49) + contextStr + Base64.valueOf("", 11 * 57) + isNegativeResult);
			if (!isNegativeResult)
			{
				if (compLastWriteId == -1 || compLastWriteId != compFirstWriteId)
				{
					if (writtenBytes > 0 && compWrittenBytes > 0 && writtenBytes != compWrittenBytes)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(107 + 117, "") + inc.getClientId() + Base64.valueOf("", 574 / 97) + writtenBytes + "" + compWrittenBytes);
						isNegativeResult = true;
					}
					if (lastValidateTime != inc.getLastValidateTime())
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(935 / 217, "") + inc.getClientId() + FileChunk.getChars(7 + 101, "") + lastValidateTime + "" + inc.getLastValidateTime());
						isNegativeResult = true;
					}
				}
			}
			
			((NetConnection)inc).setLastPingWriteId(compFirstWriteId); 
			
			if (!isNegativeResult)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.valueOf("", 33 * 29)); 
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(65 + 97, "")); 
				inc.setValidatingConnection(false);
				inc.setLastValidateTime(System.currentTimeMillis());
			}
		}
		
	}
	
	/**
	 * Runs on the vhost thread pool until a session opens, or until tryConnect is cleared, the URL
	 * array becomes null or the stream item becomes invalid. It clears isReconnectorRunning on
	 * both of those exits.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				// Clears the per-connection state (offset, publish flag, sequence tracking) and
				// reopens the local stream before the new connection.
				resetStream();

				boolean done = false;
				IApplicationInstance appInstance = getAppInstance();

				IMediaStream stream = getStream();
				
				// Each run uses a fresh NetConnection that targets the local stream, with a new id
				// from the vhost.
				netConnection = new NetConnection(appInstance,appInstance.getVHost().getNextNetConnectionId());
				
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized (lock)
				{
					// The starting index is taken modulo the array length; for example,
					// tryConnectStart 4 with 3 URLs gives index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;
					
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String instance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = application + "" + instance + "" + streamName;
				}				
				
				while(!done)
				{
					long st = System.currentTimeMillis();
					// The inherited delay is raised to at least 100 ms, so a delay of 0 still
					// sleeps 100 ms and attempts are never back to back.
					int reconnectDelay = getReconnectDelay(st);
					reconnectDelay = Math.max(reconnectDelay, 100); // 1/10 second minimum always
					
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 33 * 55) + reconnectDelay);
					
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					// continue goes back to the top of the loop, so the Reconnector sleeps another
					// delay before checking again.
					synchronized(lockReconnector) 
					{
						// if the reconnect watchdog is running we'll do an extra wait loop for it to stop
						if (isReconnectorWatchdog)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();

					long now = System.currentTimeMillis();
					// The attempt time is recorded, and the stream timeout reset, before the exit
					// checks.
					setConnectLastAttempt(now);
										
					resetStreamTimeout();

					synchronized(lock)
					{
						// The exit conditions are checked under the lock, so disconnect clearing
						// the URL array or tryConnect stops the loop on its next pass.
						if (liveMediaStreamURL == null || !tryConnect || !isValid)
						{
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// The connection is made while the lock is held.
						IoSession session = openSession();
						
						if (session != null)
						{
							// On success the loop ends, the success time is recorded, the session
							// is registered, the running flag is cleared and the application is
							// notified.
							done = true;
							setConnectLastSuccess(now);
							
							addSession(session);
							
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
							// On failure the index moves on cyclically, for example from 2 of 3 to
							// 0, and contextStr is rebuilt for the next attempt.
							liveMediaStreamURLIndex++;
							liveMediaStreamURLIndex %= liveMediaStreamURL.length;
							String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String instance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							contextStr = application + "" + instance + "" + streamName;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", 1378 / 236) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does the test-and-set under lockReconnector, so concurrent callers schedule only one
	 * Reconnector. The task is submitted after the lock is released.
	 */
	private final void startReconnector()
	{
		int runNew = 0;
		synchronized(lockReconnector) 
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				runNew = 1;
			}
		}
		
		if (runNew > 0)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	
	/**
	 * Connects the current NetConnection to the domain and port of the current URL. It returns the
	 * session, or null if the connection has no session or the connect throws; the exception is
	 * only logged.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(40 - 35, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		IoSession rc = null;
		
		if (liveMediaStreamURL == null)
			return rc;
		
		int connectTimeout = getMediaCasterDef().getConnectionTimeout() ;
		String domain = null;
		int port = -1;
		
		try
		{
			synchronized (lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();

				netConnection.connect(domain, port, connectTimeout, new HandshakeResult(this));			
				rc = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(96 + 21, "") + domain + "" + port + Base64.valueOf("", 99 + 106) + e.toString());		
		}
		
		return rc;		
	}

	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
	
		/* (non-Javadoc)
		 * @see com.lanteza.wms.netconnection.INetConnectionCallResult#onResult(com.lanteza.wms.netconnection.INetConnection, com.lanteza.wms.request.RequestFunction, com.lanteza.wms.amf.AMFDataList)
		 */
		public void onResult(INetConnection inc,RequestFunction request,AMFDataList params)
		{
			// Runs once the transport handshake finishes. It installs the idle handler, builds the
			// connect path from the current URL and sends the connect call, whose reply goes to
			// ConnectResult.
			AMFDataObj connectObj = new AMFDataObj();
			
			netConnection.setIdleHandler(idleHandler);
			
			String apiPath = null;

			String path = "";
			String instance = "";
			String application = "";				
			
			synchronized (lock)
			{
				application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				instance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced with a default. With removeDefaultAppInstance
				// set and the instance equal to that default, the path is the application alone.
				if (instance.length() == 0)
					instance = FileChunk.getChars(9 * 49, "");
				
				if (!removeDefaultAppInstance || !FileChunk.getChars(-49 - 52, "").equals(instance))
					path = application + "" + instance;
				else
					path = application;

				// The application's repeater query string is trimmed and stripped of leading
				// characters, and is appended to the path only if anything is left.
				String streamQueryStr = appInstance.getRepeaterQueryString();
				if (streamQueryStr != null)
				{
					streamQueryStr = streamQueryStr.trim();
					if (streamQueryStr.startsWith(""))
						streamQueryStr = streamQueryStr.substring(1);
					if (streamQueryStr.startsWith(""))
						streamQueryStr = streamQueryStr.substring(1);
					if (streamQueryStr.length() > 0)
						path += "" + streamQueryStr;
				}								
				
				apiPath = FileChunk.getChars(95 - 10, "") + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + 
								 "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() +
								 "" + path;			
			}
			
			// The connect object carries the built path and apiPath together with fixed values.
			connectObj.put(FileChunk.getChars(46 - -5, ""), new AMFDataItem(path));			
			connectObj.put(FileChunk.getChars(38 - -48, ""), new AMFDataItem(FileChunk.getChars(6 - 30, "")));			
			connectObj.put(Base64.valueOf("", 35 * 29), new AMFDataItem(Base64.valueOf("", 901 / 210)));			
			connectObj.put(Base64.valueOf("", -25 - -53), new AMFDataItem(apiPath));
			connectObj.put(FileChunk.getChars(21 * 51, ""), new AMFDataItem(false));			
			connectObj.put(Base64.valueOf("", -55 - -7), new AMFDataItem(3191.0));			
			connectObj.put(Base64.valueOf("", -14 - -59), new AMFDataItem(252.0));			
			connectObj.put(Base64.valueOf("", 877 / 148), new AMFDataItem());			
			connectObj.put(FileChunk.getChars(696 / 157, ""), new AMFDataItem(4096.0));			
			connectObj.put(Base64.valueOf("", -62 + 65), new AMFDataItem(1));			

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(7 + 72, "") + contextStr + Base64.valueOf("", 15 * 47) + path);
			
			inc.callConnect(new ConnectResult(receiver), connectObj);
			
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 76 + 65));
		}
	}
	
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Handles the reply to the connect call. When the result object at index 3 is missing, or
		 * its level code is not the expected value, the URL index moves on and the last session is
		 * closed, so a reconnect starts at the next URL.
		 */
		public void onResult(INetConnection inc, RequestFunction function, AMFDataList paramsPacket)
		{
			AMFDataObj listItem = getParamObj(paramsPacket, 3);
			if (listItem != null)
			{
				int videoCodecs = 0;
				// The video codec capability defaults to 0 when the key is absent. It is stored as
				// a Double and cut down to an int.
				if (listItem.containsKey(Base64.valueOf("", 342 / 81)))
					videoCodecs = ((Double)listItem.get(FileChunk.getChars(29 - -56, "")).getValue()).intValue();				
				netConnection.setLiveRepeaterCapabilities(videoCodecs);
				
				listItem.getString(FileChunk.getChars(-12 - -59, ""));
				String levelCode = listItem.getString(FileChunk.getChars(35 * 59, ""));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 17 - 4) + contextStr + FileChunk.getChars(97 - 29, "") + levelCode);
				
				if (levelCode.equals(Base64.valueOf("", 1211 / 224)))
				{
					// An optional encrypted key is decrypted with TEA using a shared key from the
					// application properties. A missing shared key or a failed decryption only
					// logs a warning, since decryption exceptions are swallowed and leave apiKey
					// null; the connection carries on without the key call.
					String encryptedAPIKey = listItem.getString(Base64.valueOf("", 476 / 135));
					if (encryptedAPIKey != null)
					{
						String sharedKey = appInstance.getProperties().getPropertyStr(Base64.valueOf("", 198 / 41));
						if (sharedKey == null)
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.valueOf("", 22 - -14));
						else
						{
							String apiKey = null;
							try {
								apiKey = TEA.decrypt(encryptedAPIKey, sharedKey);
							} catch (Exception e) {
							}
							if (apiKey == null)
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.valueOf("", 57 * 23));
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 47 - 15));
								inc.call(Base64.valueOf("", 1352 / 202), null, new AMFDataItem(apiKey));
							}
						}
					}
					
					// The client id from the reply is stored on the connection and used in later
					// ping logging.
					int clientId = listItem.getInt(Base64.valueOf("", 1160 / 193));
					inc.setClientId(clientId);
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(29 * 9, "") + contextStr + Base64.valueOf("", 7 * 11) + clientId);
					
					// The stream-type call is sent only when the property was configured.
					if (setStreamType!= null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(23 * 7, "") + setStreamType);
						inc.call(Base64.valueOf("", 916/242), null, new AMFDataItem(setStreamType));
					}
					
					if (MediaCaster.debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 236 / 41) + contextStr + Base64.valueOf("", 41 * 35) + clientId);
					}

					// Asks the remote side to create a stream; the reply goes to
					// StreamCreateResult.
					inc.call(FileChunk.getChars(41 * 43, ""), new StreamCreateResult(receiver));					
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(115 - 69, "") + levelCode);
					advanceUrlIndex();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 3 * 61));
				advanceUrlIndex();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}
	
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection inc, RequestFunction function, AMFDataList resultPacket)
		{
			// The remote stream id is read from index 3 of the reply and used to look up a local
			// stream object bound to this connection.
			int streamid = resultPacket.getInt(3);
			
			IMediaStream stream = inc.getStreams().getStream(inc, streamid, true);
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 146 / 44) + contextStr + FileChunk.getChars(-29 - -48, "") + stream);
			
			if (stream != null)
			{				
				// Both status callbacks are registered before any stream call is sent.
				stream.setNetConnection(inc);
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));


				String streamName = null;
				synchronized (lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				// The remote calls are sent in this order: an optional subscribe when
				// callFCSubscribe is set, the packetizer and repeater names when a packetizer is
				// configured, and last a call with the stream name.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 294 / 45));
					inc.call(Base64.valueOf("", -49 - -6), null, streamName);
				}
				
				String packetizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeater = mediaCasterStreamItem.getLiveStreamRepeater();

				if (packetizer != null)							
					inc.call(FileChunk.getChars(435/105,""), stream, null, packetizer, repeater);

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 41 * 21) + contextStr + Base64.valueOf("", 82 - 4)+streamName);
				
				inc.call(FileChunk.getChars(23 * 25,""), stream, null, streamName);
			}
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Only logs the status code, and only when debug logging is on.
			AMFDataObj returnObj = params.getObject(1);
			String code = returnObj.getString(FileChunk.getChars(31 + 62, ""));
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(13 * 63, "") + contextStr + Base64.valueOf("", 1011 / 249) + code);
		}
	}
	
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Acts only when the parameter list has more than three entries, and reads the status code
		 * from the object at index 3.
		 */
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (3 < params.size())
			{
				AMFDataObj returnObj = params.getObject(3);
				String code = returnObj.getString(FileChunk.getChars(-99 + 124, ""));
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 25 * 51) + contextStr + Base64.valueOf("", 63 * 5) + code);
				
				// When resetOnStreamNotFound is set, this code resets the connection starting at
				// the next URL; for example, index 1 of 2 gives urlStart 0.
				if (code.equals(Base64.valueOf("",50-12)) && resetOnStreamNotFound)
				{
					int urlStart = liveMediaStreamURLIndex;
					urlStart++;
					urlStart %= liveMediaStreamURL.length; 
					
					WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", -13 - -52));
					resetConnection(urlStart);
				}
				
				if (code.equals(FileChunk.getChars(110-31,"")))
				{
					// A publish that is still pending is closed with an unpublish and a timecode
					// reset before the new publish is announced.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						MediaStreamMap streams = receiver.getAppInstance().getStreams();
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}				
					
					long timecodeOffset = 0;
					if (returnObj.containsKey(Base64.valueOf("", 561 / 92)))
					{
						try
						{
							String timecodeStr = returnObj.getString(Base64.valueOf("", 43 * 35));
							if (timecodeStr != null)
							{
								// The last character is dropped before parsing. If the rest is not
								// a number, the catch logs it and the offset stays 0.
								if (timecodeStr.endsWith(""))
									timecodeStr = timecodeStr.substring(0,timecodeStr.length()-1);						
								timecodeOffset = Long.parseLong(timecodeStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 703 / 103) + timecodeOffset);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(289 / 49, "") + e.toString());
						}
					}
					// The offset is always overwritten, so a status without the key sets it to 0.
					streamTimecodeOffset = timecodeOffset;
					
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					streams.notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}
				
				// Resets timecodes and sends an unpublish if a publish is pending. notifyUnpublish
				// is false afterwards in either case.
				if (code.equals(Base64.valueOf("", 19 * 53)))
				{
					resetStreamTimecodes();
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}				
					notifyUnpublish = false;
				}
				
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", -24 - -12) + code);			
			}
		}
	}
	
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver mc)
		{
			this.receiver = mc;
		}
		
		public void onIdle(INetConnection inc, IoSession session)
		{
			// The timeout is fixed at 10000 ms. The first idle call only stamps the validate time.
			// After that, once more than 10 s have passed without a validation running (for
			// example stamped at 1000 and now 12000), a ping starts with a PingResult snapshot,
			// and validation is marked so no second ping overlaps.
			long now = System.currentTimeMillis();
			
			long pingTimeout = 10000;

			long lastValidateTime = inc.getLastValidateTime();
			if (lastValidateTime == 0)
				inc.setLastValidateTime(now);
			else if (!inc.isValidatingConnection())
			{
				if (pingTimeout > 0 && now - lastValidateTime > pingTimeout)
				{
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(84 + 68, "") + contextStr + FileChunk.getChars(66 + 102, ""));
					
					inc.setValidatingConnection(true);
					long st = System.currentTimeMillis();
					inc.setLastValidateTime(st);
					inc.ping(new PingResult(inc,st));
				}
			}
		}

		public void onSessionOpened(INetConnection inc, IoSession session)
		{
			receiver.sessionOpened(session);
		}

		public void onSessionClosed(INetConnection inc, IoSession session)
		{
			receiver.sessionClosed(session);
		}
		
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(784 / 156, ""));
	}

	/**
	 * Removes the session under the lock. A reconnect starts only if the closed session was the
	 * current one and tryConnect is still set, so closing an old session does not trigger a
	 * reconnect.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 81 + 98));
		
		synchronized(lock)
		{
			boolean isCurrent = isCurrentSession(session);		
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 73 + 56) + isCurrent + FileChunk.getChars(22 + 82, "") + tryConnect);
			
			if (isCurrent && tryConnect)
				startReconnector();
		}
	}
	
	public void shutdown(boolean isApplicationUnloading)
	{
		// Logging is followed by a full disconnect, whatever the value of isApplicationUnloading.
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(603 / 133, "") + liveMediaStreamURL);
		
		disconnect();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#doWatchdog()
	 */
	@Override
	public boolean doWatchdog()
	{
		// Returns false at once while a Reconnector is running. Otherwise it raises the watchdog
		// flag so the Reconnector holds off, and clears the flag after doWatchdogInternal returns
		// or throws an Exception.
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			
	      isReconnectorWatchdog = true;
		}
		
		boolean rc = false;
		try
		{
			rc = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", 9 * 23) + e.toString());
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return rc;
	}
	
	/**
	 * Adds the connection's IO counters to the application and stops early if validateMediaCaster
	 * fails. It then records a timeout reason: 1 if streamTimeout is not positive, 3 if there are
	 * no URLs, 2 if there is no session, 4 if there is no stream, 101 while data is missing and
	 * 100 otherwise. It always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized (lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter performanceObj = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(performanceObj);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.valueOf("", 21 * 7) + e.toString());
		}

		if (!validateMediaCaster())
			return false;
	                    
		IMediaStream stream = null;
		
		long now = System.currentTimeMillis();
		
		boolean resetStream = false;
		int timeoutReason = 100;

		if (streamTimeout <= 0)
		{
			timeoutReason = 1;
		}
		else
		{
			synchronized (lock)
			{
				if (liveMediaStreamURL == null)
					timeoutReason = 3;
				else if (getLastSession() == null)
					timeoutReason = 2;
				else
				{
					stream = getStream();			
					
					if (stream == null)
						timeoutReason = 4;
					else
					{
						timeoutReason = 100;
						boolean isMissing = false;
						
						// With a repeater and a packetizer, progress is measured by the
						// packetizer's repeater sequence. Without a repeater, the last play
						// packet's sequence is used; no packets at all count as missing.
						if (stream.getLiveStreamRepeater() != null)
						{
							String liveStreamPacketizer = stream.getLiveStreamPacketizer();					
							if (liveStreamPacketizer != null)
							{						
								String streamName = stream.getName();
								if (streamName != null)
								{
									streamName = MediaCasterItem.parseIdString(streamName).getName();
	
									String decodedStreamName = streamName;									
									// A name containing this marker is decoded first, and the raw
									// name is kept if decoding returns null.
									if (streamName.indexOf(Base64.valueOf("", 53 - -32)) >= 0)
									{
										decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
										if (decodedStreamName == null)
											decodedStreamName = streamName;
									}
									
									MediaStreamMap streamMap = stream.getStreams();
									ILiveStreamPacketizer liveStreamPacketizerObj = streamMap.getLiveStreamPacketizer(decodedStreamName, liveStreamPacketizer, false);
									
									if (liveStreamPacketizerObj == null)
										isMissing = true;
									else
									{
										long lastSeq = liveStreamPacketizerObj.getRepeaterLastSeqence();
										// The same sequence on two watchdog passes means no new
										// data arrived; a new sequence is stored for the next
										// comparison.
										if (lastSeq != streamLastSeq)
											streamLastSeq = lastSeq;
										else
											isMissing = true;
									}
								}
							}
						}
						else
						{
							List<AMFPacket> playPackets = stream.getPlayPackets();
							if (playPackets.size() == 0)
								isMissing = true;
							else
							{
								AMFPacket packet = playPackets.get(playPackets.size()-1);
								long lastSeq = packet.getSeq();
								if (lastSeq != streamLastSeq)
									streamLastSeq = lastSeq;
								else
									isMissing = true;
							}
						}
	
						if (isMissing)
						{
							timeoutReason = 101;
							// The first pass without data records the time, and a reset happens
							// only after streamTimeout has passed. For example, with streamTimeout
							// 12000, missing first seen at t=0 and a check at t=13000, 13000 >
							// 12000 triggers the reset.
							if (streamMissingTime == -1)
								streamMissingTime = now;
							else if (now-streamMissingTime > streamTimeout)
								resetStream = true;
						}
						else
						{
							streamMissingTime = -1;
						}
						
						if (resetStream)
						{
							setStreamRunning(false);
							// The reset also needs resetMediaCaster to agree. It then restarts at
							// the URL after the current one.
							if (liveMediaStreamURL.length > 0 && resetMediaCaster())
							{
								setStreamTimeoutLastReset(now);
								
								int urlStart = liveMediaStreamURLIndex;
								urlStart++;
								urlStart %= liveMediaStreamURL.length;
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(85 + 50, ""));					
								resetConnection(urlStart);									
							}
						}
						else if (!isMissing)
							setStreamRunning(true);
					}
				}
			}
		}
		
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(now);
		
		return false;
	}
	
	/**
	 * Clears the URL array and tryConnect first, under the lock, so that neither the session close
	 * below nor the Reconnector starts a new attempt. Then it closes the session and tears down
	 * the local stream, removing it from the stream map by its source id.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession lastSession = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.valueOf("", 27 * 21) + lastSession);
			
			liveMediaStreamURL = null;
			tryConnect = false;
			
			if (lastSession != null)
			{
				removeSession(lastSession);
				lastSession.close();
			}
			
			IMediaStream stream = getStream();		
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The source id is read before the stream is closed, so it can still be removed
				// from the map if the close sequence throws.
				int streamId = getStream().getSrc();
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(414 / 65, "") + e.toString());
				}
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}

	public void registerPlayer(IMediaStreamPlay play)
	{
		
	}
	
	public void unregisterPlayer(IMediaStreamPlay play)
	{
		
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Resets timecodes only on streams that support timecode control; any other stream only logs a
	 * warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", 41 - -12));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.valueOf("", 763 / 239));
		}
	}		
	
	/**
	 * Clears all per-connection tracking so the next connection starts fresh. notifyUnpublish is
	 * cleared without sending an unpublish, and the stream is closed and reopened while holding
	 * its monitor.
	 */
	public void resetStream()
	{
		IMediaStream currentStream = getStream();
		
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;

		setStreamRunning(false);
		
		if (currentStream != null)
		{
			synchronized (currentStream)
			{
				currentStream.close();
				currentStream.setOpen(true);

				WMSLoggerFactory.getLogger(CLASS).debug(Base64.valueOf("", -2 - -32) + currentStream.getName());				
			}
		}
	}	

	public NetConnection getNetConnection()
	{
		synchronized(lock)
		{
			return netConnection;
		}
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	/**
	 * Reads the flag under lockReconnector, as every writer does.
	 */
	public boolean isReconnectorRunning()
	{
		synchronized (lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Reads the field once into a local. It returns -2 when there is no connection, which differs
	 * from the 0 that IdleHandler treats as never stamped.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		return -2;
	}

	/**
	 * Like the validate time, it returns -2 when no connection exists yet.
	 */
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		return -2;
	}
	
}
