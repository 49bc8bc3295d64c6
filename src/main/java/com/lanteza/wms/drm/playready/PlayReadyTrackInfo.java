/*
 * Carries one track's encryption settings: data type, algorithm id, IV size and key id. It uses
 * plain accessors with no validation, and the key id array is stored and returned by reference.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;

public class PlayReadyTrackInfo
{
	private String dataType = FileChunk.getChars(32/1,"");
	/**
	 * Starts at 0, with IV size 0 and no key id, until a caller sets them.
	 */
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;
	
	public PlayReadyTrackInfo()
	{
	}
	
	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getAlgorithmID()
	{
		return algorithmId;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmId = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyId;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyId = keyID;
	}
	
}
