/*
 * Buffers batches of packet lists and writes them, oldest first, to an IMediaWriter when run. add
 * wraps the nine values of a batch in a map and appends it to the queue. run removes the head
 * under this object's monitor and calls writePackets outside it. When the queue is empty, run
 * clears running, calls notify on this object and returns, so a thread waiting on this object can
 * proceed.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * run clears it once the queue is drained; setRunning is the class's only way to set it.
	 */
	boolean running;
	private IMediaStream stream; 
	private List queue;
	/**
	 * Last duration copied from the writer after a key-frame batch, or the value given to
	 * setDuration.
	 */
	private long duration;
	private IMediaWriter writer;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.running = false;
		this.stream = stream;
		this.queue = new ArrayList();
		this.duration = 0;
		this.writer = writer;
	}
	
	public void run() 
	{
		try
		{
			while (true)
			{
				Map packet = null;
				List chunks = null;
				List timecodes = null;
				List sizes = null;
				List types = null;
				List frameTypes = null;
				List trackIds = null;	
				List flags = null;	
				boolean inFrameTypeDynamic = false;
				boolean inFrameTypeKeyFrame = false;

				synchronized(this)
				{
					if (queue.size() > 0)
					{
						packet = (Map)queue.get(0);
						chunks = (List)packet.get(Base64.valueOf("",-7+59));
						timecodes = (List)packet.get(FileChunk.getChars(122+27,""));
						sizes = (List)packet.get(FileChunk.getChars(23*57,""));
						types = (List)packet.get(FileChunk.getChars(233/74,""));
						frameTypes = (List)packet.get(FileChunk.getChars(79-44,""));
						trackIds = (List)packet.get(Base64.valueOf("",92+66));
						flags = (List)packet.get(FileChunk.getChars(63*17,""));
						inFrameTypeDynamic = (Boolean)packet.get(FileChunk.getChars(16 - -2,""));
						inFrameTypeKeyFrame = (Boolean)packet.get(Base64.valueOf("",31*29));
						queue.remove(0);
					}
					else
					{
						running = false;
						this.notify();
						break;
					}
				}
				// Writing happens outside the monitor, so add can queue more batches while the
				// writer works.
				writer.writePackets(chunks, timecodes, sizes, types, frameTypes, trackIds, flags, inFrameTypeDynamic, inFrameTypeKeyFrame);
				// Updated only after key-frame batches, so getDuration lags by the batches written
				// since the last one.
				if (inFrameTypeKeyFrame)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(3*49,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List chunks, List timecodes, List sizes, List types, List frameTypes, List trackIds, List flags, boolean inFrameTypeDynamic, boolean inFrameTypeKeyFrame)
	{
		// Each call builds a new map that holds the caller's lists by reference.
		Map packet = new HashMap();
		packet.put(Base64.valueOf("",55+71), chunks);
		packet.put(Base64.valueOf("",72+17), timecodes);
		packet.put(Base64.valueOf("",445/142), sizes);
		packet.put(Base64.valueOf("",57-20), types);
		packet.put(FileChunk.getChars(89-30,""), frameTypes);
		packet.put(FileChunk.getChars(493/76,""), trackIds);
		packet.put(FileChunk.getChars(65+100,""), flags);
		packet.put(Base64.valueOf("",29*51), new Boolean(inFrameTypeDynamic));
		packet.put(Base64.valueOf("",615/175), new Boolean(inFrameTypeKeyFrame));
		queue.add(packet);
	}
}
