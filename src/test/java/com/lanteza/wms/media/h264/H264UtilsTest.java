package com.lanteza.wms.media.h264;

import static com.lanteza.util.BytesTestSupport.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.MediaTestSupport;
import com.lanteza.wms.media.MediaTestSupport.BitWriter;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.live.LiveReceiver;

public class H264UtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// emulation prevention as an encoder writes it
	static byte[] escape(byte[] rbsp)
	{
		// A 0x03 goes after two zero bytes when the next byte is 0 to 3, so no start code appears
		// inside the unit.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int zeros = 0;
		for (byte b : rbsp)
		{
			if (zeros == 2 && (b & 0xff) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	static byte[] nal(int header, byte[] rbsp)
	{
		// The NAL header byte is never escaped.
		byte[] escaped = escape(rbsp);
		byte[] nal = new byte[escaped.length + 1];
		nal[0] = (byte)header;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	/**
	 * 0xff gives 4 byte NAL lengths and 0xe1 one SPS. The set lengths are written in 16 bits, so
	 * each set must stay under 65536 bytes.
	 */
	static byte[] avcc(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps[1]);
		out.write(sps[2]);
		out.write(sps[3]);
		out.write(0xff);
		out.write(0xe1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(pps.length >> 8);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	// High profile 4.0, 1920x1088 cropped to 1080, square pixels, 30000/1001 fps (num_units_in_tick 00 00 03 e9 needs escaping)
	static byte[] spsHigh1080()
	{
		// Width is (119 + 1) × 16 = 1920 and height 68 × 16 = 1088. A bottom crop of 4 two-row
		// units removes 8 rows. The rate is 60000 / (2 × 1001) = 29.97.
		BitWriter w = new BitWriter();
		w.u(100, 8).u(0, 8).u(40, 8).ue(0);
		w.ue(1).ue(0).ue(0).u(0, 1).u(0, 1);
		w.ue(0).ue(0).ue(2).ue(4).u(0, 1);
		w.ue(119).ue(67).u(1, 1).u(1, 1);
		w.u(1, 1).ue(0).ue(0).ue(0).ue(4);
		w.u(1, 1).u(1, 1).u(1, 8).u(0, 1).u(0, 1).u(0, 1);
		w.u(1, 1).u(1001, 32).u(60000, 32).u(1, 1);
		return nal(0x67, w.rbsp());
	}

	static final byte[] PPS = { 0x68, (byte)0xee, 0x3c, (byte)0x80 };

	@Test
	public void liveReceiverDecodesAvcCOfPublishedStream() throws Exception
	{
		final MediaCodecInfoVideo[] got = new MediaCodecInfoVideo[1];
		LiveReceiver receiver = MediaTestSupport.liveReceiver(tmp, "live", "onCodecInfo", got);

		byte[] config = avcc(spsHigh1080(), PPS);
		// FLV video header 17 00 00 00 00: a key frame, an AVC sequence header and composition
		// time 0.
		AMFPacket packet = new AMFPacket(9, 0, config.length + 5);
		packet.setDataBuffer(concat(new byte[] { 0x17, 0, 0, 0, 0 }, config));
		receiver.notifyCodecInfoVideo(7, packet);

		MediaCodecInfoVideo info = got[0];
		assertNotNull(info);
		assertEquals(100, info.getVideoProfile());
		assertEquals(40, info.getVideoLevel());
		assertEquals(1920, info.getVideoWidth());
		assertEquals(1080, info.getVideoHeight());
		assertEquals(1920, info.getDisplayWidth());
		assertEquals(1080, info.getDisplayHeight());
		assertEquals(30000.0 / 1001.0, info.getFrameRate(), 0.0001);
		// The codec config excludes the 5 byte FLV header.
		assertArrayEquals(config, info.getCodecConfig());
	}

	@Test
	public void spsBranches()
	{
		// Baseline, field coding (frame_mbs_only 0), poc type 1 with a cycle, crop top/bottom in field units, extended SAR 4:3
		BitWriter w = new BitWriter();
		w.u(66, 8).u(0xc0, 8).u(30, 8).ue(0);
		w.ue(0).ue(1).u(0, 1).se(-1).se(2).ue(2).se(1).se(-1);
		w.ue(1).u(0, 1);
		// Width is (43 + 1) × 16 = 704. With frame_mbs_only 0, the 18 map units double to 576
		// rows, and each crop unit is 4 rows.
		w.ue(43).ue(17).u(0, 1).u(1, 1).u(1, 1);
		w.u(1, 1).ue(0).ue(0).ue(1).ue(1);
		w.u(1, 1).u(1, 1).u(255, 8).u(4, 16).u(3, 16).u(0, 1).u(0, 1).u(0, 1).u(0, 1);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(nal(0x67, w.rbsp()), PPS), 0);
		assertEquals(66, info.profileIDC);
		assertEquals(30, info.levelIDC);
		assertEquals(704, info.width);
		assertEquals(2 * 18 * 16 - 4 * 2, info.height);
		// 704 × 4 / 3 = 938.67, reported as 939.
		assertEquals(939, info.displayWidth);
		// Without timing info the frame rate is 0.0.
		assertEquals(0.0, info.frameRate, 0.0);

		// High 4:4:4 with scaling lists (12 lists for chroma_format_idc 3): crop units are single samples
		w = new BitWriter();
		w.u(244, 8).u(0, 8).u(31, 8).ue(0);
		w.ue(3).u(0, 1).ue(2).ue(2).u(0, 1).u(1, 1);
		// Only list 0 is sent. A first delta of 8 makes every scale 16, so none ends the list
		// early and all 16 deltas are read.
		w.u(1, 1);
		for (int j = 0; j < 16; j++)
			w.se(j == 0 ? 8 : 0);
		for (int i = 1; i < 12; i++)
			w.u(0, 1);
		w.ue(0).ue(2).ue(1).u(0, 1);
		w.ue(39).ue(29).u(1, 1).u(1, 1);
		// Crop left 3 and right 5 remove 8 of 640 columns.
		w.u(1, 1).ue(3).ue(5).ue(0).ue(0);
		w.u(0, 1);
		info = H264Utils.decodeAVCC(avcc(nal(0x67, w.rbsp()), PPS));
		assertEquals(244, info.profileIDC);
		assertEquals(640 - 8, info.width);
		assertEquals(480, info.height);
		assertEquals(640 - 8, info.displayWidth);

		// record too short for an avcC, and an SPS cut after the level: profile and level from the record remain
		assertNull(H264Utils.decodeAVCC(new byte[] { 1, 77, 0, 31, (byte)0xff, (byte)0xe1 }, 0));
		byte[] cut = avcc(new byte[] { 0x67, 77, 0, 31 }, PPS);
		info = H264Utils.decodeAVCC(cut, 0);
		assertEquals(77, info.profileIDC);
		assertEquals(31, info.levelIDC);
		assertEquals(0, info.width);
		// 0xff in the record gives 4 byte NAL lengths.
		assertEquals(4, info.nalUnitLen);
	}

	@Test
	public void avcCPartsAndDelimitedNALUnits()
	{
		byte[] sps = spsHigh1080();
		byte[] config = avcc(sps, PPS);
		// With 4 byte lengths, this is a 3 byte IDR slice, then a 2 byte non-IDR slice.
		byte[] frame = { 0, 0, 0, 3, 0x65, 1, 2, 0, 0, 0, 2, 0x41, 9 };
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(config, 0, config.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(PPS, parts.ppss.get(0));
		// Profile 100 = 0x64, compatibility 0, level 40 = 0x28.
		assertEquals("640028", parts.getProfileLevelIdStr());
		assertArrayEquals(concat(new byte[] { 0, 0, 0, 1 }, sps, new byte[] { 0, 0, 0, 1 }, PPS), H264Utils.configPartsToSmoothPrivateData(parts));

		// a key frame without parameter sets gets them in front; an inter frame does not
		byte[] out = H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, 0, frame.length, 1, parts).toByteArray(false);
		// Frame type 1 puts SPS and PPS in front, and each length becomes a 4 byte start code.
		assertArrayEquals(concat(new byte[] { 0, 0, 0, 1 }, sps, new byte[] { 0, 0, 0, 1 }, PPS, new byte[] { 0, 0, 0, 1, 0x65, 1, 2, 0, 0, 0, 1, 0x41, 9 }), out);
		out = H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, 0, frame.length, 2, parts).toByteArray(false);
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x65, 1, 2, 0, 0, 0, 1, 0x41, 9 }, out);

		// Each stored set is Base64 encoded with its escape bytes kept, and the sets are joined by
		// a comma.
		assertEquals(java.util.Base64.getEncoder().encodeToString(sps) + "," + java.util.Base64.getEncoder().encodeToString(PPS), parts.getSpropParameterSetsStr());

		// parameter sets found in an encoded frame (start codes of 4 and 3 bytes) make the same avcC again
		byte[] annexB = concat(new byte[] { 0, 0, 0, 1, 0x09, 0x10, 0, 0, 0, 1 }, sps, new byte[] { 0, 0, 1 }, PPS, new byte[] { 0, 0, 1, 0x65, 1, 2 });
		// The SPS is copied as found, escape bytes included, so the record matches byte for byte.
		assertArrayEquals(config, H264Utils.codecConfigInfoToAVCC(H264Utils.extractCodecConfigFromFrame(annexB, 0, annexB.length)));
		// Length-prefixed data has no start codes to find.
		assertNull(H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length));

		// truncated record: the parts found so far, too short: none
		H264CodecConfigParts partial = H264Utils.breakApartAVCC(config, 0, 8 + sps.length + 2);
		assertArrayEquals(sps, partial.sps);
		assertEquals(0, partial.ppss.size());
		assertNull(H264Utils.breakApartAVCC(config, 0, 6));
	}

	@Test
	public void nalUnitLengthConversion()
	{
		byte[] twoByte = { 0, 3, 0x65, 1, 2, 0, 1, 0x41 };
		byte[] fourByte = H264Utils.fixNALUnitSizeLen(twoByte, 0, twoByte.length, 2, 4);
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 0x65, 1, 2, 0, 0, 0, 1, 0x41 }, fourByte);
		assertArrayEquals(twoByte, H264Utils.fixNALUnitSizeLen(fourByte, 0, fourByte.length, 4, 2));

		// offset into a packet, one byte lengths
		byte[] packet = { 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 7 };
		// Only the units from offset 5 come back, without the FLV header.
		assertArrayEquals(new byte[] { 2, 0x65, 7 }, H264Utils.fixNALUnitSizeLen(packet, 5, 6, 4, 1));

		// a length prefixed unit that holds start code separated NAL units is split, the packet header stays in front
		byte[] mixed = { 0x17, 1, 0, 0, 0, 0, 0, 0, 13, 0x09, 0x10, 0, 0, 0, 1, 0x65, 1, 0, 0, 1, 0x41, 2 };
		// The 13 byte unit holds an AUD and two start codes. With 3, every start code splits it,
		// and the 3 byte start code turning into a 4 byte length adds one byte.
		assertArrayEquals(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, 0x10, 0, 0, 0, 2, 0x65, 1, 0, 0, 0, 2, 0x41, 2 }, H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 3));
		// With 1, only the first start code splits, and the remaining 7 bytes stay one unit.
		assertArrayEquals(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x09, 0x10, 0, 0, 0, 7, 0x65, 1, 0, 0, 1, 0x41, 2 }, H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 1));
		// frame type of the first slice: IDR key frame, a non-reference slice is disposable
		assertEquals(1, H264Utils.extractFrameType(new byte[] { 0, 0, 0, 2, 0x09, 0x10, 0, 0, 0, 2, 0x65, 1 }, 0, 12, 4));
		// nal_ref_idc 0 makes this slice disposable (3); 0x41 has ref idc 2, so it is inter (2).
		assertEquals(3, H264Utils.extractFrameType(new byte[] { 0, 0, 0, 2, 0x01, 9 }, 0, 6, 4));
		// Length size 0 reads start code delimited data.
		assertEquals(2, H264Utils.extractFrameType(new byte[] { 0, 0, 1, 0x41, 9 }, 0, 5, 0));
		// The result is -1 when no slice is found.
		assertEquals(-1, H264Utils.extractFrameType(PPS, 0, PPS.length, 4));

		// a NAL unit too long for the target length, a length past the end, unsupported widths
		byte[] big = new byte[4 + 70000];
		big[1] = 1;
		big[2] = 0x11;
		big[3] = 0x70;
		// The length 0x11170 = 70000 does not fit in 2 bytes.
		assertNull(H264Utils.fixNALUnitSizeLen(big, 0, big.length, 4, 2));
		// Length 9 runs past the 4 byte buffer.
		assertNull(H264Utils.fixNALUnitSizeLen(new byte[] { 0, 9, 0x65, 1 }, 0, 4, 2, 4));
		assertNull(H264Utils.fixNALUnitSizeLen(twoByte, 0, twoByte.length, 2, 5));
	}

	/**
	 * Header 17 01 00 00 00 marks AVC NAL units of a key frame; each unit gets a 4 byte big-endian
	 * length.
	 */
	static AMFPacket videoPacket(byte[]... nalUnits)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x17, 1, 0, 0, 0 }, 0, 5);
		for (byte[] nalUnit : nalUnits)
		{
			out.write(new byte[] { (byte)(nalUnit.length >> 24), (byte)(nalUnit.length >> 16), (byte)(nalUnit.length >> 8), (byte)nalUnit.length }, 0, 4);
			out.write(nalUnit, 0, nalUnit.length);
		}
		byte[] data = out.toByteArray();
		AMFPacket packet = new AMFPacket(9, 0, data.length);
		packet.setDataBuffer(data);
		return packet;
	}

	@Test
	public void seiExtractAndInject()
	{
		byte[] aud = { 0x09, (byte)0xf0 };
		byte[] slice = { 0x65, (byte)0x88, (byte)0x84, 0x00 };
		// two SEI NAL units: user data (type 5) whose payload holds 00 00 01 (escaped), then a 300 byte payload of type 260
		byte[] payload5 = new byte[20];
		payload5[0] = 0x11;
		payload5[10] = 1;
		// Payload bytes 8 to 10 are 00 00 01, which nal() escapes.
		byte[] sei1 = nal(0x06, concat(new byte[] { 5, 20 }, payload5, new byte[] { (byte)0x80 }));
		byte[] payload260 = new byte[300];
		for (int i = 0; i < payload260.length; i++)
			payload260[i] = (byte)(i + 1);
		// The 0xff extension bytes give type 255 + 5 = 260 and size 255 + 45 = 300.
		byte[] sei2 = nal(0x06, concat(new byte[] { (byte)0xff, 5, (byte)0xff, 45 }, payload260, new byte[] { (byte)0x80 }));

		AMFPacket packet = videoPacket(aud, sei1, slice, sei2);
		// The second argument is the NAL length size.
		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(packet, 4);
		assertNotNull(messages);

		// the caller adds a caption message (type 4) and marks the set modified: one SEI NAL unit after the delimiter
		byte[] caption = { (byte)0xb5, 0, 0x31, 0, 0, 1 };
		messages.addMessage(new H264SEIMessage(4, caption, 0, caption.length));
		messages.setModified(true);
		messages.injectSEIMessages(packet, 4);

		// Both SEI units merge into one after the delimiter, with messages kept in order and the
		// caption last. The SEI after the slice is gone.
		byte[] sei = nal(0x06, concat(new byte[] { 5, 20 }, payload5, new byte[] { (byte)0xff, 5, (byte)0xff, 45 }, payload260, new byte[] { 4, 6 }, caption, new byte[] { (byte)0x80 }));
		AMFPacket expected = videoPacket(aud, sei, slice);
		// Only the first getSize bytes are the packet.
		assertArrayEquals(expected.getData(), java.util.Arrays.copyOf(packet.getData(), packet.getSize()));

		// extracting the injected packet and injecting again keeps it
		H264SEIMessages again = H264SEIMessages.extractSEIMessages(packet, 4);
		again.injectSEIMessages(packet, 4);
		assertArrayEquals(expected.getData(), java.util.Arrays.copyOf(packet.getData(), packet.getSize()));

		// no SEI yet: the new one goes in front of the first slice
		AMFPacket plain = videoPacket(slice);
		H264SEIMessages added = H264SEIMessages.extractSEIMessages(plain, 4);
		added.addMessage(new H264SEIMessage(4, caption, 0, caption.length));
		// This injection happens without setModified.
		added.injectSEIMessages(plain, 4);
		assertArrayEquals(videoPacket(nal(0x06, concat(new byte[] { 4, 6 }, caption, new byte[] { (byte)0x80 })), slice).getData(), java.util.Arrays.copyOf(plain.getData(), plain.getSize()));

		// codec config packets, other codecs and bad length sizes have no SEI messages
		AMFPacket config = videoPacket(slice);
		// AVCPacketType 0 marks a sequence header.
		config.getData()[1] = 0;
		assertNull(H264SEIMessages.extractSEIMessages(config, 4));
		AMFPacket vp6 = videoPacket(slice);
		vp6.getData()[0] = 0x14;
		assertNull(H264SEIMessages.extractSEIMessages(vp6, 4));
		assertNull(H264SEIMessages.extractSEIMessages(packet, 0));
	}
}
