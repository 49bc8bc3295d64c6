/*
 * Encrypts length-prefixed video frames and audio samples with a CTR PlayReadyEncryptor. The tests
 * check how each sample splits into clear and encrypted sub-samples, how successive IVs advance,
 * and how PlayReadySampleData packs the results after flush. Further tests check that in-place
 * encryption leaves the buffers as they were, and that PlayReadyKeyInfo equality, hashing and
 * clone agree for equal contents. encryptor() and frame() build the shared input, and each test
 * uses one encryptor, so its IV counter runs across that test's calls.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;

// per sample encryption results into the sample encryption data, as the Smooth Streaming reader packs them
public class PlayReadyUtilsTest
{
	static PlayReadyEncryptor encryptor()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[16]);
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		return encryptor;
	}

	// length prefixed NAL units of the given sizes, filled with 0x55
	static byte[] frame(int... nalSizes)
	{
		// Each NAL unit takes its size plus a 4-byte length prefix, so frame(100, 20) is 104 + 24
		// = 128 bytes.
		int total = 0;
		for (int size : nalSizes)
			total += 4 + size;
		byte[] ret = new byte[total];
		Arrays.fill(ret, (byte)0x55);
		int pos = 0;
		for (int size : nalSizes)
		{
			// The prefix is written over the 0x55 fill, and the next prefix starts after this
			// unit's data.
			BufferUtils.intToByteArray(size, ret, pos, 4);
			pos += 4 + size;
		}
		return ret;
	}

	@Test
	public void videoSubSamplesGoIntoTheSampleDataAndTheCipherStopsAtItsHiddenName()
	{
		PlayReadyEncryptor encryptor = encryptor();
		PlayReadySampleData sampleData = new PlayReadySampleData();

		byte[] buf = frame(100, 20);
		// With 5 clear bytes at the head of each unit, the first unit's 104 bytes leave 99, and 99
		// mod 16 = 3. The second unit's 24 bytes leave 19, also 3 over.
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptVideo(encryptor, buf, 0, buf.length, 5);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptVideo(encryptor, buf, 0, buf.length, 5);
		sampleData.add(first);
		sampleData.add(second);
		sampleData.flush();

		// the partial block moves into the clear part: 5 + 3 clear, 96 encrypted; 5 + 3 clear, 16 encrypted
		List<PlayReadySubSampleInfo> segments = first.getSegments();
		assertEquals(2, segments.size());
		assertEquals(8, segments.get(0).bytesClear);
		assertEquals(96, segments.get(0).bytesEncrypted);
		assertEquals(8, segments.get(1).bytesClear);
		assertEquals(16, segments.get(1).bytesEncrypted);
		List<IPacketFragment> fragments = first.getFragments().getFragments();
		// The clear and encrypted part of each of the two NAL units, together covering all 128
		// bytes.
		assertEquals(4, fragments.size());
		assertEquals(buf.length, first.getFragments().size());

		// one 8 byte counter IV a sample, counting up
		assertEquals(8, first.getIv().length);
		assertEquals(BufferUtils.byteArrayToLong(first.getIv()) + 1, BufferUtils.byteArrayToLong(second.getIv()));

		// sample encryption data: IV, sub-sample count, then clear (2 bytes) and encrypted (4 bytes) counts
		assertTrue(sampleData.isSubSamples());
		assertEquals(2, sampleData.getCount());
		// Each sample takes 8 + 2 + 2 × 6 = 22 bytes, so both take 44.
		assertEquals(2 * (8 + 2 + 2 * 6), sampleData.getSize());
		PacketFragment packed = sampleData.getFragments().get(0);
		byte[] data = Arrays.copyOfRange(packed.getBuffer(), packed.getOffset(), packed.getOffset() + packed.getLen());
		assertArrayEquals(first.getIv(), Arrays.copyOfRange(data, 0, 8));
		// Big-endian: count 2, then 8 clear / 96 encrypted and 8 clear / 16 encrypted.
		assertArrayEquals(new byte[]{0, 2, 0, 8, 0, 0, 0, 96, 0, 8, 0, 0, 0, 16}, Arrays.copyOfRange(data, 8, 22));
		// The second sample's entry begins at byte 22, right after the first entry's 22 bytes.
		assertArrayEquals(second.getIv(), Arrays.copyOfRange(data, 22, 30));

		// the AES transformation is named by a hidden string: no cipher, the encrypted parts come out empty
		assertEquals(PlayReadyKeyInfo.ALGORITHMID_CTR, encryptor.getAlgorithmId());
		IPacketFragment encrypted = fragments.get(1);
		assertEquals(96, encrypted.getLen());
		// The input held 0x55 throughout, yet the 96 encrypted bytes come out as zeros.
		assertArrayEquals(new byte[96], Arrays.copyOfRange(encrypted.getBuffer(), encrypted.getOffset(), encrypted.getOffset() + 96));
	}

	@Test
	public void inPlaceEncryptionLeavesTheSamplesClearWithoutItsCipher()
	{
		PlayReadyEncryptor encryptor = encryptor();
		byte[] audio = new byte[40];
		Arrays.fill(audio, (byte)0x33);
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudioInPlace(encryptor, audio, 0, audio.length);
		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		sampleData.flush();

		// audio has no sub-samples: the sample data holds only the IV
		assertFalse(sampleData.isSubSamples());
		assertEquals(8, sampleData.getSize());
		byte[] clear = new byte[40];
		Arrays.fill(clear, (byte)0x33);
		assertArrayEquals(clear, audio);

		byte[] video = frame(40);
		byte[] before = video.clone();
		// frame(40) is 44 bytes. Taking 4 clear leaves 40, and the 8 bytes past two whole blocks
		// join the clear part: 12 clear, 32 encrypted.
		result = PlayReadyUtils.encryptVideoInPlace(encryptor, video, 0, video.length, 4);
		assertEquals(1, result.getSegments().size());
		assertEquals(12, result.getSegments().get(0).bytesClear);
		assertEquals(32, result.getSegments().get(0).bytesEncrypted);
		// The buffer, prefix included, is byte for byte as it was before the call.
		assertArrayEquals(before, video);
	}

	@Test
	public void keyInfosWithEqualContentsHashAlike()
	{
		PlayReadyKeyInfo[] keyInfos = new PlayReadyKeyInfo[2];
		for (int i = 0; i < keyInfos.length; i++)
		{
			keyInfos[i] = new PlayReadyKeyInfo();
			keyInfos[i].setKeyId(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
			keyInfos[i].setSeed(new byte[]{7, 7, 7, 7});
			keyInfos[i].setContentKey(new byte[16]);
			keyInfos[i].setChecksum(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
		}
		// The two key infos are built separately with separate but equal arrays, yet compare
		// equal, so equals compares array contents, not references.
		assertEquals(keyInfos[0], keyInfos[1]);
		assertEquals(keyInfos[0].hashCode(), keyInfos[1].hashCode());
		Set<PlayReadyKeyInfo> set = new HashSet<PlayReadyKeyInfo>(Arrays.asList(keyInfos));
		// The hash codes agree as well, so the set keeps only one of them.
		assertEquals(1, set.size());
	}

	@Test
	public void cloneKeepsTheHeaderFields() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		keyInfo.setContentKey(new byte[16]);
		keyInfo.setWRMDSID("AH+03juKbUGbHl1V/QIwRA==");
		keyInfo.setWRMCustomAttributeXMLNS("http://localhost/attributes");
		keyInfo.addWRMCustomAttribute("channel", "news");
		PlayReadyKeyInfo clone = (PlayReadyKeyInfo)keyInfo.clone();
		// The clone equals the original and carries over the custom attributes and the built WRM
		// header string.
		assertEquals(keyInfo, clone);
		assertEquals(keyInfo.getWRMCustomAttributes(), clone.getWRMCustomAttributes());
		assertEquals(keyInfo.getWRMHeaderStr(), clone.getWRMHeaderStr());
	}
}
