/*
 * Holds what is read from an avcC atom: the raw configuration bytes, stored by reference, and the
 * profile, profile compatibility and level as plain ints with no checks.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData
{
	private byte[] avccBytes = null;
	private int avcProfile = 0;
	private int avcProfileCompat = 0;
	private int avcLevel = 0;

	public AVCCData()
	{
	}

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
