/*
 * Deserializes a recommended-buffer-size frame body made of a 3-byte size, a 1-byte embedded flag
 * and an optional 4-byte offset. It checks the body both with the offset and ending right after
 * the flag.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameRecommendedBufferSizeTest
{
	@Test
	public void readsLastFieldThatEndsTheFrame()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		// 0x00 0x10 0x00 gives 4096, then flag 1, then 0x00002000 as the offset.
		byte[] body = { 0, 0x10, 0, 1, 0, 0, 0x20, 0 };
		frame.deserializeBody(body, 0, body.length);
		assertEquals(4096, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(0x2000L, frame.getOffsetToNextTag());

		// the offset to the next tag may be left out
		frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		frame.deserializeBody(new byte[] { 0, 0x10, 0, 1 }, 0, 4);
		assertEquals(1, frame.getEmbeddedFlag());
	}
}
