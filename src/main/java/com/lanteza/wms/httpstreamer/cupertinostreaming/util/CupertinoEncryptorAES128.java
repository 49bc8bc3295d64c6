/*
 * Encrypts whole chunks of a segment with a block cipher keyed by the CupertinoEncInfo key bytes.
 * init builds the key and IV and prepares the cipher, encryptChunk feeds data through it, and
 * close drops both, so each segment needs a fresh init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends CupertinoEncryptorBase
{
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	
	public CupertinoEncryptorAES128()
	{
		super();
	}

	// pre-init: used to set parameters
	public void init(CupertinoEncInfo encInfo, int msMediaSequence, int msSegmentDuration) // msSegmentDuration unused
	{
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.getChars(5 + 110, ""));
		
		// IV from the configured bytes, else from the media sequence number
		byte[] ivBytes = new byte[16];
		// Configured IV bytes are copied up to 16 and zero-filled if shorter; without them the
		// media sequence goes into bytes 8 to 15, so sequence 5 leaves bytes 0 to 7 zero.
		if(encInfo.getEncIVBytes() != null)
			System.arraycopy(encInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encInfo.getEncIVBytes().length, ivBytes.length));
		else
			BufferUtils.longToByteArray(msMediaSequence, ivBytes, 8, 8);
		
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

		try
		{
			cipher = Cipher.getInstance(FileChunk.getChars(85 - 23, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 443 / 71)+ex.toString());
		}
	}

	// post-encrypt: used to reset parameters
	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	@Override
	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean padBufferForFinalBlock)
	{
		byte[] cipherBytes = null;
		try
		{
			// update may hold bytes back until a full block is ready, and doFinal flushes and pads
			// the last block. Any exception, including a missing cipher after a failed init or
			// after close, is logged and gives null.
			if(padBufferForFinalBlock)
				cipherBytes = cipher.doFinal(buffer, offset, length);
			else
				cipherBytes = cipher.update(buffer, offset, length);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 54 - 40)+ex.toString());
		}
		return cipherBytes;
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
