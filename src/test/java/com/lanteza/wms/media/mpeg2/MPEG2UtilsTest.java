/*
 * Decodes MPEG-2 sequence headers for the frame width and frame rate. It then splits one RTP
 * packet holding a sequence header and three pictures into three packets, timing each from the
 * header's frame rate.
 */
package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG2UtilsTest
{
	// sequence header 720x480, aspect code 2, then the given frame_rate_code
	static byte[] sequenceHeader(int frameRateCode)
	{
		// The 12-bit fields 0x2D0 and 0x1E0 give 720 by 480. The low nibble of the next byte is
		// the frame_rate_code: 4 means 30000/1001 and 6 means 50.
		return new byte[] { 0, 0, 1, (byte)0xB3, 0x2D, 0x01, (byte)0xE0, (byte)(0x20 | frameRateCode),
				(byte)0xFF, (byte)0xFF, (byte)0xE0, 0, 0, 0, 1, (byte)0xB2 };
	}

	@Test
	public void decodesFrameRateOfSequenceHeader()
	{
		byte[] seq = sequenceHeader(4);
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(seq, 0, seq.length);
		assertEquals(720, info.frameWidth);
		assertEquals(30000.0 / 1001.0, info.frameRate, 0.0001);

		seq = sequenceHeader(6);
		assertEquals(50.0, MPEG2Utils.decodeConfigBytes(seq, 0, seq.length).frameRate, 0.0001);
	}

	@Test
	public void timesSplitFramesByFrameRateOfSequenceHeader()
	{
		byte[] seq = sequenceHeader(8);	// 60 fps
		byte[] pic = { 0, 0, 1, 0, 0, 0x08, 0, 0 };	// I picture
		byte[] data = new byte[seq.length + 3 * pic.length];
		System.arraycopy(seq, 0, data, 0, seq.length);
		for (int i = 0; i < 3; i++)
			System.arraycopy(pic, 0, data, seq.length + i * pic.length, pic.length);

		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));
		// 1000 is the timecode of the first split packet.
		List<RTPPacket> packets = MPEG2Utils.formatPacket(packet, 1000);

		assertEquals(3, packets.size());
		// The third picture comes two frames later: 1000 + 2000 / 60 with integer division gives
		// 1033.
		assertEquals(1000 + 2 * 1000 / 60, packets.get(2).getTimecodeMillis());
	}
}
