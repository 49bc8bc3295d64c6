/*
 * Puts double buffering and read-ahead in front of an IRandomAccessReader. The array buffer holds
 * the window [bufferStart, bufferStart+validLength). A second array inside bufferChunk is filled
 * in the background by executeIORequest through the vhost IOScheduler and published as readyChunk,
 * and loadChunk swaps it in without copying. read and write serve from the window and pull the
 * next chunk when they run past it, then schedule read-ahead in the current direction. open must
 * come before reading.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public final static int DEFAULT_BUFFERSIZE = 1024 * 64;
	public final static int DEFAULT_READAHEADTRIGGER = 1024 * 32;
	/**
	 * Overlap between consecutive read-ahead windows; zero means the windows abut exactly.
	 */
	public final static int BUFFERPADDING = 0;
	
	private long filePosition = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	private int direction = 1;
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	
	/**
	 * Captured once at construction; clamping and end-of-file checks use this value, not a fresh
	 * length().
	 */
	private long fileSize = 0;
	
	private IORequest request = null;
	private FileChunk bufferChunk = null;
	private byte[] buffer = null;
	private int validLength = 0;
	/**
	 * -1 means no window is loaded yet, which makes read and write first wait for the read started
	 * by open.
	 */
	private long bufferStart = -1;
	// for scheduling read ahead
	private boolean readPending = false;
	// for tracking request status
	private FileChunk pendingChunk = null;
	/**
	 * Set by executeIORequest when a background read returns data, and cleared by loadChunk
	 * whether or not it is used.
	 */
	private FileChunk readyChunk = null;
	
	private IOScheduler scheduler = null;
	
	// used to determine if the reader is active
	private boolean active = false;
	
	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		
		this.fileSize = reader.length();
		
		request = new IORequest(this);
		
		if (stream != null)
			this.scheduler = stream.getStreams().getVHost().getIOScheduler();
		
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		
		// allocate the buffer
		this.bufferChunk = new FileChunk(0, this.bufferSize);
		this.bufferChunk.allocate();
		
		this.buffer = new byte[this.bufferSize];
	}
	
	public void open() throws IOException
	{
		active = true;
		
		// Waits out any request still in progress before the first read at offset 0 is queued.
		fillBuffer(-1);
		
		// Start IO
		bufferChunk.setPos(0);
		pendingChunk = bufferChunk;
		scheduler.execute(request);
	}
	
	public void close()
	{
		boolean bufferPending = false;
		// check if there is an active read to wait for
		synchronized(request)
		{
			// In any state but 2 the reader is deactivated at once, so executeIORequest returns
			// without touching the file. In state 2, close first waits on the request and then
			// deactivates.
			if (request.getState() != 2)
			{
				active = false;
				bufferPending = true;
			}
		}
		
		// wait for the active read to complete
		if (bufferPending == false)
		{
			fillBuffer(-1);
			
			synchronized(request)
			{
				active = false;
			}
		}
	}
	
	public void executeIORequest()
	{
		if (active == false)
			return;
			
		// check for reader
		IRandomAccessReader reader = this.reader;
		if (reader == null)
			return;
		
		// read into the pending chunk
		FileChunk newChunk = pendingChunk;
		if (newChunk != null)
		{
			int read = 0;

			byte[] buffer = newChunk.getBuffer();
			
			if (buffer != null)
			{
				// Always reads the full array length, and the actual count becomes the chunk
				// length. A zero or failed read leaves readyChunk unchanged.
				int len = buffer.length;
							
				try
				{
					reader.seek(newChunk.getPos());
					
					read = reader.read(buffer, 0, len);
	
					newChunk.setLength(read);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.getChars(446 / 144, "") + e.toString());
					e.printStackTrace();
				}
			}
			
			if (read > 0)
				readyChunk = newChunk;
		}
	}
	
	private final boolean fillBuffer(long filePosition)
	{
		boolean scheduled = false;
		
		
		// A non-negative position asks to redirect a queued request. In state 1 the pending chunk
		// is only moved, so no second read is scheduled, and the true result tells
		// scheduleReadAhead to skip its own execute.
		if (filePosition >= 0)
		{
			// quick check
			synchronized(request)
			{
				if (request.getState() == 1 && pendingChunk != null)
				{
					pendingChunk.setPos(filePosition);
					scheduled = true;
					return true;
				}
			}
		}

		try
		{
			synchronized(request)
			{
				// Every path except the redirect above returns false, so callers know they must
				// schedule the read themselves.
				if (request.getState() != 0)
				{
					Client client = null;
					
					if (stream != null)
						client = (Client)stream.getClient();
					
					if (client != null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
						
					try
					{
						request.wait();
					}
					catch(Exception waitExcp)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.getChars(35 * 9, "") + waitExcp.toString());
					}
					
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception excp)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.valueOf("", -11 - 47) + excp.toString());
		}

		return scheduled;
	}
	
	
	private final boolean loadChunk(long filePosition, int length)
	{
		boolean ret = false;
		boolean retry = false;
		FileChunk ready = null;
		long newPos = 0;
		
		while(ready == null)
		{	
			// clean out previous ready
			fillBuffer(-1);
			
			// check for ready
			ready = readyChunk;
			if (ready != null)
			{
				long rpos = ready.getPos();
				long rlen = ready.getLength();
				
				// A ready chunk that does not cover filePosition is discarded.
				if (filePosition < rpos || filePosition >= rpos + rlen)
					ready = null;
				
				// empty the ready holder
				readyChunk = null;	
			}
			
			if (ready == null)
			{
				if (retry == false)
				{
					// Example with 65536-byte windows at bufferStart 0: position 70000 reads the
					// next window at 65536. Position 200000 is past 131072, so the read starts at
					// 200000. In a 220000-byte file that start is pulled back to 154464, so the
					// window ends at the end of the file.
					if (filePosition < bufferStart)
					{
						newPos = bufferStart - bufferSize;
						if (filePosition < newPos)
							newPos = filePosition;
					}
					else
					{
						newPos = bufferStart + bufferSize;
						if (filePosition >= newPos + bufferSize)
							newPos = filePosition;
					}
					
					if (newPos < 0)
						newPos = 0;
					
					if (newPos + bufferSize > fileSize)
						newPos = fileSize - bufferSize;
					
					// start read
					bufferChunk.setPos(newPos);
					pendingChunk = bufferChunk;
					scheduler.execute(request);

					// Only one read is issued per call; if its result still misses filePosition,
					// the next pass logs an error and returns false.
					retry = true;
				}
				else // give up
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.valueOf("", 30 - -32) + reader.getMediaName() + Base64.valueOf("", 1130 / 217) + filePosition + "" + length);
					return ret;
				}
			}
		}		
		
		// set new buffer size
		validLength = ready.getLength();
		
		// set new buffer
		bufferStart = ready.getPos();
		// Swap rather than copy: the old window's array goes back into the chunk for the next
		// background read.
		byte[] tmpBuffer = buffer;
		buffer = ready.getBuffer();
		ready.setBuffer(tmpBuffer);
		
		readPending = false;
		
		return true;
	}
	
	public long getFilePointer()
	{
		return filePosition;
	}
	
	private final void scheduleReadAhead(long filePosition)
	{
		long newBufferStart = -1;
		
		if (direction == 1)
		{
			// Example: with bufferStart 0 and the 32768 trigger, position 40000 queues the window
			// at 65536. Going backward, any position below 32768 queues the window before.
			if (filePosition > bufferStart + readAheadTrigger)
				newBufferStart = bufferStart + bufferSize - BUFFERPADDING;
		}
		else
		{
			if (filePosition < bufferStart + readAheadTrigger)
				newBufferStart = bufferStart - bufferSize + BUFFERPADDING;
		}
		
		if (newBufferStart == -1)
			return;
		
		if (newBufferStart < 0)
			newBufferStart = 0;
		
		if (newBufferStart + bufferSize > fileSize)
			newBufferStart = fileSize - bufferSize;
		
		if (newBufferStart < 0)
			newBufferStart = 0;
		
		if (newBufferStart != bufferStart)
		{
			if (fillBuffer(newBufferStart) == false)
			{			
				// schedule the read
				bufferChunk.setPos(newBufferStart);
				pendingChunk = bufferChunk;
				scheduler.execute(request);
			}
		}
		
		// Set even when clamping leaves the window unchanged, so no further read-ahead happens
		// until loadChunk or a direction change clears it.
		readPending = true;
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		boolean changed = direction != this.direction;;
		
		this.direction = direction;
		
		// A direction change drops the read-ahead flag so the next window is chosen in the new
		// direction right away.
		if (changed)
			readPending = false;
		
		if (readPending == false)
			scheduleReadAhead(filePosition);
	}
	
	public void seek(long filePosition)
	{
		// Only moves the logical position; no IO happens until read or write.
		this.filePosition = filePosition;
	}

	public int write(IFasterByteArrayOutputStream os, int off, int len, int queueId, int lastMetaTS)
	{
		
		if (reader == null || fileSize <= 0 || filePosition >= fileSize)
		{
			return -1;
		}

		if (len == 0)
			return 0;
		
		if (filePosition+len > fileSize)
		{
			// Clamped to the bytes left, so a request that overlaps the end returns fewer bytes
			// instead of failing.
			len = (int)(fileSize - filePosition);
		}
		
		int ret = 0;
		
		if (bufferStart < 0)
			fillBuffer(-1);

		while(true)
		{
			// try buffer read
			if (bufferStart >= 0 && filePosition >= bufferStart && filePosition+len <= bufferStart+validLength)
			{
				ret += os.write(buffer, (int)(filePosition-bufferStart), len, off, queueId, lastMetaTS);
				filePosition += len;
				off += len;
				break;
			}
			
			// try partial buffer read
			if (filePosition >= bufferStart && filePosition+1 <= bufferStart+validLength)
			{
				int partialLen = validLength-(int)(filePosition-bufferStart);
				
				ret += os.write(buffer, (int)(filePosition-bufferStart), partialLen, off, queueId, lastMetaTS);
				
				filePosition += partialLen;
				len -= partialLen;
				off += partialLen;
				
				continue;
			}
			
			// if data is still missing wait for read completion or issue a new read
			if (loadChunk(filePosition, len))
			{
				continue;
			}
			else
			{
				// -1 only when nothing was written; otherwise the partial count is returned.
				if (ret == 0)
					ret = -1;
				break;
			}
		}
		
		// quick check
		if (readPending == false)
			scheduleReadAhead(filePosition);
		
		return ret;
	}
	
	public int read(byte[] buf, int off, int len)
	{
		if (reader == null || fileSize <= 0 || filePosition >= fileSize)
		{
			return -1;
		}

		if (len == 0)
			return 0;
		
		if (filePosition+len > fileSize)
		{
			len = (int)(fileSize - filePosition);
		}
		
		int origLen = len;
		int ret = 0;
		
		if (bufferStart < 0)
			fillBuffer(-1);

		while(true)
		{
			// try buffer read
			if (bufferStart >= 0 && filePosition >= bufferStart && filePosition+len <= bufferStart+validLength)
			{
				System.arraycopy(buffer, (int)(filePosition-bufferStart), buf, off, len);	
				filePosition += len;
				ret += len;
				break;
			}
			
			// try partial buffer read
			if (filePosition >= bufferStart && filePosition+1 <= bufferStart+validLength)
			{
				// Example: with a window at 65536 holding 65536 valid bytes, position 130000 and
				// length 2000, 1072 bytes are copied here. The position becomes 131072, and the
				// remaining 928 bytes come from the next chunk.
				int partialLen = validLength-(int)(filePosition-bufferStart);
				
				System.arraycopy(buffer, (int)(filePosition-bufferStart), buf, off, partialLen);				
				filePosition += partialLen;
				len -= partialLen;
				off += partialLen;
				ret += partialLen;
				continue;
			}
			
			// if data is still missing wait for read completion or issue a new read
			if (loadChunk(filePosition, len))
			{
				continue;
			}
			else
			{
				if (ret == 0)
					ret = -1;
				break;
			}
		}
		
		// quick check
		if (readPending == false)
			scheduleReadAhead(filePosition);

		return ret;
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	/**
	 * Asks the wrapped reader each time, unlike fileSize, which was fixed at construction.
	 */
	public long length()
	{
		return reader.length();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * Empty: the wrapper is configured entirely through its constructor.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
	}

}
