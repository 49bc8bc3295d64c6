/*
 * Creates a caption converter from a class name given at run time. The class is loaded by name and
 * built through its no-argument constructor, then handed the reader context through init before it
 * is returned. Any failure is logged, and the method returns whatever instance exists at that
 * point.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextCEA608ConverterFactory {

	private static final Class<TimedTextCEA608ConverterFactory> logClass = TimedTextCEA608ConverterFactory.class;

	
	public static ITimedTextCEA608Converter createInstance(TimedTextMediaReaderContext ctx, String converterClassName) {
		
		ITimedTextCEA608Converter instance = null;
		
		try {

			// The cast is unchecked, so a class that does not implement the converter interface
			// fails at the assignment from newInstance below and ends up in the catch.
			Class<ITimedTextCEA608Converter> clazz = (Class<ITimedTextCEA608Converter>) Class.forName(converterClassName);
			if(clazz == null) {
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(11 * 41, "") + converterClassName);
				return instance;
			}

			instance = clazz.newInstance();
			if(instance == null) {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 972 / 227) + converterClassName);
				return instance;
			}
			
			instance.init(ctx);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 550 / 124) + e.toString());
		}

		return instance;
	}
	
}
