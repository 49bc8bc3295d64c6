/*
 * Holds media caster definitions keyed by name in a HashMap. A lookup returns null for an unknown
 * name, and the getter returns the live map itself.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name);
	}
}
