/*
 * Declares the calls a live receiver takes for incoming stream data. It has a source setting, a
 * start call for each of audio, video and data, calls that add byte ranges with their packet size
 * and timecode, and queries for the bytes still missing per packet size. The other calls read back
 * play packets, the last key frame and packet and the maximum timecode. They also store and fetch
 * codec config packets by timecode, give packetizers by name, hold codec ids, and cover timecode
 * reset, trim, flush, close and shutdown.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);

	public void setSrc(int src);

	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	public void addAudioData(byte[] data, int offset, int len, int packetSize, long timecode);

	public void addVideoData(byte[] data, int offset, int len, int packetSize, long timecode);

	public void addDataData(byte[] data, int offset, int len, int packetSize, long timecode);

	public int getAudioMissing(int packetSize);

	public int getVideoMissing(int packetSize);

	public int getDataMissing(int packetSize);

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public long getMaxTimecode();

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);

	public int getVideoCodecId();

	public void setVideoCodecId(int videoCodecId);

	public int getAudioCodecId();

	public void setAudioCodecId(int audioCodecId);

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);

	public void resetTimecodes();

	public void trim();

	public void flush();

	public void updateLoggingValues();

	public void close();

	public void shutdown();
}
