/*
 * Reassembles H.264 video from RTP payloads in the RFC 3984 format. Single NAL units, STAP-A
 * aggregates and FU-A fragments become one RTPPacket per RTP timestamp, and each NAL unit in it
 * carries a four-byte big-endian length prefix. handleRTPPacket tracks sequence numbers, drops
 * incomplete frames on gaps, and passes a finished frame to sendPacket when the timestamp changes.
 * sendPacket holds one frame back so that a later frame with an earlier timecode can give the held
 * one a time offset. FU-A length prefixes are written by flushPendingHeader once the fragmented
 * NAL unit is closed.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

    /**
     * Supplies the sequence value compared against lastSequence to detect gaps and late packets.
     */
    private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being assembled for the current RTP timestamp; null between frames and after any drop.
     */
    private RTPPacket currentPacket = null;
    private byte[] spareBuffer = null;
    private byte[] spareBuffer2 = null;
    private Object lock = new Object();
    /**
     * Timestamp of the most recently accepted packet, reported through getAdjTimecode; -1 until
     * one is accepted.
     */
    private long frameStartTimestamp = -1;
    /**
     * Sequence value of the last accepted packet; -1 means none yet, which disables the gap check.
     */
    private long lastSequence = -1;
    /**
     * While true, packets are discarded until a new RTP timestamp begins.
     */
    private boolean waitingForStart = false;
    private int droppedPackets = 0;
    private boolean unusedFlag = false;

    /**
     * Bytes gathered so far for the open FU-A NAL unit, counting its rebuilt header byte.
     */
    private int pendingLength = 0;
    /**
     * Five-byte buffer of four length bytes plus the NAL header, already added to currentPacket;
     * flushPendingHeader fills in its length bytes later.
     */
    private byte[] pendingHeader = null;

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean hasCodecConfig = false;
    /**
     * Timecode of the last frame actually sent, used to place a held frame between it and a newer
     * frame with an earlier timecode.
     */
    private long previousTimecode = -1;
    /**
     * RTP timestamp of the frame in progress; a different timestamp closes that frame.
     */
    private long lastTimestamp = -1;
    private RTPPacket pendingPacket = null;
    /**
     * Consecutive out-of-sequence packets; any in-order packet resets it.
     */
    private int sequenceGapCount = 0;

    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

    /**
     * When true, the payload is appended raw and sendPacket turns start codes into length
     * prefixes, so NAL-type parsing is skipped.
     */
    private boolean convertStartCodes = false;
    /**
     * Size limit for an assembled frame; 0 or less means no limit.
     */
    private long maxPacketSize = 0;

    public RTPDePacketizerRFC3984H264()
    {
    }

    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerConfig)
    {
        super.init(rtpContext, dePacketizerConfig);
        // The field's current value is passed as the default for each setting.
        this.convertStartCodes = this.properties.getPropertyBoolean(Base64.valueOf("", 26 - 9), this.convertStartCodes);
        this.maxPacketSize = this.properties.getPropertyLong(Base64.valueOf("", 44 + 115), this.maxPacketSize);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(985 / 202, ""));
    }

    public boolean canHandle(RTPTrack track)
    {
        // Accepts any video track, with no sample-type check.
        boolean ret = track.isVideo();
        return ret;
    }

    public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtcpPacket, int packetOffset, int packetSize)
    {
        if (debugLog)
        {
            int maxLen = Math.min(packetSize, 16);
            WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(142 / 31, "") + track.getTrackId() + "" + packetSize + FileChunk.getChars(1190 / 227, "") + DebugUtils.formatBytesShort(rtcpPacket, packetOffset, maxLen) + "");
        }

        if (!checkRTCPSSRC(sockAddr, track, rtcpPacket, packetOffset, packetSize))
            return;

        this.rtcpHandler.handleRTCPPacket(sockAddr, track, rtcpPacket, packetOffset, packetSize);
    }

    protected boolean isCodecConfig(RTPTrack track)
    {
        // Once true it is not asked again, so it cannot be cleared later.
        if (!this.hasCodecConfig)
            this.hasCodecConfig = track.isCodecConfig();
        return this.hasCodecConfig;
    }

    protected byte[] getCodecConfig(RTPTrack track)
    {
        return track.getCodecConfig();
    }

    private final void flushPendingHeader()
    {
        // With no open FU-A unit there is nothing to patch, but the length is cleared either way
        // so the next unit counts from zero.
        if (pendingHeader != null)
        {
            // Big-endian length; for example, 2001 bytes becomes 0x00 0x00 0x07 0xD1.
            pendingHeader[0] = (byte)((pendingLength >> 24) & 255);
            pendingHeader[1] = (byte)((pendingLength >> 16) & 255);
            pendingHeader[2] = (byte)((pendingLength >> 8) & 255);
            pendingHeader[3] = (byte)(pendingLength & 255);
        }
        pendingHeader = null;
        pendingLength = 0;
    }

    /**
     * Creates a frame only when none is open, so the frame takes the timecode of the first NAL
     * unit added at this timestamp; the frame type is always 1 here.
     */
    private final void startPacket(long timecode)
    {
        if (currentPacket == null)
        {
            int frameType = 1;
            this.currentPacket = new RTPPacket();
            currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
            currentPacket.setCodec(IVHost.CODEC_VIDEO_H264);
            currentPacket.setFrameType(frameType);
            currentPacket.setTimecode(timecode);
        }
    }

    /**
     * Log prefix made of the stream name (or fixed text when track is null) and the current time,
     * formatted in the system default time zone and locale.
     */
    public static String logTimeContext(RTPTrack track)
    {
        String ret;
        Date date = new Date();
        FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.valueOf("", 11 * 25), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        ret = (track == null ? Base64.valueOf("", 422 / 114) : track.getStream().getStreamName()) + Base64.valueOf("", 118 + 16) + dateFormat.format(date) + FileChunk.getChars(229 / 63, "");
        return ret;
    }

    public static String logContext(RTPTrack track)
    {
        String ret;
        ret = (track == null ? FileChunk.getChars(27 * 23, "") : track.getStream().getStreamName());
        return ret;
    }

    public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] rtpPacket, int packetOffset, int packetSize)
    {
        if (debugLog)
        {
            int maxLen = Math.min(packetSize, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 37 * 11) + track.getTrackId() + "" + packetSize + FileChunk.getChars(91 + 33, "") + DebugUtils.formatBytesShort(rtpPacket, packetOffset, maxLen) + "");
        }
        // Receiver reports count every packet, before the SSRC filter.
        this.receiverReportHandler.handleRTPPacket(sockAddr, track, rtpPacket, packetOffset, packetSize);

        if (!checkRTPSSRC(sockAddr, track, rtpPacket, packetOffset, packetSize))
            return;

        // The size shrinks to exclude RTP padding, so later offsets stop at the real payload.
        packetSize = removeRTPPadding(rtpPacket, packetOffset, packetSize);

        this.sequence.handleRTPPacket(track, rtpPacket, packetOffset, packetSize);

        long rtpTimestamp = BufferUtils.byteArrayToLong(rtpPacket, packetOffset + 4, 4);
        this.timestamp.set(rtpTimestamp);

        setVideoCodecId(track, IVHost.CODEC_VIDEO_H264);

        try
        {
            boolean markerFlag = ((rtpPacket[packetOffset + 1] >> 7) & 1) == 1;

            boolean newFrame = false;

            // A new timestamp closes the frame only if the sequence has also advanced, so a late
            // packet from an older frame cannot flush the current one.
            if (timestamp.get() != this.lastTimestamp && sequence.longValue() > this.lastSequence)
            {
                if (currentPacket != null)
                {
                    flushPendingHeader();
                    sendPacket(track, currentPacket, false);
                }
                this.currentPacket = null;
                // newFrame stays false for the very first timestamp, so a stream that starts out
                // waiting drops packets until the second timestamp.
                if (lastTimestamp >= 0)
                    newFrame = true;
                lastTimestamp = timestamp.get();
            }

            // An oversized frame is discarded with a warning; later packets with the same
            // timestamp then open a new frame.
            if(currentPacket != null && (maxPacketSize > 0L  && currentPacket.getSize() > maxPacketSize))
            {
            	WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(59 * 3, "") + logContext(track) + FileChunk.getChars(-6 - 10, "") + currentPacket.getSize() + FileChunk.getChars(-4 - -54, "") + maxPacketSize);
            	currentPacket = null;
            }
            
            // The payload starts after the fixed 12-byte RTP header and any header extension.
            int out = skipRTPExtensions(rtpPacket, packetOffset, packetSize, 12);

            // while waiting for a start, drop packets until a new timestamp begins
            if (waitingForStart)
            {
                if (!newFrame)
                {
                    droppedPackets++;
                    currentPacket = null;
                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(37 * 39, "") + droppedPackets);
                    return;
                }

                this.frameStartTimestamp = timestamp.get();
                // Setting lastSequence one below the current value lets this packet pass the gap
                // check below.
                this.lastSequence = sequence.longValue() - 1;
                waitingForStart = false;
            }



            // on a sequence gap, drop the current incomplete frame
            long currentSequence = sequence.longValue();
            // Example: a lastSequence of 100 followed by 102 counts one gap; a repeated 100 also
            // lands here.
            if ((this.lastSequence != -1) && (this.lastSequence + 1 != currentSequence))
            {
                int gapCount = 0;

                sequenceGapCount++;
                // After more than 30 consecutive gaps, the code stops sorting packets and waits
                // for a new frame.
                if (sequenceGapCount > 30)
                {
                    waitingForStart = true;
                    droppedPackets = 0;

                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(39 * 47, "") + currentSequence + Base64.valueOf("", -2 - -62) + this.lastSequence + Base64.valueOf("", 59 * 37) + sequenceGapCount);
                }
                else
                {
                    // if new sequence is less than last sequence then ignore
                    if (currentSequence <= this.lastSequence)
                    {
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(13 * 17, "") + currentSequence + Base64.valueOf("", 1078 / 208) + this.lastSequence + FileChunk.getChars(95 - 18, "") + sequenceGapCount);
                        return;
                    }

                    // otherwise the sequence is greater so drop frame
                    waitingForStart = true;
                    droppedPackets = 0;

                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(124 + 123, "") + currentSequence + FileChunk.getChars(7 - -56, "") + this.lastSequence + FileChunk.getChars(-7 - -11, "") + sequenceGapCount);
                }

                if (waitingForStart)
                {
                    currentPacket = null;
                    // Recording this sequence value gives the following packets a base to compare
                    // against while waiting.
                    this.lastSequence = sequence.longValue();
                    return;
                }
            }

            this.frameStartTimestamp = timestamp.get();
            this.lastSequence = sequence.longValue();
            this.sequenceGapCount = 0;

            // A packet with nothing after its headers still advances the sequence state but adds
            // no data.
            if (out >= packetSize)
                return;

            if (convertStartCodes)
            {
                startPacket(timestamp.get());
                PacketFragment pf = new PacketFragment(rtpPacket, packetOffset + out, packetSize - out);
                currentPacket.addFragment(pf);
            }
            else
            {

                // The low five bits of the first payload byte are the NAL unit type.
                int nalType = rtpPacket[packetOffset + out + 0] & 31;

                // skip h.264 AVC RTP multiplexing format header
                if (nalType == 30)
                {
                    out += 12;
                    nalType = rtpPacket[packetOffset + out + 0] & 31;
                }

                // Types 0 to 23 are a single NAL unit carried whole.
                if (nalType >= 0 && nalType <= 23)
                {
                    int offset = out;
                    int length = packetSize - offset;

                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 81 + 32) + timestamp.get() + FileChunk.getChars(50 - 7, "") + length);

                    // single NAL unit
                    if (length > 0)
                    {
                        startPacket(timestamp.get());
                        // Any open FU-A unit ends here, so its length is written before this
                        // unit's prefix is added.
                        flushPendingHeader();

                        // Example: a 1000-byte NAL unit is prefixed with 0x00 0x00 0x03 0xE8.
                        byte[] markerBytes = new byte[4];
                        markerBytes[0] = (byte)((length >> 24) & 255);
                        markerBytes[1] = (byte)((length >> 16) & 255);
                        markerBytes[2] = (byte)((length >> 8) & 255);
                        markerBytes[3] = (byte)(length & 255);
                        PacketFragment fragMarker = new PacketFragment(markerBytes, 0, markerBytes.length);
                        currentPacket.addFragment(fragMarker);
                        PacketFragment pf = new PacketFragment(rtpPacket, packetOffset + out, packetSize - out);
                        currentPacket.addFragment(pf);
                    }
                }
                else if (nalType == 24)
                {
                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", -17 - -60) + timestamp.get());

                    // STAP-A body after its one header byte; nalInOct is the position within it,
                    // and each unit is a two-byte size followed by that many bytes.
                    int nalLen = packetSize - out - 1;
                    int nalInOffset = packetOffset + out + 1;
                    int nalInOffsetMax = nalLen;
                    int nalInOct = 0;
                    do
                    {
                        if (nalInOffsetMax - nalInOct < 2)
                            break;

                        int len = BufferUtils.byteArrayToInt(rtpPacket, nalInOffset + nalInOct, 2);
                        if (len == 0)
                            break;

                        nalInOct += 2;
                        // A unit larger than the remaining bytes is not added, and advancing past
                        // it by its size ends the loop.
                        if (len > 0 && len <= (nalInOffsetMax - nalInOct))
                        {
                            nalType = rtpPacket[nalInOffset + nalInOct] & 31;

                            int offset = nalInOct;
                            int length = len;

                            if (debugLog)
                                WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 19 - 6) + timestamp.get() + FileChunk.getChars(51 * 53, "") + length);

                            // Units of type 0, type 14 or above 23 are skipped, but the cursor
                            // still moves past them.
                            if (nalType < 1 || nalType > 23 || nalType == 14)
                            {

                            }
                            else
                            {
                                startPacket(timestamp.get());
                                flushPendingHeader();

                                byte[] markerBytes = new byte[4];
                                markerBytes[0] = (byte)((length >> 24) & 255);
                                markerBytes[1] = (byte)((length >> 16) & 255);
                                markerBytes[2] = (byte)((length >> 8) & 255);
                                markerBytes[3] = (byte)(length & 255);
                                PacketFragment fragMarker = new PacketFragment(markerBytes, 0, markerBytes.length);
                                currentPacket.addFragment(fragMarker);
                                PacketFragment fragData = new PacketFragment(rtpPacket, nalInOffset + offset, length);
                                currentPacket.addFragment(fragData);
                            }
                        }
                        // Example: sizes 20 and 30 in a 55-byte body occupy positions 2 to 21 and
                        // 24 to 53, leaving nalInOct at 54; the next pass then breaks because
                        // fewer than two bytes remain.
                        nalInOct += len;
                    }
                    while (nalInOct < nalLen);

                }
                else if (nalType == 28)
                {
                    // FU-A needs both the FU indicator and the FU header, so a one-byte payload is
                    // ignored.
                    if (out + 1 < packetSize)
                    {
                        boolean firstFragment = ((rtpPacket[packetOffset + out + 1] >> 7) & 1) == 1;
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(41 * 59, "") + timestamp.get() + Base64.valueOf("", 92 + 19) + firstFragment);

                        startPacket(timestamp.get());

                        if (firstFragment)
                        {
                            flushPendingHeader();

                            int fuIndicator = rtpPacket[packetOffset + out + 0] & 0xff;
                            int fuHeader = rtpPacket[packetOffset + out + 1] & 0xff;

                            // The original NAL header is rebuilt from the FU header's type bits
                            // and the indicator's top three bits; for example, indicator 0x7C with
                            // header 0x85 gives 0x65.
                            int nalUnitHeader = fuHeader & 0x1f;
                            nalUnitHeader |= fuIndicator & (7 << 5);


                            pendingHeader = new byte[5];
                            // Counts this fragment's data after the two FU bytes plus the rebuilt
                            // header byte; a 1402-byte FU payload gives 1401.
                            pendingLength = (packetSize - out - 2) + 1;
                            pendingHeader[4] = (byte)((nalUnitHeader) & 255);
                            PacketFragment fragMarker = new PacketFragment(pendingHeader, 0, pendingHeader.length);
                            currentPacket.addFragment(fragMarker);
                        }
                        else
                        {
                            // A following fragment carrying 600 data bytes brings the example to
                            // 2001, which flushPendingHeader then writes.
                            pendingLength += (packetSize - out - 2);
                        }

                        PacketFragment pf = new PacketFragment(rtpPacket, packetOffset + out + 2, packetSize - out - 2);
                        currentPacket.addFragment(pf);
                    }
                }
                else if (nalType == 25)
                {
                    // STAP-B, MTAP16, MTAP24 and FU-B payloads are not reassembled; they are
                    // dropped with a throttled warning.
                    if (this.loggingThrottle.doLog())
                        WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(1055 / 218, ""));
                }
                else if (nalType == 26)
                {
                    if (this.loggingThrottle.doLog())
                        WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(57 * 15, ""));
                }
                else if (nalType == 27)
                {
                    if (this.loggingThrottle.doLog())
                        WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.valueOf("", 846 / 205));
                }
                else if (nalType == 29)
                {
                    if (this.loggingThrottle.doLog())
                        WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(88 + 98, ""));
                }
            }
        }
        catch (Exception e)
        {
            // A parse error loses only this packet; state changed before the error is kept.
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.valueOf("", 1473 / 218) + e.toString());
            e.printStackTrace();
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
        // Gives -1 until a packet has been accepted and RTCP time sync is ready for its timestamp.
        if (this.frameStartTimestamp != -1 && this.rtcpHandler.isTimeSyncReady(track, this.frameStartTimestamp))
        {
            ret = this.rtcpHandler.convertTimeSyncTimecode(this.frameStartTimestamp, track.getTimescale());
        }
        return ret;
    }

    /**
     * Each frame is held back by one call, so the newest frame is sent only when the next one
     * arrives.
     */
    protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isRTMP)
    {
        if (convertStartCodes)
            packet.h264StartCodesToLengths();

        RTPPacket lastPacket = null;

        if (this.pendingPacket != null)
        {
            lastPacket = this.pendingPacket;

            long lastTimecode = lastPacket.getTimecode();
            long currentTimecode = packet.getTimecode();

            // Example: with previousTimecode 3000, a held frame at 9000 and a new frame at 6000,
            // the held frame is restamped 4500 and given an offset of converted 9000 minus
            // converted 4500. With no previous timecode, it takes the new frame's timecode.
            if (currentTimecode < lastTimecode)
            {
                long adjLastTimecode = currentTimecode;
                long adjCurrentTimecode = lastTimecode;

                if (this.previousTimecode != -1)
                    adjLastTimecode = (this.previousTimecode + currentTimecode) / 2;

                int timescale = track.getTimescale();
                long lastTC = this.rtcpHandler.convertTimeSyncTimecode(adjLastTimecode, timescale);
                long currentTC = this.rtcpHandler.convertTimeSyncTimecode(adjCurrentTimecode, timescale);

                lastPacket.setTimecode(adjLastTimecode);
                lastPacket.setTimeoffset(currentTC - lastTC);
            }
        }

        // The first call only stores the frame and sends nothing.
        this.pendingPacket = packet;

        if (lastPacket != null)
        {
            // Records the timecode as sent, after any restamping.
            this.previousTimecode = lastPacket.getTimecode();
            super.sendPacket(track, lastPacket, isRTMP);
        }
    }
}
