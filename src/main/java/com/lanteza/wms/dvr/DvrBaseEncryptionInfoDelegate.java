package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands out the encryption info of the given encryption type that was stored with a chunk entry.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public DvrBaseEncryptionInfoDelegate()
	{
	}

	/**
	 * Only chunk entries carry encryption info. Any other entry type, or a chunk entry with no
	 * encryptions, yields null.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry chunkLocator, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStorage)
	{
		if (!(chunkLocator instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)chunkLocator).getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;

		return encryptions.getEncryption(encryptionType);
	}
}
