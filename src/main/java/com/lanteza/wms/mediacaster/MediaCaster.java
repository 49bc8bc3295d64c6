/*
 * Abstract base that holds the state shared by media caster implementations: the owning
 * application instance, the source stream, the definition and its merged properties, connect
 * timestamps, stream-timeout bookkeeping and an ordered list of I/O sessions. init must run first,
 * because it sets the definition and application instance that getIdleTimeout, setStream and
 * setStreamRunning depend on. The session list is guarded by `lock`, and its last element is
 * treated as the current session. The running flag has its own lock, and each real change is
 * reported to the application instance. The validate and reset hooks defer to the application's
 * validator and return true when none is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static and shared by every caster. When true, adding, removing or checking a session logs
	 * the whole session list.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.valueOf("", 756 / 127);
	protected IMediaStream stream = null;
	
	protected String streamExt = Base64.valueOf("", 27 * 39);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties(); 
	
	/**
	 * A value of -1 means "not yet recorded". getReconnectDelay treats a negative
	 * connectLastAttempt as no earlier attempt and so asks for no delay.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	
	protected int streamTimeout = 0;
	/**
	 * streamMissingTime and streamLastSeq are cleared together to -1 by resetStreamTimeout, under
	 * `lock`.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning  = false;
	/**
	 * This is kept apart from `lock`, so running-state changes never wait on session-list access.
	 * getStreamIsRunningLock exposes it so callers can synchronize on the same monitor.
	 */
	protected Object streamIsRunningLock = new Object();
	
	/**
	 * Sessions are kept in insertion order. The newest one, the last element, is what
	 * isCurrentSession compares against and what getLastSession returns. Every access is
	 * synchronized on `lock`.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();

	/**
	 * Minimum gap between connect attempts. Its units are those of the time values passed to
	 * getReconnectDelay. The default of 3000 can be overridden by a property read in init.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;
	
	public MediaCaster() 
	{
		super();
	}
	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	public String getSessionListDebug()
	{
		String sessionListDebug = "";
		// Each session adds its list index, a separator and its hash code, followed by a space.
		// addSession, removeSession and isCurrentSession call this while already holding `lock`,
		// which works because Java monitors are reentrant.
		synchronized (lock) 
		{
			int index = 0;
			for(IoSession session : sessions)
			{
				sessionListDebug = sessionListDebug+""+index+FileChunk.getChars(25 + 59, "")+session.hashCode()+" "; 
				index++;
			}
		}
		
		return sessionListDebug+"";
	}

	
	public boolean isCurrentSession(IoSession session)
	{
		boolean isCurrentSession = false;
		synchronized (lock) 
		{
			if(sessions.size() > 0)
			{
				// This compares identity, not equals. It is true only when the given object is the
				// newest session added, so it returns false for an earlier session that is still
				// in the list.
				isCurrentSession = sessions.get(sessions.size()-1) == session;
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(-44 - 61, "")+session.hashCode()+""+getSessionListDebug());
			}
		}
		
		return isCurrentSession;
	}
	
	public IoSession getLastSession()
	{
		IoSession lastSession = null;
		synchronized (lock) 
		{
			if(sessions.size() > 0)
			{
				lastSession = sessions.get(sessions.size()-1);
			}
		}
		
		return lastSession;
	}
	
	public void addSession(IoSession session)
	{
		synchronized (lock) 
		{
			sessions.add(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(33 - 10, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	public void removeSession(IoSession session)
	{
		synchronized (lock) 
		{
			// List.remove uses equals and drops only the first match. Removing a session that is
			// not in the list leaves the list unchanged.
			sessions.remove(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.valueOf("", 19 * 13)+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		// The definition's properties are copied first and the application-level caster properties
		// second, so when both set the same key, the application value is applied last.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		
		// The lookup uses the merged properties and falls back to the current value (3000 unless
		// changed) when the key is absent.
		reconnectWaitTime = properties.getPropertyInt(Base64.valueOf("", 63 + 93),reconnectWaitTime);
	}
	
	protected void setStreamRunning(boolean streamRunning)
	{
		// The flag is compared and set inside the lock, but the callback runs after the lock is
		// released. Only a real transition notifies, so calling setStreamRunning(true) twice sends
		// a single start notification.
		boolean notify = false;
		synchronized (streamIsRunningLock) 
		{
			if(streamIsRunning != streamRunning)
			{
				streamIsRunning = streamRunning;	
				notify = true;
			}
		}
		
		if(notify && appInstance != null)
		{
			// appInstance must be an ApplicationInstance, because the cast throws
			// ClassCastException for any other IApplicationInstance.
			if(streamRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public IVHost getVHost()
	{
		if(appInstance != null)
			return appInstance.getVHost();
		
		return null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		// appInstance must already be set and be an ApplicationInstance, since the source-stream
		// notification is sent without a null check.
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	public int getIdleTimeout()
	{
		// This reads the definition's connection timeout, so it needs mediaCasterDef to be set
		// (normally by init).
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	
	public void forceReset()
	{
		// In this base class a forced reset only logs a warning and changes no state.
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.valueOf("", -34 - 13));
	}
	
	public boolean doWatchdog()
	{
		// The base class reports that its watchdog did nothing.
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		boolean isSession = false;
		synchronized(lock)
		{
			isSession = sessions.size() > 0;
		}
		return isSession;
	}

	public boolean isStream()
	{
		return stream != null;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		// Unlike setStreamRunning, this writes the flag without taking streamIsRunningLock and
		// without notifying the application instance.
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much longer to wait before reconnecting. With reconnectWaitTime 3000 and
	 * connectLastAttempt 10000, a time of 11000 gives a delay of 1000 and returns 2000. A time of
	 * 14000 gives 4000, which is not below the wait, so it returns 0. It also returns 0 when no
	 * attempt was recorded or when the elapsed time is zero or negative.
	 */
	protected int getReconnectDelay(long time)
	{
		int targetReconnectTime = 0;
		
		if(connectLastAttempt >= 0)
		{
			long delay = time - connectLastAttempt;
			if (delay > 0 && delay < reconnectWaitTime) 
			{
				targetReconnectTime = (int)(reconnectWaitTime - delay);
			}	
		}
		
		return targetReconnectTime;
	}
	
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}
	
	public void setMediaCasterType(int type)
	{
		mediaCasterType = type;
	}

	protected boolean validateMediaCaster()
	{
		// The result defaults to true, so a caster counts as valid when there is no application
		// instance or no validator.
		boolean validate = true;
		IMediaCasterValidateMediaCaster mediaCasterValidateMediaCaster = null;
		if(appInstance != null)
		{
			mediaCasterValidateMediaCaster = appInstance.getMediaCasterValidator();
			if(mediaCasterValidateMediaCaster != null)
			{
				validate = mediaCasterValidateMediaCaster.onValidateMediaCaster(appInstance, this);
			}
		}
		
		return validate;
	}

	protected boolean resetMediaCaster()
	{
		// The same pattern as validateMediaCaster, but it asks the validator's reset hook. It
		// returns true when no validator exists.
		boolean validate = true;
		IMediaCasterValidateMediaCaster mediaCasterValidateMediaCaster = null;
		if(appInstance != null)
		{
			mediaCasterValidateMediaCaster = appInstance.getMediaCasterValidator();
			if(mediaCasterValidateMediaCaster != null)
			{
				validate = mediaCasterValidateMediaCaster.onResetMediaCaster(appInstance, this);
			}
		}
		
		return validate;
	}
	

}
