package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.util.BytesTestSupport.bytes;
import static com.lanteza.util.BytesTestSupport.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.MediaStream;

// RTP H.264 (RFC 3984) into FLV video frames, as the program creates and feeds a depacketizer
public class RTPDePacketizerRFC3984H264Test
{
	static final long SSRC = 0x01020304L;
	static final byte[] SPS = bytes(0x67, 0x42, 0xc0, 0x1e, 0xda, 0x05, 0x07, 0xe4);
	static final byte[] PPS = bytes(0x68, 0xce, 0x3c, 0x80);

	// the frames a media stream receives from RTPPacket.write and RTPUtils.writeCodecConfig
	static class CaptureStream extends MediaStream
	{
		List<byte[]> video = new ArrayList<byte[]>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<byte[]> audio = new ArrayList<byte[]>();
		ByteArrayOutputStream current = null;

		public void startVideoPacket()
		{
			current = new ByteArrayOutputStream();
			video.add(null);
			videoTimecodes.add(Long.valueOf(videoTC));
		}

		public void addVideoData(byte[] data, int offset, int len)
		{
			current.write(data, offset, len);
			video.set(video.size() - 1, current.toByteArray());
		}

		public void startAudioPacket()
		{
			current = new ByteArrayOutputStream();
			audio.add(null);
		}

		public void addAudioData(byte[] data, int offset, int len)
		{
			current.write(data, offset, len);
			audio.set(audio.size() - 1, current.toByteArray());
		}

		public void publish()
		{
		}

		public void trim()
		{
		}
	}

	static byte[] len4(byte[] nal)
	{
		return concat(bytes(0, 0, nal.length >> 8, nal.length & 0xff), nal);
	}

	static byte[] rtp(int seq, long timestamp, byte[] payload)
	{
		byte[] header = bytes(0x80, 96, seq >> 8, seq & 0xff, (int)(timestamp >> 24), (int)(timestamp >> 16), (int)(timestamp >> 8), (int)timestamp,
				(int)(SSRC >> 24), (int)(SSRC >> 16), (int)(SSRC >> 8), (int)SSRC);
		return concat(header, payload);
	}

	// sender report: NTP 100.0 s at RTP time rtpTime
	static byte[] senderReport(long rtpTime)
	{
		return bytes(0x80, 200, 0, 6, (int)(SSRC >> 24), (int)(SSRC >> 16), (int)(SSRC >> 8), (int)SSRC,
				0, 0, 0, 100, 0, 0, 0, 0, (int)(rtpTime >> 24), (int)(rtpTime >> 16), (int)(rtpTime >> 8), (int)rtpTime,
				0, 0, 0, 0, 0, 0, 0, 0);
	}

	static void setField(Object target, String name, Object value) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	static RTPTrack videoTrack(CaptureStream stream) throws Exception
	{
		RTPStream rtpStream = new RTPStream(null, "test");
		rtpStream.setSession(new RTPSession("1"));
		setField(rtpStream, "stream", stream);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(9);
		track.setTimescale(90000);
		return track;
	}

	// as RTPTrack.setup: the factory creates the depacketizer by class name, the track keeps and starts it
	static void create(String className, RTPTrack track) throws Exception
	{
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("test", className));
		assertNotNull(dePacketizer);
		setField(track, "dePacketizer", dePacketizer);
		dePacketizer.startup(track);
	}

	// packets come in through the track's RTP and RTCP message handlers, as its ports hand them on
	// a track that takes packets at once, with its sender report and a key frame (SPS, PPS, IDR) at RTP time 3000
	static RTPTrack startWithKeyFrame(CaptureStream stream, int seq) throws Exception
	{
		RTPTrack track = videoTrack(stream);
		track.setWaitForFirstEnd(false);
		create(RTPDePacketizerRFC3984H264.class.getName(), track);
		sendRTCP(track, null, senderReport(0));
		send(track, rtp(seq, 3000, concat(bytes(0x78, 0, SPS.length), SPS, bytes(0, PPS.length), PPS, bytes(0, 2, 0x65, 1))));
		return track;
	}

	static void send(RTPTrack track, byte[] packet)
	{
		track.getRTPMessageHandler().handleMessage(null, packet, 0, packet.length);
	}

	static void sendRTCP(RTPTrack track, SocketAddress from, byte[] packet)
	{
		track.getRTCPMessageHandler().handleMessage(from, packet, 0, packet.length);
	}

	@Test
	public void stapSingleAndFragmentedNalsAcrossSequenceRolloverBecomeFrames() throws Exception
	{
		CaptureStream stream = new CaptureStream();
		RTPTrack track = videoTrack(stream);
		create(RTPDePacketizerRFC3984H264.class.getName(), track);

		byte[] sr = senderReport(4000);
		sendRTCP(track, null, sr);

		byte[] idr = bytes(0x65, 0x88, 0x84, 0x00, 0x21);
		byte[] stapA = concat(bytes(0x78, 0, SPS.length), SPS, bytes(0, PPS.length), PPS);
		send(track, rtp(65533, 1000, bytes(0x61, 1, 2))); // dropped: waits for the start of a frame
		send(track, rtp(65534, 4000, stapA));
		send(track, rtp(65535, 4000, idr));
		send(track, rtp(0, 7000, bytes(0x7c, 0x81, 10, 11, 12)));
		send(track, rtp(1, 7000, bytes(0x7c, 0x41, 13, 14)));
		// a B frame: sent after the later P frame, which then gets a composition offset
		send(track, rtp(2, 13000, bytes(0x61, 20)));
		send(track, rtp(3, 10000, bytes(0x01, 21)));
		send(track, rtp(4, 16000, bytes(0x61, 22)));

		assertEquals(4, stream.video.size());
		byte[] config = stream.video.get(0);
		assertEquals(0x17, config[0] & 0xff);
		assertEquals(0, config[1]);

		byte[] keyFrame = stream.video.get(1);
		assertArrayEquals(concat(bytes(0x17, 1, 0, 0, 0), len4(SPS), len4(PPS), len4(idr)), keyFrame);
		assertEquals(100000L, stream.videoTimecodes.get(1).longValue());

		byte[] interFrame = stream.video.get(2);
		assertArrayEquals(concat(bytes(0x27, 1, 0, 0, 0), len4(bytes(0x61, 10, 11, 12, 13, 14))), interFrame);
		assertEquals(100033L, stream.videoTimecodes.get(2).longValue());

		assertArrayEquals(concat(bytes(0x27, 1, 0, 0, 50), len4(bytes(0x61, 20))), stream.video.get(3));
		assertEquals(100050L, stream.videoTimecodes.get(3).longValue());
	}

	@Test
	public void sequenceGapDropsTheFrameAndLatePacketsAreIgnored() throws Exception
	{
		CaptureStream stream = new CaptureStream();
		RTPTrack track = startWithKeyFrame(stream, 65535);
		send(track, rtp(0, 6000, bytes(0x7c, 0x81, 10)));
		// the middle fragment (seq 1) is lost: frame 6000 is dropped
		send(track, rtp(2, 6000, bytes(0x7c, 0x41, 12)));
		send(track, rtp(3, 9000, bytes(0x61, 30)));
		// a packet from before the sequence rollover arrives late: it is ignored and frame 9000 stays
		send(track, rtp(65534, 3000, bytes(0x61, 99)));
		send(track, rtp(4, 12000, bytes(0x61, 31)));
		send(track, rtp(5, 15000, bytes(0x61, 32)));

		// config, frame 3000, frame 9000 (12000 waits for the next frame)
		assertEquals(3, stream.video.size());
		assertArrayEquals(concat(bytes(0x27, 1, 0, 0, 0), len4(bytes(0x61, 30))), stream.video.get(2));
	}

	@Test
	public void lateReorderedPacketDoesNotCutTheFrameBeingAssembled() throws Exception
	{
		CaptureStream stream = new CaptureStream();
		RTPTrack track = startWithKeyFrame(stream, 10);
		send(track, rtp(11, 6000, bytes(0x7c, 0x81, 10)));
		// a packet of frame 3000 arrives late, in the middle of frame 6000: it is ignored
		send(track, rtp(9, 3000, bytes(0x61, 99)));
		send(track, rtp(12, 6000, bytes(0x7c, 0x41, 11)));
		send(track, rtp(13, 9000, bytes(0x61, 30)));
		send(track, rtp(14, 12000, bytes(0x61, 31)));

		// config, frame 3000, frame 6000 whole (9000 waits for the next frame)
		assertEquals(3, stream.video.size());
		assertArrayEquals(concat(bytes(0x27, 1, 0, 0, 0), len4(bytes(0x61, 10, 11))), stream.video.get(2));
	}

	@Test
	public void aacStopsAtTheHiddenFmtpNames() throws Exception
	{
		CaptureStream stream = new CaptureStream();
		RTPTrack track = videoTrack(stream);
		track.setTrackType(8);
		track.setTimescale(44100);
		track.addTrackInfo(RTPTrack.STREAMINFO_SIZELENGTH, "13");
		track.addTrackInfo(RTPTrack.STREAMINFO_INDEXLENGTH, "3");
		track.addTrackInfo(RTPTrack.STREAMINFO_INDEXDELTALENGTH, "3");
		create(RTPDePacketizerMPEG4AAC.class.getName(), track);
		byte[] sr = senderReport(0);
		sendRTCP(track, null, sr);

		// one AU header (size 4, index 0) and a 4 byte access unit
		send(track, rtp(1, 0, bytes(0, 16, 0, 4 << 3, 1, 2, 3, 4)));
		send(track, rtp(2, 1024, bytes(0, 16, 0, 4 << 3, 5, 6, 7, 8)));

		// the depacketizer reads sizelength/indexlength under hidden names, so it never takes its AU header layout
		assertEquals(0, stream.audio.size());
	}
}
