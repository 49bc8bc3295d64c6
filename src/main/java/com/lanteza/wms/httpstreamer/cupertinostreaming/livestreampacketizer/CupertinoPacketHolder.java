/*
 * Wraps one AMF media packet with its millisecond and 90 kHz timecodes and type flags, or acts as
 * a group holding child holders. dataLen keeps a running byte total for the packets it covers, and
 * AAC audio packets count 5 bytes more than their AMF size. In a group, the first child added
 * gives the group its packet and timecodes, and each later child updates the duration.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder 
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * Stays -1 until setSample is called.
	 */
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
		
	}	

	/**
	 * With a non-null packet, dataLen starts at the packet's computed size.
	 */
	public CupertinoPacketHolder(AMFPacket packet,long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet!=null)
			this.dataLen += this.computePacketSize(packet);
	}

	/**
	 * Codec-config packets are left out of dataLen, matching how addHolder counts children.
	 */
	public CupertinoPacketHolder(AMFPacket packet,int type,int codec,boolean codecConfig,long timecode,long timecode90) 
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if (packet!=null && !codecConfig)
			this.dataLen += this.computePacketSize(packet);
	}

	private final int computePacketSize(AMFPacket packet) 
	{
		int dataLen = packet.getSize();
		// audio packets (type 8) with audio codec 10 get 5 extra bytes
		if (packet.getType()==IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(packet)==IVHost.CODEC_AUDIO_AAC)
		{
			dataLen += 5;
		}
		return dataLen;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	
	public void setTimecode(long ts)
	{
		this.timecode = ts;
	}

	public void setTimecode90(long ts)
	{
		this.timecode90 = ts;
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
	 * Codec-config children are stored but add to neither packetCount nor dataLen. The group's own
	 * packet and timecodes come from the first child only.
	 */
	public void addHolder(CupertinoPacketHolder groupHolder) 
	{
		if (holders==null)
			holders = new ArrayList<CupertinoPacketHolder>();
		
		holders.add(groupHolder);
		if (!groupHolder.isCodecConfig())
		{
			packetCount++;
			this.dataLen += this.computePacketSize(groupHolder.getPacket());
		}
		
		if (holders.size()==1)
		{
			this.packet = groupHolder.packet;
			this.timecode = groupHolder.timecode;
			this.timecode90 = groupHolder.timecode90;
		}
		else if (holders.size()>1)
		{
			// Duration runs from the first child's timecode to the newest one; e.g. children at
			// 1000, 1033 and 1066 leave duration 66. The cast to int truncates very large spans.
			this.duration = (int)(groupHolder.timecode-timecode);
		}
	}

	/**
	 * True once any child has been added, even if every child was codec config.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return this.duration;
	}

	
	public List<CupertinoPacketHolder> getHolders()
	{
		return this.holders;
	}

	public int getPacketCount() 
	{
		return packetCount;
	}

	public int getCodec()
	{
		return this.codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig() 
	{
		return codecConfig;
	}
	
	public void setCodecConfig(boolean b)
	{
		this.codecConfig = b;
	}
	
	public boolean isKey()
	{
		return this.key;
	}
	
	public void setKey(boolean isKey)
	{
		this.key = isKey;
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
	 * Replaces the running total that the constructors and addHolder built up.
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
	
	@Override
	public String toString()
	{
		// Formats type, codec, codecConfig, key, timecode, timecode90, duration, packetCount,
		// forceFlush and dataLen in that order. The format string must take ten arguments in this
		// order.
		return String.format(FileChunk.getChars(-48 - 52,"")
				, this.type
				, this.codec
				, this.codecConfig
				, this.key
				, this.timecode
				, this.timecode90
				, this.duration
				, this.packetCount
				, this.forceFlush
				, this.dataLen);
	}

	public long getSample()
	{
		return this.sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
	
}
