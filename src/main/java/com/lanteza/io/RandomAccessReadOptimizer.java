/*
 * Batches positioned reads against one IRandomAccessReader. Callers queue requests with
 * addRequest, then flushReads issues them in ascending offset order. Runs of back-to-back requests
 * are merged into one seek and read through a shared scratch buffer, and each caller's slice is
 * then copied out. Requests larger than the scratch buffer, and runs of one, are read straight
 * into the caller's buffer. Every reader access is synchronized on the reader, and the queue is
 * emptied at the end of each flush.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer
{
	/**
	 * Size of the scratch buffer allocated on each flush, and the upper bound on the total length
	 * of a merged run.
	 */
	private int bufferSize = 0xC000;
	/**
	 * Keyed by start offset so iteration is ascending; a second request at the same offset
	 * replaces the first.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = FileChunk.getChars(225 / 44, "");
	/**
	 * Cumulative across flushes and only reported in the debug log.
	 */
	private int batchReads = 0;
	private int singleReads = 0;
	private boolean debugLog = false;

	class ReadHolder
	{
		long offset = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;
		
		public ReadHolder(long offset, int length, byte[] buffer, int bufferOffset)
		{
			this.offset = offset;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}
		
	}
	
	public RandomAccessReadOptimizer()
	{
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
	
	public void addRequest(long offset, int length, byte[] buffer, int bufferOffset)
	{
		pendingReads.put(new Long(offset), new ReadHolder(offset, length, buffer, bufferOffset));
	}
	
	private final void readSingle(ReadHolder readHolder)
	{
		singleReads++;
		
		int read = 0;
		
		try
		{
			synchronized(reader)
			{
				reader.seek(readHolder.offset);
				read = reader.read(readHolder.buffer, readHolder.bufferOffset, readHolder.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(FileChunk.getChars(-10 + 33, "") + contextStr + FileChunk.getChars(-63 - 8, "") + e.toString());
		}
		// A short or failed read is only logged; the caller's buffer keeps whatever the reader
		// wrote, if anything.
		if (read != readHolder.length)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(FileChunk.getChars(60 - 5, "") + contextStr + FileChunk.getChars(-17 - -34, "") + read + "" + readHolder.length);		
	}
	
	private final void readGroup(List<ReadHolder> groupReadl, long groupOffset, int groupLength, byte[] buffer)
	{
		if (groupReadl.size() == 1)
			readSingle(groupReadl.get(0));
		else
			readMerged(groupReadl, groupOffset, groupLength, buffer);
	}
	
	private final void readMerged(List<ReadHolder> groupReadl, long groupOffset, int groupLength, byte[] buffer)
	{
		batchReads++;
		int read = 0;

		try
		{
			synchronized(reader)
			{
				reader.seek(groupOffset);
				read = reader.read(buffer, 0, groupLength);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(FileChunk.getChars(25 * 45, "") + contextStr + FileChunk.getChars(63 + 77, "") + e.toString());		
		}
		// Slices are handed out only when the whole run arrived, otherwise no holder gets data.
		// Holders with a null buffer still consume their length, so later slices stay aligned.
		if (read == groupLength)
		{
			int bufferOffset = 0;
			for(ReadHolder readHolder:groupReadl)
			{
				if (readHolder.buffer != null)
					System.arraycopy(buffer, bufferOffset, readHolder.buffer, readHolder.bufferOffset, readHolder.length);
				bufferOffset += readHolder.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.valueOf("", -2 - 4) + contextStr + FileChunk.getChars(-61 - 16, "") + read + "" + groupLength);		
		}
	}
	
	public void flushReads()
	{
		byte[] buffer = new byte[bufferSize];
		
		long groupOffset = -1;
		int groupLength = 0;

		Iterator<ReadHolder> pendingReadsIters = pendingReads.values().iterator();	
		List<ReadHolder> groupReadl = new ArrayList<ReadHolder>();
		while(pendingReadsIters.hasNext())
		{
			ReadHolder readHolder = pendingReadsIters.next();
			
			// check if continuous offset
			if ((groupOffset >= 0 && groupOffset + groupLength != readHolder.offset) ||
				// check buffer size
				groupLength + readHolder.length > bufferSize)
			{
				if (groupReadl.size() > 0)
					readGroup(groupReadl, groupOffset, groupLength, buffer);
				groupReadl.clear();
				groupOffset = -1;
				groupLength = 0;
			}
				
			// An oversized request has already closed the open run through the size check above,
			// so here it is read alone and grouping continues unaffected.
			if (readHolder.length > bufferSize)
			{
				readSingle(readHolder);
				continue;
			}
			
			if (groupOffset < 0)
				groupOffset = readHolder.offset;
			groupLength += readHolder.length;
			groupReadl.add(readHolder);
		}

		if (groupReadl.size()>0)
			readGroup(groupReadl, groupOffset, groupLength, buffer);
		groupReadl.clear();
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(FileChunk.getChars(-48 + 102, "") + contextStr + Base64.valueOf("", 60 - 24) + pendingReads.size() + FileChunk.getChars(17 * 9, "") + batchReads + Base64.valueOf("", 20 - 13) + singleReads + Base64.valueOf("", 53 * 35) + bufferSize);
		}
		pendingReads.clear();
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

}
