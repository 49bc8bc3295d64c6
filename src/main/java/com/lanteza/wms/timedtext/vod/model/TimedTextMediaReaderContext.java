package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;

/**
 * The Class TimedTextMediaReaderContext.
 */
public class TimedTextMediaReaderContext {
	
	/** The base path. */
	public String basePath; 
	
	/** The media name. */
	public String mediaName; 
	
	/** The media extension. */
	public String mediaExtension; 
	
	/** The media reader. */
	public IMediaReader mediaReader; 
	
	/** The random access reader class. */
	public String randomAccessReaderClass; 
	
	/** The app instance. */
	public IApplicationInstance appInstance; 
	
	/** The stream. */
	public IMediaStream stream; 
	
	/**
	 * Instantiates a new timed text media reader context.
	 *
	 * @param mediaReader the media reader
	 * @param randomAccessReaderClass the random access reader class
	 * @param appInstance the app instance
	 * @param basePath the base path
	 * @param mediaName the media name
	 * @param mediaExtension the media extension
	 * @param stream the stream
	 */
	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream) {
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
	}
}
