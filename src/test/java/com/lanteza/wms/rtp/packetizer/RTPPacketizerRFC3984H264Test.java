/*
 * Checks RTPPacketizerRFC3984H264 and RTPPacketizerMPEG4AAC from two sides: the RTP packets
 * written for FLV video packets on an interleaved track, and the values that getDescribeInfo gives
 * for SDP. The first test sends a config packet and a frame with one large and one small NAL,
 * flushes the track, splits the output into interleaved frames, and checks FU-A fragmentation,
 * headers, byte counts and RTCP counters. The second test reads timescale, payload type and SDP
 * text from config packets, and checks that RTPStream.describe answers 403 when the stream has no
 * application instance. Packetizers are made through RTPPacketizerItem.getInstance with an
 * application instance built as a proxy.
 */
package com.lanteza.wms.rtp.packetizer;

import static com.lanteza.util.BytesTestSupport.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

// FLV packets into RTP as RTPPlayer hands them to a track's packetizer, and the SDP media lines RTSP describe takes from it
public class RTPPacketizerRFC3984H264Test
{
	static final byte[] SPS = bytes(0x67, 0x42, 0xc0, 0x1e, 0xda, 0x05, 0x07, 0xe4);
	static final byte[] PPS = bytes(0x68, 0xce, 0x3c, 0x80);

	// an application instance that answers only the RTP properties
	static IApplicationInstance appInstance()
	{
		// Empty properties, so the packetizers fall back to their defaults.
		final WMSProperties rtpProperties = new WMSProperties();
		// The proxy returns the properties for getRTPProperties and null for every other method.
		return (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class},
				(proxy, method, args) -> method.getName().equals("getRTPProperties") ? rtpProperties : null);
	}

	static AMFPacket videoPacket(long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static AMFPacket avcConfigPacket()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 13-byte prefix ending in the SPS length, then the SPS, a count and two-byte length for
		// the PPS, then the PPS.
		out.write(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0, SPS.length), 0, 13);
		out.write(SPS, 0, SPS.length);
		out.write(bytes(1, 0, PPS.length), 0, 3);
		out.write(PPS, 0, PPS.length);
		return videoPacket(0, out.toByteArray());
	}

	// splits RTSP interleaved output into its frames: [channel, payload]
	static List<byte[]> interleavedFrames(byte[] data, List<Integer> channels)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		int pos = 0;
		// Each interleaved frame is '$', a channel byte, a two-byte big-endian length and that
		// many payload bytes.
		while (pos + 4 <= data.length)
		{
			assertEquals('$', data[pos]);
			int len = BufferUtils.byteArrayToInt(data, pos + 2, 2);
			channels.add(Integer.valueOf(data[pos + 1]));
			byte[] frame = new byte[len];
			System.arraycopy(data, pos + 4, frame, 0, len);
			ret.add(frame);
			pos += 4 + len;
		}
		// The frames must use up the output exactly, with no partial frame left at the end.
		assertEquals(data.length, pos);
		return ret;
	}

	@Test
	public void largeNalIsFragmentedIntoFuAPacketsAndSenderReportsStop() throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "test");
		rtpStream.setSession(new RTPSession("1"));
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		// Interleaved output sends RTP on channel 0 and RTCP on channel 1.
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);

		IRTPPacketizer packetizer = new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()).getInstance(appInstance(), rtpStream.getSession());
		track.setRTPPacketizer(packetizer);

		byte[] bigNal = new byte[3000];
		for (int i = 0; i < bigNal.length; i++)
			bigNal[i] = (byte)i;
		// The first byte is the NAL header; the rest is a running byte pattern so that reassembly
		// can be checked byte by byte.
		bigNal[0] = 0x65;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// FLV video head and composition time, then the 4-byte length of the large NAL.
		frame.write(bytes(0x17, 1, 0, 0, 0, 0, 0, bigNal.length >> 8, bigNal.length & 0xff), 0, 9);
		frame.write(bigNal, 0, bigNal.length);
		// A second NAL of 3 bytes, small enough to go in one packet.
		frame.write(bytes(0, 0, 0, 3, 0x06, 0x05, 0x80), 0, 7);

		// as RTPPlayer does: each packet with its absolute timecode, then a flush of the track
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMFPacket config = avcConfigPacket();
		packetizer.handleAMFPacket(out, null, track, config, config.getAbsTimecode());
		AMFPacket video = videoPacket(1000, frame.toByteArray());
		int bytes = packetizer.handleAMFPacket(out, null, track, video, video.getAbsTimecode());
		// The flush writes what the packetizer still holds, and its byte count is added to the one
		// handleAMFPacket returned.
		bytes += packetizer.flushPackets(out, null, track);

		List<Integer> channels = new ArrayList<Integer>();
		List<byte[]> packets = interleavedFrames(out.toByteArray(), channels);
		// FU-A fragments of at most 1358 NAL bytes for the 2999 bytes behind the NAL header, then the small NAL whole
		assertEquals(4, packets.size());
		// The 2999 bytes after the NAL header split as 1358 + 1358 + 283.
		int[] fragmentLens = new int[]{1358, 1358, 283};
		// The FU headers carry the start bit in the first fragment, no flag in the middle one and
		// the end bit in the last, each with NAL type 5 taken from header 0x65.
		int[] fuHeaders = new int[]{0x85, 0x05, 0x45};
		int total = 0;
		for (int i = 0; i < 4; i++)
		{
			byte[] rtp = packets.get(i);
			total += rtp.length;
			assertEquals(Integer.valueOf(0), channels.get(i));
			assertEquals(0x80, rtp[0] & 0xff);
			// Payload type 97 throughout; the marker bit is set only on the last packet of the
			// frame.
			assertEquals(i == 3 ? 0x80 | 97 : 97, rtp[1] & 0xff);
			assertEquals(i + 1, BufferUtils.byteArrayToInt(rtp, 2, 2));
			// A timecode of 1000 ms at 90 kHz gives RTP timestamp 90000.
			assertEquals(90000L, BufferUtils.byteArrayToLong(rtp, 4, 4));
			assertEquals(track.getSSRC(), BufferUtils.byteArrayToLong(rtp, 8, 4));
			if (i < 3)
			{
				// 14 = a 12-byte RTP header plus the FU indicator and FU header bytes.
				assertEquals(14 + fragmentLens[i], rtp.length);
				assertEquals(0x7c, rtp[12] & 0xff);
				assertEquals(fuHeaders[i], rtp[13] & 0xff);
			}
		}
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		// The NAL header is not carried in the fragments, so it is written first and the fragment
		// payloads follow it.
		nal.write(bigNal[0]);
		for (int i = 0; i < 3; i++)
			nal.write(packets.get(i), 14, fragmentLens[i]);
		assertTrue(java.util.Arrays.equals(bigNal, nal.toByteArray()));
		assertEquals(12 + 3, packets.get(3).length);
		assertEquals(0x06, packets.get(3)[12]);
		// The returned byte count matches the RTP packets alone, without the 4-byte interleave
		// prefixes.
		assertEquals(total, bytes);
		assertEquals(4, packetizer.getPacketCount());
		// The octet count counts payload bytes only: the 3-byte NAL, the 2999 fragment bytes and 2
		// FU bytes for each of the 3 fragments, 3008 in all.
		assertEquals(3 + 2999 + 3 * 2, packetizer.getRTCPOctetCount());

		// the sender report template is an emptied table: no sender report goes out
		assertEquals(0, RTPPacketizerRTCPSender.SR_PACKET.length);
		// Nothing is written on the RTCP channel.
		assertTrue(!channels.contains(Integer.valueOf(1)));
	}

	@Test
	public void describeInfoGivesTheSdpMediaValues() throws Exception
	{
		IRTPPacketizer video = new RTPPacketizerItem(9, 7, RTPPacketizerRFC3984H264.class.getName()).getInstance(appInstance(), null);
		RTPDescribeInfo videoInfo = video.getDescribeInfo(null, null, null, avcConfigPacket(), 0, -1);
		// For H.264 the describe info gives a 90 kHz clock and payload type 97, and the SDP text
		// is built from the SPS and PPS in the config packet.
		assertEquals(90000, videoInfo.getTimescale());
		assertEquals(97, videoInfo.getSDPTypeId());
		assertTrue(videoInfo.getSDPStr(), videoInfo.getSDPStr().contains("42C01E"));
		assertTrue(videoInfo.getSDPStr(), videoInfo.getSDPStr().contains("Z0LAHtoFB+Q=,aM48gA=="));
		assertTrue(videoInfo.getSDPStr(), videoInfo.getSDPStr().contains("320240"));

		IRTPPacketizer audio = new RTPPacketizerItem(8, 10, RTPPacketizerMPEG4AAC.class.getName()).getInstance(appInstance(), null);
		// An AAC config packet whose last two bytes are the audio config; the SDP carries them as
		// hex "1210".
		AMFPacket aacConfig = new AMFPacket(8, 1, 4);
		aacConfig.setDataBuffer(bytes(0xaf, 0, 0x12, 0x10));
		RTPDescribeInfo audioInfo = audio.getDescribeInfo(null, null, null, aacConfig, 0, -1);
		assertEquals(44100, audioInfo.getTimescale());
		assertEquals(2, audioInfo.getChannels());
		assertTrue(audioInfo.getSDPStr(), audioInfo.getSDPStr().contains("1210"));

		// RTSP describe of a stream starts from its application instance: without one it answers 403
		RTPRequestStatus status = new RTPRequestStatus();
		// describe returns null for a stream made without an application instance and puts 403 in
		// the status.
		assertNull(new RTPStream(null, "test").describe(new RTPSession("1"), 0, status));
		assertEquals(403, status.getResponseCode());
	}
}
