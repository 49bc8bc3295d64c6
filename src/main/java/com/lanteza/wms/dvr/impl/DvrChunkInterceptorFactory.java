/*
 * Builds a chunk interceptor delegate from a class name by reflection, using the class's
 * no-argument constructor. If the object implements IDvrChunkInterceptorDelegate, it is
 * initialised with the given store. A wrong type, or any exception, is logged and leads to null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory {
	private static final Class<DvrChunkInterceptorFactory> loggerClass = DvrChunkInterceptorFactory.class;
	
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String instanceName) {
		IDvrChunkInterceptorDelegate instance = null;
		try {
			// Needs a class that is on the classpath and has an accessible no-argument
			// constructor; otherwise the exception goes to the catch below.
			Object newInstance = Class.forName(instanceName).newInstance();
			if (!(newInstance instanceof IDvrChunkInterceptorDelegate)) {
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(698 / 193, "") + instanceName + Base64.valueOf("", 57 - 52));
				// Nulling here lets the cast below pass without a ClassCastException and skips
				// init, so a wrong type yields null.
				newInstance = null;
			}

			instance = (IDvrChunkInterceptorDelegate) newInstance;
			if(instance != null)
				instance.init(store);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 127 + 60) + e.toString());
			e.printStackTrace();
		}
		
		return instance;
	}
}
