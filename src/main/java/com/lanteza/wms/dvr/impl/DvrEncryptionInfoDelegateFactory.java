/*
 * Creates an encryption info delegate from a class name by reflection, using the no-argument
 * constructor. Unlike the other delegate factories, it takes no store and calls no init. An object
 * that is not a DvrBaseEncryptionInfoDelegate, or any exception, is logged and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory {

	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;
	
	public static DvrBaseEncryptionInfoDelegate createInstance(String instanceName) {
		DvrBaseEncryptionInfoDelegate instance = null;
		try {
			Object newInstance = Class.forName(instanceName).newInstance();
			if (!(newInstance instanceof DvrBaseEncryptionInfoDelegate)) {
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(66 + 117, "") + instanceName + Base64.valueOf("", 617 / 175));
				// Nulling keeps the cast below from throwing, so a wrong type is reported once and
				// returns null.
				newInstance = null;
			}

			instance = (DvrBaseEncryptionInfoDelegate) newInstance;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", -30 - -55) + e.toString());
			e.printStackTrace();
		}
		
		return instance;
	}
}
