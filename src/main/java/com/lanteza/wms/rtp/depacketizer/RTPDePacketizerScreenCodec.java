/*
 * Reassembles screen-video frames from RTP payloads whose two-byte header carries start and end
 * flags, a frame type and a codec id in its first byte. handleRTPPacket appends each payload,
 * minus that header, to the open frame from a start-flagged packet onward. The frame is written
 * when an end-flagged packet arrives and RTCP time sync is ready for it. A sequence break, or a
 * first packet without the start flag, discards the partial frame until the next start flag.
 * lastTimecode follows every packet that passes the SSRC check and feeds getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

    private RTPSequence sequence = new RTPSequence();
    /**
     * Latest RTP timestamp seen, reported by getAdjTimecode.
     */
    private long lastTimecode = -1;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean waitingForStart = false;
    private RTPPacket currentPacket = null;
    /**
     * Sequence value of the last packet handled; -1 means the first packet needs a start flag.
     */
    private long lastSequence = -1;
    /**
     * Stays true until a start-flagged packet arrives in an unbroken sequence; while it is true,
     * payloads are discarded.
     */
    private boolean needsFrameStart = true;

    public RTPDePacketizerScreenCodec()
    {
    }

    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerConfig)
    {
        super.init(rtpContext, dePacketizerConfig);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1322 / 242, ""));
    }

    public boolean canHandle(RTPTrack track)
    {
        // Accepts only video tracks whose lower-cased sample type begins with a fixed prefix; a
        // null sample type is rejected.
        boolean isCandidate = false;
        if (track.isVideo())
        {
            String sampleType = track.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.valueOf("", 322 / 69)))
                isCandidate = true;
        }
        return isCandidate;
    }


    public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtcpPacket, int packetOffset, int packetSize)
    {
        if (debugLog)
        {
            int maxLen = Math.min(packetSize, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", -64 - -9) + track.getTrackId() + "" + packetSize + Base64.valueOf("", 84 + 51) + DebugUtils.formatBytesShort(rtcpPacket, packetOffset, maxLen) + "");
        }

        if (!checkRTCPSSRC(sockAddr, track, rtcpPacket, packetOffset, packetSize))
            return;

        this.rtcpHandler.handleRTCPPacket(sockAddr, track, rtcpPacket, packetOffset, packetSize);
    }


    private final void resetPacket()
    {
        this.currentPacket = null;
    }

    /**
     * Creates a frame only when none is open, so codec, frame type and timecode come from its
     * first packet; a codec id of 0 selects SCREEN and any other value selects SCREEN2.
     */
    private final RTPPacket getOrCreatePacket(long timecode, int h263Codec, int frameType)
    {
        if (currentPacket == null)
        {
            this.currentPacket = new RTPPacket();
            currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
            currentPacket.setCodec(h263Codec == 0 ? IVHost.CODEC_VIDEO_SCREEN : IVHost.CODEC_VIDEO_SCREEN2);
            currentPacket.setFrameType(frameType);
            currentPacket.setTimecode(timecode);
        }
        return currentPacket;
    }


    public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtpPacket, int packetOffset, int packetSize)
    {
        if (debugLog)
        {
            int maxLen = Math.min(packetSize, 16);
            WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-50 - 46, "") + track.getTrackId() + "" + packetSize + Base64.valueOf("", -4 - 43) + DebugUtils.formatBytesShort(rtpPacket, packetOffset, maxLen) + "");
        }
        this.receiverReportHandler.handleRTPPacket(sockAddr, track, rtpPacket, packetOffset, packetSize);

        if (!checkRTPSSRC(sockAddr, track, rtpPacket, packetOffset, packetSize))
            return;

        packetSize = removeRTPPadding(rtpPacket, packetOffset, packetSize);

        this.sequence.handleRTPPacket(track, rtpPacket, packetOffset, packetSize);

        // get the RTP timestamp from the packet header
        long rtpTimestamp = BufferUtils.byteArrayToLong(rtpPacket, packetOffset + 4, 4);
        this.timestamp.set(rtpTimestamp);
        this.lastTimecode = this.timestamp.get();

        int sampleRate = track.getTimescale();

        try
        {
            // The payload header starts after the fixed 12-byte RTP header and any extension.
            int offset = 12;

            offset = skipRTPExtensions(rtpPacket, packetOffset, packetSize, offset);

            // start/end flags, frame type and codec id all come from the first payload byte;
            // the payload header is two bytes long
            int cursor = 0;
            // Example: a first byte of 0x6A sets both start and end and gives frame type 1 and
            // codec id 1, so the frame uses SCREEN2.
            boolean startFlag = ((rtpPacket[packetOffset + offset + cursor] & 64) == 64);
            boolean endFlag = ((rtpPacket[packetOffset + offset + cursor] & 32) == 32);
            int frameType = (rtpPacket[packetOffset + offset + cursor] >> 3) & 3;
            int codecId = (rtpPacket[packetOffset + offset + cursor] >> 1) & 3;
            cursor += 2;

            setVideoCodecId(track, codecId == 0 ? IVHost.CODEC_VIDEO_SCREEN : IVHost.CODEC_VIDEO_SCREEN2);

            RTPPacket packet = null;

            // A missing or repeated sequence number makes the frame incomplete, so a start flag is
            // required again.
            if ((lastSequence == -1) || (lastSequence + 1 != sequence.longValue()))
                needsFrameStart = true;

            // A start flag in the same packet clears the need at once, so a gap that falls on a
            // frame start loses nothing.
            if (this.needsFrameStart && startFlag)
                this.needsFrameStart = false;

            if (this.needsFrameStart)
            {
                // Drops any partial frame; this packet's payload is not kept.
                resetPacket();
            }
            else
            {
                packet = getOrCreatePacket(timestamp.get(), codecId, frameType);
                packet.addFragment(new PacketFragment(rtpPacket, packetOffset + offset + cursor, packetSize - (offset + cursor)));
            }

            if (packet != null && endFlag)
            {
                // Sync is checked against the timecode of the frame's first packet, while the
                // written timecode is converted from this end packet's timestamp.
                boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
                if (!timeSyncReady)
                {
                    // Without time sync the whole frame is discarded and the missing-RTCP warning
                    // check runs.
                    resetPacket();
                    if (!timeSyncReady)
                        this.checkRTCPMissingWarning();
                }
                else
                {
                    long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), sampleRate);
                    if (debugLog)
                        packet.setDebugLog(true);
                    packet.write(track, timecode);
                    resetPacket();
                }
            }

            // Reached only when no exception occurs, so a failed packet leaves lastSequence behind
            // and the next packet counts as a gap.
            lastSequence = sequence.longValue();
        }
        catch (Exception e)
        {
            // log error
            WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-46 - 42, "") + e.toString());
        }
    }

    public void startup(RTPTrack track)
    {
        this.waitingForStart = track.isWaitForFirstEnd();
        // Registers this instance as the timecode source for RTCP events.
        this.rtcpEventHandler.setTimecodeProvider(this);
        this.rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
    }

    public void shutdown(RTPTrack track)
    {

    }

    public long getAdjTimecode(RTPTrack track)
    {
        long ret = -1;
        // Gives -1 before any packet arrives or while RTCP time sync is not ready for the latest
        // timestamp.
        if (this.lastTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
        {
            ret = this.rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());
        }
        return ret;
    }
}
