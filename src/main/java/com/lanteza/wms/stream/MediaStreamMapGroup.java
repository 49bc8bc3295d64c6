/*
 * Holds a group with an id, a name, a media list and a list of distinct stream names. All access
 * to the name list is synchronized, and callers get either a copy or a merge into their own set.
 * toHashString gives a key that does not depend on the order in which names were added.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	private long id = -1;
	private String name = null;
	private MediaList mediaList = null;
	private List<String> names = new ArrayList<String>();

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public synchronized void add(String name)
	{
		if (!names.contains(name))
			names.add(name);
	}

	public synchronized List<String> getNames()
	{
		return new ArrayList<String>(names);
	}

	public synchronized void addNamesToSet(Set<String> nameSet)
	{
		nameSet.addAll(names);
	}

	public synchronized String toHashString()
	{
		// Sorting a copy makes the key independent of insertion order: group "g" with names b, a
		// yields "g|a|b".
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		StringBuilder buf = new StringBuilder();
		buf.append(name);
		for (String streamName : sorted)
		{
			buf.append('|');
			buf.append(streamName);
		}
		return buf.toString();
	}
}
