/*
 * Turns AAC audio from FLV-style packets into RTP packets and sends them through the inherited
 * pendingBlocks/writePendingBlocks path, after first sending RTCP through rtcpSender (set in init,
 * which must run before handleAMFPacket). Small frames are gathered in pendingFragments and merged
 * into one packet once the group reaches maxAudioGroupSize frames or would pass maxPacketSize. A
 * frame too large for one packet is split into fragments that are sent together. flushPackets
 * sends a group still waiting. getDescribeInfo sets timescale and channels, which handleAMFPacket
 * then uses when timing frames.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit checked against a frame's payload plus AU header bytes; larger frames are split, and a
	 * group that would pass it is flushed first.
	 */
	protected int maxPacketSize = 1360; // max packet size
    /**
     * Frames waiting to be merged into one packet; pendingCount and pendingSize hold their number
     * and byte total and are reset together with it after every flush.
     */
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    protected int maxAudioGroupSize = 4;
    protected int pendingCount = 0;  
    protected int pendingSize = 0;
    /**
     * RTP timestamp of the group's first frame, or -1 while the group is empty.
     */
    protected long pendingTimecode = -1;
    
    /**
     * Stays -1 until a codec config is decoded or getDescribeInfo sets it; while it is not
     * positive, media packets are dropped.
     */
    protected int timescale = -1;
    protected int channels = -1;
    /**
     * RTP ticks between consecutive frames, used to space timestamps; 1024 until a config says
     * otherwise.
     */
    protected int sampleCount = 1024;

    protected long lastTimecode = -1;
    
    /**
     * Sample rate and RTP timestamp of the previous frame, used to keep frame timestamps exactly
     * sampleCount apart.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;

    /**
     * Set after the first packet, so the stream property is read once.
     */
    protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}
    
    public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long timecode)
    {
		if (!inited)
		{
    		// modifiers
    		if (stream != null)
    		{
	    		WMSProperties streamProps = stream.getProperties();
	    		if (streamProps != null)
	    		{
	    			// A stream property under a stored key can replace the group size; the current
	    			// value is the fallback.
	    			maxAudioGroupSize = streamProps.getPropertyInt(Base64.valueOf("", 123+92), maxAudioGroupSize);
	    		}
    		}
    		
			inited = true;
		}

		// RTCP goes out before the media, and its byte count is part of the return value.
		int totalReserved = 0;
		
		// send rtcp message
		totalReserved += rtcpSender.sendRTCP(os, this, stream, rtpTrack, audioPacket, timecode);

		try
		{
			// send data
			if (audioPacket.getSize() >= 4)
			{
				int firstByte = audioPacket.getFirstByte();  
				int secondByte = audioPacket.getSecondByte();
				int audioCodecId = FLVUtils.getAudioCodec(firstByte); 

				// Config packets are not sent; their settings are read from the stream when a
				// media packet arrives.
				boolean isConfig = FLVUtils.isAudioCodecConfig(audioPacket);
				if (!isConfig)
				{
					// get audio settings
					if (this.timescale < 0)
					{
						// Decoding skips the 2-byte FLV audio header; if no usable config exists
						// yet, this packet is dropped and the next one tries again.
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(timecode);
						if (configPacket != null && configPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (aacFrame != null)
							{
								this.timescale = aacFrame.getSampleRate();
								this.channels = aacFrame.getChannels();
								this.sampleCount = aacFrame.getSampleCount();
							}
						}
					}
					
					if (this.timescale > 0)
					{
						// Media time in ms scaled to the sample rate, e.g. 1023 ms at 44100 Hz
						// gives round(45114.3) = 45114.
						long rtpTimecode = Math.round((timecode * this.timescale) / 1000d);

						// If the predicted timestamp, turned back into ms, is within 1 ms of the
						// real timecode, it replaces the scaled one: e.g. 44100 + 1024 = 45124
						// maps back to 1023 ms, so at 1023 ms 45124 is used instead of 45114; a
						// bigger gap re-anchors the prediction at the real time.
						if (lastAACSampleRate != -1 && lastAACSampleRate == this.timescale)
						{
							long calcRtpTimecode = (lastAACTimecode + this.sampleCount);
							long calcTimecode = Math.round((calcRtpTimecode * 1000.0)/lastAACSampleRate);
							
							int timecodeDelta = (int)Math.abs(calcTimecode - timecode);
							
							if (timecodeDelta <= 1)
							{
								rtpTimecode = calcRtpTimecode;
								lastAACTimecode = rtpTimecode;
							}
							else
							{
								lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000d);
								
							}							
						}
						else
						{
							// The first frame or a changed sample rate starts a new anchor.
							lastAACSampleRate = this.timescale;
							lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000d);
						}

						// data offset
						
						byte[] audioData = audioPacket.getData();
						int dataStart = 2;
						
						// The payload leaves out the 2-byte FLV audio header; fragSize is the
						// whole frame's size shifted left 3, as the AU header stores it.
						int audioPayloadSize = audioPacket.getSize() - 2;
						int fragSize = audioPayloadSize << 3;
						
						// frame too big for one packet: flush and send it in fragments
						if (audioPayloadSize + 4 > maxPacketSize)
						{
							// flush partial block
							flushPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
							totalReserved += writePendingBlocks(os, rtpTrack, sdpTypeId);
							
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
							
							int fragmentCount = 1;
							int maxSize = (maxPacketSize - 2 - 2);
							// Splits into equal pieces of at most maxPacketSize minus 4 bytes;
							// e.g. 3000 bytes at 1360 gives 3 fragments of 1000 bytes.
							fragmentCount = (audioPayloadSize / maxSize) + ((audioPayloadSize % maxSize > 0) ? 1 : 0);
							
							int fragCount = 0;
							int sizeRemaining = audioPayloadSize / fragmentCount + (audioPayloadSize % fragmentCount > 0 ? 1 : 0);
							
							int fragOffset = 0; 
							do
							{
								// The last fragment takes what is left when the size doesn't
								// divide evenly.
								if (fragOffset+sizeRemaining > audioPayloadSize)
									sizeRemaining = audioPayloadSize - fragOffset;
								
								int packetSize = RTPHEADERSIZE + 4 + sizeRemaining; // RTP header + au header size + frag size + data
								byte[] packetBuffer = new byte[packetSize];
								
								// Every fragment gets the same timestamp, here the ms timecode
								// times timescale with integer division, not the smoothed
								// rtpTimecode.
								addPendingBlock(new PendingBlock(packetBuffer, packetSize, (timecode)*timescale/1000));
								int offset = RTPHEADERSIZE;

								// An AU header length of 16 bits means one 2-byte header, and that
								// header gives the whole frame's size, not this fragment's.
								BufferUtils.intToByteArray(16, packetBuffer, offset, 2); // 2 bytes au header size
								offset += 2;
								
								BufferUtils.intToByteArray(fragSize, packetBuffer, offset, 2); // frag size 
								offset += 2;
								
								System.arraycopy(audioData, dataStart + fragOffset, packetBuffer, offset, sizeRemaining);

								fragOffset = fragOffset + sizeRemaining;
												
								fragCount++;
								
							} while(fragOffset < audioPayloadSize);

							// All fragments are written in one call, so the inherited writer sets
							// the marker bit on the last fragment only.
							totalReserved += writePendingBlocks(os, rtpTrack, sdpTypeId);
							
						}
						// aggregate into existing block
						else
						{
							// Size of the group if this frame joins it: 2-byte AU header length, 2
							// bytes per frame and all payloads, RTP header not counted; e.g. two
							// frames of 800 bytes in all plus a 600-byte frame gives 2+6+1400 =
							// 1408 > 1360, so the two go out and this frame starts a new group.
							int totalSize = 2 + (2 * (pendingCount+1)) + (pendingSize+audioPayloadSize);
							
							// flush previous aggregated block 
							if (pendingCount >= maxAudioGroupSize || totalSize > maxPacketSize)
							{
								// flush partial block
								flushPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
								totalReserved += writePendingBlocks(os, rtpTrack, sdpTypeId);
								
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
							
							// The frame is kept as buffer, offset and length; its bytes reach a
							// packet only at flush.
							pendingFragments.add(new PacketFragment(audioData, dataStart, audioPayloadSize));
							pendingCount++;							
							pendingSize += audioPayloadSize;
							
							// The group takes its first frame's timestamp.
							if (pendingTimecode < 0)
								pendingTimecode = rtpTimecode;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// On an exception the packet is logged and dropped, and bytes already counted are
			// still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.valueOf("", 60+18)+e.toString());
			e.printStackTrace();
		}
		
		return totalReserved;
	}
	
	/**
	 * Builds one packet from the grouped frames and queues it with addPendingBlock; the writer
	 * sends it later and fills the first 12 bytes then. After those bytes come the AU header
	 * length in bits (16 per frame), a 2-byte header per frame holding its size shifted left 3,
	 * then the frame data in order; e.g. three 300-byte frames give 12+2+6+900 = 920 bytes and a
	 * length of 48. The count and size must match the list, as they do when callers pass the
	 * fields. An empty list adds nothing.
	 */
	private final void flushPendingFragments(OutputStream os, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int fCount = pendingFragments.size();
		if (fCount > 0)
		{
			int fragmentSize = (2*pendingCount)+pendingSize;

			int packetSize = RTPHEADERSIZE + 2 + fragmentSize;
			byte[] packetBuffer = new byte[packetSize];
			
			addPendingBlock(new PendingBlock(packetBuffer, packetSize, pendingTimecode));
			int offset = 0;
			
			BufferUtils.intToByteArray(pendingCount*2<<3, packetBuffer, offset+RTPHEADERSIZE, 2); // 2 bytes au header size
			offset+=2;
			
			// add fragment sizes  
			for(int i=0;i<fCount;i++)
			{
				BufferUtils.intToByteArray(pendingFragments.get(i).getLen()<<3, packetBuffer, offset+RTPHEADERSIZE, 2); // frag size 
				offset+=2;
			}
			
			// add fragment data 
			for(int i=0;i<fCount;i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packetBuffer, offset+RTPHEADERSIZE, fragment.getLen());
				offset+=fragment.getLen();
			}

			// clear
			pendingFragments.clear();
		}
	}
	
	/**
	 * Sends a group still waiting; with none it sends nothing and returns 0.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		int totalReserved = 0;

		if (pendingCount > 0)
		{
			// flush partial block
			flushPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
			totalReserved += writePendingBlocks(os, rtpTrack, sdpTypeId);
			
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return totalReserved;
	}
	
	/**
	 * Resets channels and timescale, so both reflect this call; if timescale ends at 0,
	 * handleAMFPacket neither reads the stream config nor sends media.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket cachedPacket, AMFPacket cachedConfigPacket, int instanceID, int defaultTimescale)
	{
		StringBuffer sb = new StringBuffer();

		this.channels = 0;
		this.timescale = defaultTimescale;

		try
		{
			long audioTimecode = (cachedPacket == null) ? 0 : cachedPacket.getAbsTimecode();

			// With no config packet of at least 4 bytes, the hex-encoded config is one zero byte.
			byte[] cfgBytes = new byte[1];

			if (cachedConfigPacket != null && cachedConfigPacket.getSize() >= 4)
			{
				// extract config data bytes and get audio sample rate
				cfgBytes = new byte[cachedConfigPacket.getSize() - 2];
				System.arraycopy(cachedConfigPacket.getData(), 2, cfgBytes, 0, cfgBytes.length);
				AACFrame configContainer = AACUtils.decodeAACCodecConfig(cfgBytes, 0);
				if (configContainer != null)
				{
					// A positive default timescale takes priority over the config's sample rate.
					if (this.timescale <= 0)
						this.timescale = configContainer.getSampleRate();

					this.channels = configContainer.getChannels();
				}
			}

			// The describe text joins stored text pieces with the payload type, timescale,
			// channels and the hex config.
			sb.append(Base64.valueOf("", 673/125)+sdpTypeId+FileChunk.getChars(100+94, "")+(this.timescale)+""+this.channels+FileChunk.getChars(1453/247, ""));
			
			sb.append(FileChunk.getChars(49+86, "")+sdpTypeId+Base64.valueOf("", 3*17)+BufferUtils.encodeHexString(cfgBytes)+FileChunk.getChars(10+88, ""));

		}
		catch (Exception e)
		{
			// On failure the describe info is still returned with whatever text was built.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.valueOf("", -41-39)+e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sb.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(this.channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	/**
	 * A value set before the first packet may be replaced by the stream property read then.
	 */
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
