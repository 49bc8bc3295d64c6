/*
 * Declares access to a channel's entries as a map from integer keys to manifest entries.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrChannelManifest
{
	public Map<Integer, DvrManifestEntry> getIndexMap();
}
