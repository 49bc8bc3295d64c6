/*
 * Sink that a packetizer writes chunks into. By name, startChunk opens a chunk with a stream mode,
 * a data range and a timecode, addToChunk adds packet holders, and endChunk closes it at a
 * timecode. The other methods take metadata and codec info, say which media types to packetize,
 * and report the encryption settings.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int chunkDataStart, int chunkDataEnd, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder holder);

	public void setMetaData(SanJosePacketHolder holder);
	public void setMetaData(SanJoseTSHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();

	public byte[] getEncryptionKeyBytes();
	public String getEncryptionURL();
	public SanJoseEncInfo getEncryptionInfo();
	public int getDebugRepeaterItemsSize();
}
