package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * Manifest held in memory only: the manifest read from storage or received from a repeater origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	/**
	 * The base receives null here, and this class adds nothing else to DvrManifestBase.
	 */
	public DvrInternalManifest()
	{
		super(null);
	}
}
