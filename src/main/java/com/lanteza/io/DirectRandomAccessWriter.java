/*
 * Writes bytes to a media file located through the stream at init, using a random-access handle
 * held under one lock object. Callers run init, then open, then seek and write at the offsets they
 * need, then close. write and seek do nothing when no handle is open. Failures in write, seek and
 * getFilePointer are logged and swallowed, so callers learn of them only from the log.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every access to randomFile is synchronized on this object, so open or close cannot replace
	 * the handle during a seek or write.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter()
	{
	}

	/**
	 * Path resolution matches the reader: the stream's file for the name, extension and query
	 * string, kept as an absolute path that open relies on.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String fileExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = fileExtension;
		file = stream.getStreamFileForRead(mediaName, fileExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	@Override
	public long getFilePointer()
	{
		// Stays 0 when no handle is open or the call throws.
		long pos = 0;
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					pos = randomFile.getFilePointer();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 1244/230)+ex.toString());
		}
		return pos;
	}

	@Override
	public void seek(long newPos)
	{
		try
		{
			// Negative offsets are clamped to 0 before seeking.
			if (newPos < 0)
				newPos = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(newPos);
			}
		}
		catch(Exception ex)
		{
			// Only the first failing seek is logged with details and a stack trace; later failures
			// on this writer go unreported.
			if (!sentSeekError)
			{
				String errString = FileChunk.getChars(-31+61, "");

				if (ex != null)
				{
					StackTraceElement[] ste = ex.getStackTrace();
					// With a stack trace, the message is rebuilt from the top frame's class,
					// method, file and line.
					if (ste != null && ste.length > 0)
						errString = ste[0].getClassName() + "" + ste[0].getMethodName() + "" + ste[0].getFileName() + "" + ste[0].getLineNumber() + "";

					errString = ex.toString()+Base64.valueOf("", 29*27)+errString + "";
				}

				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-11-42, "")+mediaName+""+errString+Base64.valueOf("", 17*57)+ex.toString());
				ex.printStackTrace();

				sentSeekError = true;
			}
		}
	}

	@Override
	public void write(byte[] buffer, int offset, int length)
	{
		try
		{
			// Writes at the current file pointer set by seek; holding the lock keeps a whole write
			// from interleaving with a seek or close on another thread, and bytes are dropped
			// without error when nothing is open.
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.write(buffer, offset, length);
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are only logged; the caller is not told how many bytes were written.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-42 - -5, "") + ex.toString());
		}
	}


	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Closes any current handle before opening a new one on fullPath, so repeated open
			// calls reopen the file.
			if (randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), FileChunk.getChars(11*59, ""));
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Cleared unconditionally, so later close calls do nothing more.
			randomFile = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized(randomFileLock)
		{
			isOpen = randomFile != null;
		}
		return isOpen;
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public boolean exists()
	{
		// Reflects the file on disk, not whether a handle is open.
		return file.exists();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 109+103)+ex.toString());
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			// Returns 0 when the call throws.
			return file.length();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(122-97, "")+ex.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.clientIOPerformanceCounter = ioPerformanceCounter;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		this.streamIOPerformanceCounter  = ioPerformanceCounter;
	}

	
}
