/*
 * Parses incoming RTCP compound packets for one track and keeps the audio/video sync reference
 * built from them. Sender reports supply an NTP wall time and RTP timestamp pair; SDES chunks are
 * decoded into name/value maps and handed to registered listeners. After each packet it can answer
 * the sender with a receiver report, optionally carrying one report block filled by the
 * depacketizer's report handler. The sync reference can also come from wall-clock time or be
 * zeroed so RTP time is used directly. Depacketizers call isTimeSyncReady before emitting media
 * and convertTimeSyncTimecode to map RTP timestamps to milliseconds. The first handleRTCPPacket
 * call latches the track and the reply settings.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler {
    /**
     * RTCP packet type values from RFC 3550: 200 is a sender report, 202 is source description.
     */
    public static final int RTCPPACKETTYPE_SR = 200;
    public static final int RTCPPACKETTYPE_SDES = 202;
    /**
     * Wall time in milliseconds that syncTimecode maps to; -1 means no sync reference exists yet.
     */
    private long syncTime = -1L;
    /**
     * RTP timestamp paired with syncTime, in track timescale units.
     */
    private long syncTimecode = -1L;
    /**
     * syncTimecode converted to milliseconds, cached by convertTimeSyncTimecode; -1 forces a
     * recompute after the reference changes.
     */
    private long syncOffset = -1L;
    private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

    /**
     * Wall-clock time of the first unsynced isTimeSyncReady call, used to give up waiting for a
     * sender report.
     */
    private long syncWaitStart = -1L;
    /**
     * Smallest timecode passed to isTimeSyncReady, used as the base when falling back to plain RTP
     * timing.
     */
    private long firstTimecode = -1L;
    private long lastRTPTimestamp = -1L;
    private long lastSenderTime = -1L;
    private RTPTrack track = null;
    /**
     * Fed the 32-bit RTP timestamps from sender reports; its get() value is what becomes
     * syncTimecode.
     */
    private RolloverLong rolloverTimestamp = new RolloverLong(32);
    private boolean firstInfoLog = true;
    private boolean sendRTCPRR = false;
    private boolean skipReceiverReport = false;
    private IRTPDePacketizer dePacketizer = null;
    /**
     * True until the invalid-timescale warning has been logged once.
     */
    private boolean warnedInvalidTimescale = true;
    /**
     * Random per-handler value; four bytes of it fill the SSRC field of every report this handler
     * sends.
     */
    private long ssrc = 0L;

    public RTCPHandler(IRTPDePacketizer dePacketizer) {
        this.dePacketizer = dePacketizer;
        this.ssrc = new Random(System.currentTimeMillis()).nextLong();
    }

    private final void sendRTCPRR(SocketAddress sa, RTPTrack track, byte[] data, int off, int len, long lastTimestamp) {
        try {
            long sourceSSRC = 0L;
            // Bytes 4 to 7 of the incoming packet are the sender's SSRC; packets shorter than 8
            // bytes leave it 0. It is only logged here.
            if (len >= 8) sourceSSRC = BufferUtils.byteArrayToLong(data, off + 4, 4);

            RTPPort rtcpPort = track.getRTCPPort();

            // 32 bytes fit the 8-byte header plus one 24-byte report block.
            byte[] rtcpResponseData = new byte[32];
            int rtcpResponseLength = 0;

            // RTCP header: 0x80 is version 2 with zero report blocks, 0xC9 is type 201 (receiver
            // report), and length 1 means two 32-bit words, i.e. 8 bytes.
            rtcpResponseData[0] = -128;
            rtcpResponseData[1] = -55;
            rtcpResponseData[2] = 0;
            rtcpResponseData[3] = 1;

            BufferUtils.longToByteArray(ssrc, rtcpResponseData, 4, 4);
            rtcpResponseLength += 8;

            boolean switchRRtoSR = false;
            // The report handler writes starting at byte 8; its true result means a block was
            // added and the header must say so.
            if (skipReceiverReport == false && dePacketizer != null) {
                RTPReceiverReportHandler receiverReportHandler = dePacketizer.getReceiverReportHandler();
                if (receiverReportHandler != null) {
                    switchRRtoSR = receiverReportHandler.fillInRTCP(rtcpResponseData, rtcpResponseLength, lastTimestamp);
                }
            }

            if (switchRRtoSR) {
                // Header becomes version 2 with one report block (0x81), still type 201, length 7
                // words = 32 bytes, matching 8 header bytes plus 24 block bytes.
                rtcpResponseData[0] = -127;
                rtcpResponseData[1] = -55;
                rtcpResponseData[2] = 0;
                rtcpResponseData[3] = 7;
                rtcpResponseLength += 24;
            }

            // Logged only for the first reply this handler sends.
            if (firstInfoLog) {
                WMSLoggerFactory.getLogger(RTCPHandler.class).info(FileChunk.getChars(729, "") + sourceSSRC + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + sa + "");
                firstInfoLog = false;
            }

            // With no RTCP port on the track, the reply is built but not sent.
            if (rtcpPort != null) rtcpPort.sendResponse(rtcpResponseData, 0, rtcpResponseLength, sa);
            rtcpResponseData = null;
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.valueOf("", -35) + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized on the handler so parsing and sync updates from RTCP never overlap with
     * depacketizer calls into the sync methods.
     */
    public synchronized void handleRTCPPacket(SocketAddress sa, RTPTrack track, byte[] data, int off, int len) {
        long lastTimestamp = -1L;

        // The first packet latches the track and decides replies: on by default, off for multicast
        // RTP ports, and depacketizer properties override both values.
        if (this.track == null) {
            this.track = track;
            this.sendRTCPRR = true;

            RTPPort rtpPort = track.getRTPPort();
            if (rtpPort != null && rtpPort.isMulticast()) this.sendRTCPRR = false;

            if (dePacketizer != null) {
                WMSProperties props = dePacketizer.getProperties();
                this.sendRTCPRR = props.getPropertyBoolean(FileChunk.getChars(693, ""), this.sendRTCPRR);
                this.skipReceiverReport = props.getPropertyBoolean(Base64.valueOf("", -52), this.skipReceiverReport);
            }
        }

        try {
            track.getRTPStream().touch();
            int offset = 0;
            do {
                // Stops when fewer than 4 bytes remain, since a header is needed to read the next
                // packet's length.
                if (len - offset < 4) break;
                int subtype = data[off + offset + 0] & 0x1F;
                int packetType = data[off + offset + 1] & 0xFF;
                // The length field counts 32-bit words minus one; e.g. field 6 gives 7 words = 28
                // bytes, an SR with no report blocks.
                int length = (data[off + offset + 2] & 0xFF) << 8 | data[off + offset + 3] & 0xFF;
                length++;
                long lengthInBytes = length << 2;

                // Locks the RTP stream while SR sync values or SDES events are processed.
                synchronized (track.getRTPStream()) {
                    if (packetType == RTCPPACKETTYPE_SR) {
                        // A leading zero byte keeps BigInteger from reading the 64-bit NTP
                        // timestamp as negative when its top bit is set.
                        byte[] ntpTime = new byte[9];
                        ntpTime[0] = 0;
                        // The NTP timestamp sits at bytes 8 to 15 of the SR; its seconds are the
                        // upper 32 bits and the fraction the lower 32.
                        System.arraycopy(data, off + offset + 8, ntpTime, 1, 8);
                        // Bytes 12 to 15, the NTP fraction part, are kept and passed to the reply
                        // builder.
                        lastTimestamp = BufferUtils.byteArrayToLong(data, off + offset + 8 + 4, 4);
                        BigInteger timeNTP = new BigInteger(ntpTime);
                        // 32.32 fixed point NTP time to milliseconds
                        long timeMS = Math.round(new BigDecimal(timeNTP).divide(new BigDecimal(4.294967296E09))
                                .doubleValue() * 1000.0D);
                        // RTP timestamp at bytes 16 to 19 of the SR, paired with the NTP time
                        // above.
                        long timestamp = BufferUtils.byteArrayToLong(data, off + offset + 16, 4);
                        this.rolloverTimestamp.set(timestamp);
                        // Only sync method 1 takes its reference from sender reports; other
                        // methods still parse the SR for logging and the reply.
                        if (track.getRTPStream().getAVSyncMethod() == 1) setTimeSyncValues(track, timeMS, this.rolloverTimestamp
                                .get());
                        WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(825, "") + track.getTrackId() + FileChunk.getChars(111, "") + timeMS + Base64.valueOf("", 6) + this.rolloverTimestamp
                                .get());
                    } else if (packetType == RTCPPACKETTYPE_SDES) {
                        // Low 5 bits of the first header byte give the number of SDES chunks.
                        int sourceCount = data[off + offset + 0] & 0x1F;
                        WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(63, "") + sourceCount);
                        // Index is relative to this RTCP packet; 4 skips its header.
                        int index = 4;
                        for (int i = 0; i < sourceCount; i++) {
                            // Each chunk starts with the 4-byte SSRC it describes.
                            long ssrc = BufferUtils.byteArrayToLong(data, off + offset + index, 4);
                            index += 4;
                            Map itemMap = new HashMap();
                            // Per-chunk counter so a repeated item type gets a numbered name
                            // instead of overwriting the first value.
                            Map<Integer, Integer> instanceCount = new HashMap<Integer, Integer>();
                            while (true) {
                                int itemType = BufferUtils.byteArrayToInt(data, off + offset + index, 1);
                                index++;
                                // Item type 0 ends the chunk; chunks are padded to a 32-bit
                                // boundary, e.g. index 13 moves to 16.
                                if (itemType == 0) {
                                    if (index % 4 != 0) index += 4 - index % 4;
                                    break;
                                }
                                String itemString = getSDESItemName(itemType, instanceCount);
                                String itemValue = "";
                                // One length byte follows the type; length 0 leaves the value as
                                // an empty string.
                                int itemLength = BufferUtils.byteArrayToInt(data, off + offset + index, 1);
                                index++;
                                if (itemLength > 0) {
                                    itemValue = BufferUtils.byteArrayToString(data, off + offset + index, itemLength);
                                    index += itemLength;
                                }
                                WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(3717, "") + itemString + "" + itemValue);
                                itemMap.put(itemString, itemValue);
                                // Ends the chunk when the read position reaches the end of the
                                // received data, even with no terminating zero.
                                if (offset + index >= len) break;
                            }
                            // Listeners get one call per chunk, each with that chunk's SSRC and
                            // items.
                            notifyEventSDES(track, ssrc, itemMap);
                        }
                    }
                }
                // Advances by the declared length, so other packet types such as receiver reports
                // are skipped without parsing.
                offset = (int)(offset + lengthInBytes);
            } while (offset < len);
        } catch (Exception ex) {
            // Malformed input, such as an index past the buffer, stops parsing here but still lets
            // the reply below be sent.
            WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.valueOf("", 76) + ex.toString());
            ex.printStackTrace();
        }

        // Sent after parsing so an SR in this compound packet supplies lastTimestamp; without one
        // it stays -1.
        if (isSendRTCPRR() && sa != null) {
            sendRTCPRR(sa, track, data, off, len, lastTimestamp);
        }
    }

    /**
     * Types 1 to 8 get fixed names and any other type a prefix followed by its number. The first
     * occurrence of a type in a chunk keeps the plain name and records 0; later ones append 1,
     * then 2, and so on.
     */
    private final String getSDESItemName(int itemType, Map<Integer, Integer> instanceCount) {
        String itemName = Base64.valueOf("", 123);
        switch (itemType) {
            case 1:
                itemName = FileChunk.getChars(40, "");
                break;
            case 2:
                itemName = Base64.valueOf("", 51);
                break;
            case 3:
                itemName = Base64.valueOf("", 13);
                break;
            case 4:
                itemName = Base64.valueOf("", 4);
                break;
            case 5:
                itemName = Base64.valueOf("", 125);
                break;
            case 6:
                itemName = FileChunk.getChars(351, "");
                break;
            case 7:
                itemName = Base64.valueOf("", 24);
                break;
            case 8:
                itemName = Base64.valueOf("", 7);
                break;
            default:
                itemName = FileChunk.getChars(234, "") + itemType;
                break;
        }
        Integer itemTypeInt = Integer.valueOf(itemType);
        Integer count = instanceCount.get(itemTypeInt);
        if (count != null) {
            int icount = count.intValue();
            icount++;
            itemName = itemName + "" + icount + "";
            instanceCount.put(itemTypeInt, Integer.valueOf(icount));
        } else {
            instanceCount.put(itemTypeInt, Integer.valueOf(0));
        }
        return itemName;
    }


    /**
     * Wall-clock sync: the given timecode is mapped to the current time, and the cached offset is
     * cleared so the next conversion recomputes it.
     */
    public synchronized void setTimeSyncValuesNow(long timecode) {
        this.syncTime = System.currentTimeMillis();
        this.syncTimecode = timecode;
        this.syncOffset = -1L;
    }


    /**
     * All three values become 0, which counts as synced, and convertTimeSyncTimecode then returns
     * the RTP timecode in milliseconds with no offset.
     */
    public synchronized void setTimeSyncValuesRTPTimecode(long timecode) {
        this.syncTime = 0L;
        this.syncTimecode = 0L;
        this.syncOffset = 0L;
    }

    /**
     * Only the first sender report sets the reference unless the stream asks to resync on every
     * SR.
     */
    public synchronized void setTimeSyncValues(RTPTrack track, long timeMS, long rtpTimestamp) {
        if (this.syncTime == -1L || track.getRTPStream().isResyncAudioVideoOnSR()) {
            // Keeps the low 33 bits of the millisecond time, so stored wall time wraps about every
            // 99 days (2^33 ms).
            this.syncTime = timeMS & 8589934591L;
            this.syncTimecode = rtpTimestamp;
            this.syncOffset = -1L;
        }
    }

    /**
     * Decides whether media may be written. Non-SR sync methods are always ready, after creating
     * their reference on first use. SR sync is ready once a sender report arrived or the maximum
     * wait has passed.
     */
    public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode) {
        if (this.firstTimecode == -1L || timecode < this.firstTimecode) this.firstTimecode = timecode;

        if (track.getRTPStream().isAVSyncNonSR()) {
            int avsyncMethod = track.getRTPStream().getAVSyncMethod();
            // Method 2 anchors the reference to wall-clock now; method 3 uses RTP time based on
            // the smallest timecode seen.
            if (this.syncTime == -1L) if (avsyncMethod == 2) setTimeSyncValuesNow(timecode);
            else if (avsyncMethod == 3) setTimeSyncValuesRTPTimecode(this.firstTimecode);

            return true;
        }

        boolean isTimeSynced = (this.syncTime != -1L);

        if (!isTimeSynced) {
            // The first unsynced call starts the wait; later calls check the elapsed time against
            // the stream's limit. A limit of 0 or less waits forever.
            if (this.syncWaitStart == -1L) {
                this.syncWaitStart = System.currentTimeMillis();
            } else {
                int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
                if (maxRTCPWaitTime > 0 && System.currentTimeMillis() - this.syncWaitStart > maxRTCPWaitTime) {
                    WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.getChars(1219, ""));

                    // Gives up on sender reports for this stream and switches to plain RTP timing
                    // from then on.
                    track.getRTPStream().setAVSyncMethod(3);
                    setTimeSyncValuesRTPTimecode(this.firstTimecode);
                    isTimeSynced = true;
                }
            }
        }
        return isTimeSynced;
    }

    /**
     * Maps an RTP timecode to ms as syncTime + timecode*1000/timescale - syncOffset. E.g. syncTime
     * 5000, syncTimecode 90000 at 90000 Hz gives offset 1000; timecode 180000 maps to 5000 + 2000
     * - 1000 = 6000.
     */
    public synchronized long convertTimeSyncTimecode(long timecode, long timescale) {
        if (timescale <= 0L) {
            if (this.warnedInvalidTimescale) {
                WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.valueOf("", 55) + timescale);
                this.warnedInvalidTimescale = false;
            }
            // A non-positive timescale falls back to 1000, with the warning logged only once.
            timescale = 1000L;
        }

        // The offset is cached with the timescale of the first call after a reset, so later calls
        // reuse that value.
        if (this.syncOffset == -1L)
            this.syncOffset = Math.round(this.syncTimecode * 1000.0D / timescale);
        return this.syncTime + timecode * 1000L / timescale - this.syncOffset;
    }

    public void addEventListener(IRTCPEventNotify listener) {
        synchronized (this.eventListeners) {
            this.eventListeners.add(listener);
        }
    }

    public void removeEventListener(IRTCPEventNotify listener) {
        synchronized (this.eventListeners) {
            this.eventListeners.remove(listener);
        }
    }

    /**
     * Listeners are called on a copy of the list outside its lock, so a listener can add or remove
     * listeners during the callback.
     */
    public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> itemMap) {
        ArrayList<IRTCPEventNotify> tempEventListeners = null;
        synchronized (this.eventListeners) {
            tempEventListeners = new ArrayList<IRTCPEventNotify>(this.eventListeners);
        }
        for (IRTCPEventNotify listener : tempEventListeners) {
            listener.onSDES(track, ssrc, itemMap);
        }
    }

    public boolean isSendRTCPRR() {
        return this.sendRTCPRR;
    }

    /**
     * A value set before the first RTCP packet is replaced when that packet latches the track.
     */
    public void setSendRTCPRR(boolean sendRTCPRR) {
        this.sendRTCPRR = sendRTCPRR;
    }

    class RTCPTests {
        long rangeStart = 0L;
        long rangeEnd = 0L;

        public RTCPTests(long rangeStart, long rangeEnd) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }
    }
}
