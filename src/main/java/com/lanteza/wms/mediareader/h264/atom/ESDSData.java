/*
 * The caller fills in these public fields directly; only specData has a getter, and it returns the
 * array itself.
 */
package com.lanteza.wms.mediareader.h264.atom;

// decoder config of an esds atom
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public ESDSData()
	{
	}

	public byte[] getSpecData()
	{
		return specData;
	}
}
