/*
 * Maps names to DVR store definitions.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public DvrStoreList()
	{
	}

	/**
	 * Returns the live map, so entries put into it are visible to the getters.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return this.dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		// Returns null when name is absent.
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}
}
