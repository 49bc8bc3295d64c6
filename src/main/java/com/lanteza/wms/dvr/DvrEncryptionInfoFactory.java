/*
 * Rebuilds an encryption description from bytes: deserialize skips the first byte, reads a type
 * byte, then hands the buffer to the Cupertino or PlayReady reader. Each reader takes its fields
 * in a fixed order through readBytes and readString. Variable-length fields carry an unsigned
 * 16-bit big-endian length prefix, and a zero length reads back as null. A Cupertino record can
 * hold a serialized PlayReady record, which is read by calling deserialize again on that field's
 * bytes, and any read error is logged and turned into null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

/**
 * Reads back a serialized IDvrEncryptionInfo. The second byte of the serialized data is the encryption type
 * (1 Cupertino, 2 PlayReady).
 */
public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		// Fewer than two bytes cannot hold both the leading byte and the type byte, so null is
		// returned without reading.
		if (data == null || data.length < 2)
			return null;

		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			// Advances past the first byte without checking its value.
			buffer.get();
			int encryptionType = buffer.get();
			// Any type other than 1 or 2 falls through to the null return at the end.
			switch (encryptionType)
			{
			case 1:
				return readCupertinoEncInfo(buffer);
			case 2:
				return readPlayReadyKeyInfo(buffer);
			}
		}
		catch (Exception e)
		{
			// A truncated record throws here, for example a BufferUnderflowException, so callers
			// get null rather than an exception.
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}
		return null;
	}

	private static byte[] readBytes(ByteBuffer buffer)
	{
		// Masking with 0xffff reads the length as unsigned, so lengths run from 0 to 65535; the
		// bytes 0xFF 0xFF give 65535, not -1.
		int len = buffer.getShort() & 0xffff;
		// A zero length means the field is absent, so it maps to null and not to an empty array.
		if (len == 0)
			return null;
		byte[] data = new byte[len];
		buffer.get(data, 0, len);
		return data;
	}

	private static String readString(ByteBuffer buffer)
	{
		byte[] data = readBytes(buffer);
		if (data == null)
			return null;
		// Decodes with the platform default charset.
		return new String(data);
	}

	private static CupertinoEncInfo readCupertinoEncInfo(ByteBuffer buffer)
	{
		// The random-IV flag is stored as a 16-bit value, and any nonzero value counts as true.
		boolean encIVRandom = (buffer.getShort() & 0xffff) != 0;
		String encKey = readString(buffer);
		String encUrl = readString(buffer);
		byte[] encKeyBytes = readBytes(buffer);
		int encMethod = buffer.getShort() & 0xffff;
		String encKeyFormat = readString(buffer);
		String encKeyFormatVersion = readString(buffer);
		byte[] encIVBytes = readBytes(buffer);
		byte[] playReadyData = readBytes(buffer);

		// The reads above follow one fixed field order; reading any field out of place shifts
		// every field after it.
		CupertinoEncInfo encInfo = new CupertinoEncInfo(encMethod, encKey, encKeyBytes, encUrl, encKeyFormat, encKeyFormatVersion, false);
		// setEncIVRandom is called only when the flag is set.
		if (encIVRandom)
			encInfo.setEncIVRandom(true);
		encInfo.setEncIVBytes(encIVBytes);
		// The nested data must start with its own leading byte and type byte; if it decodes to
		// anything other than PlayReady key info, or fails, the PlayReady key info is left unset.
		if (playReadyData != null)
		{
			IDvrEncryptionInfo playReadyKeyInfo = deserialize(playReadyData);
			if (playReadyKeyInfo instanceof PlayReadyKeyInfo)
				encInfo.setPlayReadyKeyInfo((PlayReadyKeyInfo)playReadyKeyInfo);
		}
		return encInfo;
	}

	private static PlayReadyKeyInfo readPlayReadyKeyInfo(ByteBuffer buffer)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		// The algorithm id and IV length are fixed 4-byte ints, unlike the length-prefixed fields
		// after them.
		keyInfo.setAlgorithmId(buffer.getInt());
		keyInfo.setIvLen(buffer.getInt());
		keyInfo.setKeyId(readBytes(buffer));
		keyInfo.setSeed(readBytes(buffer));
		keyInfo.setContentKey(readBytes(buffer));
		keyInfo.setChecksum(readBytes(buffer));
		keyInfo.setLicenseURL(readString(buffer));
		return keyInfo;
	}
}
