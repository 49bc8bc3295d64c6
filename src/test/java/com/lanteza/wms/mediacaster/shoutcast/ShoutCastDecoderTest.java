/*
 * Feeds ShoutCastDecoder a response, resets it, then feeds a second response whose frames are
 * preceded by 24 bytes that start with an MP3 frame header. The decoder must read the new header
 * block and sync on the real frames. The receiver keeps each frame's mp3Tail, so its length and
 * first payload byte tell which frame arrived whole.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.media.aac.AACFrame;

public class ShoutCastDecoderTest
{
	static final byte[] MP3_HEADER = { (byte)0xFF, (byte)0xFB, (byte)0x90, 0x64 };	// 128 kbit/s, 44.1 kHz: 417 byte frames

	// a response header block, then junk and frames whose payload bytes are 1, 2, 3, ...
	static byte[] response(String header, byte[] junk, int frames)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.getBytes(), 0, header.length());
		out.write(junk, 0, junk.length);
		for (int f = 1; f <= frames; f++)
		{
			out.write(MP3_HEADER, 0, 4);
			// 413 payload bytes after the 4-byte header make up the 417-byte frame, each byte
			// equal to the frame's number.
			for (int i = 0; i < 413; i++)
				out.write(f);
		}
		return out.toByteArray();
	}

	@Test
	public void resetDecoderReadsNewResponseHeadersAndResyncs()
	{
		final List<byte[]> frames = new ArrayList<byte[]>();
		ShoutCastDecoder decoder = new ShoutCastDecoder(null, new IShoutCastFrameReceiver() {
			public void onMetaData(Map<String, String> metaData) {}
			public void onHeaderData(Map<String, String> headerData) {}
			public void onCodecConfigAAC(AACFrame frame, byte[] aacFrame, long samplePosition) {}
			public void onFrameAAC(AACFrame frame, byte[] aacFrame, long samplePosition) {}
			public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mp3Frame, byte[] mp3Code, byte[] mp3Tail) { frames.add(mp3Tail); }
			public void onTrim() {}
		});
		decoder.sendWarningReport(System.currentTimeMillis());	// keep warnings quiet; there is no receiver

		byte[] first = response("ICY 200 OK\r\n\r\n", new byte[0], 26);
		decoder.addData(first, 0, first.length);
		assertEquals(1, frames.get(0)[0]);

		// the reconnected stream starts inside a frame that holds a false frame header
		decoder.reset();
		frames.clear();
		// Only the first 4 of the 24 bytes are a header; the rest are zeros. A 417-byte frame read
		// from there would run into the real frames.
		byte[] junk = new byte[24];
		System.arraycopy(MP3_HEADER, 0, junk, 0, 4);
		byte[] second = response("ICY 200 OK\r\n\r\n", junk, 26);
		decoder.addData(second, 0, second.length);

		// 25 frames are expected from the 26 written, and the first is real frame 1 with its full
		// 413-byte tail.
		assertEquals(25, frames.size());
		assertEquals(1, frames.get(0)[0]);
		assertEquals(413, frames.get(0).length);
	}
}
