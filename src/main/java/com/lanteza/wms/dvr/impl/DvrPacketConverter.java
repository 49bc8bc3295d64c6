/*
 * Turns DVR packet holders into DvrChunk objects whose bytes are a moof/mdat header followed by
 * the raw media payloads. Audio, video and data chunks share one path. toMediaPackets strips the
 * FLV tag headers from each AMFPacket through convertToSmoothPacket, and computeBitrate sizes the
 * payloads. createMediaHeader then writes the header through DvrChunkCreator, and packetsToBytes
 * joins header and payloads. Metadata chunks take a separate path that writes only a moof box
 * carrying the AMF packet, and the converter holds no fields, so each chunk depends on its
 * arguments alone.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{

	/**
	 * The header fragment goes first because createMediaHeader ends its buffer with the mdat
	 * start, so the payload bytes must follow it directly; packets are appended in list order, and
	 * each packet's fragments in their own order.
	 */
	private final byte[] packetsToBytes(List<DvrMediaPacket> packets, DvrChunkHeader mediaHeader)
	{
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		packetFragmentList.addPacketFragment(mediaHeader.getHeaderData());

		for (DvrMediaPacket packet : packets)
		{
			List<IPacketFragment> frags = packet.getSmoothMediaPacket().getFragmentList().getFragments();
			for (IPacketFragment f : frags)
			{
				packetFragmentList.addPacketFragment(f);
			}
		}

		return packetFragmentList.toByteArray();
	}

	/**
	 * Copies the timing from the holder (DVR start, duration, UTC start, and the packet timecode
	 * in both scales) and attaches the holder's codec info as audio. createMediaHeader converts
	 * the holder a second time, so the header and the payload come from two conversions of the
	 * same AMF packets.
	 */
	@Override
	public DvrChunk createDvrAudioChunk(long dvrTime, int type, int duration, DvrPacketHolder packetHolder)
	{
		DvrChunk chunk = new DvrChunk();
		List<DvrMediaPacket> packets = toMediaPackets(packetHolder);

		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();

		chunk.setDvrStart(dvrTime);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcTimecode);
		chunk.setPacketStart(timecode);
		chunk.setPacketStart90(timecode90);
		chunk.setMediaInfoAudio((MediaCodecInfoAudio) packetHolder.getCodecInfo());

		int bitrate = computeBitrate(duration, packets);
		chunk.setBitrate(bitrate);

		// Each encryption entry is copied into a fresh holder, so the chunk gets its own holder
		// object; a null or empty source leaves the new holder empty.
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

		DvrEncryptionInfoHolder otherEncryptions = packetHolder.getEncryptions();

		if (otherEncryptions != null)
		{
			if (!CollectionUtils.isEmpty(otherEncryptions.getEncrypts()))
			{
				List<IDvrEncryptionInfo> encrypts = otherEncryptions.getEncrypts();

				for (IDvrEncryptionInfo e : encrypts)
				{
					encryptions.addEncryption(e);

				}

			}

		}

		chunk.setEncrypts(encryptions);

		DvrChunkHeader mediaHeader = createMediaHeader(dvrTime, type, duration, bitrate, packetHolder);

		byte[] itemBytes = packetsToBytes(packets, mediaHeader);

		chunk.setBytes(itemBytes);
		return chunk;
	}

	/**
	 * Follows the same steps as createDvrAudioChunk, except that the codec info is stored as video
	 * info.
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long dvrTime, int type, int duration, DvrPacketHolder packetHolder)
	{
		List<DvrMediaPacket> packets = toMediaPackets(packetHolder);
		DvrChunk chunk = new DvrChunk();

		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();

		chunk.setDvrStart(dvrTime);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcTimecode);
		chunk.setPacketStart(timecode);
		chunk.setPacketStart90(timecode90);
		chunk.setMediaInfoVideo((MediaCodecInfoVideo) packetHolder.getCodecInfo());

		int bitrate = computeBitrate(duration, packets);
		chunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

		DvrEncryptionInfoHolder otherEncryptions = packetHolder.getEncryptions();

		if (otherEncryptions != null)
		{
			if (!CollectionUtils.isEmpty(otherEncryptions.getEncrypts()))
			{
				List<IDvrEncryptionInfo> encrypts = otherEncryptions.getEncrypts();

				for (IDvrEncryptionInfo e : encrypts)
				{
					encryptions.addEncryption(e);

				}

			}

		}

		chunk.setEncrypts(encryptions);

		DvrChunkHeader mediaHeader = createMediaHeader(dvrTime, type, duration, bitrate, packetHolder);

		byte[] itemBytes = packetsToBytes(packets, mediaHeader);
		chunk.setBytes(itemBytes);
		return chunk;
	}

	/**
	 * Builds the fragment header for a media chunk in one buffer sized up front by
	 * DvrChunkCreator.getFragmentSize. Every write call returns the next free offset, which feeds
	 * the following call.
	 */
	private final DvrChunkHeader createMediaHeader(long dvrTime, int type, int duration, int bitrate, DvrPacketHolder packetHolder)
	{

		DvrChunkHeader header = null;

		try
		{
			List<DvrMediaPacket> packets = toMediaPackets(packetHolder);

			ArrayList<IMP4MediaPacket> packets2 = new ArrayList<IMP4MediaPacket>(packets.size());

			for (DvrMediaPacket p : packets)
			{
				packets2.add(p.getSmoothMediaPacket());
			}

			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia mediaContext = new MP4FragmentWriterMedia();

			mediaContext.packets = packets2;
			// lastTimecode starts at the first converted packet's timecode and is then moved
			// forward by the chunk duration; get(0) needs at least one converted packet.
			mediaContext.lastTimecode = packets2.get(0).getTimecode();

			// Durations and DVR times are scaled by 10000 to match the packet timecodes from
			// convertToSmoothPacket: dvrTime 5000 and duration 2000 give startTimecode 50,000,000
			// and duration 20,000,000. duration * 10000 is int arithmetic, exact only while
			// duration stays below 214,749.
			mediaContext.lastTimecode = mediaContext.lastTimecode + duration * 10000;
			mediaContext.timescaleAdjust = 1;
			// The sequence number written into the fragment is the caller's type argument.
			mediaContext.sequenceNumber = type;
			mediaContext.startTimecode = 10000l * dvrTime;
			mediaContext.duration = duration * 10000;

			IMediaCodecInfo mediaInfo = packetHolder.getCodecInfo();

			final int chunkSize = DvrChunkCreator.getFragmentSize(mediaContext, packetHolder, false);

			final int mediaSize = DvrChunkCreator.getMediaSize(mediaContext);

			byte[] outBuffer = new byte[chunkSize];
			int offs = 0;

			// The write order sets the nesting: moof opens, then come the DVR-header and
			// codec-info uuid atoms and mfhd. A traf holding tfhd, trun, sdtp and a uuid atom
			// follows, moof closes, and the mdat starts.
			offs = DvrChunkCreator.writeStartMOOF(outBuffer, offs, ctx);
			offs = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(outBuffer, offs, ctx, packetHolder, dvrTime, duration, bitrate);
			offs = DvrChunkCreator.writeAtomUUIDCodecInfo(outBuffer, offs, ctx, mediaInfo, packetHolder.getType(), packetHolder.getCodec());

			offs = DvrChunkCreator.writeAtomMFHD(outBuffer, offs, ctx, mediaContext);

			offs = DvrChunkCreator.writeStartTRAF(outBuffer, offs, ctx);
			offs = DvrChunkCreator.writeAtomTFHD(outBuffer, offs, ctx, mediaContext);
			offs = DvrChunkCreator.writeAtomTRUN(outBuffer, offs, ctx, mediaContext);
			offs = DvrChunkCreator.writeAtomSDTP(outBuffer, offs, ctx, mediaContext);
			offs = DvrChunkCreator.writeAtomUUID(outBuffer, offs, ctx, mediaContext);
			offs = DvrChunkCreator.writeStopTRAF(outBuffer, offs, ctx);
			offs = DvrChunkCreator.writeStopMOOF(outBuffer, offs, ctx);
			offs = DvrChunkCreator.writeStartMDAT(outBuffer, offs, ctx);
			// The mdat is closed with mediaSize even though no payload is in this buffer;
			// packetsToBytes appends the payload after it.
			DvrChunkCreator.writeStopMDAT(outBuffer, offs, ctx, mediaSize);

			header = new DvrChunkHeader();
			PacketFragment fragment = new PacketFragment(outBuffer, 0, chunkSize);
			header.setHeaderData(fragment);
		}
		catch (Exception e)
		{
			// Any exception during header building is logged with its stack trace, and the method
			// then returns null.
			String errStr = FileChunk.getChars(41 * 25, "") + e.toString();
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(errStr);
			e.printStackTrace();
		}

		return header;

	}

	/**
	 * Builds a header made of a moof box containing one uuid atom for the AMF metadata packet,
	 * with no mdat, in a buffer sized by DvrOnMetadataChunkWriter.getFragmentSize.
	 */
	private final DvrChunkHeader createMetadataHeader(long dvrTime, long timecode, AMFPacket packet)
	{

		DvrChunkHeader header = null;

		try
		{
			MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();

			int offs = 0;

			final int chunkSize = DvrOnMetadataChunkWriter.getFragmentSize(packet);

			byte[] outBuffer = new byte[chunkSize];

			offs = DvrOnMetadataChunkWriter.writeStartMOOF(outBuffer, offs, ctx);
			offs = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(outBuffer, offs, ctx, packet);
			DvrOnMetadataChunkWriter.writeStopMOOF(outBuffer, offs, ctx);

			header = new DvrChunkHeader();
			PacketFragment fragment = new PacketFragment(outBuffer, 0, chunkSize);
			header.setHeaderData(fragment);
		}
		catch (Exception e)
		{
			String errStr = FileChunk.getChars(-53 - 21, "") + e.toString();
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(errStr);
			e.printStackTrace();
		}

		return header;

	}

	/**
	 * A single holder gives a one-element list, and a group gives one entry per child holder in
	 * order. A group with null or empty children gives an empty list.
	 */
	private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder packetHolder)
	{
		List<DvrMediaPacket> packets = new ArrayList<DvrMediaPacket>();

		if (!packetHolder.isGroup())
		{
			packets.add(toMediaPacket(packetHolder));
		}
		else
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();

			if (holders != null && !holders.isEmpty())
			{
				for (DvrPacketHolder h : holders)
				{
					packets.add(toMediaPacket(h));
				}
			}

		}

		return packets;
	}

	/**
	 * Returns null for a group holder, or when convertToSmoothPacket returns null, so the list
	 * built by toMediaPackets can hold null entries.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder packetHolder)
	{
		DvrMediaPacket media = null;
		if (!packetHolder.isGroup())
		{
			AMFPacket amfPacket = packetHolder.getPacket();
			SmoothStreamingMediaPacket smoothPacket = convertToSmoothPacket(amfPacket);
			long timecode90 = packetHolder.getPacketTimecode90();

			if (smoothPacket != null)
			{
				media = new DvrMediaPacket(smoothPacket);
				media.setTimecode90(timecode90);
			}
		}

		return media;

	}

	private final SmoothStreamingMediaPacket convertToSmoothPacket(AMFPacket packet)
	{
		SmoothStreamingMediaPacket media = null;

		int type = packet.getType();
		int size = packet.getSize();
		// The absolute timecode is scaled by 10000, so 1500 becomes 15,000,000, the same scale
		// createMediaHeader uses for DVR times.
		long timecode = packet.getAbsTimecode() * 10000l;
		byte data[] = packet.getData();
		// The first byte of the FLV tag body carries frame type and codec for video, and the codec
		// for audio.
		int c = data[0] & 0xff;

		// 9 = video, 8 = audio, 18 = data
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			int frameType = FLVUtils.getFrameType(c);
			int videoCodec = FLVUtils.getVideoCodec(c);
			int cts = 0;

			// 7 = H.264
			if (videoCodec == IVHost.CODEC_VIDEO_H264)
			{
				if (size >= 5)
				{
					// The composition time offset is scaled the same way as the timecode; the size
					// check keeps the read within the five header bytes, and other codecs keep cts
					// 0.
					cts = FLVUtils.getVideoTimecodeOffset(data) * 10000;
				}
			}

			AMFPacket avcRecordPacket = null;

			PacketFragmentList list = new PacketFragmentList();
			// The payload skips the 5-byte FLV video header (codec byte, AVC packet type, 3-byte
			// composition offset) for every video codec, not only H.264.
			list.addPacketFragment(new PacketFragment(data, 5, size - 5));

			media = new SmoothStreamingMediaPacket();
			media.setType(IVHost.CONTENTTYPE_VIDEO);
			media.getFragmentList().addPacketFragments(list);
			media.setTimecode(timecode);
			media.setCTTS(cts);
			media.setFrameType(frameType);

		}
		else if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			int codec = FLVUtils.getAudioCodec(c);
			// The payload skips the 1-byte audio header; AAC adds a packet-type byte, so its
			// payload starts at index 2.
			int startidx = 1;
			// 10 = AAC
			if (codec == IVHost.CODEC_AUDIO_AAC)
			{
				startidx = 2;
			}

			media = new SmoothStreamingMediaPacket();
			media.setType(IVHost.CONTENTTYPE_AUDIO);
			media.setTimecode(timecode);
			PacketFragment fragment = new PacketFragment(data, startidx, size - startidx);
			media.getFragmentList().addPacketFragment(fragment);
		}
		else if (type == IVHost.CONTENTTYPE_DATA)
		{
			media = new SmoothStreamingMediaPacket();
			media.setType(IVHost.CONTENTTYPE_DATA);
			media.setTimecode(timecode);
			// Data packets keep their whole body, with no header bytes skipped.
			PacketFragment fragment = new PacketFragment(data, 0, size);
			media.getFragmentList().addPacketFragment(fragment);
		}

		// Types other than video, audio and data produce null.
		return media;
	}

	/**
	 * Follows the same steps as the audio and video chunks but sets no codec info.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long dvrTime, int type, int duration, DvrPacketHolder packetHolder)
	{
		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();

		List<DvrMediaPacket> packets = toMediaPackets(packetHolder);

		DvrChunk chunk = new DvrChunk();

		chunk.setDvrStart(dvrTime);
		chunk.setDuration(duration);
		chunk.setUtcStart(utcTimecode);
		chunk.setPacketStart(timecode);
		chunk.setPacketStart90(timecode90);

		int bitrate = computeBitrate(duration, packets);
		chunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder otherEncryptions = packetHolder.getEncryptions();

		if (otherEncryptions != null)
		{
			if (!CollectionUtils.isEmpty(otherEncryptions.getEncrypts()))
			{
				List<IDvrEncryptionInfo> encrypts = otherEncryptions.getEncrypts();

				for (IDvrEncryptionInfo e : encrypts)
				{
					encryptions.addEncryption(e);

				}

			}

		}

		chunk.setEncrypts(encryptions);

		DvrChunkHeader mediaHeader = createMediaHeader(dvrTime, type, duration, bitrate, packetHolder);

		byte[] itemBytes = packetsToBytes(packets, mediaHeader);
		chunk.setBytes(itemBytes);
		return chunk;
	}

	/**
	 * A metadata chunk has zero duration and no bitrate or encryption. Its 90-scale start is the
	 * timecode times 90, so 1000 becomes 90000.
	 */
	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long timecode, AMFPacket packet)
	{
		DvrChunk chunk = new DvrChunk();

		chunk.setPacketStart(timecode);
		chunk.setPacketStart90(timecode * 90l);

		chunk.setDvrStart(dvrTime);
		chunk.setDuration(0);

		DvrChunkHeader mediaHeader = createMetadataHeader(dvrTime, timecode, packet);
		// The stored bytes are the whole header buffer, which createMetadataHeader allocates at
		// exactly chunkSize.
		chunk.setBytes(mediaHeader.getHeaderData().getBuffer());
		return chunk;
	}

	/**
	 * Sums the payload sizes and returns bits per second, treating duration as milliseconds:
	 * 125,000 bytes over 1000 give 125,000 × 8 × 1000 / 1000 = 1,000,000. Zero or negative
	 * duration yields 0.
	 */
	private final int computeBitrate(long duration, List<DvrMediaPacket> packets)
	{
		long totalDataSize = 0;

		for (DvrMediaPacket packet : packets)
		{
			totalDataSize += packet.getSmoothMediaPacket().getSize();
		}

		int bitrate = 0;

		if (duration > 0)
		{
			// convert to bps
			bitrate = (int) ((totalDataSize * 8l * 1000l) / duration);
		}

		return bitrate;
	}

}
