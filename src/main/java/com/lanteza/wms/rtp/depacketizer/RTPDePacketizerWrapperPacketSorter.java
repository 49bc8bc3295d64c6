/*
 * Wraps another depacketizer and reorders its RTP packets by sequence number, releasing them only
 * after they have waited a jitter delay. handleRTPPacket stamps each packet with its arrival time
 * and queues it under a shared lock, both in arrival order and keyed by sequence number. A daemon
 * PacketSender thread wakes every sleepInterval milliseconds. It moves due packets out in sequence
 * order, records skipped sequence numbers as lost so that late copies are dropped for a timeout,
 * and then delivers the packets to the wrapped depacketizer outside the lock. setDePacketizer must
 * be called before any other method, and setProperties before init so that init reads the tuning
 * values. The remaining calls are forwarded, and shutdown stops the thread.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
    /**
     * Receives every packet, either directly for bypassed packets or from the sender thread after
     * sorting.
     */
    private IRTPDePacketizer dePacketizer = null;
    private WMSProperties properties = new WMSProperties();
    /**
     * Milliseconds a packet waits after arrival before it may be released.
     */
    private int jitterDelay = 500;
    private int sleepInterval = 10;
    /**
     * Milliseconds a sequence number stays registered as lost; init sets it.
     */
    private int lostPacketTimeout = -1;
    /**
     * Caps how many lost entries are registered for a single gap.
     */
    private int maxLostPackets = 30;
    private boolean logLostPackets = false;
    private String streamName = "";
    private boolean needsStreamInfo = true;
    private PacketSender packetSender = null;
    /**
     * Guards the four collections below, which are shared between the receiving thread and
     * PacketSender.
     */
    private Object lock = new Object();
    /**
     * Arrival order; its head decides when the next release is due.
     */
    private LinkedList<SortedRTPPacket> sortedPackets = new LinkedList<SortedRTPPacket>();
    /**
     * Same packet objects keyed by sequence number, so releases come out in sequence order.
     */
    private SortedMap<Integer, SortedRTPPacket> sortedPacketMap = new TreeMap<Integer, SortedRTPPacket>();
    private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
    /**
     * Lets handleRTPPacket find and reject a late packet in constant-time lookups; the list above
     * keeps expiry order.
     */
    private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();
    private boolean firstPacketWarning = true;

    public void setDePacketizer(IRTPDePacketizer dePacketizer)
    {
        this.dePacketizer = dePacketizer;
    }

    public boolean canHandle(RTPTrack rtpTrack)
    {
        return dePacketizer.canHandle(rtpTrack);
    }

    public void setProperties(WMSProperties props)
    {
        dePacketizer.setProperties(props);
        // The wrapped depacketizer gets the same properties, and this wrapper keeps its own copy
        // for init to read.
        properties.putAll(props);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
        dePacketizer.init(rtpContext, rtpDePacketizerItem);
        // Settings are read after the wrapped init, from properties copied earlier by
        // setProperties.
        jitterDelay = properties.getPropertyInt(FileChunk.getChars(57 * 63, ""), jitterDelay);
        sleepInterval = properties.getPropertyInt(Base64.valueOf("", 636 / 157), sleepInterval);
        logLostPackets = properties.getPropertyBoolean(Base64.valueOf("", 38 - 16), logLostPackets);
        
        // Default lost timeout is three jitter delays, e.g. 500 ms gives 1500 ms, unless a
        // property overrides it.
        lostPacketTimeout = jitterDelay * 3;
        lostPacketTimeout = properties.getPropertyInt(Base64.valueOf("", 1035 / 232), lostPacketTimeout);
        maxLostPackets = properties.getPropertyInt(FileChunk.getChars(113 - 7, ""), maxLostPackets);

        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(-33 - -26, "") + jitterDelay);
        WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 96 + 62) + sleepInterval);
        WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 1184 / 208) + logLostPackets);
    }

    public void startup(RTPTrack rtpTrack)
    {
        dePacketizer.startup(rtpTrack);
    }

    public RTPReceiverReportHandler getReceiverReportHandler()
    {
        return dePacketizer.getReceiverReportHandler();
    }

    public void shutdown(RTPTrack rtpTrack)
    {
        dePacketizer.shutdown(rtpTrack);
        // quit only sets a flag; the thread stops within about one sleep interval, and packets
        // still queued are never delivered.
        if (packetSender != null)
            packetSender.quit();
        packetSender = null;
    }

    public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int length)
    {
        dePacketizer.handleRTCPPacket(sockAddr, rtpTrack, data, offset, length);
    }

    public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] data, int offset, int length)
    {
        // Arrival time is taken before any work so that the jitter delay is measured from receipt.
        long arrivalTimeMillis = System.currentTimeMillis();

        // packets starting with 0x47 bypass sorting
        if (data[offset] == 0x47)
        {
            // Bypassed packets are handled on the caller's thread, and the warning is logged once
            // per wrapper.
            dePacketizer.handleRTPPacket(sockAddr, rtpTrack, data, offset, length);
            if (firstPacketWarning)
            {
                WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 43 * 23) + streamName + "" + rtpTrack.getTrackId() + FileChunk.getChars(635 / 115, ""));
                firstPacketWarning = false;
            }
            return;
        }

        if (needsStreamInfo)
        {
            RTPStream rtpStream = rtpTrack.getStream();
            if (rtpStream != null)
            {
                IApplicationInstance appInstance = rtpStream.getAppInstance();
                if (appInstance != null)
                {
                    streamName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
                    needsStreamInfo = false;
                }
            }
            
            // The sender starts lazily on the first sorted packet; the null check keeps retries
            // from starting a second thread while stream info is still missing.
            if (packetSender == null)
            {
                packetSender = new PacketSender();
                packetSender.setDaemon(true);
                packetSender.setName(Base64.valueOf("", 170 / 31));
                packetSender.start();
            }
        }

        SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();
        // Bytes 2 and 3 of the RTP header hold the 16-bit sequence number, 0 to 65535.
        int sequenceNumber = BufferUtils.byteArrayToInt(data, offset + 2, 2);
        sortedRTPPacket.sequenceNumber = sequenceNumber;
        sortedRTPPacket.address = sockAddr;
        sortedRTPPacket.track = rtpTrack;
        // The caller's array is kept by reference until the sender thread releases the packet, so
        // its contents must stay unchanged until then.
        sortedRTPPacket.data = data;
        sortedRTPPacket.offset = offset;
        sortedRTPPacket.length = length;
        sortedRTPPacket.arrivalTimeMillis = arrivalTimeMillis;

        Integer lostPacketKey = new Integer(sequenceNumber);

        synchronized (lock)
        {
            // A sequence number already registered as lost means the packet came too late;
            // removing the entry and skipping the queue drops it.
            if (lostPacketMap.remove(lostPacketKey) == null)
            {
                sortedPackets.add(sortedRTPPacket);
                sortedPacketMap.put(lostPacketKey, sortedRTPPacket);
            }
        }
    }

    class LostPacket
    {
        int sequenceNumber = 0;
        long lostTimeMillis = 0;

        public LostPacket(int sequenceNumber, long lostTimeMillis)
        {
            this.sequenceNumber = sequenceNumber;
            this.lostTimeMillis = lostTimeMillis;
        }
    }

    class SortedRTPPacket
    {
        int sequenceNumber = 0;
        SocketAddress address = null;
        RTPTrack track = null;
        byte[] data = null;
        int offset = 0;
        int length = 0;
        long arrivalTimeMillis = 0;

        SortedRTPPacket()
        {

        }
    }

    class PacketSender extends Thread
    {
        private boolean running = true;
        private boolean quitRequested = false;
        /**
         * Next sequence number expected, or -1 before the first release.
         */
        private int lastSentSequence = -1;

        public synchronized void quit()
        {
            quitRequested = true;
        }

        @Override
        public void run()
        {
            List<String> logMessages = new ArrayList<String>();
            List<SortedRTPPacket> readyPackets = new ArrayList<SortedRTPPacket>();

            while (true)
            {
                try
                {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Packets that arrived at or before this instant have waited the full jitter
                    // delay.
                    long jitterTimeoutMillis = currentTimeMillis - jitterDelay;
                    long lostPacketTimeoutMillis = currentTimeMillis - lostPacketTimeout;

                    synchronized (lock)
                    {
                        SortedRTPPacket sortedPacket = null;
                        SortedMap<Integer, SortedRTPPacket> tailMap = null;
                        if (lastSentSequence < 0)
                            tailMap = sortedPacketMap;
                        else
                        {
                            // The view starts at the next expected sequence number. If nothing is
                            // at or above it, for example the last sent was 65534 and only 0 and 1
                            // are pending, the whole map is used instead, so the lowest key goes
                            // next.
                            tailMap = sortedPacketMap.tailMap(lastSentSequence);
                            if (tailMap.size() <= 0)
                                tailMap = sortedPacketMap;
                        }

                        // remove lost packets timed out
                        if (lostPackets.size() > 0)
                        {
                            while (lostPackets.size() > 0)
                            {
                                LostPacket lostPacket = lostPackets.peek();
                                // Entries expire in the order they were added, so the scan stops
                                // at the first one still inside the timeout.
                                if (lostPacket.lostTimeMillis <= lostPacketTimeoutMillis)
                                {
                                    lostPacket = lostPackets.remove();
                                    lostPacketMap.remove(new Integer(lostPacket.sequenceNumber));
                                }
                                else
                                {
                                    lostPacket = null;
                                    break;
                                }
                            }
                        }

                        // put the delayed packets into the ready list
                        while (sortedPackets.size() > 0)
                        {
                            SortedRTPPacket sortedPacket2 = sortedPackets.peek();
                            // The oldest arrival sets the timing, but the packet released is the
                            // lowest sequence number in the current view, which may be a different
                            // packet.
                            if (sortedPacket2.arrivalTimeMillis <= jitterTimeoutMillis && tailMap.size() > 0)
                            {
                                sortedPacket = tailMap.remove(tailMap.firstKey());
                                sortedPackets.remove(sortedPacket);
                                readyPackets.add(sortedPacket);
                                if (lastSentSequence < 0)
                                    lastSentSequence = sortedPacket.sequenceNumber;
                                else if (lastSentSequence != sortedPacket.sequenceNumber)
                                {
                                    // generate log message
                                    if (logLostPackets)
                                        logMessages.add(FileChunk.getChars(1253 / 185, "") + streamName + "" + sortedPacket.track.getTrackId() + Base64.valueOf("", 67 + 33) + lastSentSequence + FileChunk.getChars(13 * 29, "") + sortedPacket.sequenceNumber);

                                    // Registers every number from the expected one up to the
                                    // released one. For example, expected 10 and released 13
                                    // registers 10, 11 and 12. The do-while caps a gap at
                                    // maxLostPackets + 1 entries, and the modulo wraps past 65535.
                                    int lostSequence = lastSentSequence;
                                    // All entries from this gap share the current time, so they
                                    // expire together after lostPacketTimeout.
                                    long timeoutMillis = currentTimeMillis;
                                    int sequenceCount = 0;
                                    do
                                    {
                                        // register loss of all the packets between lastSentSequence and current
                                        LostPacket lostPacket = new LostPacket(lostSequence, timeoutMillis);
                                        lostPacketMap.put(new Integer(lostSequence), lostPacket);
                                        lostPackets.add(lostPacket);
                                        lostSequence = (lostSequence + 1) % 65536;
                                        sequenceCount++;

                                    } while (lostSequence != sortedPacket.sequenceNumber && sequenceCount <= maxLostPackets);

                                }

                                // maintain the sequence of packets. don't allow the lastSentSequence to go backwards in time
                                lastSentSequence = ((sortedPacket.sequenceNumber + 1) % 65536);
                                // After sending 65535, the view is re-taken from 0 so that later
                                // releases in this pass continue at the bottom of the sequence
                                // space.
                                if (lastSentSequence == 0)
                                {
                                    tailMap = sortedPacketMap.tailMap(lastSentSequence);
                                }
                            }
                            else
                                break;
                        }
                    }

                    // Delivery and logging happen outside the lock so that downstream processing
                    // never blocks handleRTPPacket.
                    if (readyPackets.size() > 0)
                    {
                        for (SortedRTPPacket readyPacket : readyPackets)
                            dePacketizer.handleRTPPacket(readyPacket.address, readyPacket.track, readyPacket.data, readyPacket.offset, readyPacket.length);
                        readyPackets.clear();
                    }
                    
                    if (logMessages.size() > 0)
                    {
                        for (String message : logMessages)
                            WMSLoggerFactory.getLogger(RTSPCore.class).warn(message);
                        logMessages.clear();
                    }

                    // quit is checked under this thread's monitor, matching the synchronized quit,
                    // both before and after the sleep.
                    synchronized (this)
                    {
                        if (quitRequested)
                            break;
                    }

                    sleep(sleepInterval);

                    synchronized (this)
                    {
                        if (quitRequested)
                            break;
                    }
                }
                catch (Exception err)
                {
                    // Errors are logged and the loop continues; only a quit request ends the
                    // thread.
                    WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 10 - 2) + streamName + FileChunk.getChars(1085 / 201, "") + err.toString());
                    err.printStackTrace();
                }
            }
            running = false;
        }
    }
}
