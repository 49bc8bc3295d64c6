/*
 * Queues pass-through data packets and onMetadata packets for one transcoder destination, and
 * drains them on a worker thread in first-in, first-out order. The add methods append a
 * TranscoderEncodeFrameHolder to the queue under the session-data lock and then call runIfNeeded.
 * run takes one holder at a time under that lock and sends it without holding the lock. A data
 * packet goes either to the session packet sorter, tagged with this destination's sort-adder
 * worker, or straight to the destination publisher. Metadata goes to the session destination. init
 * must be called before any add method, because lock, sessionDestination and sorterSender are all
 * set there.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{			
	/**
	 * Key used in init to look up the session destination and the sort-adder worker, and passed to
	 * the packet sorter with every data packet. setName changes it later without repeating those
	 * lookups.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
		
	private long lastTimecode = -1;
	
	/**
	 * Queue shared by the threads that call the add methods and the worker thread in run; every
	 * access is inside synchronized(lock).
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThroughEnabled = true;
	
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerDataEncoder()
	{
	}
	
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(transcoder);
		this.destinationName = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		// The worker adopts the session-data lock instead of its own, so queue access is
		// serialized with all other code that synchronizes on that same object.
		this.lock = sessionData.getLock();
		this.passThroughEnabled = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(onMetadataPacket,timecode, isSetDataFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a holder built from the packet alone, with no timecode or set-data-frame flag; the
	 * single-argument constructor is the same one addPassThroughPacket uses.
	 */
	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadataPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(onMetadataPacket));
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are silently ignored here, so they only reach the queue through the
		// two addPassThroughOnMetadata methods.
		if(!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized(lock)
			{
				pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}		
	}
	
	@Override
	protected boolean isWorkWaiting()
	{		
		synchronized(lock)
		{
			// An inactive worker reports no work even while frames are still queued; those frames
			// stay in the queue.
			if (!active)
				return false;
			
			if(pendingFrames.size() > 0)
				return true;
		}
		
		return false;		
	}
	
	public String getName()
	{
		return this.destinationName;
	}
	
	public void setName(String value)
	{
		this.destinationName = value;
	}
	
	/**
	 * Returns true only when updateOnMetadata does not throw. A failure is logged and printed, not
	 * rethrown, and run ignores the result.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		boolean result = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket,timecode, isSetDataFrame);
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 687 / 157)+destinationName+FileChunk.getChars(10 - -64, "") + e.toString());
			e.printStackTrace();
		}
				
		return result;
	}



	public boolean sendPassThroughPacket(AMFPacket packet)
	{	
		boolean result = false;		
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			// With a sorter, the whole payload (offset 0, packet size) becomes one fragment
			// stamped with the absolute timecode. sorterSender, taken from init, is recorded in
			// the holder.
			if(packetSorter != null)
			{
				// 18 is the data packet type
				TranscoderPacketSorterHolder sortHolder = new TranscoderPacketSorterHolder(sorterSender,IVHost.CONTENTTYPE_DATA,packet.getAbsTimecode());
				sortHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destinationName, sortHolder);
			}
			else
			{
				// Without a sorter, the data is written directly to the publisher under the
				// destination's lock. If there is no publisher, the packet is dropped and the
				// method still returns true.
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if(publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(39 + 1, "")+destinationName+Base64.valueOf("", 252 / 73) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
		
	@Override
	public void run()
	{
		// Counts items handled in this run. Because the test is cycleCount > maxCycleCount, one
		// run handles up to maxCycleCount + 1 items; with a limit of 3 it processes items at
		// counts 0, 1, 2 and 3, then stops at 4.
		int cycleCount = 0;
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrameHolder = null;
				
				boolean doStop = false;
				
				synchronized(lock)
				{
					if(!active || cycleCount > maxCycleCount)
						doStop = true;
											
					if(!doStop)
					{
						if(pendingFrames.size() <= 0)
							doStop = true;
						else
						{
							encodeFrameHolder = pendingFrames.remove(0);
							cycleCount++;
						}
					}
					
					// isRunning is cleared and runIfNeeded is called while the lock is still held.
					// The stop decision and the restart check therefore see the same queue state.
					if (doStop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
												
				// Sending happens outside the lock so callers of the add methods do not wait on
				// it. A holder carrying both kinds is sent data packet first, then metadata.
				if(encodeFrameHolder.packet != null)
					sendPassThroughPacket(encodeFrameHolder.packet);
				
				if(encodeFrameHolder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(encodeFrameHolder.onMetadataPacket,encodeFrameHolder.timecode, encodeFrameHolder.isSetDataFrame);
				
				// Runs after every dequeued item, including holders that carried only a data
				// packet.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(-50 - -56, "") + e.toString());
				e.printStackTrace();
			}
		}		
	}
	
	public boolean isPassThrough()
	{
		return passThroughEnabled;
	}
}
