/*
 * Buffers incoming RTP packets and passes them to a wrapped de-packetizer in sequence order, each
 * after a fixed delay measured against a clock that maps wall time onto the stream's media
 * timecodes. handleRTPPacket stores each packet in packetMap under its extended sequence number,
 * and on the first packet it fixes the clock base and starts a daemon PacketSender thread. That
 * thread polls the map, sends every packet whose timecode plus bufferDelay has passed, and resets
 * the clock base when drift grows too large. packetMap is shared by the receiving thread and the
 * sender and is always locked on itself. RTCP and lifecycle calls go straight to the wrapped
 * de-packetizer.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	public static long debugTSOffset = 0;									// debug offset added to every RTP timestamp

	/**
	 * The offset is static, so it affects every instance; handleRTPPacket adds it to each raw RTP
	 * timestamp before the millisecond conversion.
	 */
	public static void setDebugTSOffset(long value)
	{
		System.out.println(FileChunk.getChars(641/174, "") + value);
		debugTSOffset = value;
	}
	
	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();						// handles the detection of RTP wrap arounds
	private PacketSender packetSender = null;
	/**
	 * Keyed by RTPSequence.longValue(), so firstKey() is always the lowest sequence still waiting
	 * and packets leave in sequence order regardless of arrival order.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 means no packet has arrived yet; the first packet sets this and baseTimecode together and
	 * starts the sender thread.
	 */
	private long baseSystemTime = -1;
	private long baseTimecode = -1;
	private int bufferDelay = 500;											// packet buffer size specified in milliseconds
	private int sleepInterval = 10;											// time in milliseconds between checks of the packetMap
	private int maxDrift = 2000;											// max difference in timecodes before we decide to resync
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String contextStreamName = "";
	private boolean firstTrack = true;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	public RTPDePacketizerWrapperPacketSorterOld()
	{
		super();
	}
	
	/**
	 * Returns the timecode span in ms between the lowest-sequence and highest-sequence waiting
	 * packets, or -1 when the map is empty; e.g. timecodes 1000 and 1480 give 480.
	 */
	public long getPacketMapDuration() {
		long duration = -1;
	    synchronized (packetMap) {
	        if (packetMap.size() > 0) {
    	    	PacketItem item1 = packetMap.get(packetMap.firstKey());
    	    	PacketItem item2 = packetMap.get(packetMap.lastKey());
    	    	duration = item2.adjTimecode - item1.adjTimecode;
	        }    	    
	    }
		return duration;
	}
	

	/**
	 * Every other method delegates to this object, so it must be set before any of them is called.
	 */
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
		
	}

	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack,byte[] dataRef, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(sockAddr, rtpTrack,dataRef, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack,byte[] dataRef, int offset, int len)
	{
		// The sequence tracker is updated first so that longValue() below refers to this packet.
		sequence.handleRTPPacket(rtpTrack, dataRef, offset, len);
		
		// use the RTP timestamp to calculate the timecode
		long rtpTimecode = BufferUtils.byteArrayToLong(dataRef,offset+4,4);
		rtpTimecode += debugTSOffset;
		// Converts timescale units to ms; e.g. timestamp 180000 at timescale 90000 gives 2000.
		long msTimecode = Math.round(((double)rtpTimecode*1000.0)/(double)rtpTrack.getTimescale());
		
		// The name is resolved from the first packet whose track has both a stream and an
		// application instance; it is used only in log messages.
		if(firstTrack)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if(rtpStream!=null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance!=null)
				{
					contextStreamName = appInstance.getContextStr()+""+rtpStream.getStreamName();
					firstTrack = false;
				}
			}
		}
		
		// use the current system time to initialize the base time if needed
		if(baseSystemTime == -1)
		{
			baseSystemTime = System.currentTimeMillis();
			baseTimecode = msTimecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.getChars(42-38, ""));
			packetSender.start();
		}
		
		PacketItem pi = new PacketItem();
		pi.socketAddr = sockAddr;
		pi.rtpTrack = rtpTrack;
		pi.bytes = dataRef;
		pi.offset = offset;
		pi.len = len;
		pi.adjTimecode = msTimecode;
		pi.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// A packet with a sequence already in the map replaces the earlier entry.
			packetMap.put(new Long(sequence.longValue()), pi);
		}
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
		// Settings come from the copy merged in setProperties, so that call must precede init for
		// them to apply; the current field values act as defaults.
		bufferDelay = properties.getPropertyInt(Base64.valueOf("", 45*39), bufferDelay);
		sleepInterval = properties.getPropertyInt(FileChunk.getChars(37 - -63, ""), sleepInterval);
		maxDrift = properties.getPropertyInt(FileChunk.getChars(-50-12, ""), maxDrift);
		checkSequence = properties.getPropertyBoolean(FileChunk.getChars(28 - -62, ""), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(63-22, "")+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", -1-31)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 62-61)+checkSequence);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		// quit() only raises a flag, so the sender stops at its next check; baseSystemTime stays
		// set, so later packets do not start a new sender.
		dePacketizer.shutdown(rtpTrack);
		if(packetSender!=null)
		{
			packetSender.quit();
		}
		packetSender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	class PacketSender extends Thread
	{
		private  boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		/**
		 * Synchronized on the thread object, matching the blocks in run() that read quitRequested.
		 */
		public synchronized void quit() 
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
	    	while(true)
	    	{
				try
				{
					long current = System.currentTimeMillis();
					// Current media time on the clock; e.g. base 5000 with 300 ms elapsed gives
					// 5300.
					long packetTimecode = baseTimecode + (current - baseSystemTime);
					
					PacketItem item = null;
					boolean resync = false;
					String streamName = null;
					
					// Sends every packet that is already due before sleeping, one per pass.
					do
					{
						item = null;
						
						synchronized(packetMap)
						{
							if(packetMap.size()==0)
								break;
							
							Long firstSeq = packetMap.firstKey();
							PacketItem fpi = packetMap.get(firstSeq);
							
							// if the drift is too big we resync the baseTimecode and baseSystemTime to the current values
							// and leave the packet in the map.  other congested packets will be dropped.
							
							// drift is based on the delta between the packet timecode + buffer delay and the calculated timecode stamp.
							long drift = Math.abs((fpi.adjTimecode+bufferDelay) - packetTimecode);
							// With bufferDelay 500 and maxDrift 2000, a packet at 1000 against
							// packetTimecode 4000 has drift 2500 and is not a resync; at 4001 it
							// is. The new base gives this packet drift 0, so it is sent once the
							// clock moves on.
							if(drift > maxDrift+bufferDelay)
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(21*5, "")+contextStreamName+""+fpi.rtpTrack.getTrackId()+Base64.valueOf("", 27+4)+drift);
								resync = true;
								baseSystemTime = System.currentTimeMillis();
								baseTimecode = fpi.adjTimecode + bufferDelay;
								streamName = fpi.rtpTrack.getTrackId();
								break;
							}

							// if the timestamp (packet timecode + buffer delay) is older than the calculated timecode we send the packet
							if((fpi.adjTimecode+bufferDelay) < packetTimecode)
							{
								item = fpi;
								packetMap.remove(firstSeq);
							}
						}
						
						if(item==null)
							break;
						
						// Delivery happens outside the packetMap lock, so incoming packets are not
						// blocked while the wrapped de-packetizer works.
						RTPStream rtpStream = item.rtpTrack.getRTPStream();
						rtpStream.touch();
						synchronized (rtpStream.getStreamLock())
						{
							dePacketizer.handleRTPPacket(item.socketAddr,item.rtpTrack,item.bytes,item.offset,item.len);
							
							if(checkSequence)
							{
								// Any gap or reorder in the sent sequence is only logged; lastSeq
								// is tracked only while checkSequence is true.
								if(lastSeq!=-1 && item.seq!=lastSeq+1)
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 44+57)+contextStreamName+""+item.rtpTrack.getTrackId()+Base64.valueOf("", 52-54)+lastSeq+Base64.valueOf("", 44-50)+item.seq);
								}
								lastSeq = item.seq;						
							}
						}

						synchronized (this)
						{
							if(quitRequested)
							{
								running = false;
								break;
							}
						}
						
					} while(true);

					// after a resync drop all of the packets in the map whose drift is still too large
					if(resync)
					{
						int missedPackets = 0;
						List<Long> packetKeyList = new ArrayList<Long>();
						synchronized (packetMap)
						{
							packetKeyList.addAll(packetMap.keySet());
						}
						packetTimecode = baseTimecode + (current - baseSystemTime);
						for(Long pktKey : packetKeyList)
						{
							PacketItem fpi = packetMap.get(pktKey);
							if(fpi==null)
								continue;
							
							long drift = Math.abs((fpi.adjTimecode+bufferDelay) - packetTimecode);
							// Uses >= where the main loop uses >, so a packet exactly at the limit
							// is dropped here.
							if(drift >= maxDrift+bufferDelay)
							{
								synchronized (packetMap)
								{
									packetMap.remove(pktKey);
									missedPackets++;
								}
							}
						}
						
						if(missedPackets>0)
						{
							int size = 0;
							synchronized(packetMap)
							{
								size = packetMap.size();
							}
							
							WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 570/141)+contextStreamName+""+streamName+FileChunk.getChars(29-61, "")+missedPackets+FileChunk.getChars(953/213, "")+size);						
						}
					}
					
					// quitRequested is checked both before and after sleeping, so a quit takes
					// effect within one sleep interval.
					synchronized (this)
					{
						if(quitRequested)
						{
							running = false;
							
							break;
						}
					}

					sleep(sleepInterval);

					synchronized (this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					// Any exception is logged and the loop goes on with the next pass.
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 1 - -40)+contextStreamName+FileChunk.getChars(55*9, "")+e.toString());
					e.printStackTrace();
				}
	    	}
		}
	}	

	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		/**
		 * Holds the caller's array and offset, not a copy.
		 */
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}		
	
}
