/*
 * Runs packet, start and reset events for one live stream one at a time on a pooled handler
 * thread, and removes the packetizer when the stream stops updating. handlePacket, startStream and
 * resetStream wrap their arguments in a holder and queue it under runnerLock. The first event
 * queued while no runner is active posts this object to the vhost handler pool, and run drains the
 * queue into the subclass's internal hooks. Timeouts run on a separate path: init registers with
 * the vhost idle workers, onIdle throttles calls to checkTimeout, and touch records the last
 * activity under timeoutLock.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable {

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;

	protected IApplicationInstance appInstance = null;

	// timeout properties
	protected int streamTimeout = 12000;
	/**
	 * Defaults to twice the initial stream timeout, 12000 << 1 = 24000 ms; it is computed once, so
	 * later changes to streamTimeout do not move it.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = 20;
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeouts, so idle-thread
	 * checks and touch calls see consistent values.
	 */
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * FIFO queue read and written only while holding runnerLock; isRunning stays true from the
	 * moment a run is posted until run finds this list empty.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = -1;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	protected int maxEventCount = 10000;

	/**
	 * Counts consecutive rejected events; the next accepted event resets it to zero, and it limits
	 * the overflow warning to one per 250 rejections.
	 */
	protected int maxEventCountErrors = 0;

	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;

	protected boolean inProcessEvent = false;
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	public static final int MAXEVENTSPERRUN = 20;
	
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	public LiveStreamPacketizerBase() {

	}
	
	/**
	 * packet is left null for start and reset events, which carry only the stream.
	 */
	class PacketizerEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
				
		public PacketizerEventHolder(int type,IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
		
		public PacketizerEventHolder(int type,IMediaStream stream,AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
	}
	
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem) {
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		isRepeater = liveStreamPacketizerItem.isRepeater();

		// The application-level properties are merged second, so for a key present in both, the
		// application value overwrites the item value.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each lookup falls back to the field's current value when the property is absent, so the
		// defaults above hold unless overridden.
		streamTimeout = properties.getPropertyInt(Base64.valueOf("",57+79), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.valueOf("",31-16), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.valueOf("",940/221), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.getChars(9*41,""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.valueOf("",914/218), maxEventCount);

		// Registration is what makes onIdle run at all; shutdown removes it.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	

	/**
	 * The loop starts with no event, so each pass first handles the event taken on the previous
	 * pass, then takes the next one. When the queue empties, isRunning is cleared under the same
	 * lock that saw it empty, so any event added afterwards posts a fresh run.
	 */
	public void run()
	{
		boolean snooze = false;
		int eventCount = 0;
		
		PacketizerEventHolder event = null;
		
		while(true)
		{			
			if (event != null) {
				
				inProcessEvent = true;
				eventProcessCount++;
				
				try {
					
					switch(event.type)
					{
						case EVENT_PACKET:
							internalHandlePacket(event.stream,event.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(event.stream);
							break;
					}
				}
				catch(Exception e) {
					// A failing hook is only logged and the loop goes on to the next event, so one
					// bad packet does not stall the queue or leave isRunning stuck true.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.valueOf("",54 - -2)+e.toString());
				}

				inProcessEvent = false;
				
				eventCount++;
				
			}	
		
			long now = System.currentTimeMillis();

			synchronized(runnerLock) {
				if (events.size() > 0)
				{
					// yield the thread and re-post once too many events were handled in this run
					if (eventCount > maxEventsPerRun)
					{
						// isRunning is left true while this object is re-posted to the pool, so
						// producers do not post a second concurrent runner. With the default of
						// 20, the yield happens after the 21st handled event.
						snooze = true;
						break;
					}
					
					lastEventProcessTC = now;	
						
					event = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		if (snooze)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}
	
	/**
	 * With maxEventCount 10000, a queue of 10000 still accepts an event and a queue of 10001
	 * rejects it, so up to 10001 events can be waiting. A value of 0 or less disables the limit. A
	 * rejected event still posts a runner if none is active, and the pool call is made after the
	 * lock is released.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder newEvent)
	{
		boolean tooMany = false;
		boolean postThread = false;
		
		int size = 0;
		
		synchronized(runnerLock) {
			
			size = events.size();
			
			if (maxEventCount > 0 && size > maxEventCount) {
				tooMany = true;
			}
			else {
				events.add(newEvent);
				maxEventCountErrors = 0;
			}
			
			if (!isRunning)
			{
				isRunning = true;
				postThread = true;
			}
		}

		if (postThread) {
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
		
		if (tooMany) {
			// Warns on the 1st, 251st, 501st and later rejections, when the count is 0, 250, 500,
			// and so on.
			if ((maxEventCountErrors % 250) == 0) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(Base64.valueOf("",39-0x30)+maxEventCountErrors+Base64.valueOf("",570/104)+size+FileChunk.getChars(1107/170,"")+lastEventProcessTC+Base64.valueOf("",25*55)+eventProcessCount+FileChunk.getChars(17*19,"")+inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}
	
	public void handlePacket(IMediaStream stream,AMFPacket amfPacket) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET,stream,amfPacket));
	}
	
	/**
	 * Atomically stores the new stream and returns the previous one, which is null on the first
	 * call.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream) {
		return startStream.getAndSet(stream);
	}
	
	public void startStream(IMediaStream stream) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM,stream));
	}
	
	public void resetStream(IMediaStream stream) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM,stream));
	}
	
	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}

	public String getContextStr() {
		// The fallback to an empty string applies only when appInstance is null; otherwise the
		// three names are joined with no separator.
		String ret = streamName != null ? streamName : "";
		if (appInstance != null)
			ret = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return ret;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * The first call always checks. Later calls check only after checkTimeoutInterval ms: with 250
	 * and a last check at 1000, a call at 1200 is skipped and one at 1250 checks.
	 */
	public void onIdle(long timestamp) {
		boolean doCheck = false;

		if (lastCheckTime == -1)
			doCheck = true;
		else if (timestamp - lastCheckTime >= checkTimeoutInterval)
			doCheck = true;

		if (doCheck) {
			lastCheckTime = timestamp;
			checkTimeout(timestamp);
		}
	}

	/**
	 * isActive is cleared and idle callbacks stop. Events already queued are not discarded here.
	 */
	public void shutdown() {
		synchronized (timeoutLock) {
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive() {
		synchronized (timeoutLock) {
			return isActive;
		}
	}

	public void touch(long timestamp) {
		synchronized (timeoutLock) {
			lastStreamUpdate = timestamp;
		}
	}

	/**
	 * Until the first touch, the first check records a start time, and removal follows once more
	 * than streamStartupTimeout has passed; from 0 with 24000, that happens at 24001. After a
	 * touch at 5000 with 12000, removal comes at 17001. The removal call is made outside
	 * timeoutLock.
	 */
	protected void checkTimeout(long timestamp) {
		boolean doRestart = false;

		// don't time out repeaters
		if (isRepeater)
			return;

		// do not process timeouts for edge repeaters
		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock) {
			if (lastStreamUpdate == -1) {
				if (lastStreamStartTime == -1) {
					lastStreamStartTime = timestamp;
				}
				else {
					if (timestamp - lastStreamStartTime > streamStartupTimeout) {
						doRestart = true;
					}
				}
			}
			else {
				if (timestamp - lastStreamUpdate > streamTimeout) {
					doRestart = true;
				}
			}
		}

		if (doRestart) {
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public int getStreamTimeout() {
		synchronized (timeoutLock) {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int value) {
		synchronized (timeoutLock) {
			streamTimeout = value;
		}
	}

	public int getStreamStartupTimeout() {
		synchronized (timeoutLock) {
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int value) {
		synchronized (timeoutLock) {
			streamStartupTimeout = value;
		}
	}
	
	/**
	 * Default is a no-op that adds nothing to result; repeater-capable subclasses can override it.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> result,long sequenceNumber) {
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> result,long sequenceNumber) {
	}
	
	/**
	 * -1 is returned by default to mean no repeater sequence is available.
	 */
	public long getRepeaterLastSeqence() {
		return -1;
	}
	
	public int getLiveStreamPacketizerId() {
		return id;
	}

	public void setLiveStreamPacketizerId(int id) {
		this.id=id;
	}

	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge) {
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio) {
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo) {
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData() {
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData) {
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

}
