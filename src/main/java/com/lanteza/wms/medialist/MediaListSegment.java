/*
 * Groups MediaListRendition objects in order with optional properties and a back-reference to its
 * owning MediaList, and renders them with toString and toSMILString by wrapping each rendition's
 * output. addRendition gives each new rendition this segment's current lock object. When
 * MediaList.addSegment later replaces that lock through setLock, renditions added before then keep
 * the earlier one. Adding the segment to its list before adding renditions therefore keeps all of
 * them on the list's monitor.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	/**
	 * Replaced by the owning MediaList's lock when the segment is added to a list.
	 */
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	public MediaListSegment()
	{
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(872 / 168, ""));
		
		if (properties != null)
		{
			sb.append(FileChunk.getChars(33 - -7, ""));
			// Properties appear only after getProperties(true) created them; null values become a
			// fixed fragment.
			for (String key : (Set<String>) properties.keySet())
			{
				Object obj = properties.get(key);
				sb.append(key + FileChunk.getChars(43 * 11, "") + (obj == null ? Base64.valueOf("", -44 - -55) : "" + obj.toString() + "") + "");
			}
			sb.append(FileChunk.getChars(31 * 13, ""));
		}
		
		sb.append(Base64.valueOf("", -15 - 11));
		for (int f = 0; f < renditions.size(); f++)
		{
			MediaListRendition rendition = renditions.get(f);
			sb.append(rendition.toString() + "");
		}
		sb.append("");
		sb.append("");
		
		return sb.toString();
	}

	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.valueOf("", -17 - 5));
		
		for (MediaListRendition rendition : renditions)
			sb.append(rendition.toSMILString());
		
		sb.append(Base64.valueOf("", -49 - 10));
		
		return sb.toString();
	}

	/**
	 * @return a copy of the renditions
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> ret = new ArrayList<MediaListRendition>();
		synchronized (lock)
		{
			// Copied while holding lock; the caller may change the returned list freely.
			ret.addAll(renditions);
		}
		return ret;
	}

	/**
	 * @param rendition the rendition to add
	 */
	public void addRendition(MediaListRendition rendition)
	{
		synchronized (lock)
		{
			renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	/**
	 * @param rendition the rendition to add
	 */
	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized (lock)
		{
			// Past-the-end indexes append, so index 9 on three renditions lands at 3; a negative
			// index throws from ArrayList.add.
			if (index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);
			
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	/**
	 * @param rendition the rendition to remove
	 */
	public void removeRendition(MediaListRendition rendition)
	{
		synchronized (lock)
		{
			renditions.remove(rendition);
		}
	}

	/**
	 * @return the removed rendition, or null
	 */
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized (lock)
		{
			// An index past the end returns null rather than throwing.
			if (renditions.size() > index)
				rendition = renditions.remove(index);
		}
		return rendition;
	}

	/**
	 * Removes all renditions.
	 */
	public void clearSegments()
	{
		// Empties renditions; properties and the mediaList reference are kept.
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	/**
	 * @return the first rendition
	 */
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		synchronized (lock)
		{
			if (renditions.size() > 0)
				rendition = renditions.get(0);
		}
		return rendition;
	}

	/**
	 * @return the rendition
	 */
	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized (lock)
		{
			if (renditions.size() > index)
				rendition = renditions.get(index);
		}
		return rendition;
	}
	
	/**
	 * @return the lock
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * @param obj the lock to set
	 */
	public void setLock(Object obj)
	{
		// Not synchronized, and not passed on to renditions this segment already holds.
		lock = obj;
	}
	
	/**
	 * @return the mediaList
	 */
	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	/**
	 * @param mediaList the mediaList to set
	 */
	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	/**
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * @return the properties
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
}
