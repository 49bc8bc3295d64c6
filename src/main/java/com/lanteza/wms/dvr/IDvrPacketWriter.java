/*
 * Declares a writer of DVR chunks: startChunk opens a chunk with its id, codec ids and start
 * times, addToChunk takes packet holders, and endChunk closes it with timecodes. Codec info,
 * onMetadata and per-media capability checks complete it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void startChunk(int chunkId, int videoCodec, int audioCodec, long aTime, long vTime);

	/**
	 * Takes the video timecode before the audio one, the reverse of startChunk, which takes aTime
	 * before vTime.
	 */
	public void endChunk(long vTimecode, long aTimecode);

	public void addToChunk(DvrPacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo);

	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void sendOnMetadata(long timecode, AMFPacket metaAMFPacket);
}
