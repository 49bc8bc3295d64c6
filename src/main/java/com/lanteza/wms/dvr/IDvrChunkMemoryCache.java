/*
 * Declares a raw chunk cache bound to a store and filled and read per chunk entry.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);

	public void addToCache(DvrManifestChunkEntry entry, DvrChunk rawChunk);
}
