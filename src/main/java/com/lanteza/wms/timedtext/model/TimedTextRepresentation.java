/*
 * Gathers what was parsed from one timed-text source: styles, regions and per-language renditions,
 * each in its own id-keyed map, plus properties and data track indexes. The maps are accessed
 * through the lock object. The add methods ignore an empty key or a null value, and a repeated key
 * replaces the earlier entry. The key-list methods return copies taken under the lock, so callers
 * can iterate them while other threads change the maps. The data track methods synchronize on the
 * instance itself, so holding getLock does not guard them.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private static final Class<TimedTextRepresentation> thisClass = TimedTextRepresentation.class;
	
	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;
	
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	protected Map<String, TimedTextLanguageRendition> renditions = new HashMap<String, TimedTextLanguageRendition>();
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Maps a key to a track index; the synchronized methods near the end of the class guard it,
	 * not lock.
	 */
	private HashMap<String, Integer> dataTrackIndexes = new HashMap<String, Integer>();
	
	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * The lock guards only fetching the reference; edits made to the returned properties are not
	 * synchronized here.
	 */
	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}		
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * An unknown key returns null, the same as an empty map does.
	 */
	public TimedTextLanguageRendition getLanguageRendition(String key)
	{
		synchronized (lock)
		{
			if (renditions == null || renditions.isEmpty())
				return null;

			return renditions.get(key);
		}
	}

	public void addLanguageRendition(String key, TimedTextLanguageRendition region)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key) || region == null)
				return;

			renditions.put(key, region);
		}
	}

	public void removeLanguageRendition(String key)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			renditions.remove(key);
		}
	}

	/**
	 * The list is built outside the lock and filled inside it, so the caller gets an independent
	 * snapshot in HashMap order.
	 */
	public List<String> getLanguageKeys()
	{
		List<String> ids = new ArrayList<String>();
		synchronized (lock)
		{
			ids.addAll(renditions.keySet());
		}
		return ids;
	}

	public void clearLanguageRenditions()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	public TimedTextStyle getStyle(String styleId)
	{
		synchronized (lock)
		{
			if (styles == null || styles.isEmpty())
				return null;

			return styles.get(styleId);
		}
	}

	public void addStyle(String styleId, TimedTextStyle style)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(styleId) || style == null)
				return;

			styles.put(styleId, style);
		}
	}

	public void removeStyle(String styleId)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(styleId))
				return;

			styles.remove(styleId);
		}
	}
	
	public List<String> getStyleKeys()
	{
		List<String> ids = new ArrayList<String>();
		synchronized (lock)
		{
			ids.addAll(styles.keySet());
		}
		return ids;
	}

	public void clearStyles()
	{
		synchronized (lock)
		{
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String regionId)
	{
		synchronized (lock)
		{
			if (regions == null || regions.isEmpty())
				return null;

			return regions.get(regionId);
		}
	}

	public void addRegion(String regionId, TimedTextRegion region)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(regionId) || region == null)
				return;

			regions.put(regionId, region);
		}
	}
	
	public void removeRegion(String regionId)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(regionId))
				return;

			regions.remove(regionId);
		}
	}
	
	public List<String> getRegionKeys()
	{
		List<String> ids = new ArrayList<String>();
		synchronized (lock)
		{
			ids.addAll(regions.keySet());
		}
		return ids;
	}

	public void clearRegions()
	{
		synchronized (lock)
		{
			regions.clear();
		}
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getSourceType()
	{
		return sourceType;
	}
	
	/**
	 * Returns the live map, so reads and writes made through it bypass the instance monitor.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		return dataTrackIndexes;
	}
	
	public synchronized void addDataTrackIndex(String key, int index)
	{
		dataTrackIndexes.put(key, index);
	}
	
	/**
	 * The key must have been added first; unboxing the null for a missing entry throws a
	 * NullPointerException.
	 */
	public synchronized int getDataTrackIndex(String key)
	{
		return dataTrackIndexes.get(key);
	}
	
	public String toString()
	{
		return String.format(FileChunk.getChars(-28 - -12, ""), Base64.valueOf("", 697 / 119), name, com.lanteza.util.StringUtils.toStringList(properties));
	}
	
}
