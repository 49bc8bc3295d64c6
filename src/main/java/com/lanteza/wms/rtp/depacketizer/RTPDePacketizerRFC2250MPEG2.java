/*
 * Rebuilds MPEG video pictures from RTP packets, treating every packet that shares an RTP
 * timestamp as part of one picture. Each handleRTPPacket call first checks whether the timestamp
 * changed; if so, the buffered picture is finished. Codec configuration is extracted from it until
 * found and sent to the track once, then the picture is reformatted by MPEG2Utils.formatPacket and
 * written. The call then steps over the four-byte video-specific header and any optional extension
 * headers and appends the rest to the new buffer, marking its picture type. The first timestamp
 * group is discarded, and payload enters the buffer only once RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long timecode = -1;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Set until the first timestamp change; the group collected while it is set is discarded
	 * rather than written.
	 */
	private boolean waitingForStart = true;

	/**
	 * Configuration bytes found in an earlier picture; once set, extraction is no longer
	 * attempted.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared after the configuration has been sent, so it reaches the track a single time.
	 */
	private boolean sendCodecConfig = true;
	private String dumpFilePath = Base64.valueOf("", 5 * 17);
	private boolean dumpToFile = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(
				Base64.valueOf("", 110 + 2)
			);
		}
		if(this.dumpToFile){
			try {
				File outFile = new File(this.dumpFilePath);
				if(outFile.exists())
					outFile.delete();
			}catch(Exception e){}
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isVideo())
			return false;
		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(679 / 112, "")))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
				FileChunk.getChars(1117 / 235, "") + rtpTrack.getTrackId() + "" + len
						+ FileChunk.getChars(21 * 29, "") + DebugUtils.formatBytesShort(buf, offset, logLen) + ""
			);
		}

		if (!checkRTCPSSRC(remoteAddr, rtpTrack, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, buf, offset, len);
	}

	/**
	 * Creates the picture buffer lazily with frame type 2; handleRTPPacket overwrites that type
	 * from each packet's picture-type field.
	 */
	private final RTPPacket getPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(IVHost.CODEC_VIDEO_MPEG2);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(
				FileChunk.getChars(-64 - -43, "") + rtpTrack.getTrackId() + "" + len
						+ Base64.valueOf("", 865 / 175) + DebugUtils.formatBytesShort(buf, offset, logLen) + ""
			);
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, buf, offset, len);

		if (!checkRTPSSRC(remoteAddr, rtpTrack, buf, offset, len))
			return;

		len = removeRTPPadding(buf, offset, len);

		sequence.handleRTPPacket(rtpTrack, buf, offset, len);

		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timestamp.set(rtpTimecode);
		timecode = timestamp.get();
		int rtpTrackTimescale = rtpTrack.getTimescale();
		setVideoCodecId(rtpTrack, IVHost.CODEC_VIDEO_MPEG2);

		long tc = timestamp.get();
		// A timestamp different from the buffered picture's marks the end of that picture, since
		// this packet already belongs to the next one.
		if (currentPacket != null && currentPacket.getTimecode() != tc)
		{
			if (!waitingForStart)
			{
				// The finished picture's own timecode is converted, not this packet's.
				long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), rtpTrackTimescale);

				if (codecConfig == null)
				{
					// Extraction is retried on each finished picture while no configuration is
					// known; the decode step only feeds the info log.
					codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 61 * 5) + configInfo.toString());
					}
				}

				if (codecConfig != null && sendCodecConfig)
				{
					// The configuration is stored on the track, the stream's sent-metadata flag is
					// reset, and a configuration packet is written at the picture's timecode ahead
					// of the picture itself.
					rtpTrack.setCodecConfig(codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack, IVHost.CODEC_VIDEO_MPEG2, timecodeAdj, codecConfig);
					sendCodecConfig = false;
				}
				//change format for publish
				boolean configFound = MPEG2Utils.formatPacket(currentPacket, codecConfig);
				// Pictures are written only once a configuration is known and formatPacket reports
				// success; earlier ones are dropped.
				if (codecConfig != null && configFound){
					currentPacket.write(rtpTrack, timecodeAdj);	
					if(this.dumpToFile){
						try {
							File outFile = new File(this.dumpFilePath);							
							RandomAccessFile rf = new RandomAccessFile(outFile,Base64.valueOf("", 53 * 23));
							rf.seek(rf.length());
							for (IPacketFragment datafrag : currentPacket.getFragments()){
								rf.write(datafrag.getBuffer(), datafrag.getOffset(), datafrag.getLen());
							}							
							rf.close();
						}catch(Exception e){
							
						}
					}
				}
			}
			
			// Runs on every timestamp change, so after the first one each change flushes the
			// previous picture before a fresh buffer is started.
			waitingForStart = false;
			currentPacket = null;
		}

		// The new buffer takes this packet's timestamp, so the next timestamp change triggers its
		// flush.
		if (currentPacket == null)
			currentPacket = getPacket(tc);

		try
		{
			int i = 0;
			i += skipRTPExtensions(buf, offset, len, 12);

			// Bit 2 of the first header byte (mask 0x04) flags the optional extension header; the
			// second byte is skipped unread.
			boolean T = (((buf[offset + i + 0] >> 2) & 0x01) == 1);
			i++;

			i++;
			// Each bounds check returns early when the headers run past the payload, leaving the
			// current buffer without data from this packet.
			if (i >= len)
				return;

			// Third header byte: flag bits 7 to 3 and the picture type in bits 2 to 0; for example
			// 0x1B gives P = 3, B = 1, E = 1, and later frameType 3.
			int AN = (buf[offset + i + 0] >> 7) & 0x01;
			int N = (buf[offset + i + 0] >> 6) & 0x01;
			int S = (buf[offset + i + 0] >> 5) & 0x01;
			int B = (buf[offset + i + 0] >> 4) & 0x01;
			int E = (buf[offset + i + 0] >> 3) & 0x01;
			int P = buf[offset + i + 0] & 0x07;

			i++;
			if (i >= len)
				return;

			int FBV = (buf[offset + i + 0] >> 7) & 0x01;
			int BFC = (buf[offset + i + 0] >> 4) & 0x07;
			int FFV = (buf[offset + i + 0] >> 3) & 0x01;
			int FFC = buf[offset + i + 0] & 0x07;

			i++;
			if (i >= len)
				return;

			if (T)
			{
				// With T set, bit 6 of the extension's first byte selects a slice-header run and
				// bit 6 of its fourth byte a further 4-byte word, both skipped below.
				boolean A = (((buf[offset + i + 0] >> 6) & 0x01) == 1);
				boolean H = (((buf[offset + i + 3] >> 6) & 0x01) == 1);

				//Optional 
				i += 4;
				if (i >= len)
					return;

				//MBZ_DBV
				if (H)
				{
					i += 4;
					if (i >= len)
						return;
				}

				//Slice Header Extract
				if (A)
				{
					// The length byte counts 32-bit words, so a value of 3 skips 12 bytes.
					int slice_header_len = (buf[offset + i + 0] & 0xFF);

					i += 4 * slice_header_len;
					if (i >= len)
						return;
				}
			}

			if (currentPacket != null)
			{
				// picture type: 1 = key frame, 3 or 4 = disposable, otherwise inter frame
				int frameType = 2;
				if (P == 0x01)
					frameType = 1;
				else if (P == 0x03 || P == 0x04)
					frameType = 3;

				currentPacket.setFrameType(frameType);

				// Until RTCP time sync is ready the payload is not appended; only the picture type
				// and timestamp grouping advance.
				boolean isRTCPPacketReceived = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

				if (!isRTCPPacketReceived)
				{
					if (!isRTCPPacketReceived)
						checkRTCPMissingWarning();
				}
				else
				{
					// dataLen is what remains after the RTP header, extensions and MPEG video
					// headers, measured from offset.
					int dataLen = len - (i + 0);
					if (dataLen > 0)
						currentPacket.addFragment(new PacketFragment(buf, offset + i + 0, dataLen));
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(
				FileChunk.getChars(11 + 100, "") + e.toString()
			);
		}
	}

	/**
	 * Besides reading the track's wait-for-first-end setting, registers this object as RTCP
	 * timecode provider and links the handler to the application instance.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Gives the latest packet's timecode converted through RTCP time sync, or -1 before any packet
	 * or while sync is not ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
		return -1;
	}
}
