/*
 * Wraps one AMF packet together with an alternate timecode, codec id, data offset, a codec-config
 * flag and sample and sample-description values. The packet's own timecode and type are read
 * through the wrapper.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	protected AMFPacket packet = null;	
	protected long timecodeAlt = 0L;
	protected int codec = 0;
	protected int dataOffset = 1;
	protected boolean isCodecConfig = false;
	/**
	 * Stays -1 when the codec-config constructor is used, since only the other constructor sets
	 * sample and sampleDesc.
	 */
	protected long sample = -1;
	protected long sampleDesc = -1;
	
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt,int codec, int dataOffset, boolean isCodecConfig)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.isCodecConfig = isCodecConfig;
	}
	
	/**
	 * Always marks the packet as non-config, so codec config packets need the other constructor.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt,int codec, int dataOffset, long sample, long sampleDesc)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
		this.isCodecConfig = false;
	}
	
	/**
	 * Reads the packet's absolute timecode, not timecodeAlt, and yields 0 when no packet is set;
	 * getPacketType uses the same fallback.
	 */
	public long getTimecode()
	{
		if (packet != null)
			return packet.getAbsTimecode();		
		return 0;
	}
	
	public int getPacketType()
	{
		if (packet != null)
			return packet.getType();
		return 0;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacket(AMFPacket packet)
	{
		this.packet = packet;
	}
	
	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}
	
	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getDataOffset()
	{
		return dataOffset;
	}
	
	public void setDataOffset(int dataOffset)
	{
		this.dataOffset = dataOffset;
	}
	
	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}
	
	public void setCodecConfig(boolean isCodecConfig)
	{
		this.isCodecConfig = isCodecConfig;
	}
	
	public long getSample()
	{
		return this.sample;
	}
	
	public void setSample(long sample)
	{
		this.sample = sample;
	}
	
	public long getSampleDesc()
	{
		return this.sampleDesc;
	}
	
	public void setSampleDesc(long sampleDesc)
	{
		this.sampleDesc = sampleDesc;
	}
}
