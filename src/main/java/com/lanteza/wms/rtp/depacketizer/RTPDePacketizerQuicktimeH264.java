/*
 * Reassembles H.264 video frames from RTP packets that carry a four-byte payload header, and pulls
 * the codec configuration out of a sample description embedded in those headers. handleRTPPacket
 * strips the header and gathers description blocks across consecutive packets. When a block is
 * complete, it hands the block to parsePayloadDescription, which stores the configuration through
 * setCodecConfig. Payload bytes are appended as fragments to currentPacket until a marker-bit
 * packet completes the frame. A sequence gap either flushes the partial frame or sends the
 * depacketizer back to waiting for a frame end. startup registers this object with the RTCP
 * handler as the timecode provider behind getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Description bytes gathered from one or more packets; null while no description is being
	 * collected.
	 */
	private byte[] pendingConfigData = null;
	/**
	 * Sequence number of the last packet that added to pendingConfigData, so only the directly
	 * following packet may append; -1 when idle.
	 */
	private long pendingStartSequence = -1;
	private Object codecConfigLock = new Object();
	
	/**
	 * Timestamp of the latest accepted packet, -1 until the first frame end; also the base that
	 * getAdjTimecode converts.
	 */
	private long startTimecode = -1;
	private long lastSequenceNumber = -1;
	/**
	 * While true, packets are discarded until one with the marker bit ends a frame, so assembly
	 * starts on a frame boundary.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp into a continuous long across wraparound.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Latches true once a configuration is known; nothing here resets it.
	 */
	private boolean codecConfigFound = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1708 / 249, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts only video tracks whose lowercased sample type begins with the expected prefix;
		// a null sample type is rejected.
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(819 / 247, "")))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(5 * 43, "") + rtpTrack.getTrackId() + "" + len + Base64.valueOf("", -8 - -11) + DebugUtils.formatBytesShort(data, offset, Math.min(len, 16)) + "");

		// RTCP packets from an unexpected SSRC are ignored before they reach the shared RTCP
		// handler.
		if (!checkRTCPSSRC(sockAddr, rtpTrack, data, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, rtpTrack, data, offset, len);
	}


	public void setCodecConfig(RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		synchronized (codecConfigLock)
		{
			// Copies the slice so the track does not keep a reference into the packet buffer, then
			// marks the configuration as found.
			byte[] config = new byte[len];
			System.arraycopy(data, offset, config, 0, len);

			rtpTrack.setCodecConfig(config);
			codecConfigFound = true;
		}
	}	


	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// The track is asked only until a config is found; after that the cached true is returned.
		if (codecConfigFound == false)
			codecConfigFound = rtpTrack.isCodecConfig();
		
		return codecConfigFound;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	public static String logTimeContext(RTPTrack track)
	{
		// Builds a log prefix from the stream name (a fixed placeholder when track is null) and
		// the current time in the system default time zone and locale.
		String timeContext = "", timeStr = "";
		Date date = new Date();
		FastDateFormat dateFormatter = FastDateFormat.getInstance(Base64.valueOf("", 40 + 27), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timeStr = dateFormatter.format(date);

		String streamContext = track==null?FileChunk.getChars(-10 - -19, ""):track.getStream().getStreamName();
	
		timeContext = streamContext + Base64.valueOf("", -13 - -42) + timeStr + FileChunk.getChars(7 * 49, "");
		return timeContext;
	}

	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] data)
	{
		String type = "";
		if (data.length >= 4)
			type = BufferUtils.byteArrayToString(data, 0, 4);

		// The block must start with the expected four-byte type; data shorter than 4 bytes leaves
		// type empty and returns.
		if (!type.equals(FileChunk.getChars(-18 - -46, "")))
			return;

		// Entries start at byte 8, each with a 2-byte length n1 and a 2-byte tag; the next entry
		// begins n1 + 4 bytes later.
		int n1, n2, j = 8;
		while (j < data.length)
		{
			n1 = BufferUtils.byteArrayToInt(data, j, 2);
			type = BufferUtils.byteArrayToString(data, j + 2, 2);
			try
			{
				if (type.equals(Base64.valueOf("", -10 - -46)))
				{
					int entryPos = j + 4;
					// n2 marks the end of the sample entry, taken from its 4-byte size field, and
					// bounds the child-box walk below.
					n2 = entryPos + BufferUtils.byteArrayToInt(data, entryPos, 4);
					if (BufferUtils.byteArrayToString(data, entryPos + 4, 4).equals(FileChunk.getChars(37 * 25, "")))
					{
						int entryStart = entryPos + 8;
						// skip the fixed-size fields of the sample entry
						int skip = 8;
						skip += 4;
						skip += 4;
						skip += 4;
						skip += 4;
						skip += 2;
						skip += 2;
						skip += 4;
						skip += 4;
						skip += 4;
						skip += 2;
						int namelen = BufferUtils.byteArrayToInt(data, entryStart + skip, 1);
						BufferUtils.byteArrayToString(data, entryStart + skip + 1, namelen);
						// Skips the length byte, the name and 30 more bytes to reach the first
						// child box; a name length of 5 puts the box at entryStart + 42 + 6 + 30 =
						// entryStart + 78.
						skip += namelen + 1;
						skip += 30;
						int boxPos = entryStart + skip;
						do
						{
							int len = BufferUtils.byteArrayToInt(data, boxPos, 4);
							// A size under 8 cannot hold the box's own header, so the walk stops
							// instead of looping in place.
							if (len < 8)
								break;
							String name = BufferUtils.byteArrayToString(data, boxPos + 4, 4);
							// Only a matching box that lies entirely inside data is stored; its
							// body, without the 8-byte header, becomes the codec config.
							if (name.equals(Base64.valueOf("", 56 - 29)) && boxPos + len <= data.length)
							{
								setCodecConfig(rtpTrack, data, boxPos + 8, len - 8);
							}
							boxPos += len;
						}
						while (boxPos < n2);
					}
				}
			}
			catch (Exception e)
			{
				// A malformed entry is logged and the loop moves on to the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(636 / 108, "") + e.toString());
				e.printStackTrace();
			}

			j += n1 + 4;

			// Stops unless more than 4 bytes remain from j.
			if (j + 4 >= data.length)
				break;
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(417 / 132, "") + rtpTrack.getTrackId() + "" + len + Base64.valueOf("", 20 + 38) + DebugUtils.formatBytesShort(data, offset, Math.min(len, 16)) + "");

		receiverReportHandler.handleRTPPacket(sockAddr, rtpTrack, data, offset, len);

		if (!checkRTPSSRC(sockAddr, rtpTrack, data, offset, len))
			return;

		// Padding is removed before sequence tracking, so len covers only the header and the
		// payload.
		len = removeRTPPadding(data, offset, len);
		rtpSequence.handleRTPPacket(rtpTrack, data, offset, len);

		// RTP header bytes 4 to 7 hold the 32-bit timestamp.
		long genericTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(genericTimecode);

		int headerLen;
		
		setVideoCodecId(rtpTrack,IVHost.CODEC_VIDEO_H264);
		
		try
		{
			// The marker bit is the top bit of the second RTP header byte and flags the last
			// packet of a frame.
			boolean markerBit = ((data[offset + 1] >> 7) & 0x01) == 1;
			int readOffset = skipRTPExtensions(data, offset, len, 12);

			headerLen = 4;

			// Flags from the first payload header byte: aBit picks the frame type of a new frame,
			// iBit says a description block follows, rBit1 says a further block follows.
			int type = (data[offset + readOffset + 0] >> 2) & 0x03;
			boolean aBit = ((data[offset + readOffset + 0] >> 1) & 0x01) == 1;
			boolean iBit = ((data[offset + readOffset + 0] >> 0) & 0x01) == 1;
			boolean rBit1 = ((data[offset + readOffset + 1] >> 7) & 0x01) == 1;
			boolean rBit2 = ((data[offset + readOffset + 2] >> 7) & 0x01) == 1;

			int nalUnitLen = 0;
			int headerLen1 = 0;
			int headerLen2 = 0;

			if (iBit)
			{
				boolean s = ((data[offset + readOffset + headerLen + 0] >> 7) & 0x01) == 1;
				boolean e = ((data[offset + readOffset + headerLen + 0] >> 6) & 0x01) == 1;
				boolean a = ((data[offset + readOffset + headerLen + 0] >> 5) & 0x01) == 1;
				boolean t = ((data[offset + readOffset + headerLen + 0] >> 4) & 0x01) == 1;
				
				// The block length comes from bytes 2 and 3 and is rounded up to a multiple of 4:
				// 13 becomes 16, while 12 stays 12 because 4 - 0 equals 4.
				int thisLen = ((data[offset + readOffset + headerLen + 2] & 0xFF) << 8) + (data[offset + readOffset + headerLen + 3] & 0xFF);
				headerLen1 = thisLen;
				if ((4 - (thisLen % 4)) != 4)
					headerLen1 += (4 - (thisLen % 4));
				
				//header description

				if (!isCodecConfig(rtpTrack) && headerLen1 >= 4 && readOffset + headerLen + headerLen1 <= len)
				{
					// Gathering runs only while no config is known and the padded block is at
					// least 4 bytes and inside the packet; the block's own first 4 bytes are not
					// copied.
					if (a)
					{
						//start new frame info
						pendingConfigData = new byte[headerLen1 - 4];
						System.arraycopy(data, offset + readOffset + headerLen + 4, pendingConfigData, 0, pendingConfigData.length);
						
						pendingStartSequence = rtpSequence.longValue();
					}
					else if (pendingConfigData != null && pendingStartSequence != -1)
					{
						// Appending needs the immediately next sequence number; after a gap the
						// partial description is left as it is.
						if ((rtpSequence.longValue() == (pendingStartSequence+1)))
						{
							//append frame info
							byte[] newBuffer = new byte[pendingConfigData.length + (headerLen1 - 4)];
							System.arraycopy(pendingConfigData, 0, newBuffer, 0, pendingConfigData.length);
							System.arraycopy(data, offset + readOffset + headerLen + 4, newBuffer, pendingConfigData.length, headerLen1 - 4);
							pendingConfigData = newBuffer;
							
							pendingStartSequence = rtpSequence.longValue();
						}
					}

					// The t flag ends the description: the gathered bytes are parsed and the state
					// is cleared, even if a gap left them incomplete.
					if (t)
					{
						//end
						if (pendingConfigData != null)
						{
							parsePayloadDescription(rtpTrack, pendingConfigData);
							pendingConfigData = null;
						}
						pendingStartSequence = -1;
					}
				}
				
				// The padded block is skipped whether or not it was collected.
				readOffset += headerLen1;
			}

			if (rBit1)
			{
				// A second block with the same length layout is skipped without being read.
				int thisLen = ((data[offset + readOffset + headerLen + 2] & 0x00ff) << 8) + (data[offset + readOffset + headerLen + 3] & 0x00ff);
				headerLen1 = thisLen;
				if ((4 - (thisLen % 4)) != 4)
					headerLen1 += (4 - (thisLen % 4));
				
				readOffset += headerLen1;
			}
			
			// Packets before the first frame end are counted and dropped; the marker-bit packet
			// records the timestamp and sequence that the gap checks compare against.
			if (waitForFirstEnd)
			{
				if (markerBit)
				{
					startTimecode = timestampRollover.get();
					lastSequenceNumber = rtpSequence.longValue();
					waitForFirstEnd = false;
				}
				
				frameCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(11 * 15, "") + frameCount);
				
				return;
			}

			long sequenceNumber = rtpSequence.longValue();
			if (lastSequenceNumber != -1 && ((lastSequenceNumber + 1) != sequenceNumber))
			{
				boolean flush = false;
				
				// Duplicates and late arrivals are dropped without touching the partial frame.
				if ((sequenceNumber <= lastSequenceNumber))
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.valueOf("", 33 * 27) + sequenceNumber + Base64.valueOf("", 7 * 29) + lastSequenceNumber);
					
					return;
				}	

				// Exactly one packet is lost. startTimecode still holds the previous packet's
				// timestamp, so an equal timestamp means the loss fell inside the current frame
				// and the depacketizer goes back to waiting; the partial frame is flushed in both
				// cases.
				if (lastSequenceNumber + 2 == sequenceNumber)
				{
					flush = true;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(55 * 19, "") + sequenceNumber + FileChunk.getChars(15 * 47, "") + lastSequenceNumber);
					
					if (startTimecode == -1 || (currentPacket == null || startTimecode == timestampRollover.get()))
					{
						waitForFirstEnd = true;
						frameCount = 0;
					}
				}
				else
				{
					// A larger gap always flushes and waits for the next frame end.
					waitForFirstEnd = true;
					frameCount = 0;
					flush = true;

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.valueOf("", 966 / 152) + sequenceNumber + FileChunk.getChars(-41 - 14, "") + lastSequenceNumber);
				}
				
				if (flush)
				{
					if (currentPacket != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(45 * 41, ""));
						
						// A flushed partial frame is sent with true as the third argument, unlike
						// the false used for a frame closed by its marker.
						sendPacket(rtpTrack, currentPacket, true);
					}
					
					
					currentPacket = null;
				}
				
				// The packet that revealed the gap is discarded, and the reference values are
				// reset by the next marker packet.
				if (waitForFirstEnd)
				{
					currentPacket = null;
					return;
				}
				
			}

			// Updated for every accepted packet, so getAdjTimecode follows the newest timestamp.
			startTimecode = timestampRollover.get();
			lastSequenceNumber = rtpSequence.longValue();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 742 / 123) + (len - (readOffset + headerLen)) + Base64.valueOf("", 44 + 24) + timestampRollover + FileChunk.getChars(375 / 65, "") + markerBit + FileChunk.getChars(774 / 154, "") + rtpSequence.longValue());

			if (readOffset + headerLen < len)
			{
				if (currentPacket == null)
				{
					// A new frame takes its timecode and frame type from its first payload packet:
					// aBit gives 1, otherwise 2.
					currentPacket = new RTPPacket();
					currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
					currentPacket.setCodec(IVHost.CODEC_VIDEO_H264);
					currentPacket.setFrameType(aBit ? 1 : 2);
					currentPacket.setTimecode(timestampRollover.get());
				}

				// The fragment covers the payload after the payload header and any skipped blocks;
				// packets with no payload add nothing.
				PacketFragment fragment = new PacketFragment(data, offset + readOffset + headerLen, len - (readOffset + headerLen));
				currentPacket.addFragment(fragment);
			}

			if (markerBit)
			{
				if (currentPacket != null)
				{
					// The marker bit closes the frame, and the next payload starts a fresh packet.
					sendPacket(rtpTrack, currentPacket, false);
					currentPacket = null;
				}
			}
		}
		catch (Exception e)
		{
			// Any parse error, such as an index past the packet end, is logged and the packet is
			// dropped, while state already updated stays.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.valueOf("", 348 / 108) + e.toString());
			e.printStackTrace();
		}
	}


	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Whether to discard packets until the first frame end comes from the track.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp has been accepted and RTCP time sync is ready for it, then
		// converts it with the track's timescale.
		if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(track, startTimecode))
			return rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());

		return -1;
	}
}
