/*
 * Carries one stream's encryption settings (a key string, its raw bytes, a URL, a repeater form of
 * the key and an internal flag) as mutable fields with plain getters and setters. Two static
 * helpers convert key bytes to and from a repeater form. Each runs a cipher keyed with a digest of
 * a repeater key string and never touches instance state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	/**
	 * Byte and bit forms of one key size: 16 bytes times 8 bits is 128.
	 */
	public static final int ENCKEYBYTELENGTH = 16;
	public static final int ENCKEYBITLENGTH = 128;
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * The constructor leaves this null; only setEncRepeaterBytes fills it.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Appends a fixed suffix to repeaterKey, hashes it, and uses the digest bytes directly as the
	 * secret key to encrypt encryptionKeyBytes. Any failure, such as an unavailable algorithm or a
	 * digest length the cipher rejects, is logged and yields null, so callers must check for null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKeyBytes, String repeaterKey)
	{
		byte[] repeaterKeyBytes = null;
		try
		{
			String hashKey = repeaterKey + "" + Base64.valueOf("", 63);
			byte[] seedBytes = MessageDigest.getInstance(FileChunk.getChars(121, "")).digest(hashKey.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.valueOf("", -102));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(seedBytes, FileChunk.getChars(178, ""));
			Cipher cipher = Cipher.getInstance(FileChunk.getChars(4, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			repeaterKeyBytes = cipher.doFinal(encryptionKeyBytes);
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.getChars(113, "")+e.toString());
		}
		
		return repeaterKeyBytes;
	}

	/**
	 * Follows the same derivation pattern but puts the cipher in decrypt mode, so
	 * encryptionKeyBytes is the input being decrypted. Any failure, including input that does not
	 * decrypt under the derived key, is logged and returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encryptionKeyBytes, String repeaterKey)
	{
		byte[] rtnKeyBytes = null;
		try
		{
			String hashKey = repeaterKey + "" + Base64.valueOf("", 5);
			byte[] seedBytes = MessageDigest.getInstance(Base64.valueOf("", 4)).digest(hashKey.getBytes());
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.valueOf("", 5));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(seedBytes, FileChunk.getChars(48, ""));
			Cipher cipher = Cipher.getInstance(Base64.valueOf("", 148));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			rtnKeyBytes = cipher.doFinal(encryptionKeyBytes);
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.getChars(4, "")+e.toString());
		}
		
		return rtnKeyBytes;
	}
	
	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}
}
