/*
 * init creates a PlayReadyEncryptor from the stream's key info and starts it with a random 8-byte
 * seed. encryptChunk runs each chunk through that encryptor's CTR chunk call and puts the
 * protection envelope, built from the custom data and the same seed, in front of the first output.
 * close stops the encryptor and drops it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.Random;

public class CupertinoEncryptorEnvelopePlayReady extends CupertinoEncryptorBase
{
	private CupertinoEncInfo encInfo = null;
	private String customData = Base64.valueOf("", 23 + 38);
	private byte[] seed = new byte[8];
	private PlayReadyEncryptor encryptor = null;
	private boolean envelopePending = true;
	private PlayReadyKeyInfo keyInfo = null;

	public CupertinoEncryptorEnvelopePlayReady()
	{
		super();
	}

	// pre-init: set key info and seed
	public void init(CupertinoEncInfo encInfo, int msMediaSequence, int msSegmentDuration) // msSegmentDuration unused
	{
		this.encInfo = encInfo;
		// The custom data carries the media sequence number and is set even when the key info is
		// missing.
		this.customData = FileChunk.getChars(37 - 3, "")+msMediaSequence+FileChunk.getChars(-56 - -52, "");
		
		keyInfo = encInfo.getPlayReadyKeyInfo();
		// With no key info the encryptor stays null, so encryptChunk returns null.
		if (keyInfo == null)
			return;
		
		encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		Random rand = new Random(System.currentTimeMillis());
		seed = new byte[8];
		rand.nextBytes(seed);
		
		encryptor.startEncrypt(seed);
	}

	// post-encrypt: clean up / reset
	public void close()
	{
		if(encryptor != null)
			encryptor.stopDecrypt();
		encryptor = null;
	}

	@Override
	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean padBufferForFinalBlock)
	{
		byte[] bytes = null;
		if(encryptor != null)
		{
			// the protection envelope is prepended to the first encrypted chunk only
			byte[] envelopeBytes = null;
			// envelopePending starts true and is cleared only here, so the envelope is added once
			// per encryptor object, on the first call that has an encryptor.
			if (envelopePending)
			{
				envelopeBytes = keyInfo.getProtectionEnvelopeBytes(customData, seed);
				envelopePending = false;
			}
			
			bytes = encryptor.encryptChunkCTRChunk(buffer, offset, length);
			
			if (bytes != null && envelopeBytes != null)
			{
				byte[] dstBytes = new byte[envelopeBytes.length + bytes.length];
				int position = 0;
				System.arraycopy(envelopeBytes, 0, dstBytes, position, envelopeBytes.length);
				position += envelopeBytes.length;
				System.arraycopy(bytes, 0, dstBytes, position, bytes.length);
				position += bytes.length;
				
				bytes = dstBytes;
			}
		}
		return bytes;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}
}
