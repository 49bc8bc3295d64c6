/*
 * Feeds a PMT section body to the MPEG-TS depacketizer and reads back, by reflection, the PIDs and
 * tracks it chose. It also checks single stream type values against the codec lookups. The
 * depacketizer is created through the factory and started on a video track before parsePMT is
 * called.
 */
package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.util.BytesTestSupport.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

// MPEG-TS over RTP: the PMT's stream types choose the audio and video services
public class RTPDePacketizerMPEGTSTest
{
	/**
	 * Reads a private field declared on RTPDePacketizerMPEGTS itself, so fields of a superclass
	 * are not found.
	 */
	static Object field(Object target, String name) throws Exception
	{
		Field field = RTPDePacketizerMPEGTS.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	@Test
	public void pmtStreamTypesGiveTheAudioAndVideoTracks() throws Exception
	{
		RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(new RTPDePacketizerRFC3984H264Test.CaptureStream());
		// Created through the factory as the program does, then started on the track before any
		// PMT arrives.
		RTPDePacketizerMPEGTS dePacketizer = (RTPDePacketizerMPEGTS)RTPDePacketizerFactory.createInstance(null,
				new RTPDePacketizerItem("test", RTPDePacketizerMPEGTS.class.getName()));
		dePacketizer.startup(track);

		// H.264 on PID 0x100, AAC (ADTS) on PID 0x101, no ES descriptors
		byte[] pmt = bytes(0x1b, 0xe1, 0x00, 0xf0, 0x00, 0x0f, 0xe1, 0x01, 0xf0, 0x00);
		dePacketizer.parsePMT(track, 1, pmt, 0, pmt.length, 0);

		// Each PID is the low 13 bits of its two bytes: 0xe100 & 0x1fff = 0x100, and 0xe101 gives
		// 0x101.
		assertEquals(0x100, field(dePacketizer, "videoPid"));
		assertEquals(0x101, field(dePacketizer, "audioPid"));
		// Non-null tracks show that both stream types were recognised.
		assertNotNull(field(dePacketizer, "videoTrack"));
		assertNotNull(field(dePacketizer, "audioTrack"));

		// the other stream types the depacketizer decodes
		assertEquals(IVHost.CODEC_AUDIO_MP3, dePacketizer.streamTypeToAudioCodec(0x03));
		assertEquals(IVHost.CODEC_AUDIO_AC3, dePacketizer.streamTypeToAudioCodec(0x81));
		assertEquals(IVHost.CODEC_VIDEO_MPEG2, dePacketizer.streamTypeToVideoCodec(0x02));
		// Stream type 0x0f, AAC in the PMT above, has no video codec, so the video lookup answers
		// unknown.
		assertEquals(IVHost.CODEC_VIDEO_UNKNOWN, dePacketizer.streamTypeToVideoCodec(0x0f));
	}
}
