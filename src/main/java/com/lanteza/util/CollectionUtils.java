/*
 * Null-tolerant wrappers: a null collection or map counts as empty with size 0, and the floor
 * lookups return null for a null map or key instead of throwing.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static <K, V> K floorKey(NavigableMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		// The greatest key not above key, or null when every key is larger.
		return map.floorKey(key);
	}

	public static <K, V> V floorValue(NavigableMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		// A missing floor entry and a null stored value both come back as null.
		return entry == null ? null : entry.getValue();
	}
}
