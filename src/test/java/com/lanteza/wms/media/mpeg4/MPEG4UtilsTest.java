/*
 * Checks MPEG-4 Part 2 config decoding and packet typing with start-code streams built by hand: a
 * VOS header, a visual object header, and VOL headers written bit by bit with BitWriter. The same
 * config reaches MPEG4Utils directly and also through a LiveReceiver fed an AMF video packet,
 * whose decoded codec info the test reads back from got[0]. RTP packets are split into two
 * fragments, so start codes have to be found across fragment edges.
 */
package com.lanteza.wms.media.mpeg4;

import static com.lanteza.util.BytesTestSupport.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.MediaTestSupport;
import com.lanteza.wms.media.MediaTestSupport.BitWriter;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.stream.live.LiveReceiver;

public class MPEG4UtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Visual object sequence start code 0xb0 followed by one profile and level byte, which the
	 * tests read as profile 15 (high nibble of 0xf5) and level 5 (low nibble).
	 */
	static final byte[] VOS = { 0, 0, 1, (byte)0xb0, (byte)0xf5 };
	static final byte[] VO = { 0, 0, 1, (byte)0xb5, 0x09, 0, 0, 1, 0 };

	// ASP VOL: layer identifier (verid 5), pixel aspect 16:11, vol control with vbv parameters, 30000/1001 fixed rate, 720x480
	static byte[] volAdvanced()
	{
		BitWriter w = new BitWriter();
		w.u(0, 1).u(0x11, 8).u(1, 1).u(5, 4).u(1, 3);
		// aspect_ratio_info 15 is the extended code, so par_width 16 and par_height 11 follow; the
		// expected display width is 720 * 16 / 11 = 1047 with integer division.
		w.u(15, 4).u(16, 8).u(11, 8);
		w.u(1, 1).u(1, 2).u(0, 1).u(1, 1).u(0x7fff, 15).u(1, 1).u(0x1234, 15).u(1, 1).u(0x10, 15).u(1, 1).u(3, 3).u(0x55, 11).u(1, 1).u(0x99, 15).u(1, 1);
		// Rectangular shape, marker, vop_time_increment_resolution 30000, marker, fixed_vop_rate
		// 1; the increment takes 15 bits because 2^14 < 30000 <= 2^15, and 30000 / 1001 gives the
		// asserted rate of about 29.97.
		w.u(0, 2).u(1, 1).u(30000, 16).u(1, 1).u(1, 1).u(1001, 15);
		w.u(1, 1).u(720, 13).u(1, 1).u(480, 13).u(1, 1).u(0, 1).u(1, 1);
		return concat(new byte[] { 0, 0, 1, 0x20 }, w.bytes());
	}

	@Test
	public void liveReceiverDecodesVOLOfPublishedStream() throws Exception
	{
		final Object[] got = new Object[1];
		LiveReceiver receiver = MediaTestSupport.liveReceiver(tmp, null, "onCodecInfoVideo", got);

		byte[] config = concat(VOS, VO, volAdvanced());
		AMFPacket packet = new AMFPacket(9, 0, config.length + 5);
		packet.setDataBuffer(concat(new byte[] { 0x1a, 0, 0, 0, 0 }, config));
		receiver.notifyCodecInfoVideo(10, packet);

		MediaCodecInfoVideo info = (MediaCodecInfoVideo)got[0];
		assertNotNull(info);
		assertEquals(15, info.getVideoProfile());
		assertEquals(5, info.getVideoLevel());
		assertEquals(720, info.getVideoWidth());
		assertEquals(480, info.getVideoHeight());
		assertEquals(720 * 16 / 11, info.getDisplayWidth());
		assertEquals(480, info.getDisplayHeight());
		assertEquals(30000.0 / 1001.0, info.getFrameRate(), 0.0001);
		assertArrayEquals(config, info.getCodecConfig());
	}

	@Test
	public void volVariants()
	{
		// simple VOL: no layer identifier, 12:11 pixels, no vol control, variable rate; no VOS in front
		BitWriter w = new BitWriter();
		// aspect_ratio_info 2 (12:11), resolution 15 and fixed_vop_rate 0, so no increment field
		// follows and the rate stays 0.0; 352 * 12 / 11 = 384.
		w.u(0, 1).u(1, 8).u(0, 1).u(2, 4).u(0, 1).u(0, 2).u(1, 1).u(15, 16).u(1, 1).u(0, 1);
		w.u(1, 1).u(352, 13).u(1, 1).u(288, 13).u(1, 1).u(0, 1);
		byte[] vol = concat(new byte[] { 0, 0, 1, 0x21 }, w.bytes());
		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(vol, 0, vol.length);
		assertEquals(352, info.frameWidth);
		assertEquals(288, info.frameHeight);
		assertEquals(352 * 12 / 11, info.displayWidth);
		assertEquals(0.0, info.frameRate, 0.0);
		assertEquals(0, info.profile);

		// fixed rate with a one bit increment (resolution 2)
		w = new BitWriter();
		// With resolution 2 the fixed increment needs ceil(log2 2) = 1 bit, here 1, so the rate is
		// 2 / 1 = 2.0.
		w.u(0, 1).u(1, 8).u(0, 1).u(1, 4).u(0, 1).u(0, 2).u(1, 1).u(2, 16).u(1, 1).u(1, 1).u(1, 1);
		w.u(1, 1).u(176, 13).u(1, 1).u(144, 13).u(1, 1).u(0, 1);
		vol = concat(new byte[] { 0, 0, 1, 0x20 }, w.bytes());
		info = MPEG4Utils.decodeConfigBytes(vol, 0, vol.length);
		assertEquals(176, info.frameWidth);
		assertEquals(144, info.frameHeight);
		assertEquals(2.0, info.frameRate, 0.0);

		// only a VOS: profile and level, no size; a VOL cut short: no exception, no size
		info = MPEG4Utils.decodeConfigBytes(VOS, 0, VOS.length);
		assertEquals(15, info.profile);
		assertEquals(5, info.level);
		assertEquals(0, info.frameWidth);
		// Twelve bytes keep the start code and 64 bits, which end inside the vbv parameters, well
		// before the size fields.
		byte[] cut = concat(VOS, VO, java.util.Arrays.copyOf(volAdvanced(), 12));
		info = MPEG4Utils.decodeConfigBytes(cut, 0, cut.length);
		assertEquals(15, info.profile);
		assertEquals(0, info.frameWidth);
	}

	/**
	 * Splitting after byte 3 puts the 00 00 01 of a leading start code in one fragment and its
	 * code byte in the next.
	 */
	static RTPPacket rtpPacket(byte[] data)
	{
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, 3));
		packet.addFragment(new PacketFragment(data, 3, data.length - 3));
		return packet;
	}

	@Test
	public void configBytesAndVOPTypeOfDepacketizedFrames()
	{
		// The top two bits of the byte after the VOP start code 0xb6 are vop_coding_type: 0x10
		// gives 00 (I), asserted as frame type 1.
		byte[] vop = { 0, 0, 1, (byte)0xb6, (byte)0x10, 0x22 };
		byte[] config = concat(VOS, VO, volAdvanced());
		RTPPacket packet = rtpPacket(concat(config, vop));
		assertArrayEquals(config, MPEG4Utils.extractCodecBytes(packet));
		assertTrue(MPEG4Utils.formatPacket(packet, config));
		assertEquals(1, packet.getFrameType());
		assertEquals(config.length + vop.length, packet.getSize());

		// the config ends at a group of VOP header too
		byte[] gov = { 0, 0, 1, (byte)0xb3, 0, 0x10, 0x20 };
		assertArrayEquals(config, MPEG4Utils.extractCodecBytes(rtpPacket(concat(config, gov, vop))));

		// B and P VOPs, a packet with no VOL, a packet with no VOP
		RTPPacket bFrame = rtpPacket(new byte[] { 0, 0, 1, (byte)0xb6, (byte)0x90, 0 });
		// 0x90 has top bits 10 (B), asserted as 3; 0x50 below has 01 (P), asserted as 2.
		assertTrue(MPEG4Utils.formatPacket(bFrame, config));
		assertEquals(3, bFrame.getFrameType());
		RTPPacket pFrame = rtpPacket(new byte[] { 0x12, 0, 0, 1, (byte)0xb6, (byte)0x50 });
		assertNull(MPEG4Utils.extractCodecBytes(pFrame));
		assertTrue(MPEG4Utils.formatPacket(pFrame, config));
		assertEquals(2, pFrame.getFrameType());
		// A packet holding only a VOS has no VOP to type, so formatPacket returns false.
		assertFalse(MPEG4Utils.formatPacket(rtpPacket(VOS), config));
	}
}
