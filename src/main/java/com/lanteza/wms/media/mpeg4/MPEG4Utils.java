package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

// MPEG-4 Part 2 (ISO/IEC 14496-2) video helpers: configuration headers and VOP frame types
public class MPEG4Utils
{
	// pixel aspect ratios of aspect_ratio_info 0 to 5 (num, den)
	private static final int[][] PIXEL_ASPECT_RATIOS = { { 0, 0 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 } };

	private static final int VISUAL_OBJECT_SEQUENCE_START = 0xB0;
	private static final int GROUP_OF_VOP_START = 0xB3;
	private static final int VOP_START = 0xB6;

	/**
	 * Matches the three-byte prefix 00 00 01; the caller must keep pos + 2 inside the buffer.
	 */
	private static boolean isStartCode(byte[] buf, int pos)
	{
		return buf[pos] == 0 && buf[pos + 1] == 0 && buf[pos + 2] == 1;
	}

	// decodes the visual object sequence and video object layer headers of the configuration
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] configBytes, int off, int len)
	{
		MPEG4CodecConfigInfo configInfo = new MPEG4CodecConfigInfo();

		// Tests every byte offset; i + 4 <= off + len keeps the prefix and its code byte inside
		// the range.
		for (int i = off; i + 4 <= off + len; i++)
		{
			if (!isStartCode(configBytes, i))
				continue;

			int code = configBytes[i + 3] & 0xff;
			int dataStart = i + 4;
			int dataLen = off + len - dataStart;
			// A start code at the very end has no header bytes after it.
			if (dataLen <= 0)
				break;

			try
			{
				if (code == VISUAL_OBJECT_SEQUENCE_START)
				{
					configInfo.profile_and_level_indication = configBytes[dataStart] & 0xff;
					// The high nibble is the profile and the low nibble the level; e.g. 0xF5 gives
					// profile 15, level 5.
					configInfo.profile = configInfo.profile_and_level_indication >> 4;
					configInfo.level = configInfo.profile_and_level_indication & 0x0f;
				}
				else if (code >= 0x20 && code <= 0x2f)
				{
					decodeVOL(new BitReader(configBytes, dataStart, dataLen), configInfo);
					break;
				}
			}
			catch (Exception e)
			{
				// A truncated header ends the scan, keeping the fields already read.
				break;
			}
		}

		configInfo.displayWidth = configInfo.frameWidth;
		configInfo.displayHeight = configInfo.frameHeight;
		// Only the width is scaled by the pixel aspect; e.g. 720 at 12:11 gives 785 after integer
		// division.
		if (configInfo.aspect_ratio_info_num > 0 && configInfo.aspect_ratio_info_den > 0)
			configInfo.displayWidth = configInfo.frameWidth * configInfo.aspect_ratio_info_num / configInfo.aspect_ratio_info_den;

		// Needs a fixed VOP rate; e.g. resolution 30000 and increment 1001 give about 29.97.
		if (configInfo.fixed_vop_rate == 1 && configInfo.time_base_num > 0)
			configInfo.frameRate = (double)configInfo.time_base_den / (double)configInfo.time_base_num;

		return configInfo;
	}

	// video_object_layer header up to the interlaced flag
	private static void decodeVOL(BitReader bitReader, MPEG4CodecConfigInfo configInfo)
	{
		// Skips random_accessible_vol; the identifier flag that follows decides whether verid and
		// priority are present.
		bitReader.skip(1);
		configInfo.vo_type = bitReader.getInt(8);
		configInfo.vo_ver_id = 1;
		if (bitReader.getInt(1) == 1)
		{
			configInfo.vo_ver_id = bitReader.getInt(4);
			bitReader.skip(3);
		}

		configInfo.aspect_ratio_info = bitReader.getInt(4);
		// Value 15 carries an explicit 8-bit width and height; values past the table leave the
		// ratio at 0:0.
		if (configInfo.aspect_ratio_info == 15)
		{
			configInfo.aspect_ratio_info_num = bitReader.getInt(8);
			configInfo.aspect_ratio_info_den = bitReader.getInt(8);
		}
		else if (configInfo.aspect_ratio_info < PIXEL_ASPECT_RATIOS.length)
		{
			configInfo.aspect_ratio_info_num = PIXEL_ASPECT_RATIOS[configInfo.aspect_ratio_info][0];
			configInfo.aspect_ratio_info_den = PIXEL_ASPECT_RATIOS[configInfo.aspect_ratio_info][1];
		}

		configInfo.vol_control_parameters = bitReader.getInt(1);
		if (configInfo.vol_control_parameters == 1)
		{
			// Skips chroma_format and low_delay; the VBV block is 79 bits including its marker
			// bits.
			bitReader.skip(2);
			bitReader.skip(1);
			if (bitReader.getInt(1) == 1)
				bitReader.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}

		configInfo.shape = bitReader.getInt(2);
		// Grayscale shape carries a 4-bit extension only when verid is not 1.
		if (configInfo.shape == 3 && configInfo.vo_ver_id != 1)
			bitReader.skip(4);

		bitReader.skip(1);
		configInfo.time_base_den = bitReader.getInt(16);
		bitReader.skip(1);
		configInfo.fixed_vop_rate = bitReader.getInt(1);
		if (configInfo.fixed_vop_rate == 1)
		{
			int bits = 1;
			// Increment width is the smallest bit count with 2^bits >= resolution; e.g. 30000
			// needs 15 bits, 16 needs 4.
			while ((1 << bits) < configInfo.time_base_den)
				bits++;
			configInfo.time_base_num = bitReader.getInt(bits);
		}

		// Size and interlace fields exist only for rectangular shape 0, each after a marker bit.
		if (configInfo.shape == 0)
		{
			bitReader.skip(1);
			configInfo.frameWidth = bitReader.getInt(13);
			bitReader.skip(1);
			configInfo.frameHeight = bitReader.getInt(13);
			bitReader.skip(1);
			// The stream holds an interlaced flag, so the progressive value is its inverse.
			configInfo.progressive_frame = bitReader.getInt(1) == 1 ? 0 : 1;
		}
	}

	// the configuration headers in front of the first VOP or GOV of the packet, null when there is no VOL header
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		// The scan is bounded by getSize, not by the array length.
		int len = rtpPacket.getSize();
		byte[] packetBytes = rtpPacket.toArray();
		if (packetBytes == null)
			return null;

		int configStart = -1;
		int configEnd = -1;
		boolean foundVOL = false;
		for (int i = 0; i + 4 <= len; i++)
		{
			if (!isStartCode(packetBytes, i))
				continue;

			int code = packetBytes[i + 3] & 0xff;
			// The first VOP or GOV ends the configuration; start codes after it are ignored.
			if (code == VOP_START || code == GROUP_OF_VOP_START)
			{
				configEnd = i;
				break;
			}
			// Object, VOL, visual object sequence, user data and visual object headers all count;
			// the earliest one starts the result.
			if (code == VISUAL_OBJECT_SEQUENCE_START || code <= 0x2f || code == 0xB5 || code == 0xB2)
			{
				if (configStart < 0)
					configStart = i;
				if (code >= 0x20 && code <= 0x2f)
					foundVOL = true;
			}
		}

		if (configStart < 0 || !foundVOL)
			return null;
		// With no VOP or GOV, the configuration runs to the end of the packet.
		if (configEnd < 0)
			configEnd = len;

		byte[] result = new byte[configEnd - configStart];
		System.arraycopy(packetBytes, configStart, result, 0, result.length);
		return result;
	}

	// sets the frame type from the first VOP header, false when the packet holds no VOP
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		int len = rtpPacket.getSize();
		byte[] packetBytes = rtpPacket.toArray();
		if (packetBytes == null)
			return false;

		boolean foundVOP = false;
		// Stays 2 when no VOP is found or the coding type is 1 or 3.
		int frameType = 2;
		for (int i = 0; i + 5 <= len; i++)
		{
			if (isStartCode(packetBytes, i) && (packetBytes[i + 3] & 0xff) == VOP_START)
			{
				// vop_coding_type is the top two bits after the start code: 0 maps to 1, 2 maps to
				// 3, the rest to 2.
				switch ((packetBytes[i + 4] >> 6) & 0x03)
				{
					case 0:
						frameType = 1;
						break;
					case 2:
						frameType = 3;
						break;
					default:
						frameType = 2;
						break;
				}
				foundVOP = true;
				break;
			}
		}

		// Frame type and one whole-packet fragment are set even when no VOP was found.
		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(packetBytes, 0, len));
		return foundVOP;
	}
}
