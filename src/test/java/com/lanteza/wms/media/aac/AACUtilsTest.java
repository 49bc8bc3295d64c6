package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;

public class AACUtilsTest
{
	// ADTS header: profile (object type - 1), sampling frequency index, channel configuration, frame length with header
	static byte[] adts(int profile, int rateIndex, int channels, int frameLength, boolean crc, int rawBlocks)
	{
		// Fields are not masked: rateIndex must fit 4 bits, channels 3, frameLength 13 and
		// rawBlocks 2, or they spill into the next field. With a CRC, the two check bytes after
		// the 7 byte header stay zero.
		byte[] h = new byte[crc ? 9 : 7];
		h[0] = (byte)0xff;
		// This byte holds the low nibble of the 0xfff sync word, MPEG-4 ID 0 and layer 00, then
		// protection_absent, which is 0 when a CRC follows.
		h[1] = (byte)(0xf0 | (crc ? 0 : 1));
		h[2] = (byte)((profile << 6) | (rateIndex << 2) | (channels >> 2));
		h[3] = (byte)(((channels & 3) << 6) | (frameLength >> 11));
		h[4] = (byte)(frameLength >> 3);
		// The low 3 length bits come first, then the top of an all-ones buffer fullness field.
		h[5] = (byte)(((frameLength & 7) << 5) | 0x1f);
		// The rest of the buffer fullness comes first, then the number of raw data blocks minus
		// one.
		h[6] = (byte)(0xfc | rawBlocks);
		return h;
	}

	/**
	 * Each header starts a zero-filled slot as long as the frame length decodeFrame reads from it,
	 * so the next header lands where the previous frame ends. A header that decodeFrame rejects
	 * fails here.
	 */
	static byte[] frames(byte[] prefix, byte[]... headers)
	{
		int len = prefix.length;
		for (byte[] h : headers)
			len += AACUtils.decodeFrame(h, 0).getSize();
		byte[] buf = new byte[len];
		System.arraycopy(prefix, 0, buf, 0, prefix.length);
		int pos = prefix.length;
		for (byte[] h : headers)
		{
			System.arraycopy(h, 0, buf, pos, h.length);
			pos += AACUtils.decodeFrame(h, 0).getSize();
		}
		return buf;
	}

	@Test
	public void mp4WriterTakesRateAndChannelsFromAudioSpecificConfig()
	{
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		// AAC LC, 22050 Hz, mono
		config.setAACCodecConfig(new byte[] { 0x13, (byte)0x88 });
		// 0x13 0x88 splits into object type 2, rate index 7 (22050) and channel configuration 1.
		assertEquals(22050, config.getAudioSampleRate());
		assertEquals(1, config.getAudioChannelCount());

		// a config too short to read leaves the track values alone
		config.setAACCodecConfig(new byte[] { 0x12 });
		assertEquals(22050, config.getAudioSampleRate());
	}

	@Test
	public void audioSpecificConfigVariants()
	{
		// HE-AAC with explicit SBR: 24000 Hz core, 48000 Hz output, 2048 samples a frame
		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[] { 0x2b, 0x11, (byte)0x88, 0x00 }, 0);
		assertEquals(5, he.getProfileObjectType());
		// Extension rate index 3 (48000) replaces core index 6 (24000), and SBR doubles the 1024
		// core samples to 2048.
		assertEquals(48000, he.getSampleRate());
		assertEquals(2, he.getChannels());
		assertEquals(2048, he.getSampleCount());

		// explicit 24 bit sampling frequency (index 15), 960 sample frames, 5.1 channels, read at an offset
		AACFrame odd = AACUtils.decodeAACCodecConfig(new byte[] { (byte)0xaf, 0, 0x17, (byte)0x80, 0x17, 0x70, 0x34 }, 2);
		assertEquals(2, odd.getProfileObjectType());
		assertEquals(15, odd.getRateIndex());
		// The 24 bit field after index 15 is 0x002ee0 = 12000. Channel configuration 6 gives 6
		// channels, and frame length flag 1 gives 960.
		assertEquals(12000, odd.getSampleRate());
		assertEquals(6, odd.getChannels());
		assertEquals(960, odd.getSampleCount());

		// escaped object type (31): 32 + 6 bits
		AACFrame layer3 = AACUtils.decodeAACCodecConfig(new byte[] { (byte)0xf8, 0x46, 0x40 }, 0);
		// The 6 bit escape field holds 2, so the type is 32 + 2 = 34; rate index 3 follows.
		assertEquals(34, layer3.getProfileObjectType());
		assertEquals(48000, layer3.getSampleRate());

		// too short
		assertNull(AACUtils.decodeAACCodecConfig(new byte[] { 0x12 }, 0));
		// Only one byte remains after offset 2.
		assertNull(AACUtils.decodeAACCodecConfig(new byte[] { 0, 0x12, 0x10 }, 2));

		// config written from a frame decodes to the same values
		byte[] written = new byte[2];
		AACUtils.encodeAACCodecConfig(AACUtils.decodeFrame(adts(1, 3, 2, 100, false, 0), 0), written, 0);
		// ADTS profile 1 is object type 2, so 00010 0011 0010 000 reads as type 2, index 3 and 2
		// channels.
		assertArrayEquals(new byte[] { 0x11, (byte)0x90 }, written);
	}

	@Test
	public void adtsHeaders()
	{
		// ADTS profile 1 means object type 2, and one raw block is 1024 samples.
		AACFrame frame = AACUtils.decodeFrame(adts(1, 4, 2, 371, false, 0), 0);
		assertNotNull(frame);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(371, frame.getSize());
		assertEquals(1024, frame.getSampleCount());
		assertTrue(frame.isErrorBitsAbsent());

		// CRC present, two raw data blocks, channel configuration 7 (8 channels), read at an offset
		byte[] buf = new byte[20];
		// All 9 bytes are copied, CRC included. rawBlocks 1 means two blocks, so 2048 samples.
		System.arraycopy(adts(0, 11, 7, 2000, true, 1), 0, buf, 5, 9);
		frame = AACUtils.decodeFrame(buf, 5);
		assertFalse(frame.isErrorBitsAbsent());
		assertEquals(1, frame.getProfileObjectType());
		assertEquals(8000, frame.getSampleRate());
		assertEquals(8, frame.getChannels());
		// Only the header has to be in the buffer: the stated 2000 bytes run far past the 20 byte
		// buffer.
		assertEquals(2000, frame.getSize());
		assertEquals(2048, frame.getSampleCount());
		// compareFrameParams matches the rate index and channel configuration of the header at the
		// offset.
		assertTrue(AACUtils.compareFrameParams(buf, 5, 11, 7));
		assertFalse(AACUtils.compareFrameParams(buf, 5, 11, 2));

		// no sync word, MPEG layer bits set, reserved rate index, length shorter than the header, header cut off
		byte[] bad = adts(1, 4, 2, 371, false, 0);
		bad[1] = (byte)0xe1;
		assertNull(AACUtils.decodeFrame(bad, 0));
		bad = adts(1, 4, 2, 371, false, 0);
		bad[1] = (byte)0xf3;
		assertNull(AACUtils.decodeFrame(bad, 0));
		assertNull(AACUtils.decodeFrame(adts(1, 13, 2, 371, false, 0), 0));
		assertNull(AACUtils.decodeFrame(adts(1, 4, 2, 6, false, 0), 0));
		assertNull(AACUtils.decodeFrame(adts(1, 4, 2, 371, false, 0), 1));
		assertFalse(AACUtils.compareFrameParams(new byte[3], 0, 0, 0));
	}

	@Test
	public void firstChunkSkipsToTwoFramesInARow()
	{
		// a lone sync word in the garbage, then two frames of the same stream
		byte[] garbage = { 1, 2, (byte)0xff, (byte)0xf1, 0x50, (byte)0x80, 0x01, (byte)0xff, (byte)0xfc, 3 };
		byte[] buf = frames(garbage, adts(1, 4, 2, 20, false, 0), adts(1, 4, 2, 30, false, 0));
		// A candidate counts only when its frame length leads to a second header. The one in the
		// garbage does not, so offset 10 is returned.
		assertEquals(garbage.length, AACUtils.decodeFirstChunkAACP(buf, 0, buf.length));

		// with only one frame nothing confirms it: the start is kept
		byte[] one = frames(garbage, adts(1, 4, 2, 20, false, 0));
		// 0 is the start offset that was passed in.
		assertEquals(0, AACUtils.decodeFirstChunkAACP(one, 0, one.length));
	}

	@Test
	public void waveFormatExForSmoothStreaming()
	{
		// WAVEFORMATEX, little endian: format tag, channels, samples a second, ..., bits a sample, extra size, then the config
		byte[] wfx = AACUtils.codecConfigToWaveFormatEX(new byte[] { (byte)0xaf, 0, 0x12, 0x10 }, 2, 2);
		// This is an 18 byte WAVEFORMATEX plus the 2 config bytes. 0x12 0x10 gives 2 channels at
		// 44100 Hz, written as 44 ac 00 00.
		assertEquals(20, wfx.length);
		assertArrayEquals(new byte[] { (byte)0xff, 0, 2, 0, 0x44, (byte)0xac, 0, 0 }, java.util.Arrays.copyOfRange(wfx, 0, 8));
		assertArrayEquals(new byte[] { 16, 0, 2, 0, 0x12, 0x10 }, java.util.Arrays.copyOfRange(wfx, 14, 20));
		assertNull(AACUtils.codecConfigToWaveFormatEX(new byte[] { 0x12 }, 0, 1));
	}
}
