/*
 * Deserializes a synchronized-text frame and checks that the last descriptor is kept even when its
 * 4-byte timecode ends exactly at the end of the body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ID3V2FrameSynchronizedTextTest
{
	@Test
	public void keepsLastDescriptorWhoseTimecodeEndsTheFrame()
	{
		// Encoding byte, language, two one-byte fields, then each descriptor as a zero-terminated
		// text and a 4-byte timecode: 0x3E8 is 1000 and 0x7D0 is 2000.
		byte[] body = { 0, 'e', 'n', 'g', 2, 1,
				'l', 'a', 0, 0, 0, 0x03, (byte)0xE8,
				'l', 'b', 0, 0, 0, 0x07, (byte)0xD0 };
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(body, 0, body.length);

		List<ID3V2FrameSynchronizedTextDescriptor> descs = frame.getContentDescriptors();
		assertEquals(2, descs.size());
		assertEquals("lb", descs.get(1).getValue());
		assertEquals(2000L, descs.get(1).getTimecode());
	}
}
