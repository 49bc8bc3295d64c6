/*
 * Parses AAC headers of two kinds into AACFrame values: the 7 byte ADTS header in front of a
 * frame, and the AudioSpecificConfig. It writes them back as a 2 byte config or a WAVEFORMATEX
 * block. Every parser reads its fields through getBits, at fixed or running bit positions, and
 * looks up sample rates and channel counts in the two tables. decodeFirstChunkAACP uses
 * decodeFrame to find where a run of ADTS frames starts in raw bytes.
 */
package com.lanteza.wms.media.aac;

// AAC helpers: ADTS frame headers and AudioSpecificConfig (ISO/IEC 14496-3)
public class AACUtils
{
	/**
	 * Indexed by the 4 bit sampling frequency index. Entries 13 to 15 hold 0: decodeFrame rejects
	 * them, and decodeAACCodecConfig reads an explicit 24 bit rate for 15.
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };

	// channel count of channel configuration 0 to 7
	private static final int[] AAC_CHANNELS = { 0, 1, 2, 3, 4, 5, 6, 8 };

	private static final int ADTS_HEADERSIZE = 7;

	/**
	 * Reads count bits, most significant first, starting bitPos bits after offset; bytes FF F1 at
	 * bitPos 12 with count 4 give 1. There is no bounds check, so a short buffer throws
	 * ArrayIndexOutOfBoundsException.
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

	public static String profileObjectTypeToString(int profileObjectType)
	{
		switch (profileObjectType)
		{
			case 1:
				return "AAC Main";
			case 2:
				return "AAC LC";
			case 3:
				return "AAC SSR";
			case 4:
				return "AAC LTP";
			case 5:
				return "HE-AAC";
			case 29:
				return "HE-AACv2";
			case 32:
				return "MPEG-1 Layer 1";
			case 33:
				return "MPEG-1 Layer 2";
			case 34:
				return "MPEG-1 Layer 3";
		}
		// Object types not listed are shown as their number.
		return Integer.toString(profileObjectType);
	}

	private static int channelsFromIndex(int channelIndex)
	{
		// Configuration 0, and values past 7 (possible only from the 4 bit config field), give 0
		// channels.
		return channelIndex < AAC_CHANNELS.length ? AAC_CHANNELS[channelIndex] : 0;
	}

	// decodes the ADTS header at offset, null when there is no valid header
	public static AACFrame decodeFrame(byte[] buf, long offset)
	{
		int off = (int)offset;
		if (buf == null || off < 0 || off + ADTS_HEADERSIZE > buf.length)
			return null;
		// Requires the 12 sync bits and layer bits 00; the version and protection bits are not
		// checked. Example: FF F1 50 80 gives profile 2, rate index 4 (44100 Hz) and channel
		// configuration 2.
		if ((buf[off] & 0xff) != 0xff || (buf[off + 1] & 0xf6) != 0xf0)
			return null;

		AACFrame frame = new AACFrame();
		frame.errorBitsAbsent = (buf[off + 1] & 0x01) == 1;
		// ADTS stores the object type minus one, hence the +1; the bits skipped between fields are
		// flags and buffer fullness, which are not kept.
		frame.profileObjectType = getBits(buf, off, 16, 2) + 1;
		frame.rateIndex = getBits(buf, off, 18, 4);
		frame.channelIndex = getBits(buf, off, 23, 3);
		frame.size = getBits(buf, off, 30, 13);
		// Holds the raw data block count minus one, so a value of 1 gives 2048 samples.
		int rawDataBlocks = getBits(buf, off, 54, 2);

		if (frame.rateIndex >= 13 || frame.size < ADTS_HEADERSIZE)
			return null;

		frame.sampleRate = AAC_SAMPLERATES[frame.rateIndex];
		frame.channels = channelsFromIndex(frame.channelIndex);
		frame.sampleCount = 1024 * (rawDataBlocks + 1);
		return frame;
	}

	// true when the ADTS header at offset has the given sample rate and channel configuration
	public static boolean compareFrameParams(byte[] buf, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(buf, offset);
		if (frame == null)
			return false;
		return frame.rateIndex == rateIndex && frame.channelIndex == channelIndex;
	}

	// offset of the first ADTS header that is followed by a second one
	public static long decodeFirstChunkAACP(byte[] buf, int offset, long len)
	{
		// Scans byte by byte and accepts a header only when a second header with the same rate and
		// channel configuration starts exactly frame.size bytes later. The first candidate whose
		// following header would not fit in the range ends the scan. When nothing is accepted, the
		// start offset is returned, the same result as a match there.
		long end = offset + len;
		for (long pos = offset; pos + ADTS_HEADERSIZE <= end; pos++)
		{
			AACFrame frame = decodeFrame(buf, pos);
			if (frame == null)
				continue;
			long next = pos + frame.size;
			if (next + ADTS_HEADERSIZE > end)
				break;
			AACFrame nextFrame = decodeFrame(buf, next);
			if (nextFrame != null && nextFrame.rateIndex == frame.rateIndex && nextFrame.channelIndex == frame.channelIndex)
				return pos;
		}
		return offset;
	}

	// writes the two byte AudioSpecificConfig of the frame
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		// Writes the object type (masked to 5 bits, no escape form), the rate index and the
		// channel config, with the 3 trailing flag bits 0; type 2, index 4 and config 2 give 12
		// 10.
		int config = ((frame.profileObjectType & 0x1f) << 11) | ((frame.rateIndex & 0x0f) << 7) | ((frame.channelIndex & 0x0f) << 3);
		buf[offset] = (byte)((config >> 8) & 0xff);
		buf[offset + 1] = (byte)(config & 0xff);
	}

	// decodes an AudioSpecificConfig, null when it is too short
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		if (buf == null || offset < 0 || offset + 2 > buf.length)
			return null;

		try
		{
			AACFrame frame = new AACFrame();
			int bitPos = 0;

			// Object type 31 is the escape: the real type is 32 plus the next 6 bits.
			int objectType = getBits(buf, offset, bitPos, 5);
			bitPos += 5;
			if (objectType == 31)
			{
				objectType = 32 + getBits(buf, offset, bitPos, 6);
				bitPos += 6;
			}

			int rateIndex = getBits(buf, offset, bitPos, 4);
			bitPos += 4;
			int sampleRate = 0;
			// Index 15 means the rate follows as 24 bits; indexes 13 and 14 give a rate of 0.
			if (rateIndex == 15)
			{
				sampleRate = getBits(buf, offset, bitPos, 24);
				bitPos += 24;
			}
			else
				sampleRate = AAC_SAMPLERATES[rateIndex];

			int channelIndex = getBits(buf, offset, bitPos, 4);
			bitPos += 4;

			frame.profileObjectType = objectType;
			frame.rateIndex = rateIndex;
			frame.sampleRate = sampleRate;
			frame.channelIndex = channelIndex;
			frame.channels = channelsFromIndex(channelIndex);
			frame.sampleCount = 1024;

			// explicit SBR (HE-AAC) and PS signaling: the output rate is the extension rate
			if (objectType == 5 || objectType == 29)
			{
				// Type 29 reports 2 channels whatever the config field held. For both types the
				// extension rate index is read directly after the channel config, and the sample
				// count doubles to 2048.
				if (objectType == 29)
					frame.channels = 2;
				int extRateIndex = getBits(buf, offset, bitPos, 4);
				bitPos += 4;
				if (extRateIndex == 15)
				{
					frame.sampleRate = getBits(buf, offset, bitPos, 24);
					bitPos += 24;
				}
				else
					frame.sampleRate = AAC_SAMPLERATES[extRateIndex];
				frame.sampleCount = 2048;
			}
			else if (objectType == 1 || objectType == 2 || objectType == 3 || objectType == 4)
			{
				// GASpecificConfig frameLengthFlag
				if (getBits(buf, offset, bitPos, 1) == 1)
					frame.sampleCount = 960;
			}
			return frame;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// Reading past the buffer, such as a 24 bit explicit rate in a 2 byte config, ends
			// here as null instead of an exception.
			return null;
		}
	}

	// WAVEFORMATEX (little endian) for AAC followed by the AudioSpecificConfig
	public static byte[] codecConfigToWaveFormatEX(byte[] config, int offset, int len)
	{
		AACFrame frame = decodeAACCodecConfig(config, offset);
		if (frame == null)
			return null;

		// blockAlign assumes 16 bit samples; 44100 Hz stereo gives blockAlign 4 and 176400 bytes
		// per second, in a 20 byte result for a 2 byte config.
		int blockAlign = frame.channels * 2;
		byte[] wfx = new byte[18 + len];
		// The 18 byte header ends with cbSize, the count of config bytes copied after it.
		putShortLE(wfx, 0, 0x00ff);
		putShortLE(wfx, 2, frame.channels);
		putIntLE(wfx, 4, frame.sampleRate);
		putIntLE(wfx, 8, frame.sampleRate * blockAlign);
		putShortLE(wfx, 12, blockAlign);
		putShortLE(wfx, 14, 16);
		putShortLE(wfx, 16, len);
		System.arraycopy(config, offset, wfx, 18, len);
		return wfx;
	}

	private static void putShortLE(byte[] buf, int pos, int value)
	{
		buf[pos] = (byte)(value & 0xff);
		buf[pos + 1] = (byte)((value >> 8) & 0xff);
	}

	private static void putIntLE(byte[] buf, int pos, int value)
	{
		putShortLE(buf, pos, value & 0xffff);
		putShortLE(buf, pos + 2, (value >> 16) & 0xffff);
	}
}
