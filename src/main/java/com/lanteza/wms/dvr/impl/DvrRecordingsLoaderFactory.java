/*
 * Creates a DVR recordings loader from a class name by reflection, rejects any object that does
 * not implement IDvrRecordingsLoader, and calls init with the stream manager before returning it.
 * Every failure is logged and yields null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String className)
	{
		IDvrRecordingsLoader instance = null;
		
		try
		{
			Object instanceObj = Class.forName(className).newInstance();
			if (!(instanceObj instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(25, "") + className + Base64.valueOf("", 4));
				// Nulling the object here turns the cast below into a null cast, so a wrong type
				// returns null and init is not called.
				instanceObj = null;
			}
			instance = (IDvrRecordingsLoader) instanceObj;
			if(instance != null)
				instance.init(manager);
		}
		catch (Exception e)
		{
			// Covers a missing class, failed instantiation and any exception from init.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(16, "") + e.toString());
			e.printStackTrace();
		}

		return instance;
	}

}
