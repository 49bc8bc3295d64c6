/*
 * Loads a chunk UTC delegate from a class name through its no-argument constructor. The object
 * must implement IDvrChunkUtcDelegate, and it is then initialised with the store. A class of the
 * wrong type, or any reflective or init exception, is logged and gives a null result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory {

	private static final Class<DvrChunkUtcDelegateFactory> loggerClass = DvrChunkUtcDelegateFactory.class;
	
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String instanceName) {
		IDvrChunkUtcDelegate instance = null;
		try {
			Object newInstance = Class.forName(instanceName).newInstance();
			if (!(newInstance instanceof IDvrChunkUtcDelegate)) {
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(98 + 77, "") + instanceName + FileChunk.getChars(47 * 33, ""));
				// Set to null so the cast below succeeds and init is skipped for a class that does
				// not implement the interface.
				newInstance = null;
			}

			instance = (IDvrChunkUtcDelegate) newInstance;
			if(instance != null)
				instance.init(store);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-27 - -6, "") + e.toString());
			e.printStackTrace();
		}
		
		return instance;
	}
}
