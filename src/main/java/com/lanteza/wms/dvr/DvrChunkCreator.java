/*
 * Sizes and writes the two DVR uuid atoms that follow the fragment atoms. getFragmentSize adds
 * their sizes to the base fragment size so the buffer can be sized before writing. The size
 * methods serialize the encryptions and codec info themselves, so the writers must get the same
 * packet holder and the holder's codec info for the sizes to match. Each writer takes a start
 * position and returns the position after its atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

/**
 * Writes the movie fragment header of a DVR chunk: the fragment atoms of MP4FragmentWriter and two uuid atoms of
 * the DVR store, the chunk header and the codec info.
 *
 * DVR chunk header uuid atom: size (4), type (4), GUID (16), version (1), flags (3), DVR start (8), UTC start (8),
 * packet start (8), packet start in 90kHz (8), duration (4), bitrate (4), length of the encryptions (4), the
 * serialized DvrEncryptionInfoHolder.
 *
 * Codec info uuid atom: size (4), type (4), GUID (16), version (1), flags (3), media type (1), codec id (4), length
 * of the codec info (4), the serialized codec info.
 */
public class DvrChunkCreator extends MP4FragmentWriter
{
	private static final int DVR_HEADER_VERSION = 3;

	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = {(byte)0x5d, (byte)0x1f, (byte)0x83, (byte)0x2a, (byte)0xc4, (byte)0x6e, (byte)0x4b, (byte)0x19, (byte)0x9a, (byte)0x07, (byte)0xe2, (byte)0x3c, (byte)0x71, (byte)0xb8, (byte)0x0d, (byte)0x56};
	public static final byte[] CODEC_INFO_GUID_BYTES = {(byte)0x2b, (byte)0x94, (byte)0x6a, (byte)0xd1, (byte)0x08, (byte)0x3f, (byte)0x4e, (byte)0xc7, (byte)0xb5, (byte)0x62, (byte)0x1e, (byte)0x9d, (byte)0xf0, (byte)0x47, (byte)0x83, (byte)0xa5};

	private static final String ATOM_UUID = "uuid";

	/**
	 * Returns null when there is no holder or no encryption, which makes the length field 0 with
	 * no payload.
	 */
	private static byte[] getEncryptionBytes(DvrPacketHolder packetHolder)
	{
		DvrEncryptionInfoHolder encryptions = packetHolder == null ? null : packetHolder.getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;
		return encryptions.serialize();
	}

	/**
	 * Only MediaCodecInfoBase can be serialized; any other kind gives null and a length of 0.
	 */
	private static byte[] getCodecInfoBytes(IMediaCodecInfo mediaInfo)
	{
		if (!(mediaInfo instanceof MediaCodecInfoBase))
			return null;

		MediaCodecInfoBase codecInfo = (MediaCodecInfoBase)mediaInfo;
		byte[] bytes = new byte[codecInfo.getSerializeSize()];
		codecInfo.serialize(bytes, 0);
		return bytes;
	}

	/**
	 * With the 8-byte atom header, 16-byte GUID and 4 bytes of version and flags from the class
	 * comment, a chunk without encryptions gets 8 + 16 + 4 + 32 + 8 + 4 = 72 bytes.
	 */
	private static int getDvrChunkHeaderSize(DvrPacketHolder packetHolder)
	{
		byte[] encryptionBytes = getEncryptionBytes(packetHolder);
		return ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 8 * 4 + 4 * 2 + 4 + (encryptionBytes == null ? 0 : encryptionBytes.length);
	}

	/**
	 * With no codec info this is 8 + 16 + 4 + 1 + 4 + 4 = 37 bytes.
	 */
	private static int getCodecInfoSize(IMediaCodecInfo mediaInfo)
	{
		byte[] codecInfoBytes = getCodecInfoBytes(mediaInfo);
		return ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + 4 + 4 + (codecInfoBytes == null ? 0 : codecInfoBytes.length);
	}

	/**
	 * Size of the fragment header with the two DVR uuid atoms.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, DvrPacketHolder packetHolder, boolean calculateMediaSize)
	{
		int size = getFragmentSize(media, calculateMediaSize);
		size += getDvrChunkHeaderSize(packetHolder);
		size += getCodecInfoSize(packetHolder == null ? null : packetHolder.getCodecInfo());
		return size;
	}

	/**
	 * dvrTime, duration and bitrate come from the caller; the UTC and packet start times come from
	 * the holder. packetHolder must not be null here because it is dereferenced, unlike in the
	 * size methods.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] data, int position, MP4FragmentWriterContext ctx, DvrPacketHolder packetHolder, long dvrTime, int duration, int bitrate)
	{
		int atomOffset = startAtom(data, position, ctx);
		int ptr = atomOffset;

		System.arraycopy(DVR_HEADER_INFO_GUID_BYTES, 0, data, ptr, DVR_HEADER_INFO_GUID_BYTES.length);
		ptr += DVR_HEADER_INFO_GUID_BYTES.length;

		data[ptr] = (byte)DVR_HEADER_VERSION;
		ptr += 1;
		// Three zero flag bytes follow the version.
		BufferUtils.intToByteArray(0, data, ptr, 3);
		ptr += 3;

		BufferUtils.longToByteArray(dvrTime, data, ptr, 8);
		ptr += 8;
		BufferUtils.longToByteArray(packetHolder.getUtcTimecode(), data, ptr, 8);
		ptr += 8;
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode(), data, ptr, 8);
		ptr += 8;
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode90(), data, ptr, 8);
		ptr += 8;
		BufferUtils.intToByteArray(duration, data, ptr, 4);
		ptr += 4;
		BufferUtils.intToByteArray(bitrate, data, ptr, 4);
		ptr += 4;

		byte[] encryptionBytes = getEncryptionBytes(packetHolder);
		int encryptionLen = encryptionBytes == null ? 0 : encryptionBytes.length;
		// The length is written even when it is 0, so a reader always finds the field before any
		// payload.
		BufferUtils.intToByteArray(encryptionLen, data, ptr, 4);
		ptr += 4;
		if (encryptionLen > 0)
		{
			System.arraycopy(encryptionBytes, 0, data, ptr, encryptionLen);
			ptr += encryptionLen;
		}

		// stopAtom is given the end pointer and the offset from startAtom, along with the uuid
		// type.
		stopAtom(data, ptr, ctx, ATOM_UUID, atomOffset);
		return ptr;
	}

	/**
	 * Version 1 here, against DVR_HEADER_VERSION in the header atom. The media type fits one byte
	 * and the codec id takes four.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] data, int position, MP4FragmentWriterContext ctx, IMediaCodecInfo mediaInfo, int type, int codec)
	{
		int atomOffset = startAtom(data, position, ctx);
		int ptr = atomOffset;

		System.arraycopy(CODEC_INFO_GUID_BYTES, 0, data, ptr, CODEC_INFO_GUID_BYTES.length);
		ptr += CODEC_INFO_GUID_BYTES.length;

		data[ptr] = 1;
		ptr += 1;
		BufferUtils.intToByteArray(0, data, ptr, 3);
		ptr += 3;

		data[ptr] = (byte)type;
		ptr += 1;
		BufferUtils.intToByteArray(codec, data, ptr, 4);
		ptr += 4;

		byte[] codecInfoBytes = getCodecInfoBytes(mediaInfo);
		int codecInfoLen = codecInfoBytes == null ? 0 : codecInfoBytes.length;
		BufferUtils.intToByteArray(codecInfoLen, data, ptr, 4);
		ptr += 4;
		if (codecInfoLen > 0)
		{
			System.arraycopy(codecInfoBytes, 0, data, ptr, codecInfoLen);
			ptr += codecInfoLen;
		}

		stopAtom(data, ptr, ctx, ATOM_UUID, atomOffset);
		return ptr;
	}
}
