package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;
	/**
	 * Creates the instance of a delegate.
	 * 
	 * @param mediaReader the media reader instance
	 * @param ctx TimedTextMediaReaderContext for the app to which this delegate will be associated.
	 * @param className the classname of the delegate.
	 * @return the initialized instance of the delegate, or null if it could not be created.
	 */
	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String className)
	{
		IVODTimedTextDelegate vodDelegate = null;
		try
		{
			Class<?> vodDelegateClass = Class.forName(className);
			if(vodDelegateClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(11 - 52, "") + className);
			}
			else 
			{
				vodDelegate = (IVODTimedTextDelegate)vodDelegateClass.newInstance();
				if(vodDelegate == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(36 - 47, "") + className);
				}
				else 
				{
					vodDelegate.init(mediaReader, ctx);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(10 - 42, "") + e.toString());
		}
		return vodDelegate;
	}
}
