/*
 * One subsample's counts of clear bytes and encrypted bytes.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
