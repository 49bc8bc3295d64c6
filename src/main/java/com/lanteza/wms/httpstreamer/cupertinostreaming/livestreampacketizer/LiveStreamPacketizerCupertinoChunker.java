/*
 * fillChunk turns one chunk's packet holders into blocks: it fixes the stream mode and whether
 * video is written, adds a header block and optional header ID3 data, then video frames, audio
 * packet groups and data events in holder order, then the last partial audio group and optional
 * footer ID3 data. The single packetizer is kept across calls, so its counters, stored video codec
 * config and settings carry from one chunk to the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

// fills a VOD chunk from the packets a media reader read for it: transport stream or packed audio, as the chunk's stream mode says
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Audio packets per output block, checked after each add: with 3, seven audio packets give
	 * blocks of 3, 3 and 1, and a value of 1 or less writes each packet alone.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = true;
	/**
	 * While false, the packetizer's counters continue from the previous chunk.
	 */
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	public LiveStreamPacketizerCupertinoChunker()
	{
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> holders, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		// Only a sample encryptor reaches the packetizer; setting null otherwise keeps an
		// encryptor from an earlier call out of this chunk.
		boolean sampleEncryption = (encryptor != null) && encryptor.isSampleEncryptor();
		tsPacketizer.setEncryptor(sampleEncryption ? encryptor : null);

		// Overwrites the chunk's own mode, so the chunk still has mode 1 after return.
		if (packetizeAllStreamsAsTS)
			chunk.setStreamMode(1);
		int streamMode = chunk.getStreamMode();
		// Video, config included, is written only for H.264 in mode 1 and not for audio-only
		// chunks; otherwise every video packet is skipped.
		boolean writeVideo = !audioOnly && (videoCodec == IVHost.CODEC_VIDEO_H264) && (streamMode == 1);

		// Chunk start on the 90 kHz timeline, e.g. a start of 10000 becomes 900000.
		long startTimecode90 = chunk.getStartTimecode() * 90L;
		long firstAudioTimecode90 = -1;
		// The first audio packet that is not codec config stamps the packed-audio header; with
		// none, the chunk start is used.
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet != null && packet.getType() == IVHost.CONTENTTYPE_AUDIO && !FLVUtils.isAudioCodecConfig(packet))
			{
				firstAudioTimecode90 = holder.getTimecode90();
				break;
			}
		}

		MediaCodecInfoVideo videoCodecInfo = index == null ? null : index.getCodecInfoVideo();
		MediaCodecInfoAudio audioCodecInfo = index == null ? null : index.getCodecInfoAudio();

		byte[] header = null;
		if (streamMode == 1)
		{
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			// Without video the header names an unknown video codec, so only audio is described.
			header = tsPacketizer.getTSHeader(writeVideo ? videoCodec : IVHost.CODEC_VIDEO_UNKNOWN, videoCodecInfo, audioCodec, audioCodecInfo, sampleEncryption);
		}
		else
			header = CupertinoTSPacketizer.getAudioID3TagHeader(firstAudioTimecode90 >= 0 ? firstAudioTimecode90 : startTimecode90, audioCodec, audioCodecInfo, sampleEncryption);
		chunk.addBlock(header, 0, header.length);

		if (enableDataEvents && id3FramesHeader != null)
			addData(chunk, streamMode, id3FramesHeader, startTimecode90);

		CupertinoPacketHolder audioGroup = null;
		// Follows the last non-empty packet so the footer can be stamped with it; stays at the
		// chunk start if there is none.
		long lastTimecode90 = startTimecode90;
		for (CupertinoPacketHolder source : holders)
		{
			AMFPacket packet = source.getPacket();
			// Skipped packets do not move lastTimecode90.
			if (packet == null || packet.getSize() <= 0)
				continue;

			int type = packet.getType();
			long timecode = packet.getAbsTimecode();
			long timecode90 = source.getTimecode90();
			lastTimecode90 = timecode90;

			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				if (!writeVideo)
					continue;

				// Codec config is handed to the packetizer and writes no block of its own.
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					tsPacketizer.videoCodecConfigIngest(packet);
					continue;
				}

				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, FLVUtils.getVideoCodec(packet), false, timecode, timecode90);
				holder.setKey(FLVUtils.isVideoKeyFrame(packet));

				byte[] data = tsPacketizer.videoPacketToTS(holder);
				// A null result adds nothing and leaves the counters unchanged.
				if (data != null)
				{
					chunk.addBlock(data, 0, data.length);
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					// Counts the frame's payload, not the transport stream bytes.
					chunk.incDataSize(holder.getDataLen());
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				int codec = FLVUtils.getAudioCodec(packet);
				// Audio config packets are grouped and written like other audio packets, unlike
				// video config.
				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, codec, FLVUtils.isAudioCodecConfig(packet), timecode, timecode90);
				// The group takes the codec of its first packet; later packets join it whatever
				// their codec.
				if (audioGroup == null)
				{
					audioGroup = new CupertinoPacketHolder();
					audioGroup.setType(IVHost.CONTENTTYPE_AUDIO);
					audioGroup.setCodec(codec);
				}
				audioGroup.addHolder(holder);

				if (audioGroup.getPacketCount() >= audioGroupCount)
				{
					addAudio(chunk, streamMode, audioGroup);
					audioGroup = null;
				}
			}
			else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
			{
				// Data packets are dropped when data events are off or there is no context; the
				// listener fills the ID3 frames, and an empty result adds nothing.
				if (!enableDataEvents || appCtx == null)
					continue;

				ID3Frames id3Frames = new ID3Frames();
				appCtx.notifyVODListenerOnFillChunkDataPacket(index, item, chunk, audioOnly, packet, id3Frames);
				if (id3Frames.getSize() > 0)
					addData(chunk, streamMode, id3Frames, timecode90);
			}
		}

		// Flushes the last group when it held fewer than audioGroupCount packets.
		if (audioGroup != null)
			addAudio(chunk, streamMode, audioGroup);

		if (enableDataEvents && id3FramesFooter != null)
			addData(chunk, streamMode, id3FramesFooter, lastTimecode90);
	}

	/**
	 * Writes one block for the whole group and counts it once in audioCount; modes other than 2, 3
	 * and 4 use transport stream packets.
	 */
	private final void addAudio(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, CupertinoPacketHolder audioGroup)
	{
		byte[] data = null;
		switch (streamMode)
		{
			case 2:
				data = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
				break;
			case 3:
				data = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
				break;
			case 4:
				data = tsPacketizer.audioPacketsToAC3(audioGroup.getHolders());
				break;
			default:
				data = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());
				break;
		}

		if (data != null)
		{
			chunk.addBlock(data, 0, data.length);
			chunk.incAudioCount();
			chunk.incDataSize(audioGroup.getDataLen());
		}
	}

	/**
	 * Only the transport stream writer takes the timecode; data blocks change neither counters nor
	 * data size.
	 */
	private final void addData(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, ID3Frames id3Frames, long timecode90)
	{
		byte[] data = null;
		switch (streamMode)
		{
			case 2:
				data = tsPacketizer.dataPacketsToMP3(id3Frames);
				break;
			case 3:
				data = tsPacketizer.dataPacketsToAAC(id3Frames);
				break;
			case 4:
				data = tsPacketizer.dataPacketsToAC3(id3Frames);
				break;
			default:
				data = tsPacketizer.dataPacketsToTS(id3Frames, timecode90);
				break;
		}

		if (data != null)
			chunk.addBlock(data, 0, data.length);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		// Kept here for the checks in fillChunk and also passed to the packetizer.
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
