package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * base encryptor whose three encrypt methods all return null, so a subclass overrides only the
 * ones it uses
 */
public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
	public CupertinoEncryptorBase()
	{
	}

	// chunk encryptors leave samples alone and sample encryptors leave the chunk alone: null means nothing was encrypted
	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean padBufferForFinalBlock)
	{
		return null;
	}

	public byte[] encryptVideoNALUnit(byte[] naluBuffer, int naluOffset, int naluSize)
	{
		return null;
	}

	public byte[] encryptAudioFrame(int audioCodec, byte[] frameBuf, int frameBufOff, int frameBufSize, int lastNalSize)
	{
		return null;
	}
}
