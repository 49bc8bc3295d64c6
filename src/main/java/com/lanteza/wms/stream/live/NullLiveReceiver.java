/*
 * An ILiveReceiver that keeps no packets. It counts incoming bytes per channel only far enough to
 * say how many are still missing from the current packet. Each add*Data call adds len to that
 * channel's level and resets it to zero once it reaches the declared packet size, and get*Missing
 * returns the size minus the level. Packet queries return empty, null or -1, codec ids are just
 * stored, and packetizers are looked up from the stream map by the stream's name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Bytes counted so far toward the current packet on each channel; reset to 0 on a full packet,
	 * by resetTimecodes and by close.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	protected int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	protected int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		// With packetSize 100 and chunks of 60 then 40, the level becomes 60, then 100, which
		// resets to 0. getAudioMissing(100) therefore returns 40 after the first chunk and 100
		// after the second. Any bytes past the size are dropped, not carried over.
		audioLevel += len;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public int getAudioMissing(int packetSize)
	{
		return packetSize - audioLevel;
	}

	public int getVideoMissing(int packetSize)
	{
		return packetSize - videoLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - dataLevel;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A new empty list on each call, never null.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		// -1 is reported because this receiver never records a timecode.
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		// Returns null until init has bound a stream.
		if (stream == null)
			return null;
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, false);
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		// Reports ready whichever channels the caller asks about.
		return true;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void shutdown()
	{
	}
}
