/*
 * Keeps the virtual host items, keyed by name, and tells registered listeners when items are
 * created, updated or destroyed. Reloading clears every item's visited flag, loads the
 * configuration again, and then drops the items left unvisited. Reads and removals lock on the
 * map, and notifications copy the listener list first.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
	{
		String vhostPath = Bootstrap.getVHostsXMLURL();
		// When no path is configured, a message is printed to standard output and the map stays as
		// it is.
		if (vhostPath != null)
			VHostListUtils.loadConfigFile(this, vhostPath);
		else
			System.out.println(FileChunk.getChars(47 * 13, ""));
	}

	public void reloadConfig()
	{
		// Order matters: flags must be cleared before loading, or items missing from the new
		// configuration would keep an old visited mark and never be removed.
		this.resetVisited();
		loadConfig();
		this.removeUnvisited();
	}

	private final void resetVisited()
	{
		synchronized (vhostMap)
		{
			for (VHostItem v : vhostMap.values())
				v.setVisited(false);
		}
	}

	private final void removeUnvisited()
	{
		synchronized (vhostMap)
		{
			// Keys are copied first so entries can be removed while looping without breaking the
			// iteration.
			List<String> toRemove = new ArrayList<String>(vhostMap.keySet());

			for (String key : toRemove)
			{
				VHostItem v = vhostMap.get(key);
				if(!v.isVisited())
				{
					// Listeners hear of the destroy before the item leaves the map, and they run
					// while the map lock is still held.
					notifyVHostItemDestroy(v);
					vhostMap.remove(key);
				}
			}
		}
	}

	public Map<String, VHostItem> getVHostMap()
	{
		// This is the live map, not a copy; callers should lock on it as the methods here do.
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem v)
	{
		ArrayList<IVHostItemNotify> iListeners = null;
		synchronized (listeners)
		{
			// Listeners are copied under the lock and called outside it, so a callback can add or
			// remove listeners without blocking or disturbing the loop.
			iListeners = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify l : iListeners)
			l.onVHostItemCreate(v);
	}

	public void notifyVHostItemUpdate(VHostItem v)
	{
		ArrayList<IVHostItemNotify> iListeners = null;
		synchronized (listeners)
		{
			iListeners = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify l : iListeners)
			l.onVHostItemUpdate(v);
	}

	public void notifyVHostItemDestroy(VHostItem v)
	{
		ArrayList<IVHostItemNotify> iListeners = null;
		synchronized (listeners)
		{
			iListeners = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify l : iListeners)
			l.onVHostItemDestroy(v);
	}

	public List<String> getVHostNames()
	{
		synchronized (vhostMap)
		{
			// Returns a new list, so later changes to the map do not show in it.
			return new ArrayList<String>(vhostMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems()
	{
		synchronized (vhostMap)
		{
			return new ArrayList<VHostItem>(vhostMap.values());
		}
	}
}
