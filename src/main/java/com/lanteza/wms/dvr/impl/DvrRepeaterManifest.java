package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Manifest of a repeater store: filled by the entries that the repeater origin sends, kept in memory only.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	/**
	 * No persister is attached, so entries live only as long as this manifest object.
	 */
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
