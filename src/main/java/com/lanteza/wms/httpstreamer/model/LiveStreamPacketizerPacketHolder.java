/*
 * Carries either one AMF packet or a group of child holders, with timing, codec flags and a
 * running payload byte count. A group is built by calling addHolder repeatedly: the first child
 * supplies the group's packet and timecodes, each later child stretches duration, and each
 * non-config child adds to packetCount and dataLen. computeDataLen is the sizing rule shared by
 * both constructors and addHolder.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Null until the first addHolder call; isGroup tests exactly this.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public LiveStreamPacketizerPacketHolder()
	{
	}

	/**
	 * Takes no codecConfig input, so a non-null packet's size always counts toward dataLen.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			this.dataLen += computeDataLen(packet);
	}

	/**
	 * Codec config packets are stored but excluded from dataLen, matching how addHolder treats
	 * config children.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if (packet != null && !codecConfig)
			this.dataLen += computeDataLen(packet);
	}
	
	// audio packets (type 8) with audio codec 10 take 5 extra bytes
	private final int computeDataLen(AMFPacket packet)
	{
		int len = packet.getSize();
		if(packet.getType() == IVHost.CONTENTTYPE_AUDIO)
			if(FLVUtils.getAudioCodec(packet) == IVHost.CODEC_AUDIO_AAC)
				len += 5;
		return len;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long newTimecode)
	{
		timecode = newTimecode;
	}

	public void setTimecode90(long newTimecode)
	{
		timecode90 = newTimecode;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public long getTimecode90()
	{
		return timecode90;
	}
	
	/**
	 * Children are kept in insertion order, and duration runs from the first child's timecode to
	 * the newest child's. For example, children at 1000, 1033 and 1066 give a duration of 66.
	 * Adding children out of timecode order can give a short or negative value.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computeDataLen(holder.getPacket());
		}
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// The long difference is cast to int, and timecode here is the first child's value,
			// copied when the list size was 1.
			duration = (int) (holder.timecode - timecode);
		}
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Overwrites the accumulated count; later addHolder calls add onto the new value.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return String.format(Base64.valueOf("",69+19),type,codec,codecConfig,key,timecode,timecode90,duration,packetCount,forceFlush,dataLen);
	}
}
