/*
 * Declares the conversion of buffered packets into DVR chunks for audio, video and data, each
 * given a DVR time, type and duration, and of a single onMetadata packet with its timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrTime, int type, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrVideoChunk(long dvrTime, int type, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrDataChunk(long dvrTime, int type, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long timecode, AMFPacket packet);
}
