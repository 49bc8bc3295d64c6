package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry that maps a name to a depacketizer item. Every method locks the list.
 */
public class RTPDePacketizerList
{
	/**
	 * Insertion order is kept, and putting an existing name replaces the item but keeps its
	 * position.
	 */
	private Map<String, RTPDePacketizerItem> dePacketizerItems = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return dePacketizerItems.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizerItems.put(name, dePacketizerItem);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return dePacketizerItems.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so later puts do not change a list already returned.
		return new ArrayList<String>(dePacketizerItems.keySet());
	}
}
