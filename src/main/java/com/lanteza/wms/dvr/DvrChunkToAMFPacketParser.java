/*
 * Parses chunk bytes into a ParsedChunk by walking atoms at three levels (top level, moof, traf):
 * the DVR header, the media type, codec and codec info, and one Sample per trun entry with its
 * mdat offset and sdtp flags. Every public method starts from parse. Two build tagged packets, one
 * copies raw sample media, one returns the header, and stripCodecConfigPackets writes a new moof
 * and mdat with fewer samples. No state is kept between calls, and only stripCodecConfigPackets
 * changes the chunk it is given.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the samples of a DVR chunk (as written by DvrPacketConverter and DvrChunkCreator) back into packets. Sample
 * times in the chunk are in units of 100 nanoseconds; the samples hold the media without its FLV header bytes, which
 * are built again from the codec info atom and the sample flags.
 */
public class DvrChunkToAMFPacketParser
{
	private static final Class<DvrChunkToAMFPacketParser> loggerClass = DvrChunkToAMFPacketParser.class;

	private static final String ATOM_MOOF = "moof";
	private static final String ATOM_TRAF = "traf";
	private static final String ATOM_TRUN = "trun";
	private static final String ATOM_SDTP = "sdtp";
	private static final String ATOM_MDAT = "mdat";
	private static final String ATOM_UUID = "uuid";

	private static final int ATOM_HEADER_SIZE = 8;

	/**
	 * offset is absolute in the chunk bytes, duration and compositionOffset are in 100 ns units,
	 * and dependsFlags is the sample's sdtp byte, 0 when sdtp is missing or too short.
	 */
	private static class Sample
	{
		int offset = 0;
		int size = 0;
		long duration = 0;
		long compositionOffset = 0;
		int dependsFlags = 0;
	}

	/**
	 * An offset of -1 means the atom was not found. mediaType and codec stay -1 without a codec
	 * info atom, and the packet builders then take values from the chunk itself.
	 */
	private static class ParsedChunk
	{
		byte[] bytes = null;
		int moofOffset = -1;
		int moofSize = 0;
		int trafOffset = -1;
		int trafSize = 0;
		int trunOffset = -1;
		int trunSize = 0;
		int sdtpOffset = -1;
		int sdtpSize = 0;
		int mdatOffset = -1;
		UUIDDvrHeaderData header = null;
		int mediaType = -1;
		int codec = -1;
		MediaCodecInfoBase codecInfo = null;
		List<Sample> samples = new ArrayList<Sample>();
	}

	/**
	 * The type is the four bytes after the 4-byte size, decoded with the platform charset.
	 */
	private static String atomType(byte[] bytes, int offset)
	{
		return new String(bytes, offset + 4, 4);
	}

	private static int atomSize(byte[] bytes, int offset)
	{
		return BufferUtils.byteArrayToInt(bytes, offset, 4);
	}

	/**
	 * Compares the GUID right after the 8-byte header. An atom too small to hold a GUID never
	 * matches, which keeps the reads inside its stated size.
	 */
	private static boolean hasGuid(byte[] bytes, int offset, int size, byte[] guid)
	{
		if (size < ATOM_HEADER_SIZE + guid.length)
			return false;
		for (int i = 0; i < guid.length; i++)
		{
			if (bytes[offset + ATOM_HEADER_SIZE + i] != guid[i])
				return false;
		}
		return true;
	}

	private static void parseCodecInfo(ParsedChunk parsed, int offset)
	{
		byte[] bytes = parsed.bytes;
		// Skips header, GUID and the 4 bytes of version and flags, then reads the fields in the
		// order writeAtomUUIDCodecInfo writes them.
		int ptr = offset + ATOM_HEADER_SIZE + DvrChunkCreator.CODEC_INFO_GUID_BYTES.length + 4;
		parsed.mediaType = bytes[ptr] & 0xff;
		ptr += 1;
		parsed.codec = BufferUtils.byteArrayToInt(bytes, ptr, 4);
		ptr += 4;
		int len = BufferUtils.byteArrayToInt(bytes, ptr, 4);
		ptr += 4;

		// A length of 0 means no codec info was written, so codecInfo stays null.
		if (len <= 0)
			return;

		MediaCodecInfoBase codecInfo = null;
		// Only the audio and video types get an info object; any other type leaves codecInfo null
		// even when bytes are present.
		if (parsed.mediaType == IVHost.CONTENTTYPE_VIDEO)
			codecInfo = new MediaCodecInfoVideo();
		else if (parsed.mediaType == IVHost.CONTENTTYPE_AUDIO)
			codecInfo = new MediaCodecInfoAudio();

		if (codecInfo != null)
		{
			codecInfo.deserialize(bytes, ptr, len);
			parsed.codecInfo = codecInfo;
		}
	}

	private static void parseTrun(ParsedChunk parsed, int offset)
	{
		byte[] bytes = parsed.bytes;
		int ptr = offset + ATOM_HEADER_SIZE;
		// The flags are the low 3 bytes after the version byte.
		int flags = BufferUtils.byteArrayToInt(bytes, ptr + 1, 3);
		ptr += 4;
		int count = BufferUtils.byteArrayToInt(bytes, ptr, 4);
		ptr += 4;

		// The data offset (0x01) and first-sample flags (0x04) are skipped; parse lays sample
		// offsets out from the mdat start instead.
		if ((flags & 0x01) != 0)
			ptr += 4;
		if ((flags & 0x04) != 0)
			ptr += 4;

		// Per-sample fields come in ISO BMFF order: duration 0x100, size 0x200, flags 0x400
		// (skipped), composition offset 0x800. A field that is absent leaves 0.
		for (int i = 0; i < count; i++)
		{
			Sample sample = new Sample();
			if ((flags & 0x100) != 0)
			{
				sample.duration = BufferUtils.byteArrayToLong(bytes, ptr, 4);
				ptr += 4;
			}
			if ((flags & 0x200) != 0)
			{
				sample.size = BufferUtils.byteArrayToInt(bytes, ptr, 4);
				ptr += 4;
			}
			if ((flags & 0x400) != 0)
				ptr += 4;
			if ((flags & 0x800) != 0)
			{
				sample.compositionOffset = BufferUtils.byteArrayToInt(bytes, ptr, 4);
				ptr += 4;
			}
			parsed.samples.add(sample);
		}
	}

	private static void parseSdtp(ParsedChunk parsed, int offset)
	{
		// Skips the header and 4 bytes of version and flags, then reads one byte per sample. It
		// stops at the atom end, so extra samples keep 0.
		int ptr = offset + ATOM_HEADER_SIZE + 4;
		for (Sample sample : parsed.samples)
		{
			if (ptr >= offset + parsed.sdtpSize)
				break;
			sample.dependsFlags = parsed.bytes[ptr] & 0xff;
			ptr++;
		}
	}

	/**
	 * Returns null only for a missing chunk or missing bytes. Otherwise it returns whatever was
	 * found, even when an exception part way through was logged.
	 */
	private static ParsedChunk parse(DvrChunk chunk)
	{
		if (chunk == null || chunk.getBytes() == null)
			return null;

		ParsedChunk parsed = new ParsedChunk();
		byte[] bytes = chunk.getBytes();
		parsed.bytes = bytes;

		try
		{
			int pos = 0;
			while (pos + ATOM_HEADER_SIZE <= bytes.length)
			{
				int size = atomSize(bytes, pos);
				String type = atomType(bytes, pos);
				if (type.equals(ATOM_MOOF))
				{
					parsed.moofOffset = pos;
					parsed.moofSize = size;
				}
				else if (type.equals(ATOM_MDAT))
				{
					parsed.mdatOffset = pos;
				}
				// A size below the header size, such as 0, would stop pos from moving, so the walk
				// ends there. The atom is still recorded before the check.
				if (size < ATOM_HEADER_SIZE)
					break;
				pos += size;
			}

			// Without moof there are no samples, no header and no codec info.
			if (parsed.moofOffset < 0)
				return parsed;

			int moofEnd = parsed.moofOffset + parsed.moofSize;
			pos = parsed.moofOffset + ATOM_HEADER_SIZE;
			while (pos + ATOM_HEADER_SIZE <= moofEnd)
			{
				int size = atomSize(bytes, pos);
				String type = atomType(bytes, pos);
				if (type.equals(ATOM_UUID))
				{
					// The header parser gets the payload start after the atom header and the atom
					// end.
					if (hasGuid(bytes, pos, size, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
						parsed.header = AtomDetailParser.parseUUIDDvrHeader(bytes, pos + ATOM_HEADER_SIZE, pos + size);
					else if (hasGuid(bytes, pos, size, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
						parseCodecInfo(parsed, pos);
				}
				else if (type.equals(ATOM_TRAF))
				{
					parsed.trafOffset = pos;
					parsed.trafSize = size;
				}
				if (size < ATOM_HEADER_SIZE)
					break;
				pos += size;
			}

			if (parsed.trafOffset >= 0)
			{
				int trafEnd = parsed.trafOffset + parsed.trafSize;
				pos = parsed.trafOffset + ATOM_HEADER_SIZE;
				while (pos + ATOM_HEADER_SIZE <= trafEnd)
				{
					int size = atomSize(bytes, pos);
					String type = atomType(bytes, pos);
					if (type.equals(ATOM_TRUN))
					{
						parsed.trunOffset = pos;
						parsed.trunSize = size;
						// A second trun would add its samples to the same list.
						parseTrun(parsed, pos);
					}
					else if (type.equals(ATOM_SDTP))
					{
						parsed.sdtpOffset = pos;
						parsed.sdtpSize = size;
					}
					if (size < ATOM_HEADER_SIZE)
						break;
					pos += size;
				}

				// sdtp is read after the whole traf walk because it needs the samples that trun
				// creates, and it may come before trun.
				if (parsed.sdtpOffset >= 0)
					parseSdtp(parsed, parsed.sdtpOffset);
			}

			// Samples are placed back to back from the mdat payload start, in trun order. Example:
			// mdat at 500 with sizes 100 and 60 gives offsets 508 and 608. Without mdat, offsets
			// start at the end of the bytes, so every non-empty sample fails the callers' bounds
			// checks.
			int mediaOffset = parsed.mdatOffset < 0 ? bytes.length : parsed.mdatOffset + ATOM_HEADER_SIZE;
			for (Sample sample : parsed.samples)
			{
				sample.offset = mediaOffset;
				mediaOffset += sample.size;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(e.toString());
		}

		return parsed;
	}

	private static boolean isKeyFrame(Sample sample)
	{
		// In sdtp, sample_depends_on is bits 5-4. Value 2 means the sample depends on no other and
		// is taken as a key frame.
		return (sample.dependsFlags & 0x30) == 0x20;
	}

	/**
	 * Builds the FLV audio tag byte: codec in the top 4 bits, then a 2-bit rate index, a 16-bit
	 * sample size bit and a stereo bit. AAC always gets 0xaf, whose top 4 bits are 10.
	 */
	private static int audioFlags(int codec, MediaCodecInfoBase codecInfo)
	{
		if (codec == IVHost.CODEC_AUDIO_AAC)
			return 0xaf;

		// Without audio info the low bits are 0x0f: top rate, 16-bit, stereo.
		int flags = 0x0f;
		if (codecInfo instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)codecInfo;
			int frequency = audioInfo.getAudioSampleFrequency();
			// Up to 5512 Hz gives 0, up to 11025 gives 1, up to 22050 gives 2, and higher or
			// unknown (0) gives 3. Example: codec 2 at 22050 Hz mono gives (2 << 4) | (2 << 2) |
			// 0x02 = 0x2a.
			int rate = 3;
			if (frequency > 0 && frequency <= 5512)
				rate = 0;
			else if (frequency > 0 && frequency <= 11025)
				rate = 1;
			else if (frequency > 0 && frequency <= 22050)
				rate = 2;
			flags = (rate << 2) | 0x02 | (audioInfo.getAudioChannels() == 1 ? 0 : 1);
		}
		return (codec << 4) | flags;
	}

	/**
	 * Joins the optional tag header and a slice of data into one packet sized for both, and sets
	 * both timecodes to the same value.
	 */
	private static AMFPacket createPacket(int type, long timecode, byte[] header, byte[] data, int offset, int len)
	{
		int headerLen = header == null ? 0 : header.length;
		AMFPacket packet = new AMFPacket(type, 0, headerLen + len);
		if (headerLen > 0)
			packet.addData(header, 0, headerLen);
		if (len > 0)
			packet.addData(data, offset, len);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	/**
	 * Returns the packets of an audio or video chunk in DVR time plus offset. The first packet is the codec config
	 * packet built from the chunk's codec info (a header only when the codec has no config).
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long offset)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		ParsedChunk parsed = parse(chunk);
		if (parsed == null)
			return packets;

		// When no codec info atom gave the type, the chunk decides: video if it has video info,
		// else audio.
		int type = parsed.mediaType;
		if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
			type = chunk.getMediaInfoVideo() != null ? IVHost.CONTENTTYPE_VIDEO : IVHost.CONTENTTYPE_AUDIO;

		MediaCodecInfoBase codecInfo = parsed.codecInfo;
		if (codecInfo == null)
			codecInfo = (type == IVHost.CONTENTTYPE_VIDEO) ? chunk.getMediaInfoVideo() : chunk.getMediaInfoAudio();

		// The codec id comes from the atom, else from the codec info, else defaults to H.264 for
		// video and AAC for audio.
		int codec = parsed.codec;
		if (codec < 0)
			codec = codecInfo != null ? codecInfo.getCodecId() : (type == IVHost.CONTENTTYPE_VIDEO ? IVHost.CODEC_VIDEO_H264 : IVHost.CODEC_AUDIO_AAC);

		// The header atom's DVR start takes precedence over the chunk's own field.
		long dvrStart = parsed.header != null ? parsed.header.dvrStart : chunk.getDvrStart();
		long startTimecode = dvrStart + offset;

		byte[] config = codecInfo == null ? null : codecInfo.getCodecConfig();
		int configLen = config == null ? 0 : config.length;
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			// Video config header: frame type 1 with the codec in the low bits, packet type 0, and
			// composition time 0.
			byte[] header = {(byte)(0x10 | codec), 0, 0, 0, 0};
			packets.add(createPacket(IVHost.CONTENTTYPE_VIDEO, startTimecode, header, config, 0, configLen));
		}
		else
		{
			// AAC adds a packet type byte, 0 for config; other codecs get the flag byte alone.
			byte[] header = (codec == IVHost.CODEC_AUDIO_AAC) ? new byte[] {(byte)audioFlags(codec, codecInfo), 0} : new byte[] {(byte)audioFlags(codec, codecInfo)};
			packets.add(createPacket(IVHost.CONTENTTYPE_AUDIO, startTimecode, header, config, 0, configLen));
		}

		long sampleTime = 0;
		for (Sample sample : parsed.samples)
		{
			// The timecode is taken before this sample's duration is added, so the first sample
			// lands at the chunk start. Durations in 100 ns units are divided by 10000 to give
			// milliseconds. Example: durations of 400000 each give offsets 0, 40 and 80.
			long timecode = startTimecode + sampleTime / 10000;
			sampleTime += sample.duration;

			// The first sample that runs past the bytes ends the list, and every later sample is
			// dropped with it.
			if (sample.offset + sample.size > parsed.bytes.length)
				break;

			byte[] header = null;
			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				// Frame type 1 for key frames and 2 otherwise, packet type 1, then the composition
				// offset in milliseconds as 24 bits. Example: 800000 gives 80, written 0x00 0x00
				// 0x50.
				int frameType = isKeyFrame(sample) ? 1 : 2;
				int cts = (int)(sample.compositionOffset / 10000);
				header = new byte[] {(byte)((frameType << 4) | codec), 1, (byte)((cts >> 16) & 0xff), (byte)((cts >> 8) & 0xff), (byte)(cts & 0xff)};
			}
			else if (codec == IVHost.CODEC_AUDIO_AAC)
				header = new byte[] {(byte)audioFlags(codec, codecInfo), 1};
			else
				header = new byte[] {(byte)audioFlags(codec, codecInfo)};

			packets.add(createPacket(type, timecode, header, parsed.bytes, sample.offset, sample.size));
		}

		return packets;
	}

	/**
	 * Returns the data packets of a data chunk in DVR time plus offset.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long offset)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		ParsedChunk parsed = parse(chunk);
		if (parsed == null)
			return packets;

		long dvrStart = parsed.header != null ? parsed.header.dvrStart : chunk.getDvrStart();
		long startTimecode = dvrStart + offset;

		// Same timing as the audio/video path, but packets carry the sample bytes with no tag
		// header, and no config packet comes first.
		long sampleTime = 0;
		for (Sample sample : parsed.samples)
		{
			long timecode = startTimecode + sampleTime / 10000;
			sampleTime += sample.duration;

			if (sample.offset + sample.size > parsed.bytes.length)
				break;

			packets.add(createPacket(IVHost.CONTENTTYPE_DATA, timecode, null, parsed.bytes, sample.offset, sample.size));
		}

		return packets;
	}

	/**
	 * Returns the media of each sample of the chunk, as stored.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> rawPackets = new ArrayList<byte[]>();
		ParsedChunk parsed = parse(chunk);
		if (parsed == null)
			return rawPackets;

		// Each sample is copied into its own array, stopping at the first sample that runs past
		// the bytes.
		for (Sample sample : parsed.samples)
		{
			if (sample.offset + sample.size > parsed.bytes.length)
				break;

			byte[] data = new byte[sample.size];
			System.arraycopy(parsed.bytes, sample.offset, data, 0, sample.size);
			rawPackets.add(data);
		}

		return rawPackets;
	}

	/**
	 * Null for a null chunk, and a null header when no DVR header uuid atom is found.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		ParsedChunk parsed = parse(chunk);
		if (parsed == null)
			return null;
		return parsed.header;
	}

	/**
	 * Only zero-duration, non-empty samples qualify. For video, the first byte must be 1, the
	 * version byte an AVC decoder configuration record starts with. For audio, the sample must be
	 * five bytes or fewer. Data chunks never match. The caller has already checked bounds.
	 */
	private static boolean isCodecConfigSample(ParsedChunk parsed, Sample sample)
	{
		if (sample.duration != 0 || sample.size <= 0)
			return false;

		if (parsed.mediaType == IVHost.CONTENTTYPE_VIDEO)
			return parsed.bytes[sample.offset] == 1;

		if (parsed.mediaType == IVHost.CONTENTTYPE_AUDIO)
			return sample.size <= 5;

		return false;
	}

	/**
	 * Writes the 4-byte size, which counts the header itself, then the 4-character type.
	 */
	private static void writeAtomHeader(ByteArrayOutputStream out, int size, String type)
	{
		out.write(BufferUtils.intToByteArray(size, 4), 0, 4);
		out.write(type.getBytes(), 0, 4);
	}

	/**
	 * Removes the codec config samples (zero duration samples holding an AVC decoder configuration record or an
	 * AAC audio specific config) that older chunks stored with the media, and rewrites the chunk bytes.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		// Needs both trun and mdat; if either is missing the chunk is left untouched.
		ParsedChunk parsed = parse(chunk);
		if (parsed == null || parsed.trunOffset < 0 || parsed.mdatOffset < 0)
			return;

		List<Sample> kept = new ArrayList<Sample>();
		for (Sample sample : parsed.samples)
		{
			// Any sample out of bounds aborts the whole strip without change, so partial data is
			// never written.
			if (sample.offset + sample.size > parsed.bytes.length)
				return;
			if (!isCodecConfigSample(parsed, sample))
				kept.add(sample);
		}

		// When no sample is removed, the bytes stay as they are.
		if (kept.size() == parsed.samples.size())
			return;

		byte[] bytes = parsed.bytes;

		// new trun: version 0, flags sample duration, size and composition offset
		ByteArrayOutputStream trunBody = new ByteArrayOutputStream();
		// Flags 0x000b00 are 0x100, 0x200 and 0x800: duration, size and composition offset per
		// sample, 12 bytes each. The old data offset and per-sample flags are not carried over.
		trunBody.write(BufferUtils.intToByteArray(0x000b00, 4), 0, 4);
		trunBody.write(BufferUtils.intToByteArray(kept.size(), 4), 0, 4);
		for (Sample sample : kept)
		{
			trunBody.write(BufferUtils.longToByteArray(sample.duration, 4), 0, 4);
			trunBody.write(BufferUtils.intToByteArray(sample.size, 4), 0, 4);
			trunBody.write(BufferUtils.longToByteArray(sample.compositionOffset, 4), 0, 4);
		}

		// Version and flags 0, then one byte per kept sample. Example: keeping 2 of 3 samples
		// gives a 32-byte trun body (40-byte atom) and a 6-byte sdtp body (14-byte atom).
		ByteArrayOutputStream sdtpBody = new ByteArrayOutputStream();
		sdtpBody.write(BufferUtils.intToByteArray(0, 4), 0, 4);
		for (Sample sample : kept)
			sdtpBody.write(sample.dependsFlags);

		// traf with the new trun and sdtp
		ByteArrayOutputStream trafBody = new ByteArrayOutputStream();
		int trafEnd = parsed.trafOffset + parsed.trafSize;
		int pos = parsed.trafOffset + ATOM_HEADER_SIZE;
		// The children of traf are copied in order, with trun and sdtp replaced at their old
		// positions. Without an old sdtp, none is written.
		while (pos + ATOM_HEADER_SIZE <= trafEnd)
		{
			int size = atomSize(bytes, pos);
			if (size < ATOM_HEADER_SIZE)
				break;
			if (pos == parsed.trunOffset)
			{
				writeAtomHeader(trafBody, trunBody.size() + ATOM_HEADER_SIZE, ATOM_TRUN);
				trafBody.write(trunBody.toByteArray(), 0, trunBody.size());
			}
			else if (pos == parsed.sdtpOffset)
			{
				writeAtomHeader(trafBody, sdtpBody.size() + ATOM_HEADER_SIZE, ATOM_SDTP);
				trafBody.write(sdtpBody.toByteArray(), 0, sdtpBody.size());
			}
			else
				trafBody.write(bytes, pos, size);
			pos += size;
		}

		// moof with the new traf
		ByteArrayOutputStream moofBody = new ByteArrayOutputStream();
		int moofEnd = parsed.moofOffset + parsed.moofSize;
		pos = parsed.moofOffset + ATOM_HEADER_SIZE;
		// Same for moof: traf is replaced, and the uuid header atoms and other children are copied
		// as they are.
		while (pos + ATOM_HEADER_SIZE <= moofEnd)
		{
			int size = atomSize(bytes, pos);
			if (size < ATOM_HEADER_SIZE)
				break;
			if (pos == parsed.trafOffset)
			{
				writeAtomHeader(moofBody, trafBody.size() + ATOM_HEADER_SIZE, ATOM_TRAF);
				moofBody.write(trafBody.toByteArray(), 0, trafBody.size());
			}
			else
				moofBody.write(bytes, pos, size);
			pos += size;
		}

		// The kept samples' media in order, matching the offsets parse lays out again.
		ByteArrayOutputStream mediaBody = new ByteArrayOutputStream();
		for (Sample sample : kept)
			mediaBody.write(bytes, sample.offset, sample.size);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output is the bytes before moof, the new moof, then a new mdat. Anything after moof
		// in the old bytes is replaced.
		out.write(bytes, 0, parsed.moofOffset);
		writeAtomHeader(out, moofBody.size() + ATOM_HEADER_SIZE, ATOM_MOOF);
		out.write(moofBody.toByteArray(), 0, moofBody.size());
		writeAtomHeader(out, mediaBody.size() + ATOM_HEADER_SIZE, ATOM_MDAT);
		out.write(mediaBody.toByteArray(), 0, mediaBody.size());

		chunk.setBytes(out.toByteArray());
	}
}
