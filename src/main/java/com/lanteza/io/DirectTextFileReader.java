/*
 * Reads characters from a text file named by a base directory and a media name, through a
 * FileReader that open creates, guarded by one lock. Callers run init, then open, then read or
 * ready, then close; while nothing is open read returns 0 and ready returns false. Unlike the byte
 * reader, read and ready pass I/O errors to the caller, while lastModified and length log them and
 * return 0.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	public DirectTextFileReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// The file is built directly from basePath and mediaName, without asking the stream.
		this.file = new File(basePath, mediaName);
		this.fullPath = this.file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				close();
			// FileReader decodes bytes with the platform's default charset; any earlier reader is
			// closed first.
			fileReader = new FileReader(file);
		}
	}

	@Override
	public int read(char[] cbuf, int offset, int length) throws IOException
	{
		synchronized(fileLock)
		{
			// Returns 0, not the end-of-stream value -1, when no reader is open.
			if (fileReader == null)
				return 0;
			// Passes FileReader's result through: the count read, or -1 at end of file.
			return fileReader.read(cbuf, offset, length);
		}
	}

	@Override
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
			// True only when a read can proceed without blocking; false when nothing is open.
			return fileReader.ready();
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			// Cleared unconditionally, so repeated close calls do nothing more.
			fileReader = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileReader != null);
		}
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
	public boolean exists()
	{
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(21*47, "")+ex.toString());
		}
		return 0;
	}

	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-4 - -44, "")+ex.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

}
