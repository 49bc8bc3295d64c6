/*
 * Holds the encryption settings for one stream: a method code, the key as raw bytes and as a hex
 * string, the key URL, key format fields, an IV, a copy of the key encrypted with a repeater key,
 * and optional PlayReady key info. Static helpers map a method code to its playlist reporting
 * rules and a display name, and convert key bytes to and from the repeater form. Instances are
 * compared, hashed and deep-copied field by field. They are written to a length-prefixed byte
 * layout, and getSerializeSize must predict its size before serialize fills the buffer.
 * CupertinoEncryptorFactory picks an encryptor from getEncMethod, and that encryptor's init reads
 * the key, IV and PlayReady fields.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";
	
	/**
	 * Method codes are stored in encMethod and written by serialize as a two-byte field; isValid
	 * and the isMethodReported helpers treat the PlayReady codes, from 100 up, apart from the
	 * others.
	 */
	public static final int METHOD_NONE 						= 0;
	public static final int METHOD_AES_128 						= 1;
	public static final int METHOD_SAMPLE_AES 					= 2;

	public static final int METHOD_ENVELOPE_PLAYREADY 			= 100;
	public static final int METHOD_CHUNK_PLAYREADY	 			= 101;
	
	/**
	 * 128 bits makes ENCKEYBYTELENGTH 16; only the repeater key helpers use the bit length, to
	 * initialize a key generator.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	/**
	 * AES_128, SAMPLE_AES and CHUNK_PLAYREADY give true; NONE, ENVELOPE_PLAYREADY and any other
	 * code give false.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		boolean reportedInPlaylist = false;
		if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES || encMethod == METHOD_CHUNK_PLAYREADY)
			reportedInPlaylist = true;
		return reportedInPlaylist;
	}

	/**
	 * Only the two AES codes give true, so CHUNK_PLAYREADY is listed in the playlist without a key
	 * header and isMethodReportedWithPlayReadyHeader covers it instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		boolean reportedWithKeyHeader = false;
		if (encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES)
			reportedWithKeyHeader = true;
		return reportedWithKeyHeader;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		boolean reportedWithPlayReadyHeader = false;
		if (encMethod == METHOD_CHUNK_PLAYREADY)
			reportedWithPlayReadyHeader = true;
		return reportedWithPlayReadyHeader;
	}

	public static final String APPLE_KEYFORMAT_IDENTITY = "";
	/**
	 * Gives the display name that toString uses for a method code; a code outside the five
	 * constants keeps the default set before the switch.
	 */
	public static String encMethodToString(int encMethod)
	{
		String encMethodString = Base64.valueOf("", 11 * 47);
		switch(encMethod)
		{
			case METHOD_NONE:
				encMethodString = Base64.valueOf("", 59 - 21);
				break;
			case METHOD_AES_128:
				encMethodString = Base64.valueOf("", 63 * 35);
				break;
			case METHOD_SAMPLE_AES:
				encMethodString = Base64.valueOf("", 1152 / 205);
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				encMethodString = Base64.valueOf("", 39 - 36);
				break;
			case METHOD_CHUNK_PLAYREADY:
				encMethodString = FileChunk.getChars(1411 / 235, "");
				break;
		}
		return encMethodString;
	}
	
	/**
	 * getProperties creates this lazily, so an instance that never asks for properties carries
	 * none; clone copies the entries into a new map rather than sharing it.
	 */
	private WMSProperties properties = null; 
	
	public WMSProperties getProperties() {
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	private int encMethod = METHOD_NONE;						// one of the METHOD_ constants
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;	// used in place of encKeyBytes when encMethod is a PlayReady method

	private boolean encIVRandom = false;				// generate random IV bytes?
	private String encKey = null;						// key as hex string
	private String encUrl = null;
	private byte[] encKeyBytes = null;					// key data bytes
	private byte[] encIVBytes = null;					// IV bytes
	private byte[] encRepeaterBytes = null;				// encKeyBytes encrypted with the repeater key
	/**
	 * Takes part in equals, hashCode and clone, but is not part of the layout that serialize
	 * writes.
	 */
	private boolean internal = false;
	
	public CupertinoEncInfo()
	{
		encKey=null;
		encUrl=null;
		encKeyBytes=null;
	}

	/**
	 * Stores encKey and encKeyBytes as given, without the hex sync that setEncKeyBytes does, and
	 * fixes the method to AES_128.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey=encKey;
		this.encUrl=encUrl;
		this.encKeyBytes=encKeyBytes;
		encMethod=METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod=encMethod;
		this.encKey=encKey;
		this.encUrl=encUrl;
		this.encKeyBytes=encKeyBytes;
	}

	/**
	 * When encIVRandom is true a fresh 16-byte IV is made at once, so getEncIVBytes is non-null
	 * right after construction; otherwise the IV stays null and the encryptors build one from the
	 * media sequence number.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod=encMethod;
		this.encKey=encKey;
		this.encUrl=encUrl;
		this.encKeyBytes=encKeyBytes;
		this.encKeyFormat=encKeyFormat;
		this.encKeyFormatVersion=encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		if(this.encIVRandom)
			generateRandomIV();
	}
	
	/**
	 * Replaces encIVBytes with 16 pseudo-random bytes from a generator seeded with the current
	 * time in milliseconds; 16 matches the IV size the encryptors build.
	 */
	private final void generateRandomIV()
	{
    	Random rand = new Random(System.currentTimeMillis());
		encIVBytes = new byte[16];
		rand.nextBytes(encIVBytes);
	}

	/**
	 * Two nulls are equal, a null against a value is not, and otherwise obj1.equals decides.
	 */
	public static boolean equals(Object obj1, Object obj2)
    {
    	boolean equal = false;
    	if(obj1 == null && obj2 == null)
    		equal = true;
    	else if(obj1 != null && obj2 != null)
    		equal = obj1.equals(obj2);
    	return equal;
    }
    
	/**
	 * Checks the same fields that hashCode mixes in and compares arrays by content, so two
	 * instances holding equal bytes in separate arrays are equal; properties take no part.
	 */
	@Override
	public boolean equals(Object obj)
    {
    	if(obj == null)
    		return false;
    	if(!(obj instanceof CupertinoEncInfo))
    		return false;
    	CupertinoEncInfo encInfo = (CupertinoEncInfo)obj;
    	return (encMethod == encInfo.encMethod &&
    			internal == encInfo.internal &&
    			StringUtils.equals(encKey, encInfo.encKey) &&
    			StringUtils.equals(encUrl, encInfo.encUrl) &&
    			StringUtils.equals(encKeyFormat, encInfo.encKeyFormat) &&
    			StringUtils.equals(encKeyFormatVersion, encInfo.encKeyFormatVersion) &&
    			encIVRandom == encInfo.encIVRandom &&
    			Arrays.equals(encKeyBytes, encInfo.encKeyBytes) &&
    			Arrays.equals(encRepeaterBytes, encInfo.encRepeaterBytes) &&
    			Arrays.equals(encIVBytes, encInfo.encIVBytes) &&
    			PlayReadyKeyInfo.equals(playReadyKeyInfo, encInfo.playReadyKeyInfo));
    }
    
    @Override
	public int hashCode()
	{
        // The hash starts at 31 times the method code plus 1 for internal, then folds in each
        // field as hs = 31*hs + fieldHash, with 0 for null. For encMethod 1, internal false and
        // everything else null or false, the result is 31 multiplied by 31 nine more times,
        // wrapping on int overflow.
        final int prime = 31;
        int hs = prime * encMethod + (internal?1:0);
        hs = prime * hs + (encKey==null?0:encKey.hashCode());
        hs = prime * hs + (encUrl==null?0:encUrl.hashCode());
        hs = prime * hs + (encKeyFormat==null?0:encKeyFormat.hashCode());
        hs = prime * hs + (encKeyFormatVersion==null?0:encKeyFormatVersion.hashCode());
        hs = prime * hs + (encIVRandom?1:0);
        hs = prime * hs + (encKeyBytes==null?0:Arrays.hashCode(encKeyBytes));
        hs = prime * hs + (encRepeaterBytes==null?0:Arrays.hashCode(encRepeaterBytes));
        hs = prime * hs + (encIVBytes==null?0:Arrays.hashCode(encIVBytes));
        hs = prime * hs + (playReadyKeyInfo==null?0:playReadyKeyInfo.hashCode());
        return hs;
	}
    
    /**
     * Deep copy: byte arrays and the properties map go into new objects, strings are shared
     * because they are immutable, and the PlayReady info is cloned; if that clone throws, the
     * copy's playReadyKeyInfo stays null with no log.
     */
    @Override
    public CupertinoEncInfo clone()
    {
    	CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod=encMethod;
		encInfo.encKeyFormat=encKeyFormat;
		encInfo.encKeyFormatVersion=encKeyFormatVersion;
		encInfo.encIVRandom=encIVRandom;
		encInfo.encKey=encKey;
		encInfo.encUrl=encUrl;
		encInfo.internal=internal;
		try {encInfo.playReadyKeyInfo = playReadyKeyInfo != null ? (PlayReadyKeyInfo)playReadyKeyInfo.clone() : null;} catch (Exception e) {}
		
	    if (encKeyBytes != null) {
	    	encInfo.encKeyBytes = new byte[encKeyBytes.length];
	    	System.arraycopy(encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
	    }

	    if (encRepeaterBytes != null) {
	    	encInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
	    	System.arraycopy(encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
	    }

	    if (encIVBytes != null) {
	    	encInfo.encIVBytes = new byte[encIVBytes.length];
	    	System.arraycopy(encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
	    }

		if (properties != null) {
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(properties);
		}
		
    	return encInfo;
    }
	
	/**
	 * PlayReady methods are valid only with key info that reports itself complete; every other
	 * code, METHOD_NONE included, needs only key bytes and a URL.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			return false;
		}
		return encKeyBytes != null && encUrl!=null;
	}
	
	/**
	 * Turns METHOD_NONE into AES_128 once key bytes and URL are both present; a method that was
	 * set explicitly is never changed.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl!=null)
			encMethod = METHOD_AES_128;
	}

	/**
	 * Wraps encKeyBytes with a key derived from repeaterKey: the repeater key plus a fixed suffix
	 * is hashed, the digest becomes the cipher key, and the encrypted bytes are returned. Any
	 * failure is logged and gives null. repeaterKeyToEncryptionKey runs the same steps in decrypt
	 * mode.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String repeaterKey)
	{
		byte[] keyBytes = null;
		try
		{
			String hashKey = repeaterKey+""+Base64.valueOf("", 63 * 49);
		    MessageDigest sha = MessageDigest.getInstance(Base64.valueOf("", 31 - -56));
		    byte[] hashBytes = sha.digest(hashKey.getBytes()); 
			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.getChars(351 / 66, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec encKeySpec = new SecretKeySpec(hashBytes, Base64.valueOf("", -42 - 24));
			Cipher cipher = Cipher.getInstance(FileChunk.getChars(27 - 8, ""));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			keyBytes = cipher.doFinal(encKeyBytes);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(39 * 25, "")+ex.toString());
		}
		return keyBytes;
	}

	/**
	 * Hashes repeaterKey plus its suffix, uses the digest as the key and decrypts
	 * encRepeaterBytes; any exception is logged and the result is null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterBytes, String repeaterKey)
	{
		byte[] keyBytes = null;
		try
		{
			String hashKey = repeaterKey+""+FileChunk.getChars(61 * 61, "");
		    MessageDigest sha = MessageDigest.getInstance(FileChunk.getChars(822 / 162, ""));
		    byte[] hashBytes = sha.digest(hashKey.getBytes()); 
			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.getChars(54 - 17, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec encKeySpec = new SecretKeySpec(hashBytes, Base64.valueOf("", 22 - -12));
			Cipher cipher = Cipher.getInstance(Base64.valueOf("", 32 + 73));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			keyBytes = cipher.doFinal(encRepeaterBytes);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(663 / 150, "")+ex.toString());
		}
		return keyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Keeps encKey in step with the bytes by storing their hex encoding, two characters per byte,
	 * so a 16-byte key gives a 32-character string; null clears both. setEncKey does not update
	 * the bytes.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if(encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
	public int getEncryptionType()
	{
		return 1;
	}
	
	// 2 version bytes plus 9 two-byte fields, followed by the variable-length data
	public int getSerializeSize()
	{
		// For example, a 32-character hex key, a 20-character URL and 16 key bytes, with nothing
		// else set, give 20+32+20+16 = 88 bytes. String sizes come from StringUtils.length, the
		// same counts that serialize writes as length prefixes.
		return 20+StringUtils.length(encKey)+StringUtils.length(encUrl)+ArrayUtils.length(encKeyBytes)+StringUtils.length(encKeyFormat)+StringUtils.length(encKeyFormatVersion)+ArrayUtils.length(encIVBytes) + (playReadyKeyInfo==null?0:playReadyKeyInfo.getSerializeSize());
	}

	/**
	 * Allocates exactly getSerializeSize bytes and fills them from offset 0, so the two methods
	 * must change together when a field is added.
	 */
	public byte[] serialize()
	{
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	/**
	 * Writes into buf starting at offset and returns the offset just past the last byte, so buf
	 * needs getSerializeSize free bytes from offset. The order is struct version, super version,
	 * random-IV flag, key string, URL, key bytes, method code, key format, format version, IV,
	 * then the PlayReady block. Each string or array is a two-byte length followed by its bytes,
	 * and a null writes length 0 with no data.
	 */
	public int serialize(byte[] buf, int offset)
	{
		int len;
		int strsize;
		int structVersion = 2;
		int superStructVersion = 1;
		// Every length, flag and the method code take two bytes, so each value must fit in 16
		// bits.
		int intSize = 2;

		buf[offset++] = (byte)structVersion;	// 1 type
		buf[offset++] = (byte)superStructVersion;	// 2 super type
		
		BufferUtils.intToByteArray(encIVRandom?1:0, buf, offset, intSize);
		offset += intSize;
		
		strsize = StringUtils.length(encKey);
		BufferUtils.intToByteArray(strsize, buf, offset, intSize);
		offset += intSize;
		if(encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buf, offset, strsize);
			offset += strsize;
		}

		strsize = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(strsize, buf, offset, intSize);
		offset += intSize;
		if(encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buf, offset, strsize);
			offset += strsize;
		}
		
		len = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(len, buf, offset, intSize);
		offset += intSize;
		if(encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buf, offset, len);
			offset += len;
		}
		
		BufferUtils.intToByteArray(encMethod, buf, offset, intSize);
		offset += intSize;
		
		strsize = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(strsize, buf, offset, intSize);
		offset += intSize;
		if(encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, buf, offset, strsize);
			offset += strsize;
		}

		strsize = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(strsize, buf, offset, intSize);
		offset += intSize;
		if(encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, buf, offset, strsize);
			offset += strsize;
		}
		
		len = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(len, buf, offset, intSize);
		offset += intSize;
		if(encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, buf, offset, len);
			offset += len;
		}

		// The PlayReady data goes in as its own serialized bytes; with no key info only a zero
		// length is written.
		byte buffer[] = null;
		len = 0;
		
		if (playReadyKeyInfo != null) {
			buffer = playReadyKeyInfo.serialize();
			len = buffer.length;
		}
		
		BufferUtils.intToByteArray(len, buf, offset, intSize);
		offset += intSize;
		if(buffer != null) {
			System.arraycopy(buffer, 0, buf, offset, len);
			offset += len;
		}

		return offset;
	}

	public boolean isEncIVRandom() {
		return encIVRandom;
	}

	/**
	 * Setting true draws a new random IV on every call; setting false keeps whatever IV is already
	 * there.
	 */
	public void setEncIVRandom(boolean encIVRandom) {
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateRandomIV();
	}

	/**
	 * Adds two custom attributes to the shared PlayReadyKeyInfo before asking it for protection
	 * header bytes, so each call changes that object. Returns the Base64 text of the header, or
	 * null when there is no key info or no header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		String headerString = null;
		
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(Base64.valueOf("", -67 + 111), "");
			playReadyKeyInfo.addWRMCustomAttribute(Base64.valueOf("", 771 / 171), "");
			
			byte buffer[] = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0);
			if (buffer != null)
				headerString = Base64.encodeBytes(buffer, 8);
		}
		
		return headerString;
	}
	
	/**
	 * Lists every field, with a placeholder for each null and hex for byte arrays; the method
	 * appears both as its number and as the encMethodToString text.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 505 / 102), 
							 encMethod, 
							 encMethodToString(encMethod), 
							 encKey==null?Base64.valueOf("", 470 / 148):encKey, 
							 encKeyBytes==null?Base64.valueOf("", 25 - 54):BufferUtils.encodeHexString(encKeyBytes),
							 encUrl==null?Base64.valueOf("", 28 - -8):encUrl,
							 encRepeaterBytes==null?FileChunk.getChars(489 / 129, ""):BufferUtils.encodeHexString(encRepeaterBytes),
							 encKeyFormat==null?Base64.valueOf("", 55 - -18):encKeyFormat,
							 encKeyFormatVersion==null?Base64.valueOf("", 529 / 170):encKeyFormatVersion,
							 encIVRandom, 
							 encIVBytes==null?Base64.valueOf("", 1197 / 211):BufferUtils.encodeHexString(encIVBytes),
							 playReadyKeyInfo==null?FileChunk.getChars(55 - 29, ""):playReadyKeyInfo
							 );
	}
}
