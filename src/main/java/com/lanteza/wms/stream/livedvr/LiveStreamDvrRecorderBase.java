/*
 * Abstract base for a recorder that feeds a live stream into a DVR stream manager. init merges the
 * item's and the application instance's DVR properties, reads timeouts and limits from them, and
 * may start recording through the manager found among the instance's configured packetizers.
 * Packet, start and reset calls are queued as events and drained on the virtual host's handler
 * thread pool by run, which hands each event to the subclass's internal handler. Idle callbacks
 * check whether the stream has stopped updating and, if so, remove the recorder from the stream
 * map.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable {

	/**
	 * Event type codes dispatched by run to internalHandlePacket, internalStartStream and
	 * internalResetStream.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> CLASS = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	
	protected IApplicationInstance appInstance = null;
	
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	/**
	 * -1 means touch has not been called yet, which makes checkTimeout apply the startup timeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set on the first timeout check rather than in init, so the startup window counts from that
	 * first idle check.
	 */
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the timeout getters and setters.
	 */
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Pending events, guarded by runnerLock together with isRunning, which is true while a drain
	 * pass is scheduled or running.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	
	protected IDvrStreamManager dvrManager;
	/**
	 * Serializes the search for a DVR manager in createDvrManager.
	 */
	protected Object lock = new Object();
	
	/**
	 * Licence check: derives a string from two entries of MediaStreamBase.sinfo and requires it to
	 * contain two values built from further entries; any exception inside is rethrown as
	 * LicensingException, so construction fails unless both checks pass.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException {
		try {
			String p = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			String s = RTMPRequestAdapter.fS(bi.toByteArray(), p);
			if(s.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.valueOf("", -24 - 57))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(s.indexOf("" + ((String)MediaStreamBase.sinfo.get(FileChunk.getChars(521 / 88, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
	}

	@SuppressWarnings("unchecked")
	public void init(String streamNameArg, String recorderNameArg, IApplicationInstance appInstanceArg, DvrRecorderItem dvrRecorderItemArg) {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		
		streamName = streamNameArg;
		// A name set earlier through setRecordingName is kept; otherwise the recording uses the
		// stream's own name.
		if (recordingStreamName == null)
			recordingStreamName = streamNameArg;
		recorderName = recorderNameArg;
		appInstance = appInstanceArg;
		dvrRecorderItem = dvrRecorderItemArg;
		
		this.validateDvrConfig();
		
		// The application instance's DVR properties are applied second, so their values win over
		// the item's for the same key.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(FileChunk.getChars(49 * 47, ""), FileChunk.getChars(-40 + 123, ""), getContextStr(), properties));

		// The current field values serve as defaults when a property is absent, for example 300000
		// for streamTimeout and 60000 for streamStartupTimeout.
		streamTimeout = properties.getPropertyInt(FileChunk.getChars(109 - 24, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.getChars(88 + 12, ""), streamStartupTimeout);

		checkTimeoutInterval = properties.getPropertyInt(FileChunk.getChars(766 / 220, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.valueOf("", 602 / 194), maxEventsPerRun);

		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.valueOf("", -17 - 22), shouldStartRecordingOnStartup);

		if (shouldStartRecordingOnStartup()) {
			startRecording();
		}
		
		// Registration makes the idle workers call onIdle, which drives timeout checks; shutdown
		// unregisters.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Searches for a manager on every call; if none is found, logs a warning and returns null, but
	 * a manager found by an earlier call stays in dvrManager and is started.
	 */
	public IDvrStreamManager startRecording() {
		
		createDvrManager();
		if (dvrManager != null)
			dvrManager.startRecording();
		else
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.valueOf("", 409 / 62), FileChunk.getChars(717 / 127, ""), getContextStr()));
			
		return dvrManager;
	}
	
	/**
	 * Only logs errors for an empty store name, a store name missing from the virtual host's store
	 * list, or an empty storage directory; init continues in every case.
	 */
	private final void validateDvrConfig() {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
		DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();

		String storeName = dvrContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(FileChunk.getChars(541 / 90, ""), Base64.valueOf("", 22 - 18), getContextStr()));
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(Base64.valueOf("", 27 - 21), FileChunk.getChars(43 * 13, ""), getContextStr(), storeName));
		
		if (StringUtils.isEmpty(dvrContext.getStorageDir()))
			logger.error(String.format(Base64.valueOf("", 17 * 29), Base64.valueOf("", -2 - 49), getContextStr()));
				
	}
	
	/**
	 * Splits the instance's packetizer list, trims each entry and drops empty ones; a null list
	 * gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> mp4PacketizerNames = new ArrayList<String>();
		
		String liveStreamPacketizerList = appInstance.getLiveStreamPacketizerList();
		if (liveStreamPacketizerList != null)
		{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "");
			
			String[] packetizerArray = liveStreamPacketizerList.split(FileChunk.getChars(-31 - -19, ""));
			for(int i=0;i<packetizerArray.length;i++)
			{
				String packetizerName = packetizerArray[i].trim();
				if (packetizerName.length()>0)
					mp4PacketizerNames.add(packetizerName);
			}
		}
		
		return mp4PacketizerNames;
	}

	/**
	 * Does nothing when the instance, stream name or recording name is missing. Otherwise every
	 * configured packetizer that has a definition and implements IDvrStreamManager is assigned in
	 * turn, so the last match wins: with a list "a, b" where both qualify, b becomes the manager.
	 * An exception stops the search but keeps any manager already assigned.
	 */
	protected void createDvrManager() {
		
		if (appInstance != null && streamName != null && recordingStreamName != null) {
						
			synchronized (lock) {
				try {

					MediaStreamMap streams = appInstance.getStreams();
					LiveStreamPacketizerList defs = appInstance.getVHost().getLiveStreamPacketizerList();
				
					ArrayList<String> mp4PacketizerNames = getPacketizerNames();
					for (String mp4PacketizerName : mp4PacketizerNames) {
	
						// skip packetizers that have no definition
						if (defs.getLiveStreamPacketizerDef(mp4PacketizerName) == null)
							continue;
						
						IDvrStreamManager mgr = null;
						// Looks up the packetizer by the recording name, not the stream name, so a
						// recorder can write under a different name than the stream it reads.
						ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, mp4PacketizerName, true);
						if (packetizer instanceof IDvrStreamManager)
							mgr = (IDvrStreamManager)packetizer;
						if (mgr == null)
							continue;
						this.dvrManager = mgr;
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(Base64.valueOf("", 109 - 108),  e);
				}
			}
			
			if (this.dvrManager == null) {				
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.valueOf("", 576 / 133), FileChunk.getChars(84 - 1, ""), getContextStr()));
			}
		}
	}	

	/**
	 * Drains queued events one at a time. runCount is checked only after an event runs, so with
	 * maxEventsPerRun at 20 a pass handles up to 21 events, then releases the thread and
	 * reschedules itself to let other tasks in the pool run.
	 */
	public void run() {
		
		boolean requeue = false;
		int runCount = 0;
		
		DvrRecorderEventHolder currentEvent = null;

		while(true) {
			
			// run the current event
			if (currentEvent != null) {
				// An unknown type is skipped but still counted toward runCount.
				switch(currentEvent.type) {
					case EVENT_PACKET: internalHandlePacket(currentEvent.stream, currentEvent.packet);
						break;
					case EVENT_STARTSTREAM: internalStartStream(currentEvent.stream);
						break;
					case EVENT_RESETSTREAM: internalResetStream(currentEvent.stream);
						break;
				}
				runCount++;
			}
			
			synchronized(runnerLock) {
				if (runCount > maxEventsPerRun) {
					isRunning = false;
					requeue = true;
					break;
				}	
				else if (events.size() > 0) {
					currentEvent = events.remove(0);
				}
				else {
					isRunning = false;
					break;
				}
			}
		}
		
		if (requeue) {
			// addRecorderEvent may already have scheduled a new pass after isRunning was cleared,
			// so the flag is checked again to avoid two passes draining concurrently.
			synchronized(runnerLock) {	
				if (!isRunning) {
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
		
	}
		
	/**
	 * Appends under runnerLock and starts a pass only if none is scheduled, so at most one pass
	 * drains the queue and events are handled in arrival order.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event) {
		synchronized(runnerLock) {	
			events.add(event);
			if (!isRunning) {
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket) {
		// Stamps the wall-clock arrival time with the packet, so the time reflects when it arrived
		// rather than when the pool handles it.
		DvrAMFPacket packet = new DvrAMFPacket(amfPacket, System.currentTimeMillis());
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, packet));
	}
	
	public IMediaStream getStream() {
		return stream;
	}
	
	public void startStream(IMediaStream stream) {
		// The field changes at once on the caller's thread, while the queued event carries its own
		// stream reference for when it runs.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream) {
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	public LicenseHolder getLicenseHolder() {
		return null;
	}

	abstract public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	abstract public void internalStartStream(IMediaStream stream);
	abstract public void internalResetStream(IMediaStream stream);

	/**
	 * Joins application name, instance name, stream name and, only when different, the recording
	 * name. If recordingStreamName is null the equals call throws and the text built so far is
	 * returned.
	 */
	public String getContextStr() {
		String ret = "";
		try {
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			ret += ""+streamName;
			if (!recordingStreamName.equals(streamName))
				ret += ""+recordingStreamName;
		} catch (Exception e) {
		}
		return ret;
	}

	public IDvrStreamManager getDvrManager() {
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * Rate-limits checks: the first call always checks, later calls only after
	 * checkTimeoutInterval has passed. With 250 and a last check at 1000, a call at 1200 is
	 * skipped and one at 1250 checks.
	 */
	public void onIdle(long now) {
		if (lastCheckTime == -1 || (now - lastCheckTime >= checkTimeoutInterval)) {
			lastCheckTime = now;
			checkTimeout(now);
		}
	}

	/**
	 * Clears isActive under timeoutLock, stops the manager's recording and stops idle callbacks.
	 */
	public void shutdown() {
		synchronized(timeoutLock) {
			this.isActive = false;
		}
		if (dvrManager != null)
			dvrManager.stopRecording();
		if (appInstance!=null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive() {
		synchronized(timeoutLock) {
			return isActive;
		}
	}
	
	public void touch(long updateTime) {
		synchronized(timeoutLock) {
			lastStreamUpdate = updateTime;
		}
	}
	
	/**
	 * Before any touch, the first check records a start time and a later check shuts down once
	 * more than streamStartupTimeout has passed: with 60000 and a first check at 0, a check at
	 * 60001 triggers. After a touch, it triggers once more than streamTimeout has passed since the
	 * last update. The decision is made under the lock; removal happens outside it.
	 */
	protected void checkTimeout(long now) {
		boolean shutdown = false;
		
		synchronized(timeoutLock) {
			if (lastStreamUpdate == -1) {
				if (lastStreamStartTime == -1) {
					lastStreamStartTime = now;
				}
				else {
					if (now - lastStreamStartTime > streamStartupTimeout) {
						shutdown = true;
					}
				}
			}
			else if (now - lastStreamUpdate > streamTimeout) {
				shutdown = true;
			}
		}
		
		if (shutdown) {
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.getChars(-3 - 33, ""), Base64.valueOf("", 22 - -28), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout() {
		synchronized(timeoutLock) {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int v) {
		synchronized(timeoutLock) {
			streamTimeout = v;
		}
	}
	
	public int getStreamStartupTimeout() {
		synchronized(timeoutLock) {
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int v) {
		synchronized(timeoutLock) {
			streamStartupTimeout = v;
		}
	}
	
	public int getDvrRecorderId() {
		return id;
	}
	
	public void setDvrRecorderId(int v) {
		id = v;
	}
	
	public boolean canRecordAudio() {
		return canRecordAudio;
	}
	
	public void setRecordAudio(boolean v) {
		canRecordAudio=v;
	}
	
	public boolean canRecordVideo() {
		return canRecordVideo;
	}

	public void setRecordVideo(boolean v) {
		canRecordVideo=v;
	}
	
	public boolean canRecordData() {
		return canRecordData;
	}

	public void setRecordData(boolean v) {
		canRecordData=v;
	}

	public boolean shouldStartRecordingOnStartup() {
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean v) {
		shouldStartRecordingOnStartup=v;
	}
	
	public void setRecordingName(String name) {
		this.recordingStreamName = name;
	}

	public String getRecordingName() {
		return this.recordingStreamName;
	}
	
	/**
	 * False when no manager has been found yet.
	 */
	public boolean isRecording() {
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused() {
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	/**
	 * True only when a manager exists and its call returns a store; pauseRecording and
	 * resumeRecording follow the same rule.
	 */
	public boolean stopRecording() {
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store = dvrManager.stopRecording();
		return store != null;
	}

	public boolean pauseRecording() {
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store = dvrManager.pauseRecording();
		return store != null;
	}

	public boolean resumeRecording() {
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store = dvrManager.resumeRecording();
		return store != null;
	}
	
	
	/**
	 * One queued unit of work; packet is null for start and reset events.
	 */
	class DvrRecorderEventHolder {
		
		int type = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;

		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet) {
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int type, IMediaStream stream) {
			this.type = type;
			this.stream = stream;
		}
	}


}
