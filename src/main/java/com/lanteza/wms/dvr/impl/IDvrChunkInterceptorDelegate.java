/*
 * Declares a hook, bound to a store by init, that decides chunk by chunk whether storeChunks keeps
 * a chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);

	/**
	 * Gets three type and holder pairs (manifest, stream and chunk), and a false result means the
	 * chunk is not stored.
	 */
	public boolean shouldStoreChunk(int manifestType, DvrPacketHolder pktHolder, int streamType, DvrPacketHolder byteHolder, int chunkType, DvrPacketHolder chunkHolder);
}
