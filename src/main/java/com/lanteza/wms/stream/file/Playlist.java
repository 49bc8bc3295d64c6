/*
 * A synchronized list of playlist entries. get returns null for an index out of range instead of
 * throwing, and remove deletes every entry with the name and returns how many it removed.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized PlaylistNode get(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}

	public synchronized int remove(String name)
	{
		int removed = 0;
		// Walking backward keeps the indexes of unvisited entries valid as entries are removed.
		for (int i = nodes.size() - 1; i >= 0; i--)
		{
			if (nodes.get(i).getName().equals(name))
			{
				nodes.remove(i);
				removed++;
			}
		}
		return removed;
	}
}
