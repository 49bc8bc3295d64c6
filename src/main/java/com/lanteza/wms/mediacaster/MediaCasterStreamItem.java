/*
 * Tracks one media-cast stream. It creates the media caster lazily when a player registers or the
 * stream is acquired, keeps the attached players and a count of outstanding acquires, and records
 * the last activity time. doWatchdog uses those three to shut the caster down once nothing holds
 * it for longer than the configured keep-alive. Shared mutable state is guarded by one lock object
 * that callers can also obtain. init must run before any call that creates the caster, because
 * creation reads the caster definition and the stream map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.valueOf("", 28 - -6);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;

	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized (lock)
		{
			return valid;
		}
	}
	
	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;			
		}
	}
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		return;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		synchronized (lock)
		{
			return mediaCaster;
		}
	}
	
	/**
	 * Creates the caster at most once: the null check and assignment share the lock, so concurrent
	 * callers all get the same instance. With autoCreate false it only returns the current caster,
	 * which may be null.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean autoCreate)
	{
		IMediaCaster mediaCaster = null;

		synchronized (lock)
		{
			if (this.mediaCaster == null && autoCreate)
			{
				// create media caster instance if needed
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance();
				// The application instance is notified while the lock is still held.
				appInstance.notifyMediaCasterCreate(this.mediaCaster);
			}
			
			mediaCaster = this.mediaCaster;
		}
		
		return mediaCaster;
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = this.getOrCreateMediaCaster(true);
		if(mediaCaster == null)
			return;

		synchronized (lock)
		{
			// A player registered twice is kept once in the list, but the caster still receives
			// registerPlayer each time.
			if (!players.contains(player))
				players.add(player);
		}

		// hand the player to the media caster
		mediaCaster.registerPlayer(player);
		
		ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance(); 
		appInstance.notifyMediaCasterRegisterPlayer(mediaCaster, player);
    }

    public void unregisterPlayer(IMediaStreamPlay player)
    {
		IMediaCaster mediaCaster = this.getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return;

		synchronized (lock)
		{
			if (players.contains(player))
				players.remove(player);
			// Unregistering counts as activity and starts the keep-alive countdown used by
			// doWatchdog.
			lastActivityTime = System.currentTimeMillis();
		}

		// remove the player from the media caster
		mediaCaster.unregisterPlayer(player);
		
		ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance(); 
		appInstance.notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
    }
    
    public boolean doWatchdog()
    {
		IMediaCaster mediaCaster = this.getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return false;

    	boolean shouldShutdown = false;
    	long curTime = System.currentTimeMillis();
    	int keepAliveTime = mediaCasterItem.getKeepAliveTime();
    	
    	synchronized (lock)
		{
    		// no locks, no players and the keep-alive time has passed since the last activity
    		if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0 && (lastActivityTime > 0 && (curTime - lastActivityTime) > keepAliveTime))
    		{
    			shouldShutdown = true;
    			// Set inside the same lock as the check, so other threads see the item as invalid
    			// before shutdown runs.
    			valid = false;
    		}
		}
    	
    	if (shouldShutdown)
    	{
    		shutdown(false);
    	}
    	else
    	{
    		// When not idle, the caster's own watchdog decides, and its answer is returned to the
    		// caller.
    		shouldShutdown = mediaCaster.doWatchdog();
    	}
    	
    	return shouldShutdown;
    }

    public void reset()
    {
		IMediaCaster mediaCaster = this.getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return;

		mediaCaster.forceReset();
    }
    
    public void shutdown(boolean force)
    {
		IMediaCaster mediaCaster = this.getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return;

		synchronized (lock)
		{
			// The list is invalidated and emptied before the caster shuts down; players are
			// dropped from it without unregister calls.
			valid = false;
			players.clear();
		}

		// Exceptions from the caster shutdown and from the destroy notification are caught
		// separately, so a failure in the first does not skip the second.
		try
		{
			mediaCaster.shutdown(force);
		}
		catch (Exception e)
		{}
		
		try
		{
			ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance();
			appInstance.notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e)
		{}
    	
    	return;
    }
    
    public int getPlayerCount()
    {
    	synchronized (lock)
		{
    		return players.size();
		}
    }
    
    public int getLockCount()
    {
    	synchronized (lock)
		{
    		return lockCount;
		}
    }
    
	/**
	 * Refreshes the activity time and makes sure the caster exists without touching lockCount, so
	 * the item can still become idle once players leave.
	 */
	public void acquireAndRelease()
	{
    	synchronized (lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}
		
		getOrCreateMediaCaster(true);
	}
    
	/**
	 * Each acquire is meant to be paired with release; while lockCount is nonzero the idle rule in
	 * doWatchdog cannot fire.
	 */
	public void acquire()
	{
    	synchronized (lock)
		{
			lockCount++;
		}
		
		getOrCreateMediaCaster(true);
	}
    
	public void release()
    {
    	synchronized (lock)
		{
    		// Release also stamps the activity time, so the keep-alive period counts from the last
    		// release.
    		lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
    }

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}
	
	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
