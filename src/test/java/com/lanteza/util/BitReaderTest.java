/*
 * Tests bit-level reading and writing through real users, MPEG-2 config decoding and the LATM
 * packetizer's SDP config, and then runs BitReader and BitReaderFast side by side on the same
 * fields. It also covers signed reads and reads past the end of the data.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4LATM;

import org.junit.Test;

public class BitReaderTest
{
	/** An MPEG-2 sequence header (720x576, aspect 3, rate 3) with a sequence extension (main profile and level, width extension 1). */
	@Test
	public void mpeg2ConfigIsReadBitByBit()
	{
		byte[] config = {0x00, 0x00, 0x01, (byte) 0xB3,
			0x2D, 0x02, 0x40, 0x33, 0x0E, (byte) 0xA6, 0x23, (byte) 0x80,
			0x00, 0x00, 0x01, (byte) 0xB5, 0x14, (byte) 0x8A, (byte) 0x80};
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(config, 0, config.length);
		// The 12-bit width 720 sits below the width extension 1 from the sequence extension: 4096
		// | 720 = 4816.
		assertEquals((1 << 12) | 720, info.frameWidth);
		assertEquals(576, info.frameHeight);
		assertEquals(3, info.aspect_ratio_info);
		assertEquals(3, info.frame_rate_index);
		assertEquals(0, info.escx);
		assertEquals(4, info.profile);
		assertEquals(8, info.level);
		assertTrue(info.progressive);
	}

	/** The LATM packetizer builds its default StreamMuxConfig (AAC LC, 44.1 kHz, stereo) with the bit writer. */
	@Test
	public void latmStreamMuxConfigIsWrittenBitByBit()
	{
		String sdp = new RTPPacketizerMPEG4LATM().getDescribeInfo(null, null, null, null, 0, 44100).getSDPStr();
		// The whole SDP is the failure message; only its trailing config digits are pinned.
		assertTrue(sdp, sdp.endsWith("400024203FC0"));
	}

	@Test
	public void fieldsAcrossByteBoundariesSignsAndTheEnd()
	{
		byte[] data = {(byte) 0xA5, 0x3C, (byte) 0xF0, 0x0F, (byte) 0x81};
		// The widths add to 40 bits, exactly the five bytes, so both readers end with 0 remaining;
		// the first field is the top three bits of 0xA5 (10100101), 101 = 5.
		int[] widths = {3, 7, 1, 12, 9, 5, 3};
		int[] values = {5, 20, 1, 3704, 15, 16, 1};
		BitReader slow = new BitReader(data);
		BitReaderFast fast = new BitReaderFast(data, 0, data.length);
		for (int i = 0; i < widths.length; i++)
		{
			// peek and get at the same width must agree, so a peek does not advance the reader.
			assertEquals(values[i], slow.peekInt(widths[i]));
			assertEquals(values[i], fast.peekInt(widths[i]));
			assertEquals(values[i], slow.getInt(widths[i]));
			assertEquals(values[i], fast.getInt(widths[i]));
		}
		assertEquals(0, slow.remaining());
		assertEquals(0, fast.remaining());

		BitReader signed = new BitReader(new byte[] {(byte) 0xD4, 0x0F}, 0, 2);
		// 0xD4 is 11010100: the nibble 1101 as 4-bit two's complement is -3, and the next nibble
		// 0100 is 4.
		assertEquals(-3, signed.getIntSigned(4));
		assertEquals(4, signed.getIntSigned(4));
		assertEquals(0x0F, signed.getInt(8));

		// past the end a reader yields zeros and counts the bits
		BitReader past = new BitReader(new byte[] {(byte) 0xFF, 0x01}, 1);
		// Reading starts at index 1, hence 0x01.
		assertEquals(0x1, past.getInt(8));
		assertEquals(0, past.getInt(4));
		// The 4 bits requested beyond the end leave remaining at -4.
		assertEquals(-4, past.remaining());
		BitReaderFast pastFast = new BitReaderFast(new byte[] {(byte) 0xFF}, 0, 1);
		// The single byte supplies 8 of the 12 bits; the 4 missing bits come in as low zeros,
		// giving 0xFF0.
		assertEquals(0xFF0, pastFast.getInt(12));
	}
}
