/*
 * Converts H.264 video packets that carry length-prefixed NAL units into RTP payloads. A NAL unit
 * that fits is sent alone or grouped with others in a STAP-A (type 24), and a larger one is split
 * into FU-A fragments (type 28). Each call first lets the RTCP sender decide on a report. A codec
 * config packet then refreshes the stored AVCC data, which sets the NAL length-field size. Any
 * other packet is parsed into pending blocks, each with a 12-byte gap reserved for the RTP header,
 * and sent by writePendingBlocks. getDescribeInfo builds the SDP text for the track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload limit in bytes, not counting the 12-byte RTP header gap. FU-A fragments carry
	 * maxPacketSize - 2 data bytes, so with the FU indicator and FU header a full fragment is
	 * exactly maxPacketSize.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be aggregated in multi mode. The list is emptied by
	 * flushPendingFragments before each media packet's handling ends, so nothing carries over to
	 * the next packet.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Only read in multi mode. When true, oversized NAL units are split into fragments of
	 * near-equal size instead of full-size fragments followed by a short tail.
	 */
	protected boolean isBalanced = true;
	/**
	 * pendingCount and pendingSize track the number and total byte length of pendingFragments and
	 * size the STAP-A buffer. Callers reset both after every flush.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP-clock timestamp of the most recent media packet, or -1 before one arrives.
	 */
	protected long lastTimecode = -1;
	/**
	 * Defaults to single mode. handleAMFPacket may override this once from a stream property.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	/**
	 * Both fields are replaced on every H.264 config packet and stay null until the first one.
	 * Without them the NAL length field is assumed to be 4 bytes.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		// Dynamic RTP payload type, used both in the SDP and when writing the pending blocks.
		sdpTypeId = 97;
	}

	/**
	 * The stream property is consulted only on the first call. inited becomes true even when
	 * mediaStream or its properties are null, so later calls never look again.
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream mediaStream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
	{
		if (!inited)
		{
			if (mediaStream != null)
			{
				WMSProperties props = mediaStream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(FileChunk.getChars(408/119,""), singleOptimization);
			}
			
			inited = true;
		}

		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, mediaStream, videoTrack, amfPacket, timecode);
		else
			return handleAMFPacketMultiOptimization(outputStream, mediaStream, videoTrack, amfPacket, timecode);
	}
	
	/**
	 * Walks the NAL units in order. A unit larger than maxPacketSize first flushes any pending
	 * aggregate and is then fragmented. Smaller units accumulate until adding the next one would
	 * overflow, which forces a flush. Returns the RTCP bytes plus the RTP bytes written. An
	 * exception is logged, and the count reached so far is returned.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream mediaStream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesWrittenToSocket = 0;
		bytesWrittenToSocket += this.rtcpSender.sendRTCP(outputStream, this, mediaStream, videoTrack, amfPacket, timecode);

		try
		{		
			// The first 5 bytes of the packet are the FLV video tag header (codec byte, AVC packet
			// type, 3-byte composition offset). Requiring 9 bytes leaves room for at least one
			// 4-byte length field.
			if (amfPacket.getSize() >= 9)
			{
				byte[] inBuf = amfPacket.getData();
				int inBufLen = amfPacket.getSize();
				int b1 = amfPacket.getFirstByte();
				int b2 = amfPacket.getSecondByte();

				// H.264 packets whose type is not 1 are never sent. Type 0 (AVCC config) is stored
				// and any other type is dropped. Packets of other codecs that are not config
				// packets fall through and are parsed like H.264 NAL data.
				if (FLVUtils.getVideoCodec(b1) == IVHost.CODEC_VIDEO_H264 && b2 != 1)
				{
					if (b2 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(inBuf, 5, inBufLen - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(inBuf, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					
					int timeScale = videoTrack.getTimescale();
					// Adds the composition offset and converts milliseconds to the track clock.
					// Example: timecode 1000 with offset 40 at 90000 gives 1040 * 90000 / 1000 =
					// 93600.
					long timestamp = (timecode + FLVUtils.getVideoTimecodeOffset(inBuf)) * timeScale / 1000;
					
					lastTimecode = timestamp;
				
					int NALLen = 4;
					if (h264CodecConfigInfo != null)
						NALLen = h264CodecConfigInfo.nalUnitLen;

					int pos = 5;
					// Each unit is a NALLen-byte length followed by that many bytes. A length that
					// is zero or negative, or one that runs past inBufLen, ends parsing and drops
					// the rest of the packet.
					while (pos + NALLen <= inBufLen)
					{
						int pos_delta = 0;
						int NALUSize = BufferUtils.byteArrayToInt(inBuf, pos, NALLen);
						pos_delta += NALLen;

						if (NALUSize <= 0 || pos + pos_delta + NALUSize > inBufLen)
							break;

						// A unit this large cannot go into a STAP-A. The pending aggregate is
						// flushed first so that units still go out in their input order.
						if (NALUSize > maxPacketSize)
						{
							
							if (pendingCount > 0)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timestamp);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							if (isBalanced)
							{
								// The NAL header byte is not copied, because its bits travel in
								// the FU indicator and FU header. That leaves NALUSize - 1 bytes,
								// split into ceil of (NALUSize - 1) / (maxPacketSize - 2)
								// fragments of equal ceiling length. Example: 3000 bytes at 1360
								// gives 2999 / 1358, so 3 fragments, and a length of 1000, so
								// 1000, 1000 and 999.
								int fragmentCount = (NALUSize - 1) / (maxPacketSize - 2) + (((NALUSize - 1) % (maxPacketSize - 2) > 0) ? 1 : 0);
								int fragementLen = (NALUSize - 1) / fragmentCount + ((((NALUSize - 1) % fragmentCount) > 0) ? 1 : 0);
								int NALCurSize = 1;
								
								byte NALByte1 = inBuf[pos + pos_delta];
								
								int fragementId = 0;
								do
								{
									// Trims the last fragment to the bytes that remain.
									if (NALCurSize + fragementLen > NALUSize)
										fragementLen = NALUSize - NALCurSize;

									// 12 header bytes plus the FU indicator and FU header. The
									// indicator keeps the original F and NRI bits (0xE0) with type
									// 28. The header sets 0x80 on the first fragment and 0x40 on
									// the last, and keeps the original 5-bit type.
									int packetSize = 14 + fragementLen;
									byte outBuf[] = new byte[packetSize];
									addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, packetSize, timestamp));
									
									// Store FU indicator
									outBuf[12] = (byte)((NALByte1 & 0xE0) + 28);
									
									// Store FU header with start/end flags
									outBuf[13] = (byte)(((fragementId == 0) ? 0x80 : 0) + ((NALCurSize + fragementLen == NALUSize) ? 0x40 : 0) + (NALByte1 & 0x1F));

									System.arraycopy(inBuf, pos + pos_delta + NALCurSize, outBuf, 14, fragementLen);
									fragementId++;
									NALCurSize += fragementLen;

								}
								while (NALCurSize < NALUSize);
							}
							else
							{
								// Full-size fragments of maxPacketSize - 2 bytes, with the last
								// taking the remainder. Example: 3000 bytes gives 1358, 1358 and
								// 283.
								int NALCurSize = 1;
								
								byte NALByte1 = inBuf[pos + pos_delta];
								
								int fragementId = 0;
								do
								{
									int fragementLen = maxPacketSize - 2;
									if (NALCurSize + fragementLen > NALUSize)
										fragementLen = NALUSize - NALCurSize;

									int packetSize = 14 + fragementLen;
									byte outBuf[] = new byte[packetSize];
									addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, packetSize, timestamp));

									// Store FU indicator
									outBuf[12] = (byte)((NALByte1 & 0xE0) + 28);
									
									// Store FU header with start/end flags
									outBuf[13] = (byte)(((fragementId == 0) ? 0x80 : 0) + ((NALCurSize + fragementLen == NALUSize) ? 0x40 : 0) + (NALByte1 & 0x1F));

									System.arraycopy(inBuf, pos + pos_delta + NALCurSize, outBuf, 14, fragementLen);
									fragementId++;
									NALCurSize += fragementLen;
								}
								while (NALCurSize < NALUSize);
							}

						}
						else
						{
							// Size of the STAP-A if this unit joins it: 1 type byte, a 2-byte size
							// for each unit, and the unit bytes. Example: pending 500 and 400 plus
							// 300 gives 1 + 6 + 1200 = 1207, so the unit is kept. Plus 600 instead
							// gives 1507, so the pending units are flushed first.
							int newsize = 1 + (2 * (pendingCount + 1)) + (pendingSize + NALUSize);
							if (newsize > maxPacketSize)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timestamp);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							pendingFragments.add(new PacketFragment(inBuf, pos + pos_delta, NALUSize));
							pendingCount++;
							pendingSize += NALUSize;

						}

						pos += pos_delta;

						pos += NALUSize;

						if (pos >= inBufLen)
							break;
					}
					
					// Sends whatever is still aggregated so every queued block belongs to this
					// packet's timestamp.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timestamp);
						pendingCount = 0;
						pendingSize = 0;
					}

					bytesWrittenToSocket += writePendingBlocks(outputStream, videoTrack, this.sdpTypeId);
				}
			}
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.valueOf("",383/76) + e.toString());
			e.printStackTrace();
		}

		return bytesWrittenToSocket;
	}
	
	/**
	 * Turns pendingFragments into one block and empties the list. The loop runs on the list size,
	 * but the buffer is sized from the arguments, so they must match the list contents.
	 */
	private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long timestamp)
	{

		int pendingFragmentsSize = this.pendingFragments.size();
		if (pendingFragmentsSize <= 0)
			return;
		else if (pendingFragmentsSize == 1)
		{
			
			PacketFragment f = this.pendingFragments.remove(0);
			// A lone unit goes out as a single NAL unit packet: the 12-byte gap followed by the
			// NAL unit, with no STAP-A wrapper.
			int rtpBlockSize = 12 + f.getLen();
			  	
			byte[] rtpBlockBuffer = new byte[rtpBlockSize];
			addPendingBlock(new RTPPacketizerBase.PendingBlock(rtpBlockBuffer, rtpBlockSize, timestamp));
			
			System.arraycopy(f.getBuffer(), f.getOffset(), rtpBlockBuffer, 12, f.getLen());
			  	
		}
		else
		{
		
			// 12 header bytes plus 1 STAP-A byte, 2 size bytes per unit, and the data. Example:
			// units of 500 and 400 give 13 + 4 + 900 = 917.
			int rtpBlockSize = 13 + (2 * pendingCount) + pendingSize;
		    byte[] rtpBlockBuffer = new byte[rtpBlockSize];
		    addPendingBlock(new RTPPacketizerBase.PendingBlock(rtpBlockBuffer, rtpBlockSize, timestamp));
		    
		    // Stap-A nal unit
		    rtpBlockBuffer[12] = (byte)24;
		    // Counts from the end of the header gap, starting past the STAP-A type byte.
		    int pos = 1;
		
		    while (pendingFragmentsSize > 0)
			{
		    	PacketFragment f = this.pendingFragments.remove(0);
		    	// The 2-byte size field holds at most 65535, which is enough here because
		    	// aggregated units never exceed maxPacketSize.
		    	BufferUtils.intToByteArray(f.getLen(), rtpBlockBuffer, 12 + pos, 2);
		    	
		    	pos += 2;
		    	System.arraycopy(f.getBuffer(), f.getOffset(), rtpBlockBuffer, 12 + pos, f.getLen());
		    	pos += f.getLen();

		    	pendingFragmentsSize--;
			}
		}
	}

	/**
	 * Nothing is held between calls, since both handle methods write out every block for a packet
	 * before returning.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream mediaStream, RTPTrack videoTrack)
	{
		return 0;
	}

	/**
	 * Builds SDP text from the payload type, the clock rate, the profile level id and parameter
	 * sets taken from the config packet, and optional orientation, resolution and frame-rate
	 * values. The description is returned even if building fails part way.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream mediaStream, AMFPacket amfPacketVideo, AMFPacket amfPacketVideoConfig, int videoDelta, int videoTimeScale)
	{
		StringBuffer sdpStr = new StringBuffer();

		RTPDescribeInfo info;
		// A missing or non-positive clock rate becomes the usual 90000 for video, and this value
		// is also stored in the returned info.
		if (videoTimeScale <= 0)
			videoTimeScale = 90000;

		try
		{
			String profileId = Base64.valueOf("",3*31);
			String resolution = null;
			String rotatedResolution = null;
			double frameRate = 0;
			
			// An application RTP property decides whether display dimensions replace the coded
			// frame dimensions.
			boolean isUseDisplaySize = false;
			if (videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if (rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
						isUseDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.valueOf("", 61*17), isUseDisplaySize);
				}
			}
			
			long timestamp = amfPacketVideo==null?0:amfPacketVideo.getAbsTimecode();

			// Offset 5 skips the FLV tag header, so the AVCC data starts there.
			if (amfPacketVideoConfig != null && amfPacketVideoConfig.getSize() >= 7)
			{
				int chunkOffset = 5;
				H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(amfPacketVideoConfig.getData(), chunkOffset, amfPacketVideoConfig.getSize() - chunkOffset);
				if (h264Parts != null)
				{
						
					// A decode failure is swallowed. The profile and parameter sets are still
					// taken from the parts already parsed, and only the frame rate and resolution
					// are lost.
					try
					{
						H264CodecConfigInfo info2 = H264Utils.decodeAVCC(amfPacketVideoConfig.getData(), chunkOffset);
						if (info2 != null) 
						{
							frameRate = info2.frameRate;
							
							if (isUseDisplaySize)
							{
								resolution = info2.displayWidth + "" + info2.displayHeight;
								rotatedResolution = FileChunk.getChars(97+65,"") + info2.displayHeight + "" + info2.displayWidth;
							}
							else
							{
								resolution = info2.width + "" + info2.height;
								rotatedResolution = FileChunk.getChars(-33-61,"") + info2.height + "" + info2.width;
							}
						}
					}
					catch (Exception e)
					{
					}

					String tmpProfileId = h264Parts.getProfileLevelIdStr();
					// Each value is appended only when the config yields one.
					if (tmpProfileId.length() > 0)
					{
						profileId += Base64.valueOf("", 17*63) + tmpProfileId.toUpperCase();
					}
					
					String spropParameterSets = h264Parts.getSpropParameterSetsStr();
					if (spropParameterSets.length() > 0)
					{
						profileId += Base64.valueOf("", 556/87) + spropParameterSets;
					}
				}
			}
			
			// When the config gave no resolution, falls back to the stream's own video track. The
			// rotated value comes from track info, and the resolution from the frame or display
			// size, used only if both dimensions are positive.
			if ((rotatedResolution == null || resolution == null) && mediaStream != null)
			{
				RTPStream rtpStream = mediaStream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack2 = rtpStream.getVideoTrack();
					if (videoTrack2 != null)
					{
						if (rotatedResolution == null)
						{
							String tmpRotatedResolution = videoTrack2.getTrackInfo(FileChunk.getChars(419/137,""));
							if (tmpRotatedResolution != null)
								rotatedResolution = tmpRotatedResolution;
						}
							
						if (resolution == null)
						{
							int width = videoTrack2.getFrameWidth();
							int height = videoTrack2.getFrameHeight();
							
							if (isUseDisplaySize)
							{
								width = videoTrack2.getDisplayWidth();
								height = videoTrack2.getDisplayHeight();
							}
							
							if (width > 0 && height > 0)
								resolution = width + "" + height;
						}
					}
				}
			}

			int sdpTypeId = this.sdpTypeId;
			
			sdpStr.append(Base64.valueOf("", 1279/195) + sdpTypeId + Base64.valueOf("", 1054/186) + videoTimeScale + Base64.valueOf("", 3+77));
			sdpStr.append(Base64.valueOf("", 13*43) + sdpTypeId + " " + profileId + FileChunk.getChars(8-19,""));
			// A null resolution or a frame rate of 0 leaves the corresponding SDP line out.
			if (rotatedResolution != null)
				sdpStr.append(FileChunk.getChars(54+58,"") + rotatedResolution + Base64.valueOf("",47*51));
			if (resolution != null)
				sdpStr.append(FileChunk.getChars(1116/244,"") + sdpTypeId + " " + resolution + FileChunk.getChars(588/153,""));
			if (frameRate > 0) 
				sdpStr.append(Base64.valueOf("", 372/109) + frameRate + FileChunk.getChars(186/32,""));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(60+29,"") + e.toString());
		}

		// Built even after an exception, so callers get whatever SDP text was produced up to the
		// failure.
		info = new RTPDescribeInfo();
		info.setSDPStr(sdpStr.toString());
		info.setTimescale(videoTimeScale);
		info.setSDPTypeId(this.sdpTypeId);

		return info;
	}

	/**
	 * Makes a sizing pass over the NAL units first. If any unit exceeds maxPacketSize, there is at
	 * most one unit, or the STAP-A total would exceed maxPacketSize, each unit is sent on its own,
	 * fragmented if needed. Otherwise every unit goes into one STAP-A.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream mediaStream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesWrittenToSocket = 0;
		bytesWrittenToSocket += this.rtcpSender.sendRTCP(outputStream, this, mediaStream, videoTrack, amfPacket, timecode);

		try
		{
			if (amfPacket.getSize() >= 9)
			{
				byte[] inBuf = amfPacket.getData();
				int inBufLen = amfPacket.getSize();
				int b1 = amfPacket.getFirstByte();
				int b2 = amfPacket.getSecondByte();

				if (FLVUtils.getVideoCodec(b1) == IVHost.CODEC_VIDEO_H264 && b2 != 1)
				{
					if (b2 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(inBuf, 5, inBufLen - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(inBuf, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					
					int timeScale = videoTrack.getTimescale();

					long timestamp = (timecode + FLVUtils.getVideoTimecodeOffset(inBuf)) * timeScale / 1000;
					
					lastTimecode = timestamp;

					int packetCount = 0;
					int packetsSize = 0;
					int maxNALUSize = 0;
					
					int NALLen = 4;
					if (h264CodecConfigInfo != null)
						NALLen = h264CodecConfigInfo.nalUnitLen;
					
					int pos = 5;
					while (pos + NALLen <= inBufLen)
					{
						int pos_delta = 0;
						int NALUSize = BufferUtils.byteArrayToInt(inBuf, pos, NALLen);
						pos_delta += NALLen;
						
						if (NALUSize <= 0 || pos + pos_delta + NALUSize > inBufLen)
							break;
						
						packetCount++;
						// Counts each unit's 2-byte STAP-A size field. The single type byte is
						// added after the loop, so units of 200 and 300 give 2 + 200 + 2 + 300 + 1
						// = 505.
						packetsSize += 2 + NALUSize;
						// Only whether this is non-zero matters: it flags that at least one unit
						// needs fragmenting.
						if (NALUSize > maxPacketSize)
							maxNALUSize = NALUSize; 
						
						pos += pos_delta;
						pos += NALUSize;

						if (pos >= inBufLen)
							break;
					}
					
					packetsSize += 1;
					
					if (maxNALUSize > 0 || packetCount <= 1 || packetsSize > maxPacketSize) 
					{
						pos = 5;
						while (pos + NALLen <= inBufLen)
						{
							int pos_delta = 0;
							int NALUSize = BufferUtils.byteArrayToInt(inBuf,pos, NALLen);
							pos_delta += NALLen;

							if (NALUSize <= 0 || pos + pos_delta + NALUSize > inBufLen)
								break;

							if (NALUSize > maxPacketSize)
							{
								int NALCurSize = 1;
								byte NALByte1 = inBuf[pos + pos_delta];
								int fragementId = 0;
								do
								{
									int fragementLen = maxPacketSize - 2;
									if (NALCurSize + fragementLen > NALUSize)
										fragementLen = NALUSize - NALCurSize;

									int packetSize = 14 + fragementLen;
									byte outBuf[] = new byte[packetSize];
									addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, packetSize, timestamp));

									// Store FU indicator
									outBuf[12] = (byte)(NALByte1 & 0xE0 | 28);
									
									// Store FU header with start/end flags
									outBuf[13] = (byte)((fragementId == 0 ? 0x80 : 0) | ((NALCurSize + fragementLen >= NALUSize) ? 0x40 : 0) | (NALByte1 & 0x1F));

									System.arraycopy(inBuf, pos + pos_delta + NALCurSize, outBuf, 14, fragementLen);
									fragementId++;
									NALCurSize += fragementLen;
								}
								while (NALCurSize < NALUSize);

							}
							else
							{
								// Single NAL unit packet: the whole unit, including its header
								// byte, follows the 12-byte gap.
								int packetSize = 12 + NALUSize;
								byte[] outBuf = new byte[packetSize];
								addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, packetSize, timestamp));

								System.arraycopy(inBuf, pos + pos_delta, outBuf, 12, NALUSize);
							}

							pos += pos_delta;
							pos += NALUSize;

							if (pos >= inBufLen)
								break;
						}

					}
					else
					{
						// packetsSize already includes the type byte and all size fields, so only
						// the 12-byte gap is added.
						int packetSize = 12 + packetsSize;
						byte[] outBuf = new byte[packetSize];
						addPendingBlock(new RTPPacketizerBase.PendingBlock(outBuf, packetSize, timestamp));

						int outBufPos = 0;
						// Stap-A nal unit
						outBuf[12+outBufPos] = 24; outBufPos++;

						pos = 5;
						// Uses the same stop conditions as the sizing pass, so it writes exactly
						// the units that were counted and fills the buffer exactly.
						while (pos + NALLen <= inBufLen)
						{
							int pos_delta = 0;
							int NALUSize = BufferUtils.byteArrayToInt(inBuf, pos, NALLen);
							pos_delta += NALLen;

							if (NALUSize <= 0 || pos + pos_delta + NALUSize > inBufLen)
								break;

							BufferUtils.intToByteArray(NALUSize, outBuf, 12 + outBufPos, 2); outBufPos += 2;
				
							System.arraycopy(inBuf, pos + pos_delta, outBuf, 12 + outBufPos, NALUSize);
							outBufPos += NALUSize;
							
							pos += pos_delta;
							pos += NALUSize;

							if (pos >= inBufLen)
								break;
						}
					}
					
					bytesWrittenToSocket += writePendingBlocks(outputStream, videoTrack, this.sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.valueOf("",-35+33) + e.toString());
			e.printStackTrace();
		}

		return bytesWrittenToSocket;
	}

}
