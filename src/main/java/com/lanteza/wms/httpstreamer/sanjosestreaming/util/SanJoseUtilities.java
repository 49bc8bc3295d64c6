/*
 * Static helpers. One gives the byte length of a bootstrap string. The other wraps one packet
 * holder's AMF packet data as a single FLV tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	private static final int RTMPHEADERSIZE = 11;
	private static final int RTMPFOOTERSIZE = 4;

	// a bootstrap string is written as its bytes followed by a terminating zero byte
	public static int getABSTStringLength(String str)
	{
		if (str == null)
			return 1;
		// getBytes uses the platform default charset, so the length of a non-ASCII string depends
		// on that charset.
		return str.getBytes().length + 1;
	}

	// one FLV tag: 11 byte tag header (type, data size, timestamp, stream id), the packet data, 4 byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// A holder with no packet, no data or a size of zero or less yields null. A size larger
		// than the data array is cut to the array length.
		if (packet == null)
			return null;

		byte[] data = packet.getData();
		int dataSize = packet.getSize();
		if (data == null || dataSize <= 0)
			return null;
		if (dataSize > data.length)
			dataSize = data.length;

		long timecode = holder.getTimecode();
		int type = holder.getType();

		byte[] block = new byte[RTMPHEADERSIZE + dataSize + RTMPFOOTERSIZE];
		int pos = 0;
		block[pos++] = (byte)type;
		block[pos++] = (byte)((dataSize >> 16) & 0xff);
		block[pos++] = (byte)((dataSize >> 8) & 0xff);
		block[pos++] = (byte)(dataSize & 0xff);
		// The timestamp is written as its low 24 bits and then its high byte, so 0x01020304
		// becomes 02 03 04 01.
		block[pos++] = (byte)((timecode >> 16) & 0xff);
		block[pos++] = (byte)((timecode >> 8) & 0xff);
		block[pos++] = (byte)(timecode & 0xff);
		block[pos++] = (byte)((timecode >> 24) & 0xff);
		// The three stream id bytes are always zero.
		block[pos++] = 0;
		block[pos++] = 0;
		block[pos++] = 0;

		System.arraycopy(data, 0, block, pos, dataSize);
		pos += dataSize;

		// The previous-tag size counts the header and data but not the 4-byte footer: 100 data
		// bytes give 111, inside a 115-byte block.
		int tagSize = RTMPHEADERSIZE + dataSize;
		block[pos++] = (byte)((tagSize >> 24) & 0xff);
		block[pos++] = (byte)((tagSize >> 16) & 0xff);
		block[pos++] = (byte)((tagSize >> 8) & 0xff);
		block[pos++] = (byte)(tagSize & 0xff);

		return block;
	}
}
