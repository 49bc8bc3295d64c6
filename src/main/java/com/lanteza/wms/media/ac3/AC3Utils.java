/*
 * Parses AC-3 sync frame headers and builds the 3 byte AC3SpecificBox payload from them.
 * decodeAC3Frame checks the 0x0B77 sync word and reads fields at fixed bit positions. It then
 * rejects values outside the lookup tables, finds lfeon past the optional mix level fields, and
 * derives the sample rate, channel count and frame size.
 */
package com.lanteza.wms.media.ac3;

// AC-3 (ATSC A/52) sync frame parsing
public class AC3Utils
{
	private static final int[] SAMPLE_RATES = { 48000, 44100, 32000 };

	// nominal bit rates (kbit/s) of frmsizecod / 2
	private static final int[] BIT_RATES = { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640 };

	// full bandwidth channels of acmod 0 to 7
	private static final int[] ACMOD_CHANNELS = { 2, 1, 2, 3, 3, 4, 4, 5 };

	/**
	 * Big-endian bit reader with no bounds check; callers make sure the bytes exist.
	 */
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

	// frame size in bytes
	private static int frameSize(int fscod, int frmsizecod)
	{
		// Two frmsizecod values share each bit rate, and the low bit matters only at 44.1 kHz,
		// where it adds one 16 bit word. Example: 192 kbit/s gives 768 bytes at 48 kHz, 834 or 836
		// at 44.1 kHz and 1152 at 32 kHz.
		int bitRate = BIT_RATES[frmsizecod >> 1];
		switch (fscod)
		{
			case 0:
				return bitRate * 4;
			case 1:
				return ((bitRate * 1000 * 1536) / (44100 * 16) + (frmsizecod & 1)) * 2;
			default:
				return bitRate * 6;
		}
	}

	// decodes the sync frame header at offset, null when there is none
	public static AC3Frame decodeAC3Frame(byte[] buf, int offset, int len)
	{
		if (buf == null || len < 8 || offset + 8 > buf.length)
			return null;
		if ((buf[offset] & 0xff) != 0x0b || (buf[offset + 1] & 0xff) != 0x77)
			return null;

		AC3Frame frame = new AC3Frame();
		frame.fscod = getBits(buf, offset, 32, 2);
		frame.frmsizecod = getBits(buf, offset, 34, 6);
		frame.bsid = getBits(buf, offset, 40, 5);
		frame.bsmod = getBits(buf, offset, 45, 3);
		frame.acmod = getBits(buf, offset, 48, 3);

		// fscod 3 and frmsizecod 38 or more have no table entry, and bsid above 10 is not parsed
		// as AC-3, so such headers return null.
		if (frame.fscod >= SAMPLE_RATES.length || (frame.frmsizecod >> 1) >= BIT_RATES.length || frame.bsid > 10)
			return null;

		// The mix level fields before lfeon exist only for some acmod values, so its position
		// moves: acmod 7 skips two fields and reads bit 55, acmod 2 skips one and reads bit 53.
		// Bit 55 is the farthest read, inside the 8 bytes checked.
		int bitPos = 51;
		if ((frame.acmod & 1) != 0 && frame.acmod != 1)
			bitPos += 2;
		if ((frame.acmod & 4) != 0)
			bitPos += 2;
		if (frame.acmod == 2)
			bitPos += 2;
		frame.lfeon = getBits(buf, offset, bitPos, 1);

		frame.sampleRate = SAMPLE_RATES[frame.fscod];
		// lfeon adds the LFE channel, so acmod 7 with lfeon 1 gives 6.
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		frame.frameSize = frameSize(frame.fscod, frame.frmsizecod);
		frame.samplesPerFrame = 1536;
		return frame;
	}

	// AC3SpecificBox (dac3) payload: fscod, bsid, bsmod, acmod, lfeon, bit_rate_code
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		// Packs the fields into the top 19 of 24 bits and leaves the low 5 zero. Example: fscod 0,
		// bsid 8, bsmod 0, acmod 7, lfeon 1 and frmsizecod 28 give 10 3D C0.
		int value = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | ((frame.frmsizecod >> 1) << 5);
		return new byte[] { (byte)((value >> 16) & 0xff), (byte)((value >> 8) & 0xff), (byte)(value & 0xff) };
	}
}
