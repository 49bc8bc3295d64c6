/*
 * Checks that MediaCodecInfoVideo and MediaCodecInfoAudio compare by content. Each helper call
 * makes new objects and a new config byte array, so two equal infos become one HashSet element
 * only if equals and hashCode use the array's contents and the other fields. Infos that differ
 * only in width or in sample frequency must not be equal.
 */
package com.lanteza.wms.media.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// codec infos with equal fields are one element of a hash set, and ones that differ are not
public class MediaCodecInfoBaseTest
{
	@Test
	public void equalInfosAreOneSetElement()
	{
		// Four objects, two equal pairs, so the set holds 2.
		Set<Object> set = new HashSet<Object>(Arrays.asList(video(640), video(640), audio(44100), audio(44100)));
		assertEquals(2, set.size());
		// The cast makes the call resolve to equals(Object), the overload HashSet uses.
		assertFalse(video(640).equals((Object)video(320)));
		assertFalse(audio(44100).equals((Object)audio(48000)));
	}

	private static MediaCodecInfoVideo video(int width)
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setCodecConfig(new byte[] {1, 0x64, 0, 0x1F});
		info.setVideoWidth(width);
		return info;
	}

	private static MediaCodecInfoAudio audio(int frequency)
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(10);
		info.setCodecConfig(new byte[] {0x12, 0x10});
		info.setAudioSampleFrequency(frequency);
		return info;
	}
}
