/*
 * Keeps raw DVR chunks of one type, keyed by chunk index and limited to maxSize entries. Once the
 * cache is full, only an index above the highest cached one is taken, and the lowest is evicted to
 * make room. For example, with maxSize 3 holding 4, 5 and 6, adding 7 evicts 4, while adding 2 is
 * ignored.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache {
    private static final Object label = Base64.valueOf("", -58 - 42); 
	/**
	 * A sorted map, so firstKey and lastKey give the lowest and highest cached indexes.
	 */
	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();
	protected int maxSize;
	protected int type;
	
	public DvrDefaultSingleTypeMemoryCache(int type, int size) {
		this.type = type;
		this.maxSize = size;
	}
	
	public synchronized DvrChunk retrieveRawChunk(int index) {
		return chunks.get(index);
	}

	/**
	 * Once an index is cached, later chunks with that index never replace it.
	 */
	public synchronized void addToCache(int index, DvrChunk chunk) {
		// skip chunks already cached or older than everything in a full cache
		if (containsChunk(index) || !shouldAddToCache(index))
			return;
		
		if (isCacheFull()) {
			removeElementFromCache();
		}
		
		chunks.put(index, chunk);
	}

	protected int removeElementFromCache() {
		// evict the lowest index
		Integer key = chunks.firstKey();
		chunks.remove(key);
		return key;
	}

	protected boolean containsChunk(int index) {
		return chunks.containsKey(index);
	}

	protected boolean shouldAddToCache(int index) {
		if (!isCacheFull())
			return true;
		
		return index > chunks.lastKey();
	}

	protected boolean isCacheFull() {
		return chunks.size() >= maxSize;
	}
}
