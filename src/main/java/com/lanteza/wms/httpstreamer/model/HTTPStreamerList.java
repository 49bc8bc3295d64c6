package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streamer definitions of a virtual host by name, and the order in which they were configured.
 */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	/**
	 * Holds the names in configuration order, which the hash map does not keep. Both getters
	 * return the live collections, so callers must update the map and this list together.
	 */
	private List<String> order = new ArrayList<String>();

	public HTTPStreamerList()
	{
	}

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return this.httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		return this.order;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}
