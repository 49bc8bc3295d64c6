package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

import java.security.Security;

import org.junit.Test;

public class CupertinoEncryptorFactoryTest
{
	@Test
	public void aes128ChunkEncryptionStopsAtHiddenCipherName()
	{
		// 16 bytes for AES-128. i * 17 spreads the bytes from 0x00 to 0xff.
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(i * 17);
		CupertinoEncInfo encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, "https://localhost/key");
		assertTrue(encInfo.isValid());

		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
		assertNotNull("the factory adds the BouncyCastle provider", Security.getProvider("BC"));
		assertTrue(encryptor instanceof CupertinoEncryptorAES128);
		assertTrue(encryptor.isChunkEncryptor());
		assertFalse(encryptor.isSampleEncryptor());
		encryptor.init(encInfo, 1, 1);

		// Two 188 byte packets, zero but for their sync bytes, added as two blocks of one chunk.
		byte[] ts = new byte[188 * 2];
		ts[0] = 0x47;
		ts[188] = 0x47;
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(ts, 0, 188);
		chunk.addBlock(ts, 188, 188);

		// the cipher transformation and provider are hidden strings: no cipher, nothing is encrypted, and the chunk
		// encryption that a VOD chunk goes through (HTTPStreamerCupertinoIndexFile.fillChunk) leaves the chunk without blocks
		assertNull(encryptor.encryptChunk(ts, 0, 188, false));
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		assertEquals(0, chunk.getBlockList().size());
		// The encryptor is closed even though nothing was encrypted.
		encryptor.close();
	}
}
