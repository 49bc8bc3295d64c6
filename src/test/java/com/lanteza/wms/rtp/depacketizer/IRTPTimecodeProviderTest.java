/*
 * Checks that each listed depacketizer gives the same adjusted timecode after a sender report and
 * one RTP packet. Each class is created through the shared helpers of the H.264 test, on a fresh
 * track whose type is set to 8 for the audio classes and 9 for the video ones. The provider is
 * then read back from the track by reflection.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPTrack;

// the adjusted timecode a depacketizer gives its RTCP event handler, as the program creates and feeds it
public class IRTPTimecodeProviderTest
{
	@Test
	public void adjTimecodeFollowsTheLastRTPTimestamp() throws Exception
	{
		Class<?>[] audio = {RTPDePacketizerADPCM.class, RTPDePacketizerSpeex.class, RTPDePacketizerG711ALaw.class, RTPDePacketizerRFC2250MP3.class};
		Class<?>[] video = {RTPDePacketizerRFC2190H263.class, RTPDePacketizerRFC2250MPEG2.class, RTPDePacketizerRFC3106MPEG4.class,
				RTPDePacketizerSorensonVideo3.class, RTPDePacketizerScreenCodec.class};
		for (Class<?>[] classes : new Class<?>[][]{audio, video})
		{
			for (Class<?> dePacketizerClass : classes)
			{
				RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(new RTPDePacketizerRFC3984H264Test.CaptureStream());
				// The helper track's timescale of 90000 stays in force for every class.
				track.setTrackType(classes == audio ? 8 : 9);
				RTPDePacketizerRFC3984H264Test.create(dePacketizerClass.getName(), track);
				RTPDePacketizerRFC3984H264Test.sendRTCP(track, null, RTPDePacketizerRFC3984H264Test.senderReport(0));

				// NTP 100 s at RTP time 0; 9000 is 100 ms later at 90 kHz
				RTPDePacketizerRFC3984H264Test.send(track, RTPDePacketizerRFC3984H264Test.rtp(1, 9000, new byte[16]));
				// The track keeps its depacketizer in a private field, which create filled in.
				java.lang.reflect.Field field = RTPTrack.class.getDeclaredField("dePacketizer");
				field.setAccessible(true);
				IRTPTimecodeProvider provider = (IRTPTimecodeProvider)field.get(track);
				// The class's simple name is the assertion message, so a failure names the
				// depacketizer. The 100000 ms of the sender report plus 9000 / 90000 s = 100 ms
				// gives 100100.
				assertEquals(dePacketizerClass.getSimpleName(), 100100L, provider.getAdjTimecode(track));
			}
		}
	}
}
