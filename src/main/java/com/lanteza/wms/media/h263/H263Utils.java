package com.lanteza.wms.media.h263;

// H.263 (ITU-T H.263) picture header parsing
public class H263Utils
{
	private static int getBits(byte[] buf, int offset, int bitPos, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int pos = bitPos + i;
			value = (value << 1) | ((buf[offset + (pos >> 3)] >> (7 - (pos & 7))) & 1);
		}
		return value;
	}

	// decodes the picture header at offset, null when it does not start with a picture start code
	public static H263Frame decodeH263Header(byte[] buf, int offset, int len)
	{
		// Headers cut short in the PLUSPTYPE part keep the type found so far.
		if (buf == null || len < 5 || offset + len > buf.length)
			return null;

		// picture start code 0000 0000 0000 0000 1000 00
		if (getBits(buf, offset, 0, 22) != 0x20)
			return null;

		// PTYPE starts after the 8 bit temporal reference with the bits 1 and 0
		if (getBits(buf, offset, 30, 2) != 2)
			return null;

		H263Frame frame = new H263Frame();
		int sourceFormat = getBits(buf, offset, 35, 3);
		// Source format 7 means PLUSPTYPE. Otherwise the picture coding type bit decides: 0 is
		// intra, 1 is inter.
		if (sourceFormat != 7)
		{
			frame.frameType = getBits(buf, offset, 38, 1) == 0 ? 1 : 2;
			return frame;
		}

		// PLUSPTYPE: UFEP, optional OPPTYPE, then the picture type code of MPPTYPE
		int bitPos = 38;
		if (len * 8 < bitPos + 3)
			return frame;
		int ufep = getBits(buf, offset, bitPos, 3);
		bitPos += 3;
		// UFEP 001 is followed by the 18 bit OPPTYPE.
		if (ufep == 1)
			bitPos += 18;
		if (len * 8 < bitPos + 3)
			return frame;
		// MPPTYPE codes 0 (I) and 4 (EI) are intra; 3 is B.
		switch (getBits(buf, offset, bitPos, 3))
		{
			case 0:
			case 4:
				frame.frameType = 1;
				break;
			case 3:
				frame.frameType = 3;
				break;
			default:
				frame.frameType = 2;
				break;
		}
		return frame;
	}
}
