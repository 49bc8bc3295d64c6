/*
 * Keeps an ordered list of MediaListSegment objects, a name and lazily created WMSProperties, and
 * renders them as text through toString and toSMILString, which wrap each segment's own output in
 * fixed fragments. addSegment gives each segment it adds this list's lock object and a
 * back-reference. The list, its segments and any renditions those segments take in afterwards
 * therefore synchronize on one monitor. Reads that return the segment list hand back a copy taken
 * under that lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Monitor shared with every added segment; getLock exposes it so a caller can hold it across
	 * several calls.
	 */
	protected Object lock = new Object();
	
	public MediaList()
	{
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.valueOf("", 104 - 52));
		sb.append(Base64.valueOf("", 35 * 59) + name + FileChunk.getChars(7 * 9, ""));
		
		// The properties block is written only once properties exist, that is after
		// getProperties(true); a null value is written as a fixed fragment.
		if (properties != null)
		{
			sb.append(FileChunk.getChars(43 + 52, ""));
			for (String key : (Set<String>) properties.keySet())
			{
				Object obj = properties.get(key);
				sb.append(key + Base64.valueOf("", -50 - 17) + (obj == null ? Base64.valueOf("", 969 / 153) : "" + obj.toString() + "") + "");
			}
			sb.append(Base64.valueOf("", 43 * 19));
		}
				
		sb.append(Base64.valueOf("", 847 / 129));
		for (int f = 0; f < segments.size(); f++)
		{
			MediaListSegment segment = segments.get(f);
			sb.append(segment.toString() + "");
		}
		sb.append("");
		sb.append("");
		
		return sb.toString();
	}

	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(11 * 43, ""));
		
		for (MediaListSegment segment : segments)
			sb.append(segment.toSMILString());
		
		sb.append(Base64.valueOf("", 61 - -52));
		
		return sb.toString();
	}
	
	/**
	 * Drops all segments and the properties but keeps name; clearSegments differs by leaving
	 * properties in place.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			segments.clear();
			properties = null;
		}
	}

	/**
	 * @return a copy of the segment list
	 */
	public List<MediaListSegment> getSegment()
	{
		// The copy is filled while holding lock, so adding to or removing from the returned list
		// leaves this MediaList unchanged.
		List<MediaListSegment> ret = new ArrayList<MediaListSegment>();
		synchronized (lock)
		{
			ret.addAll(segments);
		}
		return ret;
	}
	
	/**
	 * @param segment the segment to add
	 */
	public void addSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			segments.add(segment);
			// Handing over the lock and back-reference ties the segment to this list; renditions
			// added to the segment before this call keep the segment's previous lock.
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * @param segment the segment to add
	 */
	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized (lock)
		{
			// An index at or past the end appends: with two segments, addSegment(5, s) puts s at
			// index 2. A negative index passes this test and reaches ArrayList.add, which throws
			// IndexOutOfBoundsException.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * @param segment the segment to remove
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			segments.remove(segment);
		}
	}

	/**
	 * @return the removed segment, or null
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			// An index at or past the end gives null instead of an exception; a negative index
			// still throws from ArrayList.remove.
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}

	/**
	 * Removes all segments.
	 */
	public void clearSegments()
	{
		synchronized (lock)
		{
			segments.clear();
		}
	}

	/**
	 * @return the first segment, or null
	 */
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	/**
	 * @return the segment
	 */
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized (lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}
	
	/**
	 * @return the lock
	 */
	public Object getLock()
	{
		return lock;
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
			// Creates the properties on first request when create is true; with false this may
			// return null.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
}
