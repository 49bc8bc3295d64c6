package com.lanteza.wms.dvr;

/**
 * Declares encryption info that reports its type and serializes itself, either to a new array or
 * into a buffer at an offset.
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();

	public int getSerializeSize();

	public byte[] serialize();

	public int serialize(byte[] buffer, int offset);
}
