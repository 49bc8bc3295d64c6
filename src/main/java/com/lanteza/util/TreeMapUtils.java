/*
 * Copies a key range of a TreeMap into a new TreeMap, with each end included or not by flag.
 */
package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		TreeMap<K, V> mapCopy = new TreeMap<K, V>();
		mapCopy.putAll(map.subMap(fromKey, toKey));
		if (!fromInclusive && mapCopy.containsKey(fromKey))
			mapCopy.remove(fromKey);
		// subMap leaves out toKey, so it is added back only when present with a non-null value.
		if (toInclusive && map.get(toKey) != null)
			mapCopy.put(toKey, map.get(toKey));
		
		return mapCopy;
	}
}
