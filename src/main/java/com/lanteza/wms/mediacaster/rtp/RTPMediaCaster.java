/*
 * Pulls a live stream into the application as an RTP session built from session description data,
 * and keeps it alive by reconnecting. init reads settings, loads the description data provider by
 * class name, then connect() hands a Reconnector to the virtual host's thread pool. The
 * Reconnector asks the provider for description data and calls openRTPSession until a session
 * exists, or until the caster is disconnected or its item is invalid. The watchdog tracks the
 * newest packet sequence; when it stalls for longer than streamTimeout, forceReset closes the
 * session and schedules another reconnect. The inherited lock guards session and connection state,
 * while flagLock guards the reconnecting and watchdogRunning flags so the watchdog and the
 * Reconnector take turns.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	
	/**
	 * Values for transportMode, which defaults to UDP until init replaces it with the application
	 * instance's setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * Set and cleared only under flagLock; while true, scheduleReconnect submits no second
	 * Reconnector and doWatchdog returns at once.
	 */
	private boolean reconnecting = false;
	/**
	 * True while doWatchdogInternal runs; the Reconnector sleeps again instead of attempting while
	 * it is set.
	 */
	private boolean watchdogRunning = false;
	private Object flagLock = new Object();

	private String streamName = null;
	private boolean connected = false;
	
	private RTPSession session = null;
	
    private IRTPSessionDescriptionDataProvider dataProvider = null;
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();

	
    private String dataProviderClassName = Base64.valueOf("", 25 * 43);

	/**
	 * Cleared after a failed port check so repeated reconnect attempts do not repeat the same
	 * warnings, and set again after a successful connect.
	 */
	private boolean warnOnInvalidPorts = true;
	/**
	 * Counts Reconnector runs under lock; it is used only in log lines.
	 */
	private int reconnectCount = 0;
	private int transportMode = RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 292 / 93) + this.hashCode() + "");
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		// super.init must run first, because getProperties and appInstance are used below; the
		// provider must be loaded before connect(), since reconnect attempts request description
		// data from it.
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(-7 - -6, "") + this.hashCode() + "");
		
		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		// The current value is kept when the property is absent; a value of zero or less disables
		// the stall check in doWatchdogInternal.
		streamTimeout = getProperties().getPropertyInt(Base64.valueOf("", 29 - -64), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(FileChunk.getChars(45 - 48, ""), dataProviderClassName);
		initDataProvider();

		this.streamName = streamName;
    	connect();
	}
	
    private final void initDataProvider()
    {
        try
        {
            // If the class is missing, cannot be instantiated or is not a provider, the exception
            // is logged and dataProvider stays null, so getStreamInfo returns null.
            Class<?> tempDataProvider = Class.forName(dataProviderClassName);
            if (tempDataProvider != null)
            {
                synchronized(lock)
                {
                    this.dataProvider = (IRTPSessionDescriptionDataProvider)tempDataProvider.newInstance();
                    dataProvider.init(this);
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.getChars(35 * 21, "") +
                    dataProviderClassName + FileChunk.getChars(13 * 29, "") +
                    e.toString());
        }
    }
    
    /**
     * requestCount is the Reconnector's attempt number, starting at 0; sessionHandler is passed so
     * the provider can report a disconnect back through onDisconnect.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamName, int requestCount)
    {
        RTPSessionDescriptionData rtpData = null;
        if (dataProvider != null)
        {
            rtpData = dataProvider.getSessionDescriptionData(getAppInstance(), streamName, requestCount, sessionHandler, this);
        }
        return rtpData;
    }
    
    public void onSessionStart(RTPSession session)
    {
        if (dataProvider != null)
            dataProvider.sessionStart(session);
    }

    // Called with synchronized(lock)
	public void openRTPSession(RTPSessionDescriptionData desc)
	{   
		// Builds an RTPStream from the description, checks ports when they were not negotiated,
		// registers a new session, then announces or creates the stream, sets up and plays each
		// track and records; this.session is assigned only when the stream exists.
		synchronized(lock)
		{
			if (session != null)
				closeRTPSession();
			
			String sessionDescription = desc.getSessionDescriptionData();
			
			IApplicationInstance appInstance = getAppInstance();
	        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	        RTPSessions rtpSessions = rtpContext.getSessions();
	        // The id is reserved before any checks and removed at the end if no session results.
	        String rtspSessionId = rtpSessions.getNextSessionId();
	        
	        // Parts are joined with no separator, e.g. application "live", instance "_definst_"
	        // and stream "cam1" give "live_definst_cam1".
	        String origin = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	        
	        boolean skip = false;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, origin, sessionDescription);
			
			rtpStream.setRTSPPull(desc.isPortsNegotiated());
			
			// Make sure the requested ports are valid.
			if (!desc.isPortsNegotiated())
			{
				// Each track's RTP port, and its RTCP port when the track uses RTCP, must be a
				// valid incoming datagram port; ports of zero or less are not checked.
				boolean validPorts = true;
				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					if (track == null)
						continue;
					
					int rtpPort = track.getRTPInPortNum();
					int rtcpPort = track.getRTCPInPortNum();
					boolean packetValid = true;
					boolean controlValid = true;
					
					if (rtpPort > 0)
						packetValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
					if (track.isRTCP() && rtcpPort > 0)
						controlValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);

					if (!packetValid)
					{
						if (warnOnInvalidPorts)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(598 / 104, "") +
									origin + FileChunk.getChars(51 * 37, "") + rtpPort);
						validPorts = false;
					}
					if (!controlValid)
					{
						if (warnOnInvalidPorts)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(123 + 98, "") +
									origin + FileChunk.getChars(115 + 59, "") + rtcpPort);
						validPorts = false;
					}
				}
				
				// Any invalid port skips the session entirely; only when all ports pass is each
				// track's RTP port pair acquired from the context.
				if (!validPorts)
				{
					warnOnInvalidPorts = false;
					skip = true;
				}
				else
				{
					for(String trackName : trackNames)
					{
						RTPTrack track = rtpStream.getTrack(trackName);
						if (track == null)
							continue;
						int rtpPort = track.getRTPInPortNum();
						if (rtpPort > 0)
							rtpContext.acquireUDPPortPair(rtpPort);
					}
				}
			}

			if (!skip)
			{
				// This local shadows the field, which is set only once the stream is confirmed to
				// exist.
				RTPSession session = new RTPSession(rtspSessionId);
				rtpSessions.addSession(session);
	
				rtpStream.setMode(2);
		        session.addRTSPStream(rtpStream);
				session.setAppInstance(appInstance);
				
				rtpStream.setAppName(appInstance.getApplication().getName());
				rtpStream.setAppInstanceName(appInstance.getName());
				
				String strArray[] = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String streamNameTemp = strArray[0];
				String streamExtTemp = strArray[1];
				rtpStream.setStreamName(streamNameTemp);
				rtpStream.setStreamNameLogging(streamNameTemp);
				rtpStream.setStreamExt(streamExtTemp);
				rtpStream.setStreamType(mediaCasterDef.getStreamType());
				
				rtpStream.setCheckSSRC(false);
				rtpStream.setCheckIpAddr(true);
				
				rtpSessions.notifySessionCreate(appInstance, session);
	
				RTPRequestStatus status = new RTPRequestStatus();
				// announce runs first, and createStream only when announcing did not produce a
				// stream.
				rtpStream.announce(status);
				if (!rtpStream.streamExists())
					rtpStream.createStream(status);
				
				if (rtpStream.streamExists())
				{
					setStream(rtpStream.getStream());
					
					List<String> trackNames = rtpStream.getTrackNames();
					for(String trackName : trackNames)
					{
						RTPTrack track = rtpStream.getTrack(trackName);
						if (track == null)
							continue;
						track.setup(status, null);
						track.play(status, false);
					}
					rtpStream.record(status);
		
					rtpStream.getMetadataPacket();
					
					this.session = session;
					onSessionStart(session);
				}
			}
			
			// A null field here means no new session was kept, whether ports failed or the stream
			// never appeared, so the reserved id is removed.
			if (this.session == null)
				rtpSessions.removeSession(rtspSessionId);

		}
	}
	
	// Called with synchronized(lock)
	public void closeRTPSession()
	{
		// The provider is told to stop even when session is null; the session's stream packetizer
		// is removed by stream name before the stream is cleared.
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 37 - 11)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		synchronized(lock)
		{
            if (dataProvider != null)
                dataProvider.sessionStop(session);
	
			RTPSession s = session;
			if (s != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				
		        RTPContext rtpContext = appInstance.getVHost().getRTPContext();    		        
		        rtpContext.shutdownRTPSession(s);
				
				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				
				setStream(null);
			}

			// Resetting the missing-stream time and last sequence to -1 makes the watchdog start
			// fresh timing for the next session.
			session = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

    public boolean connect()
    {
        // Always returns true; the session itself is opened later on the thread pool by the
        // Reconnector.
        boolean connectResult = false;
        synchronized(lock)
        {
            connected = true;
            connectResult = true;
            
            scheduleReconnect();
        }
        
        return connectResult;
    }

	// Called with synchronized(lock)
    private final void scheduleReconnect()
    {
		// The test-and-set under flagLock ensures only one Reconnector is pending at a time; the
		// submit happens after flagLock is released.
		boolean doReconnect = false;
	    synchronized(flagLock)
	    {
			if (!reconnecting)
			{
				reconnecting = true;
				doReconnect = true;
			}
	    }
		
		if (doReconnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
    }
    
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
	    WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 19 * 41));
	}

	public void sessionClosed(IoSession session)
	{
	    WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(49 * 21, ""));
	}

	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 47 * 63) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
			
			// With connected false, a running Reconnector exits at its next check and onDisconnect
			// no longer triggers resets.
			connected = false;
			closeRTPSession();
		}
	}
	
	// Called with synchronized(lock)
    @Override
    public void forceReset()
    {
		// Closing first means the Reconnector starts from no session; if a reconnect is already
		// pending, scheduleReconnect adds nothing.
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", -41 + 70) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(54 - 51, ""));
			closeRTPSession();
			scheduleReconnect();
		}
    }

	public void resetStreamTimecodes()
	{
		IMediaStream mediaStream = getStream();
		if (mediaStream != null)
		{
			// Only streams implementing IMediaStreamTimecodeControl can be reset; others just log
			// a warning.
			if (mediaStream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.valueOf("", 418 / 132));
				((IMediaStreamTimecodeControl)mediaStream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(42 - -58, ""));
		}
	}

	public void shutdown(boolean complete)
	{
		// The complete flag is ignored; shutdown logs and then disconnects.
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(57 * 19, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 28 + 35) + streamName);
		disconnect();
	}
	
	@Override
	public boolean doWatchdog()
	{
		boolean handled = false;
		
		// Skips the check while a reconnect is pending, since no session is expected then.
		synchronized(flagLock)
		{
			if (reconnecting)
				return false;
			
			watchdogRunning = true;
		}
		
		try
		{
			handled = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.valueOf("", 96 + 18) + e.toString());
		}

		// The flag is cleared even after an exception, because the exception is caught above;
		// otherwise the Reconnector would keep waiting.
		synchronized(flagLock)
		{
			watchdogRunning = false;
		}
		
		return handled;
	}
	
	/**
	 * The provider's doIdle runs first and, when it reports handled, the stall check is skipped;
	 * this method always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		boolean handled = false;
		
		synchronized(lock)
		{
			if(dataProvider != null)
				handled = dataProvider.doIdle(this);
		}
		
		if (validateMediaCaster())
		{			
			boolean checkMissing = false;
			// Set by the branch taken: 1 when the timeout is disabled, 6 without a session, 4
			// without a stream, 100 while packets advance, 101 while stalled, and 0 when the
			// provider handled the pass.
			int checkReason = 0;
			long checkTimeoutDuration = 0;
			long checkTimeoutLastTimeout = System.currentTimeMillis();
			if (!handled)
			{
				if (streamTimeout <= 0)
				{
					checkReason = 1;
				}
				else
				{
					RTPSession sessionTest = null;
					IMediaStream stream = null;
					synchronized(lock)
					{
						sessionTest = session;
						if (sessionTest == null)
						{
							checkReason = 6;
						}
						else
						{
							stream = getStream();
							if (stream == null)
							{
								checkReason = 4;
							}
							else
							{
								checkReason = 100;
		
								List<?> packetList = stream.getPlayPackets();
			
								// The stream counts as missing when the play packet list is empty
								// or its newest sequence equals the one seen on the previous pass.
								boolean isStreamMissing = false;
								if (packetList.size() == 0)
									isStreamMissing = true;
								else
								{
									long seq = ((AMFPacket)packetList.get(packetList.size()-1)).getSeq();
									if (seq != streamLastSeq)
										streamLastSeq = seq;
									else
										isStreamMissing = true;
								}
		
								if (isStreamMissing)
								{
									checkReason = 101;
			
									// The first stalled pass only records the time; e.g. a stall
									// seen at 10000 ms with streamTimeout 12000 resets at a pass
									// at 25000 ms, since 15000 > 12000.
									if (streamMissingTime == -1)
										streamMissingTime = checkTimeoutLastTimeout;
									else
									{
										checkTimeoutDuration = checkTimeoutLastTimeout - streamMissingTime;
										if (checkTimeoutDuration > streamTimeout)
											checkMissing = true;
									}
					
								}
								else
									streamMissingTime = -1;

								if (checkMissing)
								{
									// The reset happens only if resetMediaCaster agrees; the
									// stream is marked not running and the reset time recorded
									// before forceReset.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(15 * 59, "") + hashCode() + ""+appInstance.getContextStr()+"" + streamName + FileChunk.getChars(61 - -59, "") + streamTimeout + Base64.valueOf("", 57 * 7) + checkTimeoutDuration + FileChunk.getChars(600 / 195, "") + checkReason);
										setStreamRunning(false);
										setStreamTimeoutLastReset(checkTimeoutLastTimeout);
							
										forceReset();
									}
								}
								else if(!isStreamMissing)
									setStreamRunning(true);
							}	
						}						
					}
				}
			}	
			// Reason and time are recorded whenever validateMediaCaster passes, including passes
			// the provider handled.
			setStreamTimeoutReason(checkReason);
			setStreamTimeoutLastTime(checkTimeoutLastTimeout);
		}		
		return false;
	}


    
    /**
     * Given to the provider; a reported disconnect forces a reset only while connected, so an
     * explicit disconnect is not undone.
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
    {
        public void onDisconnect()
        {
            synchronized(lock)
            {
                if (connected)
                	forceReset();
            }
        }
    }
    
    class Reconnector implements Runnable
    {
    	private RTPMediaCaster mediaCaster = null;
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}

		
		public void run()
		{
			int thisReconnectCount = 0;
			synchronized(lock)
			{
				reconnectCount++;
				thisReconnectCount = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 399 / 67)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(39 * 11, "")+thisReconnectCount);

    		try
			{
    			int reconnectAttemptCount = 0;
    			
    			// Timecodes are reset and the stream marked not running once per run, before any
    			// attempt.
    			resetStreamTimecodes();
    			setStreamRunning(false);
    			
    			while (true)
    			{
					long startAttemptTime = System.currentTimeMillis();
					// At least 100 ms, so every attempt begins with a sleep.
					int msToDelay = Math.max(getReconnectDelay(startAttemptTime), 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(21 * 55, "")+msToDelay);
		
					if (msToDelay > 0)
	   	    			Thread.sleep(msToDelay);
					
					synchronized(flagLock)
					{
						// continue goes back to sleep and retries, so no attempt overlaps a
						// watchdog pass.
						if (watchdogRunning)
							continue;
					}
					
					boolean isItemValid = getMediaCasterStreamItem().isValid();
					startAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(startAttemptTime);

					resetStreamTimeout();
					synchronized(lock)
					{
						// Leaving the loop clears reconnecting so a later scheduleReconnect can
						// submit a new run.
						if (mediaCaster == null || !connected || !isItemValid)
						{
							synchronized(flagLock)
							{
								reconnecting = false;
							}
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);
	
						RTPSessionDescriptionData desc = getStreamInfo(streamName, reconnectAttemptCount );
						if (desc.isValid())
							openRTPSession(desc);
	
						reconnectAttemptCount++;
						// Success is judged by openRTPSession having stored a session; on failure
						// listeners are notified and the loop sleeps and tries again with the next
						// attempt number.
						if (session != null)
						{
							setConnectLastSuccess(startAttemptTime);
							synchronized(flagLock)
							{
								reconnecting = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
							warnOnInvalidPorts = true;
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
						}
					}
    			}
			}
    		catch(Exception e)
    		{
    			// An exception ends this run without clearing reconnecting.
    			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.valueOf("", 89 + 73) + e.toString());
    			e.printStackTrace();
    		}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 78 - 51)+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.valueOf("", 5 + 37)+thisReconnectCount);

    	}
    }

    public int getRTPRequestTransportMode()
    {
    	return transportMode;
    }
    
    public void setRTPRequestTransportMode(int transportMode)
    {
    	this.transportMode = transportMode;
    }
        
}
