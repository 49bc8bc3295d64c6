package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class H263UtilsTest
{
	// picture start code, temporal reference, PTYPE bits 1-8, then the rest of the header
	static byte[] picture(int sourceFormat, long rest, int restBits)
	{
		// 0x20 is the last 6 bits of the 22 bit start code; the 16 zeros before it come from the
		// left alignment below.
		long bits = 0x20;
		bits = (bits << 8) | 0x5a;
		bits = (bits << 5) | 0x10;
		bits = (bits << 3) | sourceFormat;
		bits = (bits << restBits) | rest;
		// A long holds the whole header, so 38 + restBits must not exceed 64.
		int count = 22 + 8 + 5 + 3 + restBits;
		int len = (count + 7) / 8;
		bits <<= len * 8 - count;
		// The buffer is at least 5 bytes, so short headers get zero padding.
		byte[] buf = new byte[Math.max(len, 5)];
		for (int i = 0; i < len; i++)
			buf[i] = (byte)(bits >> (8 * (len - 1 - i)));
		return buf;
	}

	static int frameType(byte[] buf)
	{
		return H263Utils.decodeH263Header(buf, 0, buf.length).frameType;
	}

	@Test
	public void pictureTypes()
	{
		// CIF: picture coding type INTRA / INTER
		assertEquals(1, frameType(picture(3, 0, 1)));
		// Source format 3 leaves one bit, the picture coding type.
		assertEquals(2, frameType(picture(3, 1, 1)));

		// PLUSPTYPE without OPPTYPE (UFEP 0): picture type code I, P, B, EI
		assertEquals(1, frameType(picture(7, 0, 6)));
		// rest is UFEP (3 bits, here 0) followed by the 3 bit picture type code.
		assertEquals(2, frameType(picture(7, 1, 6)));
		assertEquals(3, frameType(picture(7, 3, 6)));
		assertEquals(1, frameType(picture(7, 4, 6)));
		// with UFEP 1 the 18 bit OPPTYPE comes first
		assertEquals(3, frameType(picture(7, (1L << 21) | (0x3ffffL << 3) | 3, 24)));

		// a header at an offset
		byte[] shifted = new byte[8];
		System.arraycopy(picture(3, 0, 1), 0, shifted, 2, 5);
		// The length counts from the offset: 2 + 6 covers the 8 byte array.
		assertEquals(1, H263Utils.decodeH263Header(shifted, 2, 6).frameType);
	}

	@Test
	public void notAPictureHeader()
	{
		byte[] buf = picture(3, 0, 1);
		buf[2] = (byte)0xa0;
		assertNull(H263Utils.decodeH263Header(buf, 0, buf.length));
		// PTYPE must start with 1 0
		buf = picture(3, 0, 1);
		buf[3] |= 0x01;
		assertNull(H263Utils.decodeH263Header(buf, 0, buf.length));
		// 4 bytes is 32 bits, short of the 39 needed to reach the coding type.
		assertNull(H263Utils.decodeH263Header(picture(3, 0, 1), 0, 4));
		// 2 + 5 runs past the 5 byte array.
		assertNull(H263Utils.decodeH263Header(picture(3, 0, 1), 2, 5));
		// PLUSPTYPE cut before the picture type code: inter frame assumed
		assertEquals(2, H263Utils.decodeH263Header(picture(7, 1L << 21, 24), 0, 5).frameType);
	}
}
