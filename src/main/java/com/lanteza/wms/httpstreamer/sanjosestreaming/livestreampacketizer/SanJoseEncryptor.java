/*
 * Encrypts the data of one chunk with a block cipher. init builds the key from the encryption info
 * and a 16-byte IV from the chunk index. encryptChunk then feeds data through update, and through
 * doFinal on the last piece. The security provider is registered at most once per process, through
 * a static flag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared by all instances and cleared after the first attempt even if registration failed, so
	 * it is never retried.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int chunkIdx)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", 516 / 102) + e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.valueOf("", 29 + 13));

		// The IV's first 8 bytes stay zero and the chunk index fills bytes 8 to 15, so each chunk
		// index gives a different IV.
		byte[] iv = new byte[16];
		BufferUtils.longToByteArray(chunkIdx, iv, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		
		try
		{
			// If this fails the error is only logged and cipher keeps its old value, which is null
			// on a new instance.
			cipher = Cipher.getInstance(Base64.valueOf("", 15 - -58), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 629 / 108) + e.toString());
		}
		
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Returns null when encryption throws; update can also return null when the input is too short
	 * to produce a full cipher block.
	 */
	public byte [] encryptChunk(byte[] b, int s, int l, boolean lastChunk)
	{
		byte[] cipherText = null;
		try
		{
			if (lastChunk)
				cipherText = cipher.doFinal(b, s, l);
			else
				cipherText = cipher.update(b, s, l);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(5 * 13, "") + e.toString());
		}
		
		return cipherText;
	}
	
}
