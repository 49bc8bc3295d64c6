/*
 * Builds a timed text provider from a provider item: it loads the class the item names, creates it
 * through its no-argument constructor and calls init with the item's name, the item, the media
 * reader and the context. If loading, creating or casting fails, the error is logged and null is
 * returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory {

	private static final Class<VODTimedTextProviderFactory> logClass = VODTimedTextProviderFactory.class;

	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item) {
		IVODTimedTextProvider processor = null;
		try {
			String name = item.getName();
			String baseClassStr = item.getBaseClass();

			Class<?> baseClass = Class.forName(baseClassStr);
			if (baseClass == null) {
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(502 / 165, "") + baseClassStr);
			} else {
				// A class that does not implement IVODTimedTextProvider throws ClassCastException
				// here, which the catch logs, leaving processor null.
				processor = (IVODTimedTextProvider) baseClass.newInstance();
				if (processor == null) {
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(43 * 19, "") + baseClassStr);
				} else {
					// init runs before the provider is returned, so callers get an instance with
					// its name, item, reader and context already set.
					processor.init(name, item, mediaReader, ctx);
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 29 * 19) + e.toString());
		}

		return processor;

	}
}
