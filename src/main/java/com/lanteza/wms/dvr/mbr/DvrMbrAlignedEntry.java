/*
 * Records how a request for one stream store and playlist index was mapped onto an actual store
 * and index, together with a delta. toString prints both sides and uses a placeholder name when
 * either store is null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object although the constructor takes a long, so the value is stored as a boxed
	 * Long.
	 */
	public Object requestedPlaylistIndex;

	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	public String toString()
	{
		return String.format(Base64.valueOf("",-40), requestedStore == null ? FileChunk.getChars(903, "") : requestedStore.getStreamName(), requestedPlaylistIndex, actualStore == null ? Base64.valueOf("",87) : actualStore.getStreamName(), actualStoreIndex, delta);
	}

}
