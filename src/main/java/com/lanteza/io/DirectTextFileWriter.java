/*
 * Writes text to a file named by a base directory and a media name, through a FileWriter that open
 * creates in overwrite or append mode depending on the append flag. Callers run init, then
 * setAppend if needed, then open, then the write overloads, then close; text written while nothing
 * is open is dropped. The char-array and String overloads funnel into two locked methods that log
 * and swallow failures, so callers do not see exceptions from writing. The byte-array write does
 * nothing.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected File file = null;
	protected String fullPath = null;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Read only when open runs, so setAppend must come before open to take effect; the default
	 * false truncates an existing file.
	 */
	protected boolean append = false;

	public DirectTextFileWriter()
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
			if (fileWriter != null)
				close();
			// With append false FileWriter truncates the file; with true new text goes after the
			// existing content.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			// Cleared unconditionally, so repeated close calls do nothing more.
			fileWriter = null;
		}		
	}

	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileWriter != null);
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 79+67)+ex.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 13*41)+ex.toString());
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void write(byte[] buf, int offset, int length)
	{
		// byte writes are ignored by this text writer
	}

	@Override
	public boolean isAppend()
	{
		return append;
	}

	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	@Override
	public void write(char[] cbuf) throws IOException
	{
		// A null array throws NullPointerException here, before the guarded write is reached.
		write(cbuf, 0, cbuf.length);
	}

	@Override
	public void write(char[] cbuf, int offset, int length) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (fileWriter != null)
				{
					// Holding the lock makes each call's text land as one block rather than
					// interleaving with another thread's write.
					fileWriter.write(cbuf, offset, length);
				}
			}
		}
		catch (Exception ex)
		{
			// The exception is logged and printed, not rethrown.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(23 - -11, "")+ex.toString());
			ex.printStackTrace();
		}		
	}

	@Override
	public void write(String str) throws IOException
	{
		// A null string throws NullPointerException here, before the guarded write.
		write(str, 0, str.length());
	}

	@Override
	public void write(String str, int offset, int length) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (fileWriter != null)
				{
					// FileWriter buffers output, so text may stay in memory until close flushes
					// it.
					fileWriter.write(str, offset, length);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 15*7)+ex.toString());
			ex.printStackTrace();
		}		
	}

}
