/*
 * Builds a converter by reflection from a class name. It loads the class, creates an instance with
 * the no-argument constructor, casts it and calls init with the context. Any failure, including a
 * class that is not a converter, is logged and gives null.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextAMFConverterFactory
{
	private static final Class<TimedTextAMFConverterFactory> logClass = TimedTextAMFConverterFactory.class;

	public static ITimedTextAMFConverter createInstance(TimedTextMediaReaderContext ctx, String converterClassName)
	{
		ITimedTextAMFConverter instance = null;
		try
		{
			Class<?> clazz = Class.forName(converterClassName);
			instance = (ITimedTextAMFConverter)clazz.newInstance();
			instance.init(ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("createInstance: " + converterClassName + ": " + e.toString());
			instance = null;
		}
		return instance;
	}
}
