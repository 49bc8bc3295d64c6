/*
 * Checks WebM track handling two ways: WebMUtils turns audio and video codec info into a
 * TrackEntry byte block and back, and WebMReaderParser.parseTracks reads a hand-built Tracks
 * element and reports each entry to a listener. The listener flattens each callback's arguments
 * into arrays so whole tracks can be compared at once. Malformed input is expected to end the
 * parse without an exception, keeping whatever was read.
 */
package com.lanteza.wms.mediareader.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

public class WebMReaderParserTest
{
	@Test
	public void trackEntriesRoundTripThroughWebMUtils()
	{
		// Vorbis-like audio track with a 300 byte codec private (two byte size), written after 10 reserved bytes
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(48000);
		// 300 is above 126, the most a one byte size field holds, so the CodecPrivate size takes
		// two bytes.
		byte[] codecPrivate = new byte[300];
		for (int i = 0; i < codecPrivate.length; i++)
			codecPrivate[i] = (byte)i;
		audio.setCodecConfig(codecPrivate);
		// The last argument leaves 10 bytes in front of the entry, so reading starts at offset 10
		// with length track.length - 10.
		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(audio, 2, 10);
		MediaCodecInfoAudio readAudio = WebMUtils.webmTrackToAudioCodecConfig(track, 10, track.length - 10);
		assertEquals(9, readAudio.getCodecId());
		assertEquals(2, readAudio.getAudioChannels());
		assertEquals(48000, readAudio.getAudioSampleFrequency());
		assertArrayEquals(codecPrivate, readAudio.getCodecConfig());

		// VP8 video track: display size and the frame rate element
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(1280);
		video.setDisplayHeight(720);
		video.setFrameRate(25.0);
		track = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 5);
		MediaCodecInfoVideo readVideo = WebMUtils.webmTrackToVideoCodecConfig(track, 5, track.length - 5);
		assertEquals(8, readVideo.getCodecId());
		assertEquals(1280, readVideo.getDisplayWidth());
		assertEquals(720, readVideo.getDisplayHeight());
		assertEquals(25.0, readVideo.getFrameRate(), 0.0);
	}

	static class Listener extends WebMReaderParserNotifyBase
	{
		List<Object[]> tracks = new ArrayList<Object[]>();
		List<long[]> video = new ArrayList<long[]>();
		List<double[]> audio = new ArrayList<double[]>();

		public void onTrack(long trackNumber, long uID, byte[] fullTrackData, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
		{
			tracks.add(new Object[] { trackNumber, uID, fullTrackData, defaultDuration, codecID, codecName, codecPrivate });
		}

		public void onTrackVideo(long trackNumber, long uID, long width, long height, long[] lacinglist, double frameRate, boolean default1)
		{
			// The frame rate is kept times 1000 as a long, so 25.0 becomes 25000; an empty lacing
			// list is recorded as -1.
			video.add(new long[] { trackNumber, width, height, lacinglist.length > 0 ? lacinglist[0] : -1, default1 ? 1 : 0, (long)(frameRate * 1000) });
		}

		public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
		{
			audio.add(new double[] { samplingFrequency, outputSamplingFrequency, channels, bitDepth });
		}
	}

	static Listener parse(byte[] data, int start, int len) throws Exception
	{
		Listener listener = new Listener();
		WebMReaderContext context = new WebMReaderContext();
		context.setParserListener(listener);
		WebMReaderParser.parseTracks(new WebMRandomAccessReaderBuffer(data, start, data.length), context, len);
		return listener;
	}

	static byte[] hex(String s)
	{
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void tracksElementWithUnknownSizeAndLongFields() throws Exception
	{
		// Tracks of unknown size (01 ff ff ff ff ff ff ff) holding a video entry (8 byte size field) and an audio entry
		byte[] data = hex("1654ae6b 01ffffffffffffff"
				+ " ae 01000000000000 35 d7 81 01 73c5 88 0102030405060708 9c 81 00 88 81 00 86 85 565f565038 23e383 84 02625a00"
				+ "   e0 90 b0 82 0780 ba 82 0438 2383e3 84 41c80000"
				+ " ae a5 d7 81 02 86 87 415f4f50555300 63a2 83 010203"
				+ "   e1 91 b5 88 40e7700000000000 9f 81 06 6264 81 18");
		// The video TrackEntry (ae) has an eight byte size of 0x35 = 53, the asserted length of
		// fullTrackData; it holds track number 1, an eight byte UID, lacing 0, default 0, V_VP8,
		// DefaultDuration 0x02625a00 = 40000000 ns and a Video element of 0x780 x 0x438 = 1920 x
		// 1080 with frame rate float 0x41c80000 = 25.0.
		Listener listener = parse(data, 0, data.length);

		assertEquals(1, listener.video.size());
		assertArrayEquals(new long[] { 1, 1920, 1080, 0, 0, 25000 }, listener.video.get(0));
		assertEquals(1, listener.audio.size());
		// SamplingFrequency is the double 0x40e7700000000000 = 48000, channels 6, BitDepth 0x18 =
		// 24; with no OutputSamplingFrequency element the second value equals the sampling
		// frequency.
		assertArrayEquals(new double[] { 48000.0, 48000.0, 6, 24 }, listener.audio.get(0), 0.0);
		assertEquals(2, listener.tracks.size());
		Object[] videoTrack = listener.tracks.get(0);
		assertEquals(1L, videoTrack[0]);
		assertEquals(0x0102030405060708L, videoTrack[1]);
		assertEquals(40000000L, videoTrack[3]);
		assertEquals("V_VP8", videoTrack[4]);
		assertNull(videoTrack[6]);
		assertEquals(53, ((byte[])videoTrack[2]).length);
		Object[] audioTrack = listener.tracks.get(1);
		assertEquals(2L, audioTrack[0]);
		// The codec id is written with a trailing zero byte, and the string comes back without it.
		assertEquals("A_OPUS", audioTrack[4]);
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])audioTrack[6]);
	}

	@Test
	public void malformedTrackData()
	{
		// a track entry whose size runs past the data: the elements that are there are read, the parse ends at the data
		byte[] data = hex("ae 90 d7 81 03 e1 84 9f 81 01");
		// The entry declares 0x10 bytes but eight follow, and its Audio element declares four
		// where three follow, yet the channel count 1 inside is still read.
		MediaCodecInfoAudio info = WebMUtils.webmTrackToAudioCodecConfig(data, 0, data.length);
		assertEquals(1, info.getAudioChannels());
		assertNull(info.getCodecConfig());

		// an id with no length marker in its first byte or an element cut inside a value: the codec info keeps its defaults
		info = WebMUtils.webmTrackToAudioCodecConfig(hex("00 ae 81"), 0, 3);
		assertEquals(9, info.getCodecId());
		assertEquals(0, info.getAudioChannels());
		// The Channels element (9f) declares four value bytes where one remains, so the count
		// stays 0.
		info = WebMUtils.webmTrackToAudioCodecConfig(hex("ae 86 e1 84 9f 84 00"), 0, 7);
		assertEquals(0, info.getAudioChannels());
	}
}
