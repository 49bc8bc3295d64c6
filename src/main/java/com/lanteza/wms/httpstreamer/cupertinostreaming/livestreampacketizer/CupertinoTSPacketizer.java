/*
 * Turns the packets of a chunk into HLS output: MPEG-2 transport packets for video, audio and ID3
 * metadata, or bare audio frames and ID3 tags for packed audio. getTSHeader writes PAT and PMT and
 * also caches the H.264 parameter sets, the AAC configuration and the PCR PID that the media
 * methods rely on, so it belongs before a chunk's media. Each media method builds one PES with
 * buildPES and splits it with writeTSPackets, which advances per-PID continuity counters kept
 * until resetCounters. An optional encryptor transforms video slices and audio frames as they are
 * copied.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// MPEG-2 transport stream (ISO/IEC 13818-1) and packed audio writer for the chunks of a stream
public class CupertinoTSPacketizer
{
	/**
	 * Every transport packet is exactly this size: 4 header bytes plus 184 bytes of adaptation
	 * field and payload.
	 */
	public static final int TSPACKETSIZE = 188;

	/**
	 * PIDs of the single program: PAT at 0 as the standard requires, the PMT, and one elementary
	 * stream each for video, audio and ID3 data.
	 */
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;

	public static final int STREAMID_VIDEO = 0xe0;
	public static final int STREAMID_AUDIO = 0xc0;
	public static final int STREAMID_PRIVATE1 = 0xbd;

	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};
	/**
	 * An access unit delimiter is written before every video access unit, so delimiters in the
	 * input are dropped.
	 */
	private static final byte[] ACCESSUNITDELIMITER = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xf0};

	private static final String ID3OWNER_TIMESTAMP = "com.apple.streaming.transportStreamTimestamp";
	private static final String ID3OWNER_AUDIODESCRIPTION = "com.apple.streaming.audioDescription";
	private static final byte[] ID3FORMAT = {0x49, 0x44, 0x33, 0x20};

	/**
	 * Four bit continuity counters, one per PID, kept across calls so consecutive chunks continue
	 * the sequence until resetCounters.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccData = 0;
	/**
	 * PID whose first packet of each PES carries the PCR; set by getTSHeader.
	 */
	private int pcrPID = PID_VIDEO;

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;
	private ICupertinoEncryptor encryptor = null;

	/**
	 * Parameter sets and NAL length size from the last ingested codec configuration, used to
	 * prefix key frames that carry no SPS; nalUnitLen defaults to 4.
	 */
	private byte[] sps = null;
	private List<byte[]> ppss = new ArrayList<byte[]>();
	private int nalUnitLen = 4;
	private AACFrame aacConfig = null;

	public CupertinoTSPacketizer()
	{
	}

	public void resetCounters()
	{
		ccPAT = 0;
		ccPMT = 0;
		ccVideo = 0;
		ccAudio = 0;
		ccData = 0;
	}

	/**
	 * Returns the current value and advances modulo 16, so 15 is followed by 0; an unknown PID
	 * gets 0 and advances nothing.
	 */
	private final int nextCC(int pid)
	{
		int cc = 0;
		switch (pid)
		{
			case PID_PAT:
				cc = ccPAT;
				ccPAT = (ccPAT + 1) & 0x0f;
				break;
			case PID_PMT:
				cc = ccPMT;
				ccPMT = (ccPMT + 1) & 0x0f;
				break;
			case PID_VIDEO:
				cc = ccVideo;
				ccVideo = (ccVideo + 1) & 0x0f;
				break;
			case PID_AUDIO:
				cc = ccAudio;
				ccAudio = (ccAudio + 1) & 0x0f;
				break;
			case PID_DATA:
				cc = ccData;
				ccData = (ccData + 1) & 0x0f;
				break;
		}
		return cc;
	}

	// CRC-32/MPEG-2 of the PSI sections
	private static int crc32(byte[] buf, int offset, int len)
	{
		// Starts from all ones, shifts most significant bit first and skips any final inversion; a
		// section followed by this CRC checks to zero under the same computation.
		int crc = 0xffffffff;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (buf[i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
			{
				if ((crc & 0x80000000) != 0)
					crc = (crc << 1) ^ 0x04c11db7;
				else
					crc = crc << 1;
			}
		}
		return crc;
	}

	private static void writeTimestamp(byte[] buf, int offset, int prefix, long ts)
	{
		// Only 33 bits fit, so 2^33 wraps to 0. Layout: 4 prefix bits, bits 32..30, marker, bits
		// 29..15, marker, bits 14..0, marker, 40 bits in all.
		ts &= 0x1ffffffffL;
		buf[offset] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 0x01);
		buf[offset + 1] = (byte)((ts >> 22) & 0xff);
		buf[offset + 2] = (byte)((((ts >> 15) & 0x7f) << 1) | 0x01);
		buf[offset + 3] = (byte)((ts >> 7) & 0xff);
		buf[offset + 4] = (byte)(((ts & 0x7f) << 1) | 0x01);
	}

	// PES packet: header with PTS (and DTS when it differs) followed by the payload
	private static byte[] buildPES(int streamId, long pts, long dts, byte[] payload, int payloadLen)
	{
		// DTS is written only when not negative and different from PTS, which grows the header
		// data from 5 to 10 bytes. Example: 1000 payload bytes without DTS give a 1014 byte packet
		// whose length field reads 1008.
		boolean writeDTS = (dts >= 0) && (dts != pts);
		int headerDataLen = writeDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + payloadLen];

		pes[0] = 0x00;
		pes[1] = 0x00;
		pes[2] = 0x01;
		pes[3] = (byte)streamId;
		int pesPacketLen = 3 + headerDataLen + payloadLen;
		// Lengths above 65535 do not fit the 16 bit field; 0 marks an unbounded PES length.
		if (pesPacketLen > 0xffff)
			pesPacketLen = 0;
		pes[4] = (byte)((pesPacketLen >> 8) & 0xff);
		pes[5] = (byte)(pesPacketLen & 0xff);
		// Sets the 10 marker bits and the data alignment indicator; the next byte flags PTS only
		// (0x80) or PTS and DTS (0xc0).
		pes[6] = (byte)0x84;
		pes[7] = (byte)(writeDTS ? 0xc0 : 0x80);
		pes[8] = (byte)headerDataLen;
		writeTimestamp(pes, 9, writeDTS ? 0x03 : 0x02, pts);
		if (writeDTS)
			writeTimestamp(pes, 14, 0x01, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payloadLen);
		return pes;
	}

	// splits a PES packet into transport packets; the first one carries PCR and random access flag, the last one is stuffed
	private final void writeTSPackets(ByteArrayOutputStream out, int pid, byte[] pes, boolean randomAccess, long pcr)
	{
		byte[] packet = new byte[TSPACKETSIZE];
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			// Only a PES's first packet can carry PCR or the random access flag, and PCR also
			// needs this PID to be the PCR PID and a non-negative value.
			boolean writePCR = first && (pid == pcrPID) && (pcr >= 0);
			boolean writeRAI = first && randomAccess;

			// PCR needs 8 adaptation bytes (length, flags, 6 PCR bytes) and the random access flag
			// alone 2; room the last packet leaves unused is added as stuffing.
			int adaptationMin = 0;
			if (writePCR)
				adaptationMin = 8;
			else if (writeRAI)
				adaptationMin = 2;

			int space = TSPACKETSIZE - 4 - adaptationMin;
			int payloadLen = Math.min(space, pes.length - pos);
			// Example: 100 final bytes with no flags give adaptationLen 84: length byte 83, flags
			// 0, 82 bytes of 0xff. With 183 bytes left only the length byte 0 is written.
			int adaptationLen = adaptationMin + (space - payloadLen);

			packet[0] = 0x47;
			// The payload unit start flag marks a PES's first packet; an adaptation field switches
			// the control bits from payload only to adaptation plus payload.
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1f));
			packet[2] = (byte)(pid & 0xff);
			packet[3] = (byte)((adaptationLen > 0 ? 0x30 : 0x10) | nextCC(pid));

			int p = 4;
			if (adaptationLen > 0)
			{
				packet[p++] = (byte)(adaptationLen - 1);
				if (adaptationLen > 1)
				{
					int flags = 0;
					if (writeRAI)
						flags |= 0x40;
					if (writePCR)
						flags |= 0x10;
					packet[p++] = (byte)flags;
					if (writePCR)
					{
						// 33 bit base of the 90 kHz clock, 6 reserved one bits and an extension of
						// 0, so pcr is taken in 90 kHz units.
						long base = pcr & 0x1ffffffffL;
						packet[p++] = (byte)((base >> 25) & 0xff);
						packet[p++] = (byte)((base >> 17) & 0xff);
						packet[p++] = (byte)((base >> 9) & 0xff);
						packet[p++] = (byte)((base >> 1) & 0xff);
						packet[p++] = (byte)(((base & 0x01) << 7) | 0x7e);
						packet[p++] = 0x00;
					}
					while (p < 4 + adaptationLen)
						packet[p++] = (byte)0xff;
				}
			}

			System.arraycopy(pes, pos, packet, p, payloadLen);
			out.write(packet, 0, TSPACKETSIZE);

			pos += payloadLen;
			first = false;
		}
	}

	// one transport packet holding a PSI section (pointer field, section, CRC, stuffing)
	private final void writePSIPacket(ByteArrayOutputStream out, int pid, byte[] section)
	{
		// Prefilled with 0xff so bytes after the CRC are stuffing. Section plus its 4 CRC bytes
		// must fit the 183 bytes after the pointer field, as sections are never split across
		// packets.
		byte[] packet = new byte[TSPACKETSIZE];
		for (int i = 0; i < TSPACKETSIZE; i++)
			packet[i] = (byte)0xff;

		packet[0] = 0x47;
		packet[1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		packet[2] = (byte)(pid & 0xff);
		packet[3] = (byte)(0x10 | nextCC(pid));
		packet[4] = 0x00;
		System.arraycopy(section, 0, packet, 5, section.length);
		int crc = crc32(section, 0, section.length);
		BufferUtils.intToByteArray(crc, packet, 5 + section.length, 4);
		out.write(packet, 0, TSPACKETSIZE);
	}

	private static byte[] buildSection(int tableId, int tableIdExtension, byte[] body, int bodyLen)
	{
		// section_length counts the 5 bytes after it, the body and the CRC that writePSIPacket
		// appends, so the array stops short of the CRC. Example: the 4 byte PAT body gives
		// section_length 13 and a 12 byte array.
		int sectionLength = 5 + bodyLen + 4;
		byte[] section = new byte[3 + 5 + bodyLen];
		section[0] = (byte)tableId;
		section[1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		section[2] = (byte)(sectionLength & 0xff);
		section[3] = (byte)((tableIdExtension >> 8) & 0xff);
		section[4] = (byte)(tableIdExtension & 0xff);
		// Version 0 with current_next set; section and last section numbers are 0, so each table
		// is one section.
		section[5] = (byte)0xc1;
		section[6] = 0x00;
		section[7] = 0x00;
		System.arraycopy(body, 0, section, 8, bodyLen);
		return section;
	}

	private static void writeDescriptor(ByteArrayOutputStream out, int tag, byte[] data)
	{
		out.write(tag);
		out.write(data.length);
		out.write(data, 0, data.length);
	}

	private static byte[] fourCC(String code)
	{
		byte[] value = new byte[4];
		for (int i = 0; i < 4; i++)
			value[i] = (byte)code.charAt(i);
		return value;
	}

	// audio setup information of sample encrypted audio: audio type, priming, version, setup data
	private static byte[] audioSetupInfo(int audioCodecId, MediaCodecInfoAudio audioCodecInfo)
	{
		String audioType = null;
		switch (audioCodecId)
		{
			case IVHost.CODEC_AUDIO_AAC:
				// Audio object types 5 and 29, the SBR and parametric stereo forms of AAC, get
				// their own type codes.
				audioType = "zaac";
				if (audioCodecInfo != null && audioCodecInfo.getAudioObjectType() == 5)
					audioType = "zach";
				else if (audioCodecInfo != null && audioCodecInfo.getAudioObjectType() == 29)
					audioType = "zacp";
				break;
			case IVHost.CODEC_AUDIO_AC3:
				audioType = "zac3";
				break;
		}
		// Codecs other than AAC and AC-3, MP3 included, have no setup information.
		if (audioType == null)
			return null;

		byte[] setupData = audioCodecInfo == null ? null : audioCodecInfo.getCodecConfig();
		int setupLen = setupData == null ? 0 : setupData.length;

		byte[] info = new byte[8 + setupLen];
		System.arraycopy(fourCC(audioType), 0, info, 0, 4);
		info[4] = 0x00;
		info[5] = 0x00;
		info[6] = 0x01;
		info[7] = (byte)setupLen;
		if (setupLen > 0)
			System.arraycopy(setupData, 0, info, 8, setupLen);
		return info;
	}

	// PAT and PMT of the chunk, also takes the codec configurations of the chunk
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean sampleEncryption)
	{
		boolean hasVideo = (videoCodecId == IVHost.CODEC_VIDEO_H264);
		boolean hasAudio = (audioCodecId == IVHost.CODEC_AUDIO_AAC || audioCodecId == IVHost.CODEC_AUDIO_MP3 || audioCodecId == IVHost.CODEC_AUDIO_AC3);

		// Caches the codec info's parameter sets and AAC configuration, replacing earlier ones,
		// for later video and ADTS output.
		if (hasVideo && videoCodecInfo != null && videoCodecInfo.getCodecConfig() != null)
		{
			byte[] avcc = videoCodecInfo.getCodecConfig();
			videoCodecConfigIngest(avcc, 0, avcc.length);
		}
		if (audioCodecId == IVHost.CODEC_AUDIO_AAC && audioCodecInfo != null && audioCodecInfo.getCodecConfig() != null)
		{
			AACFrame frame = AACUtils.decodeAACCodecConfig(audioCodecInfo.getCodecConfig(), 0);
			if (frame != null)
				aacConfig = frame;
		}

		// PCR rides on video when there is video or neither stream; an audio-only chunk puts it on
		// the audio PID.
		pcrPID = hasVideo || !hasAudio ? PID_VIDEO : PID_AUDIO;

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// PAT: program 1 in the PMT PID
		byte[] patBody = new byte[4];
		patBody[0] = 0x00;
		patBody[1] = 0x01;
		patBody[2] = (byte)(0xe0 | ((PID_PMT >> 8) & 0x1f));
		patBody[3] = (byte)(PID_PMT & 0xff);
		writePSIPacket(out, PID_PAT, buildSection(0x00, 0x0001, patBody, patBody.length));

		// PMT
		ByteArrayOutputStream programInfo = new ByteArrayOutputStream();
		// The metadata pointer descriptor and the metadata stream entry below exist only with data
		// events enabled, as does the output of dataPacketsToTS.
		if (enableDataEvents)
		{
			// metadata pointer descriptor: ID3 metadata of program 1
			byte[] pointer = new byte[15];
			pointer[0] = (byte)0xff;
			pointer[1] = (byte)0xff;
			System.arraycopy(ID3FORMAT, 0, pointer, 2, 4);
			pointer[6] = (byte)0xff;
			System.arraycopy(ID3FORMAT, 0, pointer, 7, 4);
			pointer[11] = 0x00;
			pointer[12] = 0x1f;
			pointer[13] = 0x00;
			pointer[14] = 0x01;
			writeDescriptor(programInfo, 0x25, pointer);
		}

		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		if (hasVideo)
		{
			ByteArrayOutputStream esInfo = new ByteArrayOutputStream();
			if (sampleEncryption)
				writeDescriptor(esInfo, 0x0f, fourCC("zavc"));
			// Sample encryption swaps H.264 stream type 0x1b for 0xdb and adds a private data
			// indicator descriptor.
			writeStreamEntry(streams, sampleEncryption ? 0xdb : 0x1b, PID_VIDEO, esInfo);
		}
		if (hasAudio)
		{
			// 0x03 is the MPEG audio type used for MP3; AAC uses ADTS type 0x0f and AC-3 0x81,
			// each replaced by its encrypted type under sample encryption.
			int streamType = 0x03;
			String privateDataIndicator = null;
			switch (audioCodecId)
			{
				case IVHost.CODEC_AUDIO_AAC:
					streamType = sampleEncryption ? 0xcf : 0x0f;
					privateDataIndicator = "aacd";
					break;
				case IVHost.CODEC_AUDIO_AC3:
					streamType = sampleEncryption ? 0xc1 : 0x81;
					privateDataIndicator = "ac3d";
					break;
			}

			ByteArrayOutputStream esInfo = new ByteArrayOutputStream();
			// Encrypted AAC and AC-3 also get a registration descriptor carrying the audio setup
			// information.
			if (sampleEncryption && privateDataIndicator != null)
			{
				writeDescriptor(esInfo, 0x0f, fourCC(privateDataIndicator));
				byte[] setupInfo = audioSetupInfo(audioCodecId, audioCodecInfo);
				if (setupInfo != null)
				{
					byte[] registration = new byte[4 + setupInfo.length];
					System.arraycopy(fourCC("apad"), 0, registration, 0, 4);
					System.arraycopy(setupInfo, 0, registration, 4, setupInfo.length);
					writeDescriptor(esInfo, 0x05, registration);
				}
			}
			writeStreamEntry(streams, streamType, PID_AUDIO, esInfo);
		}
		if (enableDataEvents)
		{
			// metadata descriptor: ID3 in PES packets
			byte[] metadata = new byte[13];
			metadata[0] = (byte)0xff;
			metadata[1] = (byte)0xff;
			System.arraycopy(ID3FORMAT, 0, metadata, 2, 4);
			metadata[6] = (byte)0xff;
			System.arraycopy(ID3FORMAT, 0, metadata, 7, 4);
			metadata[11] = 0x00;
			metadata[12] = 0x0f;

			ByteArrayOutputStream esInfo = new ByteArrayOutputStream();
			writeDescriptor(esInfo, 0x26, metadata);
			writeStreamEntry(streams, 0x15, PID_DATA, esInfo);
		}

		int programInfoLen = programInfo.size();
		byte[] streamBytes = streams.toByteArray();
		byte[] pmtBody = new byte[4 + programInfoLen + streamBytes.length];
		pmtBody[0] = (byte)(0xe0 | ((pcrPID >> 8) & 0x1f));
		pmtBody[1] = (byte)(pcrPID & 0xff);
		pmtBody[2] = (byte)(0xf0 | ((programInfoLen >> 8) & 0x0f));
		pmtBody[3] = (byte)(programInfoLen & 0xff);
		System.arraycopy(programInfo.toByteArray(), 0, pmtBody, 4, programInfoLen);
		System.arraycopy(streamBytes, 0, pmtBody, 4 + programInfoLen, streamBytes.length);
		writePSIPacket(out, PID_PMT, buildSection(0x02, 0x0001, pmtBody, pmtBody.length));

		return out.toByteArray();
	}

	private static void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid, ByteArrayOutputStream esInfo)
	{
		int esInfoLen = esInfo.size();
		out.write(streamType);
		out.write(0xe0 | ((pid >> 8) & 0x1f));
		out.write(pid & 0xff);
		out.write(0xf0 | ((esInfoLen >> 8) & 0x0f));
		out.write(esInfoLen & 0xff);
		out.write(esInfo.toByteArray(), 0, esInfoLen);
	}

	private static void writeID3Frame(ByteArrayOutputStream out, String owner, byte[] data)
	{
		// The owner is written as the low byte of each character plus a terminating zero that
		// separates it from the data.
		byte[] ownerBytes = new byte[owner.length() + 1];
		for (int i = 0; i < owner.length(); i++)
			ownerBytes[i] = (byte)owner.charAt(i);
		ownerBytes[owner.length()] = 0x00;

		int frameSize = ownerBytes.length + data.length;
		byte[] header = new byte[10];
		System.arraycopy(fourCC("PRIV"), 0, header, 0, 4);
		ID3V2Utils.intToByteArraySafeSync(frameSize, header, 4, 4);
		out.write(header, 0, header.length);
		out.write(ownerBytes, 0, ownerBytes.length);
		out.write(data, 0, data.length);
	}

	// ID3 tag that starts a packed audio chunk: the 33 bit MPEG-2 timestamp of its first sample (and the audio setup when sample encrypted)
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean sampleEncryption)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();

		byte[] timestamp = new byte[8];
		// Only the low 33 bits are kept in the 8 byte field, so 2^33 + 5 is written as 5.
		BufferUtils.longToByteArray(timecode90 & 0x1ffffffffL, timestamp, 0, 8);
		writeID3Frame(frames, ID3OWNER_TIMESTAMP, timestamp);

		if (sampleEncryption)
		{
			byte[] setupInfo = audioSetupInfo(audioCodecId, audioCodecInfo);
			if (setupInfo != null)
				writeID3Frame(frames, ID3OWNER_AUDIODESCRIPTION, setupInfo);
		}

		int tagSize = frames.size();
		byte[] tag = new byte[ID3Frames.ID3HEADER_SIZE + tagSize];
		tag[0] = 0x49;
		tag[1] = 0x44;
		tag[2] = 0x33;
		// ID3v2 version 4, revision 0, no flags; the size excludes the header and is syncsafe, 7
		// bits per byte.
		tag[3] = 0x04;
		tag[4] = 0x00;
		tag[5] = 0x00;
		ID3V2Utils.intToByteArraySafeSync(tagSize, tag, 6, 4);
		System.arraycopy(frames.toByteArray(), 0, tag, ID3Frames.ID3HEADER_SIZE, tagSize);
		return tag;
	}

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// Skips the 5 byte FLV AVC header before the decoder configuration record; packets of 5
		// bytes or less are ignored.
		if (packet != null && packet.getSize() > 5)
			videoCodecConfigIngest(packet.getData(), 5, packet.getSize() - 5);
	}

	private final void videoCodecConfigIngest(byte[] avcc, int offset, int len)
	{
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, offset, len);
		if (parts != null && parts.sps != null)
		{
			sps = parts.sps;
			ppss = parts.ppss;
			// The low two bits of the record's fifth byte hold NAL length size minus one: 0xff
			// gives 4, 0xfd gives 2. Nothing changes when no SPS is found.
			nalUnitLen = (avcc[offset + 4] & 0x03) + 1;
		}
	}

	private final byte[] adjustSPS(byte[] nal, int offset, int len)
	{
		byte[] spsBytes = new byte[len];
		System.arraycopy(nal, offset, spsBytes, 0, len);
		// profiles below High share the SPS syntax of Baseline, so the profile and level bytes can be rewritten
		if (forceH264BaselineProfile && len > 3 && (spsBytes[1] & 0xff) < 100)
		{
			// profile_idc 66 (Baseline) and level_idc 30 (level 3.0); byte 0 is the NAL header.
			spsBytes[1] = 0x42;
			spsBytes[3] = 0x1e;
		}
		return spsBytes;
	}

	// one H.264 access unit as Annex B byte stream in a PES packet: delimiter, parameter sets before key frames, NAL units
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// Only H.264 packets with data beyond the 5 byte FLV header are converted.
		if (packet == null || packet.getSize() <= 5 || FLVUtils.getVideoCodec(packet) != IVHost.CODEC_VIDEO_H264)
			return null;

		byte[] data = packet.getData();
		int end = packet.getSize();
		// Either the holder or the FLV frame type can mark a key frame.
		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);

		List<byte[]> nalUnits = new ArrayList<byte[]>();
		boolean hasSPS = false;
		int pos = 5;
		// Walks length-prefixed NAL units; a zero, negative or overrunning length ends the walk
		// and keeps the units read so far.
		while (pos + nalUnitLen <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;

			int nalType = data[pos] & 0x1f;
			// Type 9 (delimiter) is dropped, type 7 (SPS) is profile adjusted, slice types 1 and 5
			// go through the encryptor; a null result means the unit is copied as is.
			if (nalType != 9)
			{
				byte[] nal = null;
				if (nalType == 7)
				{
					hasSPS = true;
					nal = adjustSPS(data, pos, nalLen);
				}
				else if ((nalType == 1 || nalType == 5) && encryptor != null)
					nal = encryptor.encryptVideoNALUnit(data, pos, nalLen);

				if (nal == null)
				{
					nal = new byte[nalLen];
					System.arraycopy(data, pos, nal, 0, nalLen);
				}
				nalUnits.add(nal);
			}
			pos += nalLen;
		}

		if (nalUnits.size() <= 0)
			return null;

		ByteArrayOutputStream es = new ByteArrayOutputStream();
		es.write(ACCESSUNITDELIMITER, 0, ACCESSUNITDELIMITER.length);
		// Key frames without an in-band SPS get the cached SPS and every PPS first, so decoding
		// can start there.
		if (isKey && !hasSPS && sps != null)
		{
			byte[] spsBytes = adjustSPS(sps, 0, sps.length);
			es.write(STARTCODE, 0, STARTCODE.length);
			es.write(spsBytes, 0, spsBytes.length);
			for (byte[] pps : ppss)
			{
				es.write(STARTCODE, 0, STARTCODE.length);
				es.write(pps, 0, pps.length);
			}
		}
		for (byte[] nal : nalUnits)
		{
			es.write(STARTCODE, 0, STARTCODE.length);
			es.write(nal, 0, nal.length);
		}

		long dts = holder.getTimecode90();
		// FLV composition offsets are in milliseconds, hence times 90: dts 900000 with offset 40
		// gives pts 903600.
		long pts = dts + (FLVUtils.getVideoTimecodeOffset(packet) * 90L);

		byte[] esBytes = es.toByteArray();
		byte[] pes = buildPES(STREAMID_VIDEO, pts, dts, esBytes, esBytes.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// DTS doubles as the PCR, written only when video is the PCR PID; key frames set the
		// random access flag.
		writeTSPackets(out, PID_VIDEO, pes, isKey, dts);
		return out.toByteArray();
	}

	private final byte[] adtsHeader(int rawLen)
	{
		// SBR and parametric stereo map to AAC LC (type 2), a forced profile overrides that, and
		// the field stores object type minus 1 clamped to 0..3.
		int profile = aacConfig.getProfileObjectType();
		if (profile == 5 || profile == 29)
			profile = 2;
		if (forceAACProfile >= 0)
			profile = forceAACProfile;
		profile = Math.max(0, Math.min(3, profile - 1));

		int rateIndex = aacConfig.getRateIndex();
		// An index above 12 is looked up from the sample rate among the first 13 table entries,
		// defaulting to 4 when none matches.
		if (rateIndex > 12)
		{
			rateIndex = 4;
			for (int i = 0; i < 13; i++)
			{
				if (AACUtils.AAC_SAMPLERATES[i] == aacConfig.getSampleRate())
					rateIndex = i;
			}
		}
		int channelConfig = aacConfig.getChannelIndex() & 0x07;
		// ADTS frame length includes the 7 byte header.
		int frameLen = 7 + rawLen;

		byte[] header = new byte[7];
		header[0] = (byte)0xff;
		// Example: LC, rate index 4, 2 channels, 300 raw bytes give frameLen 307 and bytes 2..5 of
		// 0x50, 0x80, 0x26, 0x7f; the trailing bits set buffer fullness 0x7ff and one raw data
		// block.
		header[1] = (byte)0xf1;
		header[2] = (byte)((profile << 6) | (rateIndex << 2) | ((channelConfig >> 2) & 0x01));
		header[3] = (byte)(((channelConfig & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		header[4] = (byte)((frameLen >> 3) & 0xff);
		header[5] = (byte)(((frameLen & 0x07) << 5) | 0x1f);
		header[6] = (byte)0xfc;
		return header;
	}

	// elementary audio frames of a group of audio packets: ADTS framed AAC, MP3 and AC-3 as they are; the timecode of the first frame in first[0]
	private final byte[] audioPacketsToFrames(List<CupertinoPacketHolder> holders, long[] first, int[] codec)
	{
		if (holders == null)
			return null;

		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getType() != IVHost.CONTENTTYPE_AUDIO || packet.getSize() <= 1)
				continue;

			byte[] data = packet.getData();
			int size = packet.getSize();
			int audioCodec = FLVUtils.getAudioCodec(packet);

			if (audioCodec == IVHost.CODEC_AUDIO_AAC)
			{
				// Sequence headers update the cached configuration, which starts after the 2 byte
				// FLV AAC header, and produce no output.
				if (FLVUtils.isAudioCodecConfig(packet))
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
					if (frame != null)
						aacConfig = frame;
					continue;
				}
				// Frames before any configuration are dropped, since no ADTS header can be built.
				if (aacConfig == null || size <= 2)
					continue;

				// Raw AAC starts after the 2 byte FLV header; a null from the encryptor means the
				// frame is copied unencrypted.
				int rawLen = size - 2;
				byte[] raw = null;
				if (encryptor != null)
					raw = encryptor.encryptAudioFrame(IVHost.CODEC_AUDIO_AAC, data, 2, rawLen, 7);
				if (raw == null)
				{
					raw = new byte[rawLen];
					System.arraycopy(data, 2, raw, 0, rawLen);
				}
				byte[] header = adtsHeader(rawLen);
				frames.write(header, 0, header.length);
				frames.write(raw, 0, rawLen);
			}
			else if (audioCodec == IVHost.CODEC_AUDIO_MP3 || audioCodec == IVHost.CODEC_AUDIO_AC3)
			{
				// MP3 and AC-3 carry one FLV header byte; only AC-3 goes through the encryptor.
				int frameLen = size - 1;
				byte[] frame = null;
				if (encryptor != null && audioCodec == IVHost.CODEC_AUDIO_AC3)
					frame = encryptor.encryptAudioFrame(IVHost.CODEC_AUDIO_AC3, data, 1, frameLen, 0);
				if (frame == null)
				{
					frame = new byte[frameLen];
					System.arraycopy(data, 1, frame, 0, frameLen);
				}
				frames.write(frame, 0, frameLen);
			}
			else
				continue;

			// first and codec are one-element out parameters set by the first packet that produced
			// output.
			if (first[0] < 0)
			{
				first[0] = holder.getTimecode90();
				codec[0] = audioCodec;
			}
		}

		if (frames.size() <= 0)
			return null;
		return frames.toByteArray();
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		long[] first = {-1};
		int[] codec = {-1};
		byte[] frames = audioPacketsToFrames(holders, first, codec);
		if (frames == null)
			return null;

		int streamId = codec[0] == IVHost.CODEC_AUDIO_AC3 ? STREAMID_PRIVATE1 : STREAMID_AUDIO;
		// All frames share one PES, with the first frame's timecode as PTS and no DTS; AC-3 uses
		// private stream 1.
		byte[] pes = buildPES(streamId, first[0], -1, frames, frames.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PCR, from the first frame's timecode, is written only when getTSHeader chose the audio
		// PID.
		writeTSPackets(out, PID_AUDIO, pes, false, first[0]);
		return out.toByteArray();
	}

	/**
	 * Packed audio: the frames come back bare with no timing, and the AAC, MP3 and AC-3 variants
	 * are the same call; getAudioID3TagHeader builds the tag holding the start time.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToFrames(holders, new long[]{-1}, new int[]{-1});
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToFrames(holders, new long[]{-1}, new int[]{-1});
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToFrames(holders, new long[]{-1}, new int[]{-1});
	}

	private final byte[] dataPacketsToID3(ID3Frames id3Frames)
	{
		if (!enableDataEvents || id3Frames == null || id3Frames.isEmpty())
			return null;
		return id3Frames.serialize(true, true, 0);
	}

	// timed ID3 metadata as PES packet of the metadata stream
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = dataPacketsToID3(id3Frames);
		if (tag == null)
			return null;

		// The tag rides in private stream 1 on the data PID, stamped with timecode90 as PTS, with
		// no PCR or random access flag.
		byte[] pes = buildPES(STREAMID_PRIVATE1, timecode90, -1, tag, tag.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTSPackets(out, PID_DATA, pes, false, -1);
		return out.toByteArray();
	}

	/**
	 * Packed audio gets the serialized ID3 tag as is, without PES or timestamp.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return dataPacketsToID3(id3Frames);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return dataPacketsToID3(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return dataPacketsToID3(id3Frames);
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
}
