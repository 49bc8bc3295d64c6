/*
 * Declares a chunk writer: startChunk takes stream mode, codec ids and info and two timecodes,
 * addToChunk a packet holder and endChunk a timecode, with codec info setters and flags for
 * packetizing audio, video and data.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90khz);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);

	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
