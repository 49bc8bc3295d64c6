/*
 * Turns incoming RTP packets carrying MPEG-4 AAC audio into timed audio packets written to an
 * RTPTrack, and passes RTCP packets to the shared RTCP handler. For each RTP packet,
 * handleRTPPacket checks the SSRC, strips padding and header extensions, and loads the 32-bit RTP
 * timestamp into a rollover counter. Once the track info gives the AU header layout, it walks the
 * AU headers section bit by bit, steps the timecode for each access unit and copies each unit into
 * a pending RTPPacket. Packets are written only after the RTCP handler reports time sync ready.
 * startup registers this object as the timecode provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Stays true until the first packet is written after sync; the track's codec config is then
	 * sent once, just ahead of the audio.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Fed every accepted packet before its payload is parsed.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Gathers AU fragments until written; it is reset to null after a write and also when sync is
	 * not ready, so an unsynced packet's fragments are dropped.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Set once the track info yields a nonzero size or index length; until then each packet only
	 * records lastTimecode and is discarded.
	 */
	private boolean configParsed = false;
	private int auHeaderBits = 0;
	/**
	 * Derived from auHeaderBits rounded up to whole bytes plus 2, e.g. 16 bits gives 2 + 0 + 2 =
	 * 4; it stays 0 when auHeaderBits is 0 and is added to every AU data offset.
	 */
	private int auHeaderBytes = 0;
	private int constantAuSize = 0;
	private int constantDuration = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	/**
	 * Bit width of each AU size field; when 0, constantAuSize supplies every AU's size instead.
	 */
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaFieldLength = 0;
	private int dtsDeltaFieldLength = 0;
	private int randomAccessLength = 0;
	private int auxiliaryLength = 0;

	/**
	 * -1 means no timestamp has been recorded yet, which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;
	/**
	 * Takes the raw RTP timestamp through set and derived per-AU values through setAbs; its
	 * current value stamps each pending packet.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	private boolean adjustTimecode = false;

    public RTPDePacketizerMPEG4AAC() {
    	
	}
    
	@Override
	public void init(RTPContext context, RTPDePacketizerItem parentItem)
    {
		super.init(context, parentItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 76 - 30));

		// The current value, false, serves as the default for this boolean property.
		adjustTimecode = properties.getPropertyBoolean(FileChunk.getChars(126 - 116, ""), adjustTimecode);
    }
    
	public boolean canHandle(RTPTrack track)
    {
    	// Accepts any audio track; the codec is not checked here.
    	return track.isAudio();
    }

    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packet, int packetOffset, int packetSize) 
    {
		if (debugLog)
		{
			int dumpLen = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 939 / 234) + track.getTrackId() + "" + packetSize + FileChunk.getChars(17 + 46, "") + DebugUtils.formatBytesShort(packet, packetOffset, dumpLen) + "");
		}

		// RTCP packets that fail the SSRC check never reach the handler.
		if (!checkRTCPSSRC(socketAddress, track, packet, packetOffset, packetSize))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, packet, packetOffset, packetSize);
    }

    /**
     * Returns defaultValue when the entry is missing or not a valid integer, so every layout field
     * below falls back to 0 and its part of the AU header is skipped.
     */
    private final int getTrackInfoInt(RTPTrack track, String propName, int defaultValue)
    {
		int rval = defaultValue;
    	
		String propValue = track.getTrackInfo(propName);
		if (propValue != null)
		{
			try
			{
				rval = Integer.parseInt(propValue);
			}
			catch (Exception e)
			{
				rval = defaultValue;
			}
		}

		return rval;
    }

    @Override
    public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packet, int packetOffset, int packetSize)
    {
    	if (debugLog)
    	{
    		int dumpLen = Math.min(packetSize, 16);
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1074 / 162, "") + track.getTrackId() + "" + packetSize + Base64.valueOf("", 53 * 45) + DebugUtils.formatBytesShort(packet, packetOffset, dumpLen) + "");
    	}
    	
    	// The receiver report handler sees every packet, including those the SSRC check then
    	// rejects.
    	receiverReportHandler.handleRTPPacket(socketAddress,track,packet,packetOffset,packetSize);

		if (!checkRTPSSRC(socketAddress, track, packet, packetOffset, packetSize))
			return;

		// Padding is removed first so that packetSize, used for all later bounds checks, excludes
		// the trailing pad bytes.
		packetSize = removeRTPPadding(packet, packetOffset, packetSize);

		sequence.handleRTPPacket(track, packet, packetOffset, packetSize);

		// Bytes 4 to 7 of the fixed RTP header hold the timestamp.
		long timecodeValue = BufferUtils.byteArrayToLong(packet, packetOffset + 4, 4);
		timecode.set(timecodeValue);

		setAudioCodecId(track, IVHost.CODEC_AUDIO_AAC);

		try
    	{
    		// check the marker bit (only logged here)
			boolean marker = (packet[packetOffset+1]>>7 & 0x01) == 1;

    		// payload starts at byte [12]
    		int offset = skipRTPExtensions(packet, packetOffset, packetSize, 12);

    		if (!configParsed)
    		{
	    		// These lookups repeat on every packet until configParsed becomes true.
	    		auHeaderBits = getTrackInfoInt(track, Base64.valueOf("", 86 - 13), 0);

	    		constantAuSize = getTrackInfoInt(track, FileChunk.getChars(110 / 36, ""), 0);

	    		constantDuration = getTrackInfoInt(track, Base64.valueOf("", -34 - -15), 0);

	    		ctsDeltaLength = getTrackInfoInt(track, FileChunk.getChars(-10 - 19, ""), 0);

	    		dtsDeltaLength = getTrackInfoInt(track, FileChunk.getChars(57 * 7, ""), 0);

	    		sizeLength = getTrackInfoInt(track, Base64.valueOf("", 59 * 39), 0);

	    		indexLength = getTrackInfoInt(track, FileChunk.getChars(564 / 165, ""), 0);

	    		indexDeltaLength = getTrackInfoInt(track, Base64.valueOf("", 44 - 23), 0);

	    		ctsDeltaFieldLength = getTrackInfoInt(track, Base64.valueOf("", 61 * 47), 0);

	    		dtsDeltaFieldLength = getTrackInfoInt(track, FileChunk.getChars(-24 - 1, ""), 0);

	    		randomAccessLength = getTrackInfoInt(track, FileChunk.getChars(45 - -30, ""), 0);

	    		auxiliaryLength = getTrackInfoInt(track, Base64.valueOf("", 29 - 17), 0);

	    		if (auHeaderBits > 0)
	    		{
	    			auHeaderBytes = (auHeaderBits / 8) + ((auHeaderBits % 8) > 0 ? 1 : 0) + 2;
	    		}
	    		
	    		// The layout counts as usable only when headers carry size or index bits, e.g.
	    		// sizeLength 13 plus indexLength 3 gives 16.
	    		int auBits = sizeLength + indexLength;
	    		if (auBits > 0)
	    		{
	    			configParsed = true;
	    		}

	    		if (configParsed)
	    		{
	    			if (debugLog)
	    			{
	    	    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(17 * 31, "") + auHeaderBits);
	    	    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(11 - 52, "") + constantAuSize);
	    	    		WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 951 / 152) + constantDuration);
	    	    		WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 1251 / 237) + ctsDeltaLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(47 * 45, "") + dtsDeltaLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(46 - 56, "") + sizeLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(100 + 23, "") + sizeLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 25 * 43) + indexDeltaLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", -35 - 61) + ctsDeltaFieldLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 120 - 85) + dtsDeltaFieldLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(326 / 82, "") + randomAccessLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1141 / 252, "") + auxiliaryLength);
	    	    		WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 21 - 35) + auHeaderBits);
	    			}
	    		}
    		}

    		if (!configParsed)
    		{
    			// The timestamp is still recorded so getAdjTimecode can answer before any audio is
    			// written.
    			lastTimecode = timecode.get();
    			return;
    		}

	    	int auHeaderOfs = offset;

	    	// first 16 bits are the auHeadersLength
    		int auHeadersDataLength = (((int)packet[packetOffset+auHeaderOfs] & 0xFF)<<8);
    		auHeaderOfs++;
    		auHeadersDataLength |= ((int)packet[packetOffset+auHeaderOfs] & 0xFF);
    		auHeaderOfs++;

    		// length in bytes of the AU headers section, including the 2 length bytes
    		int auHeadersDataBytes = (auHeadersDataLength / 8) + ((auHeadersDataLength % 8) > 0 ? 1 : 0) + 2;

    		BitReader auHeaderReader = null;
    		// The headers are copied only if the whole section fits in the payload; otherwise the
    		// reader stays null, the loop is skipped and the packet yields no audio.
    		if (auHeadersDataBytes <= packetSize - offset)
    		{
    			byte[] auHeaders = new byte[auHeadersDataBytes - 2];
    			System.arraycopy(packet, packetOffset + offset + 2, auHeaders, 0, auHeaders.length);
    			auHeaderReader = new BitReader(auHeaders);
    		}

    		int timescale = track.getTimescale();

    		boolean isFirst = true;

    		int idxValue = 0;
    		int numHeaders = 0;
    		int totalAuSize = 0;

    		long startTimecode = timecode.get();

    		// Each pass reads one AU header in fixed order: size, index or index delta, CTS flag
    		// and delta, DTS flag and delta, random access bit and auxiliary field; any shortfall
    		// of bits ends the loop.
    		while (auHeaderReader != null)
    		{
    			// The first header is always tried; later ones stop once the bits consumed reach
    			// the declared section length.
    			if (numHeaders != 0 && auHeaderReader.count() >= auHeadersDataLength)
    				break;
    			
    			int auSize = 0;
    			int size = 0;

    			if (sizeLength > 0)
    			{
    				if (auHeaderReader.remaining() < sizeLength)
    					break;
    				
    				size = auHeaderReader.getInt(sizeLength);

    				auSize = size;
    			}
    			else if (constantAuSize > 0)
    			{
    				auSize = constantAuSize;
    			}

    			// The first AU carries a full index; each later AU adds its delta to the running
    			// idxValue.
    			if (isFirst && indexLength > 0)
    			{
    				if (auHeaderReader.remaining() < indexLength)
    					break;
    				
    				size = auHeaderReader.getInt(indexLength);
    				idxValue = size;
    			}
    			else if (!isFirst && indexDeltaLength > 0)
    			{
    				if (auHeaderReader.remaining() < indexDeltaLength)
    					break;
    				
    				size = auHeaderReader.getInt(indexDeltaLength);
    				idxValue += size;
    			}

    			int cts = 0;
    			int ctsFlag = 0;
    			if (ctsDeltaFieldLength > 0)
    			{
    				if (auHeaderReader.remaining() < 1)
    					break;
    				
    				ctsFlag = auHeaderReader.getBit();
    				if (ctsFlag > 0)
    				{
    					if (auHeaderReader.remaining() < ctsDeltaFieldLength)
    						break;
    					cts = auHeaderReader.getIntSigned(ctsDeltaFieldLength);
    				}
    			}
    			
    			int dts = 0;
    			int dtsFlag = 0;
    			if (dtsDeltaFieldLength > 0)
    			{
    				if (auHeaderReader.remaining() < 1)
    					break;
    				
    				dtsFlag = auHeaderReader.getBit();
    				if (dtsFlag > 0)
    				{
    					if (auHeaderReader.remaining() < dtsDeltaFieldLength)
    						break;
    					dts = auHeaderReader.getIntSigned(dtsDeltaFieldLength);
    				}
    			}

    			int randomAccess = 0;
    			if (randomAccessLength > 0)
    			{
    				if (auHeaderReader.remaining() < 1)
    					break;
    				
    				randomAccess = auHeaderReader.getBit();
    			}

    			int auxiliaryField = 0;
    			if (auxiliaryLength > 0)
    			{
    				if (auHeaderReader.remaining() < auxiliaryLength)
    					break;
    				
    				auxiliaryField = auHeaderReader.getInt(auxiliaryLength);
    			}

    			// The first AU keeps the packet's RTP timestamp; later AUs advance by
    			// constantDuration or the track's samples per frame (e.g. 1024 gives +1024), or
    			// with a CTS flag are placed at the packet start plus cts.
    			if (!isFirst)
    			{
    				long tc = timecode.get();
    				// timecode increment
    				if (ctsFlag == 0)
					{
    					long inc = (constantDuration > 0 ? constantDuration : track.getSamplesPerFrame());
    					tc += inc;
					}
    				else
    				{
    					tc = startTimecode + cts;
    				}
    				
        			timecode.setAbs(tc);
    			}

    			// A DTS delta shifts the current timecode for any AU, the first included.
    			if (dtsFlag > 0)
    			{
    				long tc = timecode.get() + dts;
    				timecode.setAbs(tc);
    			}

    			if (debugLog)
    				WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 925 / 187)+marker+FileChunk.getChars(27 * 63, "") + timecode.get() + Base64.valueOf("", 42 + 35)+auSize + Base64.valueOf("", 17 * 57)+idxValue + Base64.valueOf("", 81 + 78)+cts + Base64.valueOf("", 23 + 108)+dts + Base64.valueOf("", 41 * 25)+randomAccess+Base64.valueOf("", 101 - 59)+auxiliaryField);

    			if (auSize > 0)
    			{
	    			// AU payloads follow the header section back to back, e.g. payload offset 12,
	    			// a 4-byte section, auHeaderBytes 0 and a first AU of 200 bytes put the second
	    			// AU at 216.
	    			int auOfs = offset + auHeadersDataBytes + auHeaderBytes + totalAuSize;
	    			// An AU that does not fit in the packet is skipped, but its size still counts
	    			// toward later offsets.
	    			if (packetSize - auOfs >= auSize)
	    			{
						if (pendingPacket == null)
						{
							pendingPacket = new RTPPacket();
					    	pendingPacket.setType(IVHost.CONTENTTYPE_AUDIO);
					    	pendingPacket.setCodec(IVHost.CODEC_AUDIO_AAC);
					    	pendingPacket.setFrameType(15);
					    	// The pending packet takes the timecode of the first AU added to it.
					    	pendingPacket.setTimecode(timecode.get());
						}
						
						IPacketFragment fragment = new PacketFragment(packet, packetOffset + auOfs, auSize);
						pendingPacket.addFragment(fragment);


						IPacketFragment firstFragment = pendingPacket.getFragments().get(0);
						// At least 7 bytes are needed before the frame header can be decoded.
						if (firstFragment != null && firstFragment.getLen() >= 7)
						{
							AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
							if (aacFrame != null)
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(15 * 3, "") + pendingPacket.getSize() + FileChunk.getChars(62 - 19, "") + aacFrame.toString());

								// strip the ADTS header when the frame is complete
								if (aacFrame.getSize() == pendingPacket.getSize())
								{
									// A 2-byte codec config is built from the frame header only if
									// the track does not already have one.
									if (track.getCodecConfig() == null)
									{
										byte[] aacConfigBytes = new byte[2];
										AACUtils.encodeAACCodecConfig(aacFrame, aacConfigBytes, 0);
										track.setCodecConfig(aacConfigBytes);
									}

									// The fragment start, its length and the packet size all shift
									// by 7 so the written packet holds only the payload after that
									// header.
									firstFragment.setOffset(firstFragment.getOffset() + 7);
									firstFragment.setLen(firstFragment.getLen() - 7);
									pendingPacket.setSize(pendingPacket.getSize() - 7);
								}
							}
						}

						// The sync check uses the pending packet's timecode, set when its first
						// fragment arrived.
						boolean readyForSync = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
						if (!readyForSync)
						{
							pendingPacket = null;
							if (!readyForSync)
								checkRTCPMissingWarning();
						}
						else
						{
							// The current timecode is converted to synced time using the track
							// timescale.
							long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);

							if (codecConfigPending)
							{
								byte[] aacConfigBytes = track.getCodecConfig();
								if (aacConfigBytes != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(66 + 12, "") + DebugUtils.formatBytesShort(aacConfigBytes));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacConfigBytes, 0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 22 - 13) + aacFrame.toString());
									}
									
									// The config is written at the same adjusted timecode as the
									// first audio packet, just before it.
									RTPUtils.writeCodecConfig(track, adjTimecode, aacConfigBytes);
								}
								
								// Cleared even when the track has no codec config, so no config is
								// sent later.
								codecConfigPending = false;
							}

							if (debugLog)
								pendingPacket.setDebugLog(true);

							pendingPacket.write(track, adjTimecode);
							pendingPacket = null;
						}
	    			}
    			}

    			// Counted even for skipped AUs so that later AU offsets stay aligned.
    			totalAuSize += auSize;
    			numHeaders++;
    			isFirst = false;
    		}

    		// Holds the timecode of the last AU header processed, which getAdjTimecode reports.
    		lastTimecode = timecode.get();
    	}
    	catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.valueOf("", 52 - -31) + e.toString());
    		e.printStackTrace();
		}
    }

    public void startup(RTPTrack track)
    {
    	// startup must run before the RTCP events rely on getAdjTimecode, since it links this
    	// object to the event handler.
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);
    	setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }

    public void shutdown(RTPTrack track)
    {
    }

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp has been recorded and the RTCP handler is ready to convert
		// it.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			int timescale = track.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		
		return -1;
	}
}
