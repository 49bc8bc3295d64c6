/*
 * Picks a chunk encryptor by the CupertinoEncInfo method code after making sure the security
 * provider is registered; METHOD_NONE or any unknown code gives null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;

	/**
	 * The returned encryptor still needs init with the stream's CupertinoEncInfo before
	 * encryptChunk is called.
	 */
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		// init the BouncyCastle security provider once
		addSecurityProviderOnce();

		CupertinoEncryptorBase encryptor = null;
		switch(encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				encryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
		}
		
		return encryptor;
	}

	/**
	 * initProviderLock lets concurrent callers register the provider at most once. The flag is
	 * cleared even when registration throws, so a failure is logged at info level and never
	 * retried.
	 */
	private static void addSecurityProviderOnce()
	{
		synchronized(initProviderLock)
		{
			if(initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(101 + 62, "")+ex.toString());
				}
				initProvider = false;
			}
		}
	}
}
