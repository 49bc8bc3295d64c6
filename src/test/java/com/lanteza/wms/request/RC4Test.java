package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class RC4Test
{
	@Test
	public void knownKeyStreams()
	{
		// The expected ciphertexts for three key and plaintext pairs; the ciphertext is as long as
		// the text.
		assertArrayEquals(BufferUtils.decodeHexString("BBF316E8D940AF0AD3"), crypt("Key", "Plaintext"));
		assertArrayEquals(BufferUtils.decodeHexString("1021BF0420"), crypt("Wiki", "pedia"));
		assertArrayEquals(BufferUtils.decodeHexString("459448701A190F4FA514250A38D4"), crypt("Secret", "Attack at dawn"));
	}

	// the callers key with part of a longer array (the first 16 bytes of a digest) and encrypt ranges in place,
	// the key stream running on across calls
	@Test
	public void keyPartAndRangesInPlace()
	{
		byte[] digest = "Secret and more bytes after the key".getBytes();
		RC4 rc4 = new RC4();
		// Only the first 6 bytes of the array form the key.
		rc4.setKey(digest, 0, 6);

		byte[] data = "##Attack at dawn##".getBytes();
		// 6 + 8 bytes must equal one 14-byte pass, so the key stream carries over between calls.
		rc4.encrypt(data, 2, 6);
		rc4.encrypt(data, 8, 8);

		byte[] expected = "##Attack at dawn##".getBytes();
		// 14 is the length of the text; the ## guards on either side must stay untouched.
		System.arraycopy(crypt("Secret", "Attack at dawn"), 0, expected, 2, 14);
		assertArrayEquals(expected, data);

		// the same operation with a fresh key decrypts
		rc4.setKey("Secret".getBytes(), 0, 6);
		// setKey restarts the key stream, and the same XOR undoes the encryption.
		rc4.encrypt(data, 2, 14);
		assertArrayEquals("##Attack at dawn##".getBytes(), data);
	}

	private static byte[] crypt(String key, String text)
	{
		byte[] data = text.getBytes();
		RC4 rc4 = new RC4();
		rc4.setKey(key.getBytes(), 0, key.length());
		rc4.encrypt(data, 0, data.length);
		return data;
	}
}
