package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AC3UtilsTest
{
	// syncword, crc1, fscod and frmsizecod, bsid and bsmod, then acmod and the bsi fields that follow it
	static byte[] syncFrame(int fscod, int frmsizecod, int bsid, int bsmod, int acmod, int lfeon)
	{
		// The optional bsi fields follow the AC-3 order: cmixlev for odd acmod other than 1,
		// surmixlev when bit 2 is set, dsurmod only for acmod 2, then lfeon. That is at most 8
		// bits, left aligned into bytes 6 and 7.
		long bits = acmod;
		int count = 3;
		if ((acmod & 1) != 0 && acmod != 1)
		{
			bits = (bits << 2) | 1;
			count += 2;
		}
		if ((acmod & 4) != 0)
		{
			bits = (bits << 2) | 2;
			count += 2;
		}
		if (acmod == 2)
		{
			bits = (bits << 2) | 3;
			count += 2;
		}
		bits = (bits << 1) | lfeon;
		count++;
		bits <<= 16 - count;

		// Bytes 2 and 3 are crc1, and the two trailing zeros pad the frame to the 10 bytes passed
		// as length.
		return new byte[] { 0x0b, 0x77, 0x12, 0x34, (byte)((fscod << 6) | frmsizecod), (byte)((bsid << 3) | bsmod), (byte)(bits >> 8), (byte)bits, 0, 0 };
	}

	@Test
	public void syncFrameHeaders()
	{
		// 48 kHz 384 kbit/s 3/2 + LFE: 5.1, 768 words
		AC3Frame frame = AC3Utils.decodeAC3Frame(syncFrame(0, 28, 8, 0, 7, 1), 0, 10);
		assertEquals(48000, frame.getSampleRate());
		assertEquals(6, frame.getChannels());
		assertEquals(1536, frame.getFrameSize());
		// Every AC-3 frame holds 6 blocks of 256 samples. In the dac3 bytes below, bit rate code
		// 14 is frmsizecod 28 halved.
		assertEquals(1536, frame.getSamplesPerFrame());
		// dac3 box payload: fscod, bsid, bsmod, acmod, lfeon, bit rate code
		assertArrayEquals(new byte[] { 0x10, 0x3d, (byte)0xc0 }, AC3Utils.getCodecConfig(frame));

		// 44.1 kHz frame sizes differ by the padding word of odd frmsizecod (32 kbit/s: 69 and 70 words)
		assertEquals(138, AC3Utils.decodeAC3Frame(syncFrame(1, 0, 8, 0, 2, 0), 0, 10).getFrameSize());
		// The frame size in bytes is twice the word count.
		assertEquals(140, AC3Utils.decodeAC3Frame(syncFrame(1, 1, 8, 0, 2, 0), 0, 10).getFrameSize());
		// 32 kHz 640 kbit/s: 1920 words
		assertEquals(3840, AC3Utils.decodeAC3Frame(syncFrame(2, 37, 8, 0, 1, 0), 0, 10).getFrameSize());

		// where lfeon sits depends on acmod: stereo with dsurmod, mono without mix levels, 3/0 with cmixlev, 2/1 with surmixlev
		assertEquals(3, AC3Utils.decodeAC3Frame(syncFrame(0, 8, 8, 0, 2, 1), 0, 10).getChannels());
		// Mono gives one channel, plus the LFE.
		assertEquals(2, AC3Utils.decodeAC3Frame(syncFrame(0, 8, 8, 0, 1, 1), 0, 10).getChannels());
		assertEquals(3, AC3Utils.decodeAC3Frame(syncFrame(0, 8, 8, 0, 3, 0), 0, 10).getChannels());
		assertEquals(4, AC3Utils.decodeAC3Frame(syncFrame(0, 8, 8, 0, 4, 1), 0, 10).getChannels());
		// acmod 0 is dual mono, counted as two channels.
		assertEquals(2, AC3Utils.decodeAC3Frame(syncFrame(0, 8, 8, 0, 0, 0), 0, 10).getChannels());

		// read at the offset the packetizers use (after the FLV audio byte)
		byte[] packet = new byte[11];
		System.arraycopy(syncFrame(0, 28, 8, 0, 7, 1), 0, packet, 1, 10);
		// The length counts from the offset, so 1 + 10 fills the 11 byte packet.
		assertEquals(6, AC3Utils.decodeAC3Frame(packet, 1, 10).getChannels());
	}

	@Test
	public void notAnAC3SyncFrame()
	{
		byte[] frame = syncFrame(0, 28, 8, 0, 7, 1);
		frame[1] = 0x78;
		assertNull(AC3Utils.decodeAC3Frame(frame, 0, 10));
		// reserved fscod, frmsizecod past the table, E-AC-3 bsid
		assertNull(AC3Utils.decodeAC3Frame(syncFrame(3, 28, 8, 0, 7, 1), 0, 10));
		// frmsizecod runs from 0 to 37.
		assertNull(AC3Utils.decodeAC3Frame(syncFrame(0, 38, 8, 0, 7, 1), 0, 10));
		assertNull(AC3Utils.decodeAC3Frame(syncFrame(0, 28, 16, 0, 7, 1), 0, 10));
		// too short, past the end of the buffer
		assertNull(AC3Utils.decodeAC3Frame(syncFrame(0, 28, 8, 0, 7, 1), 0, 7));
		// 4 + 8 ends past the 10 byte buffer.
		assertNull(AC3Utils.decodeAC3Frame(syncFrame(0, 28, 8, 0, 7, 1), 4, 8));
	}
}
