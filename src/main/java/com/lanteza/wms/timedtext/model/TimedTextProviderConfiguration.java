/*
 * Holds three name-keyed registries of timed-text definitions: VOD provider items, timed-text type
 * items and output type items. Each registry offers the same four accessors: the live map, a
 * snapshot list of names, a lookup by name and a presence check. Nothing here locks, so code that
 * fills the maps and code that queries them must coordinate on its own.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimedTextProviderConfiguration
{
	/**
	 * Keys are the names callers register under; putting an existing name replaces the earlier
	 * definition, and looking up an unknown name returns null.
	 */
	private Map<String, VODTimedTextProviderItem> vodProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();
	
	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	/**
	 * Copies the key set, so the list stays the same when the map changes later and can be edited
	 * freely; its order follows HashMap iteration.
	 */
	public List<String> getTimedTextTypeNames()
	{
		return new ArrayList<String>(timedTextTypeDefs.keySet());
	}

	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}
	
	public boolean containsTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.containsKey(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public List<String> getTimedTextOutputTypeNames()
	{
		return new ArrayList<String>(timedTextOutputTypeDefs.keySet());
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}
	
	public boolean containsTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.containsKey(name);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodProviderDefs;
	}

	public List<String> getVODTimedTextProviderNames()
	{
		return new ArrayList<String>(vodProviderDefs.keySet());
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodProviderDefs.get(name);
	}
	
	public boolean containsVODTimedTextProviderDef(String name)
	{
		return vodProviderDefs.containsKey(name);
	}
}
