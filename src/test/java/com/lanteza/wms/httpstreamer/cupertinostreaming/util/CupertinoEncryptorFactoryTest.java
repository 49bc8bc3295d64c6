package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrTestSupport;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

import java.security.Security;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CupertinoEncryptorFactoryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aes128ChunkEncryptionStopsAtHiddenCipherName()
	{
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
		encryptor.close();

		// the chunk encryption by key info fails at the same hidden cipher name: the chunk is left without its blocks, not
		// with them in the clear
		chunk.addBlock(ts, 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, encInfo);
		assertEquals(0, chunk.getBlockList().size());
		assertEquals(0, chunk.getSize());
	}

	@Test
	public void encInfoCopiesWithEqualKeyBytesHashAlike()
	{
		byte[] key = new byte[16];
		CupertinoEncInfo encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, "https://localhost/key");
		encInfo.setEncIVBytes(new byte[16]);
		encInfo.setEncRepeaterBytes(new byte[16]);
		CupertinoEncInfo copy = encInfo.clone();
		assertEquals(encInfo, copy);
		assertEquals(encInfo.hashCode(), copy.hashCode());
		assertTrue(new HashSet<CupertinoEncInfo>(Collections.singleton(encInfo)).contains(copy));
	}

	// a DVR video chunk entry that carries the given encryption, converted as a DVR chunk request converts it
	private Object convertDvrChunk(IDvrStreamStore store, CupertinoEncInfo encInfo)
	{
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encInfo);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(9, 0, 0, 2000, 100000, 1700000000000L, new DvrChunkArtifact("0", "v0", 1000), encryptions);
		return new DvrPlayerAdapterCupertino().convertDvrChunks(null, store, 1, entry, new DvrChunk(), null, null, null, null, 0);
	}

	@Test
	public void dvrChunkWithKeyDataIsNotSentInTheClear() throws Exception
	{
		IDvrStreamManager manager = (IDvrStreamManager)new Application("live", DvrTestSupport.dvrVHost(tmp.getRoot())).getAppInstance("_definst_").getStreams().getLiveStreamPacketizer("cam", DvrTestSupport.PACKETIZER, true);
		manager.initialManifest("cam.0", null);
		IDvrStreamStore store = manager.getStreamStore("cam.0");

		// the encryptor's init throws (an empty key): the chunk fails, as a live or VOD chunk fails
		CupertinoEncInfo emptyKey = new CupertinoEncInfo("", new byte[0], "https://localhost/key");
		assertTrue(emptyKey.isValid());
		assertNull(convertDvrChunk(store, emptyKey));

		// the encryptor has no cipher (hidden name): the chunk keeps its key data and the TS blocks that could not be
		// encrypted are dropped, as the live and VOD chunk encryption drops them
		byte[] key = new byte[16];
		LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)convertDvrChunk(store, new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, "https://localhost/key"));
		assertEquals("https://localhost/key", chunk.getEncUrl());
		assertEquals(0, chunk.getBlockList().size());
	}
}
