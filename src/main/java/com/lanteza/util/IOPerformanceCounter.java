/*
 * Keeps running totals of messages and bytes for three kinds of traffic: in, out and loss. It also
 * keeps file byte totals for in and out, and derives per-second rates from all of these. Each kind
 * has its own lock object, and the counters of a kind are changed and read under that lock, so
 * updates to one kind do not wait on another. Rates come from calculateRate, which keeps a start
 * sample and a pending sample for each rate slot and moves the start forward as samples age.
 * clone, add, addDifference and doSet work one group at a time, so a result is consistent within a
 * group but not across groups.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter 
{
	/**
	 * When true, the message and byte increments for in and out print the amount and an expected
	 * new total to standard output. The file and loss increments print nothing.
	 */
	private boolean debugLog = false;

	/**
	 * Totals are grouped by their guard: the in totals and fileInBytes use inLock, the out totals
	 * and fileOutBytes use outLock, and the loss totals use lossLock.
	 */
	private long messagesInCount = 0L;
	private long messagesOutCount = 0L;
	private long messagesLossCount = 0L;

	private long messagesInBytes = 0L;
	private long fileInBytes = 0L;
	private long messagesOutBytes = 0L;
	private long fileOutBytes = 0L;
	private long messagesLossBytes = 0L;

	/**
	 * add and doSet call the other counter's getters while holding this counter's lock for the
	 * same group, so that counter's lock is taken inside this one.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();
	
	/**
	 * A sample must be older than this many milliseconds before calculateRate records it as
	 * pending. The pending sample must then pass this age again before it becomes the new window
	 * start. With frequent polling, a rate therefore covers roughly the last 2 to 4 seconds.
	 */
	private long rateWindowMillis = 2000;
	
	static private final int RATE_IDX_MESSAGES_IN_COUNT = 0;
	static private final int RATE_IDX_MESSAGES_OUT_COUNT = 1;
	static private final int RATE_IDX_MESSAGES_LOSS_COUNT = 2;
	static private final int RATE_IDX_MESSAGES_IN_BYTES = 3;
	static private final int RATE_IDX_MESSAGES_OUT_BYTES = 4;
	static private final int RATE_IDX_MESSAGES_LOSS_BYTES = 5;
	static private final int RATE_IDX_FILE_IN_BYTES = 6;
	static private final int RATE_IDX_FILE_OUT_BYTES = 7;
	static private final int RATE_INDEX_COUNT = 8;

	/**
	 * For each slot, windowStart* hold the value and time a rate is measured from. windowPending*
	 * hold a later sample waiting to become the start; a pending time of -1 means none is waiting.
	 */
	private long[] windowStartValues = new long[RATE_INDEX_COUNT];
	private long[] windowPendingValues = new long[RATE_INDEX_COUNT];
	private long[] windowStartTimes = new long[RATE_INDEX_COUNT];
	private long[] windowPendingTimes = new long[RATE_INDEX_COUNT];

	public IOPerformanceCounter()
	{
		// Each window starts now with value 0, matching the zero totals, and with nothing pending.
		long currentTime = System.currentTimeMillis();
		for (int i=0; i<RATE_INDEX_COUNT; i++)
		{
			windowStartValues[i] = 0;
			windowPendingValues[i] = 0;
			windowStartTimes[i] = currentTime;
			windowPendingTimes[i] = -1;
		}
	}
	
	private final void copyRateState(int i, IOPerformanceCounter c)
	{
		c.windowStartValues[i] = windowStartValues[i];
		c.windowPendingValues[i] = windowPendingValues[i];
		c.windowStartTimes[i] = windowStartTimes[i];
		c.windowPendingTimes[i] = windowPendingTimes[i];
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// The copy is built by the constructor first, then its totals and window slots are
		// overwritten group by group under this counter's locks.
		IOPerformanceCounter c = new IOPerformanceCounter();
		synchronized (inLock)
		{
			c.messagesInCount = this.messagesInCount;
			c.messagesInBytes = this.messagesInBytes;
			c.fileInBytes = this.fileInBytes;
			copyRateState(RATE_IDX_MESSAGES_IN_COUNT, c);
			copyRateState(RATE_IDX_MESSAGES_IN_BYTES, c);
		}
		synchronized (outLock)
		{
			c.messagesOutCount = this.messagesOutCount;
			c.messagesOutBytes = this.messagesOutBytes;
			c.fileOutBytes = this.fileOutBytes;
			copyRateState(RATE_IDX_MESSAGES_OUT_COUNT, c);
			copyRateState(RATE_IDX_MESSAGES_OUT_BYTES, c);			
		}
		synchronized (lossLock)
		{
			c.messagesLossCount = this.messagesLossCount;
			c.messagesLossBytes = this.messagesLossBytes;			
			copyRateState(RATE_IDX_MESSAGES_LOSS_COUNT, c);
			copyRateState(RATE_IDX_MESSAGES_LOSS_BYTES, c);			
		}
		
		return c;
	}
	
	/**
	 * Adds a minus b to each total, folding in the delta between two snapshots; a null b counts as
	 * zero, so all of a is added. Example: messagesInCount 10, a 50, b 30 gives 30. a must not be
	 * null, and rate windows are not touched.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter a, IOPerformanceCounter b)
	{
		synchronized(inLock)
		{
			messagesInCount += a.messagesInCount - (b == null ? 0 : b.messagesInCount);
			messagesInBytes += a.messagesInBytes - (b == null ? 0 : b.messagesInBytes);
			fileInBytes += a.fileInBytes - (b == null ? 0 : b.fileInBytes);			
		}
		synchronized(outLock)
		{
			messagesOutCount += a.messagesOutCount - (b == null ? 0 : b.messagesOutCount);
			messagesOutBytes += a.messagesOutBytes - (b == null ? 0 : b.messagesOutBytes);
			fileOutBytes += a.fileOutBytes - (b == null ? 0 : b.fileOutBytes);			
		}
		synchronized(lossLock)
		{
			messagesLossCount += a.messagesLossCount - (b == null ? 0 : b.messagesLossCount);
			messagesLossBytes += a.messagesLossBytes - (b == null ? 0 : b.messagesLossBytes);			
		}
	}

	/**
	 * Zeroes the totals group by group; rate window state is left as it is.
	 */
	@NoMBean
	public void clear()
	{
		synchronized(inLock)
		{
			messagesInCount = 0L;
			messagesInBytes = 0L;
			fileInBytes = 0L;			
		}
		synchronized(outLock)
		{
			messagesOutCount = 0L;
			messagesOutBytes = 0L;
			fileOutBytes = 0L;			
		}
		synchronized(lossLock)
		{
			messagesLossCount = 0L;
			messagesLossBytes = 0L;			
		}
	}
	
	@NoMBean
	public void add(IOPerformanceCounter c)
	{
		synchronized (inLock)
		{
			messagesInCount += c.getMessagesInCount();
			messagesInBytes += c.getMessagesInBytes();
			fileInBytes += c.getFileInBytes();
		}
		synchronized (outLock)
		{
			messagesOutCount += c.getMessagesOutCount();
			messagesOutBytes += c.getMessagesOutBytes();
			fileOutBytes += c.getFileOutBytes();
		}
		synchronized (lossLock)
		{
			messagesLossCount += c.getMessagesLossCount();
			messagesLossBytes += c.getMessagesLossBytes();
		}
	}
	
	/**
	 * Overwrites the totals with c's values; the rate windows and debugLog stay as they are.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter c)
	{
		synchronized (inLock)
		{
			messagesInCount = c.getMessagesInCount();
			messagesInBytes = c.getMessagesInBytes();
			fileInBytes = c.getFileInBytes();
		}
		synchronized (outLock)
		{
			messagesOutCount = c.getMessagesOutCount();
			messagesOutBytes = c.getMessagesOutBytes();
			fileOutBytes = c.getFileOutBytes();
		}
		synchronized (lossLock)
		{
			messagesLossCount = c.getMessagesLossCount();
			messagesLossBytes = c.getMessagesLossBytes();
		}
	}
	
	/**
	 * Counts one message of byteCount bytes and returns the new byte total, not the message count.
	 */
	@NoMBean
	public long incrementMessagesIn(long byteCount)
	{
		// The printed total is computed before the lock is taken, so it can differ from the
		// returned value if another thread adds bytes in between.
		if (debugLog)
			System.out.println(FileChunk.getChars(-55 - -15, "")+(byteCount)+""+(messagesInBytes+byteCount));
		synchronized(inLock)
		{
			messagesInCount++;
			messagesInBytes += byteCount;
			return messagesInBytes;
		}
	}

	/**
	 * Tracked apart from message bytes but under the same inLock; returns the new file byte total.
	 */
	@NoMBean
	public long incrementFileIn(long byteCount)
	{
		synchronized(inLock)
		{
			fileInBytes += byteCount;
			return fileInBytes;
		}
	}

	@NoMBean
	public long incrementMessagesIn(long byteCount, long messageCount)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(880 / 206, "") + byteCount + "" + (messagesInBytes + byteCount));
		synchronized (inLock)
		{
			messagesInCount += messageCount;
			messagesInBytes += byteCount;
			return messagesInBytes;
		}
	}

	@NoMBean
	public long incrementBytesIn(long byteCount)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(312 / 83, "") + byteCount + "" + (messagesInBytes + byteCount));
		synchronized (inLock)
		{
			messagesInBytes += byteCount;
			return messagesInBytes;
		}
	}	
	
	/**
	 * Unlike the overloads that take bytes, this one returns the new message count.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(inLock)
		{
			messagesInCount++;
			return messagesInCount;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long byteCount)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(34 - -23, "")+(byteCount)+""+(messagesOutBytes+byteCount));
		synchronized(outLock)
		{
			messagesOutCount++;
			messagesOutBytes += byteCount;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementFileOut(long byteCount)
	{
		synchronized(outLock)
		{
			fileOutBytes += byteCount;
			return fileOutBytes;
		}
	}

	@NoMBean
	public long incrementMessagesLoss(long byteCount)
	{
		synchronized(lossLock)
		{
			messagesLossCount++;
			messagesLossBytes += byteCount;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long byteCount, long messageCount)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(18 + 108, "") + byteCount + "" + (messagesOutBytes + byteCount));
		synchronized (outLock)
		{
			messagesOutCount += messageCount;
			messagesOutBytes += byteCount;
			return messagesOutBytes;
		}
	}	

	@NoMBean
	public long incrementMessagesLoss(long byteCount, long messageCount)
	{
		synchronized (lossLock)
		{
			messagesLossCount += messageCount;
			messagesLossBytes += byteCount;
			return messagesLossBytes;
		}
	}	
	
	@NoMBean	
	public long incrementBytesOut(long byteCount)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(628 / 131, "") + byteCount + "" + (messagesOutBytes + byteCount));
		synchronized (outLock)
		{
			messagesOutBytes += byteCount;
			return messagesOutBytes;
		}
	}

	@NoMBean	
	public long incrementBytesLoss(long byteCount)
	{
		synchronized (lossLock)
		{
			messagesLossBytes += byteCount;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(outLock)
		{
			messagesOutCount++;
			return messagesOutCount;
		}
	}

	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(lossLock)
		{
			messagesLossCount++;
			return messagesLossCount;
		}
	}
	
	/**
	 * Reading under the group lock keeps a long read from tearing and shows the last update made
	 * under that lock.
	 */
	public long getMessagesInCount() 
	{
		synchronized(inLock)
		{
			return messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized (outLock)
		{
			return messagesOutCount;
		}
	}
	
	public long getMessagesLossCount()
	{
		synchronized (lossLock)
		{
			return messagesLossCount;
		}
	}

	public long getMessagesInBytes() 
	{
		synchronized(inLock)
		{
			return messagesInBytes;
		}
	}
	
	public long getFileInBytes() 
	{
		synchronized(inLock)
		{
			return fileInBytes;
		}
	}

	public long getMessagesOutBytes() 
	{
		synchronized(outLock)
		{
			return messagesOutBytes;
		}
	}

	@NoMBean	
	public long getFileOutBytes() 
	{
		synchronized(outLock)
		{
			return fileOutBytes;
		}
	}
	
	public long getMessagesLossBytes() 
	{
		synchronized (lossLock)
		{
			return messagesLossBytes;
		}
	}
	
	// Per-second rate since the window start; the window start moves forward
	// to a pending sample once that sample is older than rateWindowMillis.
	private final long calculateRate(int idx, long present)
	{
		long rate = 0;
		long currentTime = System.currentTimeMillis();
		// A start time of -1 means no window exists yet, so this sample only becomes the start and
		// the rate stays 0.
		if (windowStartTimes[idx] == -1)
		{
			windowStartTimes[idx] = currentTime;
			windowStartValues[idx] = present;
		}
		else
		{
			// Example: start value 1000 at time 0 and present value 5000 at time 2000 give 4000 *
			// 1000 / 2000 = 2000 per second. A dt of 0, from two calls in the same millisecond,
			// leaves the rate at 0 instead of dividing by zero.
			long dt = currentTime - windowStartTimes[idx];
			if (dt > 0)
				rate = Math.round((double) (present - windowStartValues[idx]) * 1000.0 / (double) dt);
			
			// With nothing pending, the present sample becomes pending once the window start is
			// older than rateWindowMillis.
			if (windowPendingTimes[idx] == -1)
			{
				if ((currentTime - windowStartTimes[idx]) > rateWindowMillis)
				{
					windowPendingTimes[idx] = currentTime;
					windowPendingValues[idx] = present;
				}
			}
			else
			{
				// Once the pending sample is itself older than rateWindowMillis, it becomes the
				// start and the pending slot is cleared. Example with 2000 ms: start at 0, pending
				// taken at 2100, and the start moves to 2100 on the first call after 4100.
				if ((currentTime - windowPendingTimes[idx]) > rateWindowMillis)
				{
					windowStartTimes[idx] = windowPendingTimes[idx];
					windowStartValues[idx] = windowPendingValues[idx];
					windowPendingTimes[idx] = -1;
					windowPendingValues[idx] = 0;
				}
			}
		}
		return rate;
	}

	/**
	 * Each rate getter runs calculateRate under its group's lock, because that call both reads the
	 * total and may move the slot's window. How often callers poll therefore shapes the window.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0;
		synchronized (inLock)
		{
			rate = calculateRate(RATE_IDX_MESSAGES_IN_COUNT, messagesInCount); 
		}
		return rate;
	}

	public long getMessagesOutCountRate()
	{
		long rate = 0;
		synchronized (outLock)
		{
			rate = calculateRate(RATE_IDX_MESSAGES_OUT_COUNT, messagesOutCount);
		}
		return rate;
	}	

	public long getMessagesLossCountRate()
	{
		long rate = 0;
		synchronized (lossLock)
		{
			rate = calculateRate(RATE_IDX_MESSAGES_LOSS_COUNT, messagesLossCount);
		}
		return rate;
	}	
	
	/**
	 * calculateRate rounds to a long, which is widened to double, so byte rates have no fraction.
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0;
		synchronized (inLock)
		{
			rate = calculateRate(RATE_IDX_MESSAGES_IN_BYTES, messagesInBytes);
		}
		return rate;
	}

	public double getFileInBytesRate()
	{
		double rate = 0;
		synchronized (inLock)
		{
			rate = calculateRate(RATE_IDX_FILE_IN_BYTES, fileInBytes);
		}
		return rate;
	}
	
	public double getMessagesOutBytesRate()
	{
		double rate = 0;
		synchronized (outLock)
		{
			rate = calculateRate(RATE_IDX_MESSAGES_OUT_BYTES, messagesOutBytes);
		}
		return rate;
	}

	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0;
		synchronized (outLock)
		{
			rate = calculateRate(RATE_IDX_FILE_OUT_BYTES, fileOutBytes);
		}
		return rate;
	} 
	
	public double getMessagesLossBytesRate()
	{
		double rate = 0;
		synchronized (lossLock)
		{
			rate = calculateRate(RATE_IDX_MESSAGES_LOSS_BYTES, messagesLossBytes);
		}
		return rate;
	} 
	
	public void dummy() {}
	
	public boolean isDebugLog() 
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) 
	{
		this.debugLog = debugLog;
	}
}
