package com.lanteza.wms.protocol.wowz;

/**
 * A handshake (C1 or S1, 1536 bytes) offers the WOWZ protocol when its first four bytes (the time field)
 * hold the marker 'W' 'Z' followed by the protocol version as an unsigned 16-bit big-endian value.
 */
public class WOWZUtils
{
	public static final byte MARKER0 = 'W';
	public static final byte MARKER1 = 'Z';
	public static final int MAXVERSION = 1;

	private static int getVersion(byte[] handshake, int offset)
	{
		// Null, a short array or a missing marker all give 0, which means WOWZ is not offered.
		if (handshake == null || offset < 0 || handshake.length < offset + 4)
			return 0;
		if (handshake[offset] != MARKER0 || handshake[offset + 1] != MARKER1)
			return 0;
		int version = ((handshake[offset + 2] & 0xff) << 8) | (handshake[offset + 3] & 0xff);
		// Versions above MAXVERSION are capped, not refused: 5 becomes 1. A version field of 0
		// still gives 0.
		if (version > MAXVERSION)
			version = MAXVERSION;
		return version;
	}

	public static int getWOWZClientVersion(byte[] handshake, int offset)
	{
		return getVersion(handshake, offset);
	}

	public static int getWOWZServerVersion(byte[] handshake, int offset)
	{
		return getVersion(handshake, offset);
	}
}
