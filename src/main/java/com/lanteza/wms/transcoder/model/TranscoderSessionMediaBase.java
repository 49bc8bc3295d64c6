package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Audio or video state of a transcoding session shared by its workers (under getLock()): the packets waiting to
 * be decoded, the ring of decoderTotalFrames decoder buffers (frame n uses buffer n % decoderTotalFrames) and how
 * many encoders still hold each frame handed to them.
 */
public abstract class TranscoderSessionMediaBase
{
	/**
	 * The one monitor for all state in this class and its subclasses. getLock() hands it out so a
	 * caller can make several calls as one step; nested synchronized(lock) blocks are fine because
	 * Java monitors are reentrant.
	 */
	protected Object lock = new Object();

	protected LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	/**
	 * Never below 1, because setDecoderTotalFrames stores 1 for zero or negative input.
	 */
	protected long decoderTotalFrames = 1;
	/**
	 * decoderSentFrames - decoderCurrentFrame is the number of decoder buffers in use. It stays
	 * within 0..decoderTotalFrames while callers take a frame only when getDecoderNextFrame() is
	 * not -1.
	 */
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;
	/**
	 * Maps a frame number to how many encoders still hold it. A frame with no entry is held by
	 * none.
	 */
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	protected int decoderFilter = 0;

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.peek();
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			return packets.poll();
		}
	}

	/** Number of the next decoder frame whose buffer is free, or -1 while all buffers are in use. */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: total 3, sent 5, current 2 gives 3 in use, so -1. Once current reaches 3,
			// frame 5 may go to buffer 5 % 3 = 2.
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Never passes the sent count, so an extra call cannot make the in-use count negative.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addEncoderFrameCounter(long frameNumber, int count)
	{
		synchronized(lock)
		{
			encoderFrameCounters.put(Long.valueOf(frameNumber), Integer.valueOf(count));
			// An entry with a count of 0 or less still marks the frame as held until one
			// markEncoderFrameDone call removes it.
			advanceEncoderCurrentFrame();
		}
	}

	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			Long key = Long.valueOf(frameNumber);
			Integer count = encoderFrameCounters.get(key);
			// Unknown or already finished frames are ignored, but the advance below still runs.
			if (count != null)
			{
				// Drops the entry instead of storing 0, because advanceEncoderCurrentFrame treats
				// any entry as held.
				if (count.intValue() <= 1)
					encoderFrameCounters.remove(key);
				else
					encoderFrameCounters.put(key, Integer.valueOf(count.intValue() - 1));
			}
			advanceEncoderCurrentFrame();
		}
	}

	/** Frees every buffer: used when all encodes pass the packets through and nothing is decoded. */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			// Every sent frame now counts as moved on, so getDecoderNextFrame() stops returning
			// -1.
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	/** Frees the frames of the ring the encoders are given that no encoder holds any more. */
	protected abstract void advanceEncoderCurrentFrame();

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		synchronized(lock)
		{
			// Zero or negative input is stored as 1, so the ring never has zero buffers.
			this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized(lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}
}
