/*
 * Holds per-application settings for this streaming context and a registry of VOD action
 * listeners. init copies each setting from the application's properties, keeping the field's
 * current value whenever a key is absent. The notifyVODListener* methods fan one event out to
 * every registered listener. Dispatch works on a copy of the listener set taken under its lock, so
 * listeners can be added or removed while an event is delivered. Two values, the codec string
 * format id and the floating-point duration flag, come from explicit overrides when configured and
 * otherwise from extXVersion.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Field values are only the built-in defaults until init runs; after that the getters reflect
 * configuration, and the setters can still change any value.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Only the ordering of these levels matters: getCodecStringFormatId and
	 * isFloatingPointDurations compare extXVersion against them with >=.
	 */
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;
	
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	/**
	 * Fallback bitrates kept when the matching properties are absent; init passes each current
	 * value as the default to getPropertyInt.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	private String playlistHostDomain = null;
	/**
	 * These string defaults are computed once at construction; init replaces each one only through
	 * getPropertyStr, with the current value as fallback.
	 */
	private String playlistHostProtocol = FileChunk.getChars(21 * 23, "");
	private String cacheControlPlaylist = FileChunk.getChars(7 * 7, "");
	private String cacheControlEncKey = FileChunk.getChars(671 / 106, "");		
	private String cacheControlMediaChunk = Base64.valueOf("", 1550 / 253);
	private String chunklistName = Base64.valueOf("", 77 - 52);
	
	private boolean enableOnEncKey = false;
	
	// 0 = derive from extXVersion, 1 = forced on, -1 = forced off
	private int floatingPointDurationsOverride = 0;
	// 0 = derive from extXVersion, otherwise the configured format id
	private int codecStringFormatOverride = 0;
	
	/**
	 * Shared between listener registration and dispatch; every access synchronizes on the set
	 * itself, and being a HashSet it holds each listener at most once.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifies = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	/**
	 * super.init must run first so that getProperties returns this application's configured
	 * properties; each later read then falls back to the field's current value.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem properties)
	{
		super.init(appInstance, properties);
		WMSProperties props = getProperties();
		defaultVideoBitrate = props.getPropertyInt(FileChunk.getChars(101 - 38, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.getChars(614 / 97, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.getChars(-58 - 42, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(Base64.valueOf("", 43 * 11), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(Base64.valueOf("", 45 * 37), bitrateAdjustmentFactor);
		
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.valueOf("", -10 + 21), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(FileChunk.getChars(202 / 41, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.getChars(99 - 67, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.valueOf("", 73 - 60), relativePlaylistPlaylists);
		enableOnEncKey = props.getPropertyBoolean(Base64.valueOf("", 45 * 57), enableOnEncKey);

		enableDataEvents = props.getPropertyBoolean(FileChunk.getChars(-42 - 37, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.valueOf("", 17 - 60), onChunkStartResetCounter);
		
		calculateCodecs = props.getPropertyBoolean(Base64.valueOf("", -66 - -60), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(FileChunk.getChars(-25 - -13, ""), calculateResolution);

		playlistHostDomain = props.getPropertyStr(Base64.valueOf("", -4 + 15), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.getChars(29 * 27, ""), playlistHostProtocol);
	
		cacheControlPlaylist = props.getPropertyStr(Base64.valueOf("", 8 - 41),cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(FileChunk.getChars(474 / 74, ""),cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(Base64.valueOf("", 207 / 52),cacheControlMediaChunk);
		
		chunklistName = props.getPropertyStr(FileChunk.getChars(1172 / 234, ""),chunklistName);
		
		extXVersion = props.getPropertyInt(FileChunk.getChars(25 - 6, ""), extXVersion);

		// Recomputed from the two flags on every init, overwriting any earlier
		// setCalculatePlaylistBitrates call; for example, video false and audio true gives true,
		// and only both false gives false.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		
		// containsKey separates an absent key, which leaves the override at 0 so the value derives
		// from extXVersion, from an explicit setting: true becomes 1 and false becomes -1.
		if (props.containsKey(FileChunk.getChars(377 / 71, "")))
		{
			floatingPointDurationsOverride = props.getPropertyBoolean(FileChunk.getChars(27 * 61, ""), false) ? 1 : -1; 
		}
		// When the key is present, the configured int is stored, with 1 as fallback; a configured
		// 0 leaves the override at 0, so the format id is still derived.
		if (props.containsKey(Base64.valueOf("", 813 / 202)))
		{
			codecStringFormatOverride = props.getPropertyInt(Base64.valueOf("", -64 - 56), 1);
		}
	}

	/**
	 * Adding a listener that is already registered has no effect because the backing set rejects
	 * duplicates.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionNotifies)
		{
			vodActionNotifies.add(listener);
		}		
	}

	/**
	 * Returns true only if the listener was registered; the removal takes effect for snapshots
	 * taken afterwards, not for a dispatch already iterating an older copy.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionNotifies)
		{
			return vodActionNotifies.remove(listener);
		}		
	}
	
	/**
	 * Copies the set under its lock so that callbacks run outside the lock; a listener that
	 * registers or unregisters during dispatch then neither blocks nor disturbs the loop. Returns
	 * null rather than an empty list when nobody is registered, and every caller checks for null
	 * before iterating.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> getVODActionNotifySnapshot()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = null;
		synchronized(vodActionNotifies)
		{
			if (vodActionNotifies.size()>0)
				twNotifies = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionNotifies);
		}
		return twNotifies;
	}
	
	/**
	 * Each listener is called in the set's iteration order, which a HashSet leaves unspecified. An
	 * exception from one listener is caught and logged, so the remaining listeners are still
	 * called and nothing propagates to the caller.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex indexSource, IHTTPStreamerApplicationContext httpApplicationContext, IHTTPStreamerSession session, String ip, String userAgent, String url)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = getVODActionNotifySnapshot();
		if (twNotifies!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify twNotify : twNotifies)
			{
				try
				{
					twNotify.onCreate(indexSource, httpApplicationContext, session, ip, userAgent, url);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(-48 - -33, "")+ e.toString());
				}
			}
		}		
	}

	/**
	 * Uses the same snapshot, per-listener exception logging and unspecified order as
	 * notifyVODListenerOnCreate, but calls onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex indexSource, IHTTPStreamerApplicationContext httpApplicationContext, IHTTPStreamerSession session, String ip, String userAgent, String url)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = getVODActionNotifySnapshot();
		if (twNotifies!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify twNotify : twNotifies)
			{
				try
				{
					twNotify.onInit(indexSource, httpApplicationContext, session, ip, userAgent, url);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.valueOf("", 90 + 22)+ e.toString());
				}
			}
		}		
	}

	/**
	 * Same dispatch pattern, calling onOpen with the request's session, client address, user agent
	 * and URL.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex indexSource, IHTTPStreamerApplicationContext httpApplicationContext, IHTTPStreamerSession session, String ip, String userAgent, String url)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = getVODActionNotifySnapshot();
		if (twNotifies!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify twNotify : twNotifies)
			{
				try
				{
					twNotify.onOpen(indexSource, httpApplicationContext, session, ip, userAgent, url);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.valueOf("", 41 * 5)+ e.toString());
				}
			}
		}		
	}
	
	/**
	 * Same dispatch pattern, calling onIndex with the same request details.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex indexSource, IHTTPStreamerApplicationContext httpApplicationContext, IHTTPStreamerSession session, String ip, String userAgent, String url)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = getVODActionNotifySnapshot();
		if (twNotifies!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify twNotify : twNotifies)
			{
				try
				{
					twNotify.onIndex(indexSource, httpApplicationContext, session, ip, userAgent, url);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.valueOf("", 595 / 192)+ e.toString());
				}
			}
		}		
	}
	
	/**
	 * Passes the chunk being filled and the isFillOnTheFly flag unchanged to each listener's
	 * onFillChunkStart.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex indexSource, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isFillOnTheFly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = getVODActionNotifySnapshot();
		if (twNotifies!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify twNotify : twNotifies)
			{
				try
				{
					twNotify.onFillChunkStart(indexSource, indexItem, chunk, isFillOnTheFly);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.valueOf("", 277 / 61)+ e.toString());
				}
			}
		}			
	}

	/**
	 * Counterpart of notifyVODListenerOnFillChunkStart for the same chunk, calling onFillChunkEnd.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex indexSource, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isFillOnTheFly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = getVODActionNotifySnapshot();
		if (twNotifies!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify twNotify : twNotifies)
			{
				try
				{
					twNotify.onFillChunkEnd(indexSource, indexItem, chunk, isFillOnTheFly);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.valueOf("", 15 * 3)+ e.toString());
				}
			}
		}			
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive data
	 * packets; the rest are skipped without a log entry, since the base interface has no such
	 * callback.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex indexSource, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isFillOnTheFly, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = getVODActionNotifySnapshot();
		if (twNotifies!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify twNotify : twNotifies)
			{
				try
				{
					// The instanceof test keeps the cast from failing for listeners that implement
					// only the base interface.
					if (twNotify instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)twNotify).onFillChunkDataPacket(indexSource, indexItem, chunk, isFillOnTheFly, dataPacket, id3Frames);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(-33 - -35, "")+ e.toString());
				}
			}
		}			
	}
	
	/**
	 * Takes only the index source; failures are logged per listener like the other notify methods.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex indexSource)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> twNotifies = getVODActionNotifySnapshot();
		if (twNotifies!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify twNotify : twNotifies)
			{
				try
				{
					twNotify.onDestroy(indexSource);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(49 * 39, "")+ e.toString());
				}
			}
		}		
	}
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	
	/**
	 * None of these setters checks its argument; values are stored as given and read back
	 * unchanged.
	 */
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMutlibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMutlibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Changing either calculated-bitrate flag here does not update calculatePlaylistBitrates,
	 * which only init derives from them.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Sets the flag directly, independent of the two calculated-bitrate flags, until the next init
	 * recomputes it.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultCupertinoVideoBitrate)
	{
		this.defaultVideoBitrate = defaultCupertinoVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * When the matching override is 0, changing this also changes what getCodecStringFormatId and
	 * isFloatingPointDurations return.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * With no override, version 3 gives id 1 and versions 4 or 5 give id 2. A non-zero override is
	 * returned as is, even if the version would give a different id.
	 */
	public int getCodecStringFormatId()
	{
		if (codecStringFormatOverride == 0)
		{
			int fid = 1;
			if (extXVersion >= EXTXVERSION4)
				fid = 2;
			return fid;
		}
		return codecStringFormatOverride;
	}
	
	/**
	 * With override 0 the result follows extXVersion: the default version 3 gives true and a
	 * version below 3 gives false. An override of 1 forces true and -1 forces false, whatever the
	 * version.
	 */
	public boolean isFloatingPointDurations()
	{
		if (floatingPointDurationsOverride==0)
			return extXVersion >= EXTXVERSION3 ? true : false;
		return floatingPointDurationsOverride>0 ? true : false;
	}
}
