/*
 * Checks EBML writing: WebMUtils round trips of audio tracks whose codec private sizes sit at the
 * size field length boundaries, and groups and values written by WebMWriterUtils into a
 * WebMWriterOutputStream, compared byte for byte.
 */
package com.lanteza.wms.mediawriter.webm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

public class WebMWriterUtilsTest
{
	@Test
	public void elementSizesAtTheLengthBoundaries()
	{
		// codec private sizes where the size field grows: 126 fits one byte, 127 (all ones) needs two, 16383 needs three
		int[] sizes = { 0, 126, 127, 16382, 16383, 70000 };
		int[] sizeFieldLengths = { 1, 1, 2, 2, 3, 3 };
		for (int i = 0; i < sizes.length; i++)
		{
			MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
			audio.setAudioChannels(1);
			audio.setAudioSampleFrequency(44100);
			byte[] codecPrivate = new byte[sizes[i]];
			for (int j = 0; j < codecPrivate.length; j++)
				codecPrivate[j] = (byte)(j * 7);
			audio.setCodecConfig(codecPrivate);

			byte[] track = WebMUtils.audioCodecConfigToWebMTrack(audio, 1, 0);
			MediaCodecInfoAudio read = WebMUtils.webmTrackToAudioCodecConfig(track, 0, track.length);
			assertArrayEquals("size " + sizes[i], codecPrivate, read.getCodecConfig());
			assertEquals(44100, read.getAudioSampleFrequency());

			// id 63 a2, size field, data, then the name element that closes the entry
			int pos = indexOf(track, new byte[] { 0x63, (byte)0xa2 });
			// In a size field of n bytes the first byte's top n bits are n - 1 zeros then a one,
			// so masking gives 0x80 >> (n - 1); 127 is written 40 7f, since ff is the all-ones
			// value.
			assertEquals(0x80 >> (sizeFieldLengths[i] - 1), (track[pos + 2] & 0xff) & (0xff << (8 - sizeFieldLengths[i])));
		}
	}

	static int indexOf(byte[] buf, byte[] pattern)
	{
		for (int i = 0; i + pattern.length <= buf.length; i++)
		{
			boolean match = true;
			for (int j = 0; j < pattern.length && match; j++)
				match = buf[i + j] == pattern[j];
			if (match)
				return i;
		}
		return -1;
	}

	@Test
	public void groupsAndValues() throws Exception
	{
		WebMWriterOutputStream out = new WebMWriterOutputStream(4);
		// The three bytes before position 3 stay zero and open the expected buffer.
		out.setPosition(3);
		// pushGroupStart writes the id and an eight byte size placeholder (01 then seven bytes)
		// that popGroupStart fills in: inner is 3 + 6 + 9 = 18, outer adds the inner's nine byte
		// header and the four byte string for 31.
		WebMWriterGroupItem outer = WebMWriterUtils.pushGroupStart(out, 0x1654ae6b);
		WebMWriterGroupItem inner = WebMWriterUtils.pushGroupStart(out, 0xae);
		// Zero is written as one 00 byte, 0xffffffff as four ff bytes with no sign extension, and
		// 0x0102030405 as five bytes.
		WebMWriterUtils.writeUnsignedInt(out, 0xd7, 0);
		WebMWriterUtils.writeUnsignedInt(out, 0x9f, 0xffffffff);
		WebMWriterUtils.writeUnsignedLong(out, 0x23e383, 0x0102030405L);
		WebMWriterUtils.popGroupStart(out, inner);
		// The string is written in UTF-8 as c3 a9 with size 2.
		WebMWriterUtils.writeString(out, 0x86, "\u00e9");
		WebMWriterUtils.popGroupStart(out, outer);
		// A size of 2^56 - 1 is written as 01 then seven ff bytes, the all-ones eight byte size,
		// with nothing to fill in later.
		WebMWriterUtils.writeGroupStart(out, 0x18538067, 0xffffffffffffffL);

		byte[] expected = { 0, 0, 0,
				0x16, 0x54, (byte)0xae, 0x6b, 0x01, 0, 0, 0, 0, 0, 0, 31,
				(byte)0xae, 0x01, 0, 0, 0, 0, 0, 0, 18,
				(byte)0xd7, (byte)0x81, 0,
				(byte)0x9f, (byte)0x84, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
				0x23, (byte)0xe3, (byte)0x83, (byte)0x85, 1, 2, 3, 4, 5,
				(byte)0x86, (byte)0x82, (byte)0xc3, (byte)0xa9,
				0x18, 0x53, (byte)0x80, 0x67, 0x01, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
		assertArrayEquals(expected, out.getBuffer(true));
	}
}
