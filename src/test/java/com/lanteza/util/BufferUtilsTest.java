/*
 * Round-trips FLV tags through FLVUtils.writeChunk and readChunk: one with a negative composition
 * offset, one whose timestamp needs more than 24 bits, and a file read from a stream that hands
 * back one byte per read. It also checks BufferUtils byte order, unsigned values and hex
 * conversion, and how AMFPacket fills from partial buffers. Each test writes its input with one
 * utility and reads it back with the matching one, so a change to a writer must be matched in its
 * reader.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class BufferUtilsTest
{
	/** An H.264 key frame tag with a negative composition offset, written and read back as FLV. */
	@Test
	public void flvTagRoundTrip()
	{
		// The three bytes after 0x17, 0x01 are 0xFFFFD8, which is -40 as a signed 24-bit value,
		// the offset asserted below.
		byte[] body = {0x17, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xD8, 0x65, 0x11, 0x22};
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FLVUtils.writeChunk(os, ByteBuffer.wrap(body), body.length, 0x123456, (byte) 0x09);
		byte[] tag = os.toByteArray();
		// A tag is an 11-byte header, the body, and a 4-byte trailer that holds 11 plus the body
		// length: 11 + 8 + 4 = 23 bytes, with a trailer of 19.
		assertEquals(11 + body.length + 4, tag.length);
		assertEquals(11 + body.length, BufferUtils.byteArrayToInt(tag, tag.length - 4));

		AMFPacket packet = FLVUtils.readChunk(new ByteArrayInputStream(tag));
		assertEquals(0x09, packet.getType());
		assertEquals(body.length, packet.getSize());
		assertEquals(0x123456, packet.getTimecode());
		assertArrayEquals(body, packet.getData());
		assertTrue(FLVUtils.isVideoKeyFrame(packet));
		assertEquals(-40, FLVUtils.getVideoTimecodeOffset(packet));
	}

	/** A tag five hours in: its timestamp's top byte is the extended byte after the lower 24 bits. */
	@Test
	public void flvTagTimecodeUsesTheExtendedByte() throws Exception
	{
		byte[] body = {0x2f, 0x01, 0x02};
		// 18,000,000 ms is above the 16,777,215 that fits in 24 bits, so the write has to use the
		// extended byte.
		long timecode = 5 * 3600 * 1000L;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		FLVUtils.writeChunk(os, ByteBuffer.wrap(body), body.length, timecode, (byte) 0x08);
		byte[] tag = os.toByteArray();

		assertEquals(timecode, FLVUtils.readChunk(new ByteArrayInputStream(tag)).getTimecode());
		// The cast picks the DataInput overload. A DataInputStream is both an InputStream and a
		// DataInput, so the call is ambiguous without it.
		assertEquals(timecode, FLVUtils.readChunk((DataInput) new DataInputStream(new ByteArrayInputStream(tag))).getTimecode());
	}

	/** An FLV file read from a stream that hands over one byte a call, as a slow network stream may. */
	@Test
	public void flvTagsFromAStreamThatDeliversInPieces() throws Exception
	{
		byte[] body = {0x17, 0x01, 0, 0, 0, 0x65, 0x11, 0x22};
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A 9-byte FLV file header and a 4-byte zero previous-tag size, 13 bytes in all before the
		// first tag.
		os.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
		FLVUtils.writeChunk(os, ByteBuffer.wrap(body), body.length, 1000, (byte) 0x09);
		FLVUtils.writeChunk(os, ByteBuffer.wrap(body), body.length, 2000, (byte) 0x09);
		byte[] file = os.toByteArray();

		InputStream is = trickle(file, file.length);
		assertTrue(FLVUtils.readHeader(is));
		for (int timecode = 1000; timecode <= 2000; timecode += 1000)
		{
			AMFPacket packet = FLVUtils.readChunk(is);
			assertEquals(0x09, packet.getType());
			assertEquals(timecode, packet.getTimecode());
			assertArrayEquals(body, packet.getData());
		}
		assertNull(FLVUtils.readChunk(is));

		// a tag cut off in its data is no packet
		is = trickle(file, 13 + 11 + 4);
		assertTrue(FLVUtils.readHeader(is));
		assertNull(FLVUtils.readChunk(is));
	}

	private static InputStream trickle(byte[] data, int length)
	{
		return new FilterInputStream(new ByteArrayInputStream(data, 0, length))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				// Only the array read is capped. Each call hands back at most one byte, so a
				// reader that expects one read to fill its buffer gets short data.
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	@Test
	public void byteOrderUnsignedValuesAndHex()
	{
		byte[] buf = new byte[6];
		BufferUtils.intToByteArray(0x01020304, buf, 1, 4, true);
		// With true the low byte goes first, into positions 1 to 4, and both edge bytes stay
		// untouched.
		assertArrayEquals(new byte[] {0, 4, 3, 2, 1, 0}, buf);
		assertEquals(0x01020304, BufferUtils.byteArrayToInt(buf, 1, 4, true));
		assertEquals(0x04030201, BufferUtils.byteArrayToInt(buf, 1, 4, false));
		assertArrayEquals(new byte[] {0x02, 0x03, 0x04}, BufferUtils.intToByteArray(0x01020304, 3));

		byte[] rtpTimestamp = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xF0};
		// The top bit is set, yet the result is 4294967280, not the sign-extended -16.
		assertEquals(0xFFFFFFF0L, BufferUtils.byteArrayToLong(rtpTimestamp, 0, 4));
		assertArrayEquals(rtpTimestamp, BufferUtils.longToByteArray(0xFFFFFFF0L, 4));

		assertEquals("00ff7f80", BufferUtils.encodeHexString(new byte[] {0, -1, 127, -128}));
		assertArrayEquals(new byte[] {0, -1, 127, -128}, BufferUtils.decodeHexString("00FF7f80"));
	}

	@Test
	public void packetDataArrivesInParts()
	{
		AMFPacket packet = new AMFPacket(0x08, 1, 5);
		byte[] data = {1, 2, 3, 4, 5, 6, 7};
		assertEquals(2, packet.addData(data, 0, 3));
		// Only 2 of the 4 offered bytes are taken, and bytes 6 and 7 are dropped; the 0 means the
		// packet needs no more.
		assertEquals(0, packet.addData(data, 3, 4));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, packet.getData());
		assertEquals(2, packet.getSecondByte());
	}
}
