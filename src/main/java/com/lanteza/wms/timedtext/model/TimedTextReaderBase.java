/*
 * Shared base for timed-text readers. It keeps the application, stream, path and media name passed
 * to init, and wraps an IRandomAccessReader that subclasses put in fileStream; open and close run
 * under one lock. The expected order is setMediaReaderItem, then init, then open before reading
 * and close afterwards. init reads the media reader item's file extension, so calling it first
 * throws a NullPointerException. Language tags go through resolveLanguage, which falls back to the
 * default locale's three-letter code.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	private static final Class<TimedTextReaderBase> thisClass = TimedTextReaderBase.class;
	/**
	 * 1 * 1024 * 1024 is 1,048,576 bytes; this value seeds maxFileLength.
	 */
	public static final long MAXFILELENGTH = 1 * 1024 * 1024;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;

	protected String mediaReadType = null;

	protected String basePath = null;
	protected String mediaName = null;
	
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * init replaces this with the stream when one is given, so the reader then synchronizes on the
	 * same object as any other code that locks that stream.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.getChars(-56 - -36, "");
	protected String mediaReaderExt = FileChunk.getChars(21 * 11, "");
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = FileChunk.getChars(49 * 19, "");
	/**
	 * Set after a failed open so that repeated failures log only once; the next successful open
	 * clears it.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.valueOf("", 441 / 85);
	protected boolean debugParsing = false;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		if (stream != null)
			lock = stream;
		// A null mediaReaderType throws a NullPointerException here; the lowercased value also
		// becomes mediaReaderExt.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;

		this.mediaExtension = mediaReaderItem.getFileExtension();

		// With no application instance the context is just the media name; a null media name
		// becomes the text "null" through concatenation.
		this.contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaName;
	}

	@Override
	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return fileStream.exists();
	}

	@Override
	public void open()
	{
		synchronized (lock)
		{
			// The subclass must already have set fileStream. A stream that is already open is
			// closed first, so open starts again from a fresh handle.
			if (fileStream.isOpen())
			{
				close();
			}

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(11 * 63, "") + contextStr + Base64.valueOf("", 884 / 235) + e.toString());
				errorReported = true;
			}
		}
	}

	@Override
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(2 - 26, "") + contextStr + Base64.valueOf("", 31 * 27) + e.toString());
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	@Override
	public String getPath()
	{
		return fileStream.getPath();
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * Returns the three-letter code from TimedTextLanguageUtils, or undefinedLanguageId when that
	 * lookup gives null; either outcome is logged only when debugParsing is on.
	 */
	protected String resolveLanguage(String language)
	{
		String resolveLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		
		if (resolveLanguage == null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.getChars(63 - 57, ""), FileChunk.getChars(47 * 9, ""), getContextStr(), undefinedLanguageId));
			resolveLanguage = undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.valueOf("", 27 * 49), FileChunk.getChars(560 / 138, ""), getContextStr(), language, resolveLanguage));
		}
		
		return resolveLanguage;
	}
	
	protected String getContextStr()
	{
		return contextStr == null ? FileChunk.getChars(-62 - 4, "") : contextStr;
	}
}
