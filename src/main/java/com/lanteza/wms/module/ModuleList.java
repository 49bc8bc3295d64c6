/*
 * Registry of ModuleItem entries by name, kept in insertion order. Every method locks the list,
 * and getModuleItems returns a copy that can be iterated without the lock.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		// Putting a name again replaces its item but keeps the name's first position in the order.
		moduleItems.put(name, moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
