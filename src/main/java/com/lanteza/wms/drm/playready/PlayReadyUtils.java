/*
 * Reads PlayReady key settings for one encryption group out of a key-file map, and encrypts audio
 * and video sample buffers through a PlayReadyEncryptor. The results go into a
 * PlayReadyEncryptionResult, which holds the IV and the clear/encrypted layout. Each encrypt
 * method wraps its work in startEncrypt and stopEncrypt, so one call covers one sample. The video
 * methods walk units that each start with a 4-byte size field followed by a payload, and leave a
 * leading clear part of each unit. The copying variants build fragments that interleave clear
 * slices of buf with the ciphertext that encryptChunk returns. The in-place variants overwrite buf
 * and record only the segment sizes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	
    /**
     * Maps the algorithm ids that parseKeyFile sets (1 or 2) to a display string; any other id,
     * including 0, keeps the default string assigned before the switch.
     */
    public static String algorithmIdToString(int algId)
	{
    	String ret = FileChunk.getChars(636 / 160, "");
    	switch(algId)
    	{
    		case 1:
    			ret = FileChunk.getChars(265 / 53, "");
    			break;
    		case 2:
    			ret = Base64.valueOf("", 59 + 48);
    			break;
    	}
    	return ret;
	}

    /**
     * Each lookup key is encryptionGroupName plus a fixed suffix, so one map can hold settings for
     * several groups. A missing entry leaves that field of PlayReadyKeyInfo at its default, and so
     * does a value that keyFileStrToBytes turns into null; missing entries never cause an error,
     * but kv itself must not be null.
     */
    public static PlayReadyKeyInfo parseKeyFile(Map<String,String> kv, String encryptionGroupName)
    {
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		String v = kv.get(encryptionGroupName+FileChunk.getChars(123 + 32, ""));
		if (v != null)
		{
			byte keyId[] = null;
			// A fixed prefix is put in front of the key id value before it is converted to bytes.
			v = Base64.valueOf("", 71 - 63) + v.replace("", "");
			keyId = HTTPStreamerUtils.keyFileStrToBytes(v);
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}

		v = kv.get(encryptionGroupName+Base64.valueOf("", 870 / 135));
		if (v != null)
			keyInfo.setLicenseURL(v);

		v = kv.get(encryptionGroupName+FileChunk.getChars(815 / 131, ""));
		if (v != null)
		{
			byte key[] = HTTPStreamerUtils.keyFileStrToBytes(v);
			if (key != null)
				keyInfo.setContentKey(key);
		}
		
		v = kv.get(encryptionGroupName+FileChunk.getChars(51 * 37, ""));
		if (v != null)
		{
			byte key[] = HTTPStreamerUtils.keyFileStrToBytes(v);
			if (key != null)
				keyInfo.setChecksum(key);
		}
		
		v = kv.get(encryptionGroupName+FileChunk.getChars(720 / 129, ""));
		if (v != null)
		{
			byte key[] = HTTPStreamerUtils.keyFileStrToBytes(v);
			if (key != null)
				keyInfo.setSeed(key);
		}

		v = kv.get(encryptionGroupName+FileChunk.getChars(344 / 50, ""));
		if (v != null)
		{
			// Matching ignores case and looks for substrings, and the first marker is tested
			// first. A value containing both markers gets id 2, one containing only the second
			// gets id 1, and one containing neither leaves the algorithm id unset.
			v = v.toLowerCase();
			if (v.indexOf(FileChunk.getChars(17 + 112, "")) >= 0)
				keyInfo.setAlgorithmId(2);
			else if (v.indexOf(FileChunk.getChars(586 / 123, "")) >= 0)
				keyInfo.setAlgorithmId(1);
		}

		return keyInfo;
    }
	
    public static PlayReadyKeyInfo parseKeyFile(File keyFile, String encryptionGroupName)
    {
        return parseKeyFile(HTTPStreamerUtils.parseEncryptionKeyFile(keyFile), encryptionGroupName);
    }
	
    /**
     * Encrypts the whole range as one chunk, and the array returned by encryptChunk becomes the
     * only fragment; no segment entries are added. If encryptChunk returns null the fragment list
     * stays empty, but the IV is still set.
     */
    public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] buf, int offset, int len)
    {
    	PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	
    	byte iv[] = encryptor.startEncrypt();
    	result.setIv(iv);
    	
    	byte encBuf[] = encryptor.encryptChunk(buf, offset, len);
    	if (encBuf != null)
    		result.getFragments().addPacketFragment(new PacketFragment(encBuf, 0, encBuf.length));

    	encryptor.stopEncrypt();

    	return result;
    }
	
    /**
     * The result carries only the IV, with no fragments or segments; the encrypted bytes are left
     * in the caller's buf.
     */
    public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] buf, int offset, int len)
    {
    	PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	
    	byte iv[] = encryptor.startEncrypt();
    	result.setIv(iv);
    	
    	encryptor.encryptChunkInPlace(buf, offset, len);
    	encryptor.stopEncrypt();
    	
    	return result;
    }
    
    public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] buf, int offset, int len, int inClearBytes)
    {
    	PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();

    	byte iv[] = encryptor.startEncrypt();
    	result.setIv(iv);

    	PacketFragmentList fragList = result.getFragments();
    	int q = 0;
    	int unpackLen = len;
		boolean isBlockCipher = (encryptor.isBlockAligned());
		final int blockSize = encryptor.getBlockSize();
    	// Parsing continues only while a full 4-byte size field remains. A non-positive size, or a
    	// unit that would run past len, stops the loop, and the bytes from there on appear in
    	// neither fragments nor segments.
    	while(q+4 <= unpackLen)
    	{
    		int packetSize = BufferUtils.byteArrayToInt(buf, offset+q, 4);
        	if (packetSize <= 0 || (q+4+packetSize > unpackLen))
        		break;
        	
    		int clearBytes = inClearBytes;
        	// The clear part is capped at the whole unit including its size field, so a unit
        	// shorter than inClearBytes stays fully clear with encryptedBytes 0.
        	if (clearBytes > packetSize+4)
        		clearBytes = packetSize+4;
        	
            int encryptedBytes = packetSize+4-clearBytes;
    		// Example with block size 16, inClearBytes 5 and packetSize 100: encryptedBytes starts
    		// at 99 and r is 3, so clearBytes grows to 8 and 96 bytes, six whole blocks, are
    		// encrypted.
    		if (isBlockCipher)
    		{
    			// move the partial block remainder into the clear part
    			int r = encryptedBytes % blockSize;
    			clearBytes += r;
    			encryptedBytes -= r;
    		}
    		
    		// clear
        	fragList.addPacketFragment(new PacketFragment(buf, offset+q, clearBytes));

        	// enc
        	if (encryptedBytes > 0)
        	{
            	// Each unit's ciphertext fragment is appended right after its clear fragment, so
            	// the list alternates clear and encrypted pieces in stream order.
            	byte encBuf[] = encryptor.encryptChunk(buf, (offset+q+clearBytes), encryptedBytes);
            	if (encBuf != null)
            		fragList.addPacketFragment(new PacketFragment(encBuf, 0, encBuf.length));
        	}

        	// One (clear, encrypted) pair is recorded per unit, matching the fragments above in
        	// order.
        	result.addSegment(clearBytes, encryptedBytes);

    		// Moves past the size field and the payload, and the loop ends once q reaches len
    		// exactly.
    		q += packetSize+4;
        	if (q >= unpackLen)
        		break;
    	}

    	// Reached whenever the loop ends, including on an early break, but not if encryptChunk
    	// throws.
    	encryptor.stopEncrypt();
    	return result;
    }
	
    /**
     * Splits each unit exactly as encryptVideo does, so both give the same segments for the same
     * input; here the encrypted range of buf is overwritten instead of being copied into
     * fragments.
     */
    public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] buf, int offset, int len, int inClearBytes)
    {
    	PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	
    	byte iv[] = encryptor.startEncrypt();
    	result.setIv(iv);
    	
    	int q = 0;
    	int unpackLen = len;
		boolean isBlockCipher = (encryptor.isBlockAligned());
		final int blockSize = encryptor.getBlockSize();
    	while(q+4 <= unpackLen)
    	{
    		int packetSize = BufferUtils.byteArrayToInt(buf, offset+q, 4);
        	if (packetSize <= 0 || (q+4+packetSize > unpackLen))
        		break;
        	
    		int clearBytes = inClearBytes;
        	if (clearBytes > packetSize+4)
        		clearBytes = packetSize+4;
        	
            int encryptedBytes = packetSize+4-clearBytes;
    		if (isBlockCipher)
    		{
    			// move the partial block remainder into the clear part
    			int r = encryptedBytes % blockSize;
    			clearBytes += r;
    			encryptedBytes -= r;
    		}
    		
        	// enc
        	if (encryptedBytes > 0)
            	encryptor.encryptChunkInPlace(buf, offset+q+clearBytes, encryptedBytes);

        	// A unit whose encrypted part is 0 still gets a segment entry, which keeps one entry
        	// per parsed unit.
        	result.addSegment(clearBytes, encryptedBytes);

        	q += packetSize+4;
        	if (q >= unpackLen)
        		break;
    	}

    	encryptor.stopEncrypt();
    	
    	return result;
    }
}
