/*
 * Declares an encryptor initialized with encryption info, a media sequence and segment duration;
 * the chunker passes it to its packetizer only when isSampleEncryptor returns true.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, int msMediaSequence, int msSegmentDuration);
	public void close();

	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();

	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean padBufferForFinalBlock);
	public byte[] encryptVideoNALUnit(byte[] naluBuffer, int naluOffset, int naluSize);
	public byte[] encryptAudioFrame(int audioCodec, byte[] frameBuf, int frameBufOff, int frameBufSize, int lastNalSize);
}
