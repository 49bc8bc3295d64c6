/*
 * Receives TranscoderPacketSorterHolder objects for one destination, queues them under the
 * session-data lock, and writes them on a worker thread to the destination's publisher in arrival
 * order. run takes holders one at a time and dispatches on packetType to addAudio, addVideo or
 * addData. Each of those opens the payload with the fragment count and timecode, then appends
 * every fragment in turn. run checks neither active nor maxCycleCount; it stops only when the
 * queue is empty.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Package-private FIFO of holders waiting to be written; guarded by lock.
	 */
	List<TranscoderPacketSorterHolder> pendingHolders = new ArrayList<TranscoderPacketSorterHolder>();
	
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public TranscoderWorkerSortAdder()
	{
		
	}
	
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestination destination)
	{
		super.init(transcoder);
		this.destinationName = destination.getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// This is the same sessionData.getLock() object the data encoder worker uses, so both
		// queues are serialized on one monitor.
		this.lock = sessionData.getLock();
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		
		synchronized(lock)
		{
			if (!active)
				return false;
			
			if(pendingHolders.size() > 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Only enqueues; it does not call runIfNeeded itself.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterPacketHolder)
	{
		synchronized(lock)
		{
			pendingHolders.add(sorterPacketHolder);
		}
	}
	
	/**
	 * The destination lock is held across start and all fragment appends, so another writer on
	 * that lock cannot interleave bytes into this packet. Returns true even when there is no
	 * publisher. Exceptions are logged but not printed, and the result is false.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder sorterPacketHolder)
	{
		boolean result = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startVideoData(sorterPacketHolder.fragmentList.size(), sorterPacketHolder.packetTimecode);
					for(IPacketFragment fragment : sorterPacketHolder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.valueOf("", 56 - 29)+destinationName+FileChunk.getChars(11 * 9, "") + e.toString());
		}
		
		return result;
	}

	/**
	 * Same sequence as addVideo on the audio channel: startAudioData with fragment count and
	 * timecode, then each fragment in order. It shares the same lock, null-publisher and failure
	 * rules.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder sorterPacketHolder)
	{
		boolean result = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startAudioData(sorterPacketHolder.fragmentList.size(), sorterPacketHolder.packetTimecode);
					for(IPacketFragment fragment : sorterPacketHolder.fragmentList.getFragmentsInternal())
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.getChars(23 * 7, "")+destinationName+FileChunk.getChars(102 + 14, "") + e.toString());
		}
		
		return result;
	}

	/**
	 * Same pattern for data packets; unlike the audio and video paths, a failure also prints the
	 * stack trace.
	 */
	public boolean addData(TranscoderPacketSorterHolder sorterPacketHolder)
	{
		boolean result = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if(publisher != null)
				{
					publisher.startDataData(sorterPacketHolder.fragmentList.size(), sorterPacketHolder.packetTimecode);
					for(IPacketFragment fragment : sorterPacketHolder.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.getChars(875 / 182, "")+destinationName+FileChunk.getChars(-30 - 17, "") + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	
	/**
	 * Exits as soon as the queue is empty, clearing isRunning under the lock. The write to the
	 * publisher happens after the lock is released.
	 */
	public void run()
	{
		while(true)
		{
			TranscoderPacketSorterHolder sorterPacketHolder = null;
			synchronized(lock)
			{
				if(pendingHolders.size() <= 0)
				{
					isRunning = false;
					return;
				}
				else
					sorterPacketHolder = pendingHolders.remove(0);
			}
		
			// packet types: 8 audio, 9 video, 18 data
			switch (sorterPacketHolder.packetType)
			{
				// Holders whose packetType matches none of the three cases are dequeued and
				// discarded without any log.
				case IVHost.CONTENTTYPE_AUDIO:
					addAudio(sorterPacketHolder);
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					addVideo(sorterPacketHolder);
					break;
				case IVHost.CONTENTTYPE_DATA:
					addData(sorterPacketHolder);
					break;					
			}
		}
	}

}
