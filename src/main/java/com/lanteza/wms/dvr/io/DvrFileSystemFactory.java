/*
 * Loads a DVR file system class by name, checks that it implements IDvrFileSystem and initializes
 * it with the given root and options. Load, construction or type failures are logged and give
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	/**
	 * Class for messages
	 */
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String dvrFileSystemClass, String fileRoot, String fileOptions)
	{
		IDvrFileSystem dvrFileSystem = null;
		try
		{
			// The class must have a public no-argument constructor.
			Object inst = Class.forName(dvrFileSystemClass).newInstance();
			if (!(inst instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(9 - 25, "") + dvrFileSystemClass + FileChunk.getChars(39 - 18, ""));
				// Setting inst to null makes the cast below return null safely.
				inst = null;
			}

			dvrFileSystem = (IDvrFileSystem)inst;
			if (dvrFileSystem != null)
			{
				// Root and options are passed through as given, without checks here.
				dvrFileSystem.init(appInstance, fileRoot, fileOptions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(64 - 43, "") + e.toString());
			e.printStackTrace();
		}

		return dvrFileSystem;
	}
}
