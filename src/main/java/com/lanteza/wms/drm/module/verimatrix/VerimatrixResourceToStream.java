package com.lanteza.wms.drm.module.verimatrix;

/**
 * Adds per-stream counts and key rotation settings to a resource record; equality still uses only
 * the position id.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public long positionCount = -1;
	public int streamIndex = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
}
