/*
 * Chunk cache that routes each manifest entry by type to one of two bounded per-type caches, keyed
 * 8 and 9. Both use the same capacity, read from the store properties. Entries of any other type
 * are neither cached nor found. Until init runs, the map is empty and every lookup misses.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache {

    private static final Object label = Base64.valueOf("", -2 - 16); 
	
	Map<Integer, DvrDefaultSingleTypeMemoryCache> typeCaches = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
	/**
	 * Default capacity per type, used when the property is absent; two types together can hold up
	 * to twice this number.
	 */
	protected int size = 10;

	@Override
	public void init(IDvrStreamStore store) {
		size = store.getProperties().getPropertyInt(FileChunk.getChars(25 * 35, ""), size);
		typeCaches.put(8, new DvrDefaultSingleTypeMemoryCache(8, size));
		typeCaches.put(9, new DvrDefaultSingleTypeMemoryCache(9, size));
	}	 

	@Override
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry) {
		DvrChunk result = null;
		int type = entry.getType();
		DvrDefaultSingleTypeMemoryCache typeCache = typeCaches.get(type);
		if (typeCache != null)
			result = typeCache.retrieveRawChunk(entry.getIndex());
		return result;
	}
	
	/**
	 * Not synchronized itself; thread safety relies on the per-type cache's synchronized
	 * addToCache.
	 */
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk rawChunk) {
		int type = entry.getType();
		DvrDefaultSingleTypeMemoryCache typeCache = typeCaches.get(type);
		if (typeCache != null)
			typeCache.addToCache(entry.getIndex(), rawChunk);
	}

	@Override
	public String toString() {
		return String.format(FileChunk.getChars(533 / 98, ""), label, size);
	}
}
