/*
 * Encrypts media samples one at a time for segmented streaming: each call copies a video NAL unit
 * or an audio frame, encrypts chosen 16-byte blocks of the copy in place, and leaves a leading
 * header and the trailing partial block in clear. init must run first, because it builds the key
 * spec, the IV and the cipher that every later call reuses. Each encrypt call re-initialises the
 * cipher with the same key and IV, so the chaining state starts fresh for every sample. Samples
 * below the minimum size, and audio codecs other than AAC and AC-3, yield null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.vhost.IVHost;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;	
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;	
	
	private CupertinoEncInfo cupertinoEncInfo = null;
	private SecretKeySpec sks = null;
	private Cipher cipher = null;
	/**
	 * Backing bytes for the IV. They start all zero, so any bytes that init does not fill stay
	 * zero.
	 */
	private byte[] encIVTemp = new byte[CupertinoEncryptorSampleAES.BLOCKSIZE];
	private IvParameterSpec encIV = null;
	
	public void init(CupertinoEncInfo cupertinoEncInfo, int index, int chunkSize)
	{
		this.cupertinoEncInfo = cupertinoEncInfo;
		sks = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(), FileChunk.getChars(-12 - -13, ""));
		// A supplied IV is copied, at most 16 bytes of it; otherwise the index is written as eight
		// bytes into positions 8 to 15.
		if (cupertinoEncInfo.getEncIVBytes() != null)
			System.arraycopy(cupertinoEncInfo.getEncIVBytes(), 0, encIVTemp, 0, Math.min(cupertinoEncInfo.getEncIVBytes().length, encIVTemp.length));
		else
			BufferUtils.longToByteArray(index, encIVTemp, 8, 8);
		encIV = new IvParameterSpec(encIVTemp);
		
		try
		{
			cipher = Cipher.getInstance(FileChunk.getChars(104 / 33, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, sks, encIV);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(14 + 107, "") + e.toString());		}
	}
	
	public void close()
	{
		sks = null;
		cipher = null;
	}

	public boolean isChunkEncryptor()
	{
		return false;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}
	
	@Override
	public byte[] encryptVideoNALUnit(byte[] naluBuffer, int naluOffset, int naluSize)
	{
		byte[] encBuffer = null;
				
		if (naluSize > CupertinoEncryptorSampleAES.VIDEO_MIN_NALUNIT_SIZE)
		{
			encBuffer = new byte[naluSize];
			System.arraycopy(naluBuffer, naluOffset, encBuffer,0, naluSize);
			
			int blockSize = CupertinoEncryptorSampleAES.BLOCKSIZE;
			int skipSize = CupertinoEncryptorSampleAES.VIDEO_SKIPHEADER_SIZE;
			// With naluSize 100 this gives (100-32)/16 = 4 blocks, and bytes 96 to 99 stay clear;
			// with 64 the remainder is 0, so the count drops from 2 to 1 and the final block 48 to
			// 63 stays clear.
			int encryptIteration = (naluSize - skipSize)/blockSize;
			if ((naluSize - skipSize) % blockSize == 0)
				encryptIteration--;
			
			try
			{
				// Re-initialising here restarts the chain from the same IV, so each NAL unit's
				// ciphertext does not depend on earlier units.
				cipher.init(Cipher.ENCRYPT_MODE, sks, encIV);
				int startOffset = skipSize;
				for (int j = 0; j < encryptIteration; j++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted; the blocks between them pass
					// through unchanged.
					if (j % CupertinoEncryptorSampleAES.VIDEO_ENC_INTERVAL == 0)
						cipher.update(encBuffer, startOffset, blockSize, encBuffer, startOffset);
					startOffset += blockSize;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(25 * 11, "") + e.toString());
			}

			// Escaping runs after encryption, so it also covers byte patterns produced by the
			// cipher; the returned array may differ from encBuffer.
			if (H264Utils.needsNALEscape(encBuffer, 0, encBuffer.length))
				encBuffer = H264Utils.nalEscape(encBuffer, 0, encBuffer.length);
		}	
		
		return encBuffer;
	}
	
	@Override
	public byte[] encryptAudioFrame(int audioCodec, byte[] frameBuf, int frameBufOff, int frameBufSize, int lastNalSize)
	{
		byte[] encBuffer = null;
		switch (audioCodec)
		{
			// AAC
			case IVHost.CODEC_AUDIO_AAC:
			// 39 = 23 + 16, so the frame, counted with lastNalSize, holds at least one whole block
			// past the header.
			if (frameBufSize+lastNalSize >= CupertinoEncryptorSampleAES.AUDIO_AAC_MIN_FRAME_SIZE)
			{
				encBuffer = new byte[frameBufSize];
				System.arraycopy(frameBuf, frameBufOff, encBuffer,0, frameBufSize);
								
				int blockSize = CupertinoEncryptorSampleAES.BLOCKSIZE;
				int skipSize = CupertinoEncryptorSampleAES.AUDIO_AAC_SKIPHEADER_SIZE;
				// The header skip shrinks by lastNalSize. With frameBufSize 60 and lastNalSize 0,
				// blocks start at 23, (60-23)/16 = 2 blocks cover bytes 23 to 54, and bytes 55 to
				// 59 stay clear.
				int encryptIteration = (frameBufSize - (skipSize-lastNalSize))/blockSize;
				
				try
				{
					cipher.init(Cipher.ENCRYPT_MODE, sks, encIV);
					int startOffset = 	skipSize - lastNalSize;
					for (int j = 0; j < encryptIteration; j++)
					{
						cipher.update(encBuffer, startOffset, blockSize, encBuffer, startOffset);
						startOffset += blockSize;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(99 + 32, "") + e.toString());
				}
			}	
			break;
			
			// AC-3
			case IVHost.CODEC_AUDIO_AC3:
			// 32 = 16 + 16: the header plus one whole block.
			if (frameBufSize+lastNalSize >= CupertinoEncryptorSampleAES.AUDIO_AC3_MIN_FRAME_SIZE)
			{
				encBuffer = new byte[frameBufSize];
				System.arraycopy(frameBuf, frameBufOff, encBuffer,0, frameBufSize);
								
				int blockSize = CupertinoEncryptorSampleAES.BLOCKSIZE;
				int skipSize = CupertinoEncryptorSampleAES.AUDIO_AC3_SKIPHEADER_SIZE;
				int encryptIteration = (frameBufSize - (skipSize-lastNalSize))/blockSize;
				
				try
				{
					cipher.init(Cipher.ENCRYPT_MODE, sks, encIV);
					int startOffset = 	skipSize - lastNalSize;
					for (int j = 0; j < encryptIteration; j++)
					{
						cipher.update(encBuffer, startOffset, blockSize, encBuffer, startOffset);
						startOffset += blockSize;
					}
				}
				catch(Exception e)
				{
					// If an exception is thrown, it is logged and the copy is still returned,
					// holding only the blocks that were encrypted before the failure.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(43 - -47, "") + e.toString());
				}
			}
			break;
		}
		
		return encBuffer;
	}
}
