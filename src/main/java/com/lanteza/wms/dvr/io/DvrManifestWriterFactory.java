/*
 * Instantiates a manifest persister by reflection from its class name and initializes it with the
 * app instance, file system and DVR stream store. A class that does not implement
 * IDvrManifestPersister, or one that fails to load or construct, is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	/**
	 * Class for messages
	 */
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;

	/**
	 * The parameter named stream is a DVR stream store, not a media stream.
	 */
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String dvrManifestWriterClassName, IDvrFileSystem fileSystem, IDvrStreamStore stream)
	{
		IDvrManifestPersister dvrManifestPersister = null;
		try
		{
			// Reflection needs a public no-argument constructor.
			Object inst = Class.forName(dvrManifestWriterClassName).newInstance();
			if (!(inst instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(24 + 11, "") + dvrManifestWriterClassName + Base64.valueOf("", 51 * 43));
				// Clearing inst makes the cast below produce null rather than throw.
				inst = null;
			}

			dvrManifestPersister = (IDvrManifestPersister)inst;
			if (dvrManifestPersister != null)
			{
				dvrManifestPersister.init(appInstance, fileSystem, stream);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and printed, not rethrown.
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 13 * 5) + e.toString());
			e.printStackTrace();
		}

		return dvrManifestPersister;
	}
}
