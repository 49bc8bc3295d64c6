/*
 * Creates a DVR text reader by reflection from a class name and initializes it for one stream
 * name. A class that does not implement IDvrTextReader, or one that fails to load or construct, is
 * logged and returns null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	/**
	 * Class for messages
	 */
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	/**
	 * The argument order differs from init: this method takes fileSystem, streamName, stream, but
	 * init receives stream before fileSystem and streamName.
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String dvrTextRandomAccessReaderClassName, IDvrFileSystem fileSystem, String streamName, IMediaStream stream)
	{
		IDvrTextReader dvrTextRandomAccessReader = null;
		try
		{
			// Needs a public no-argument constructor; failures fall into the catch.
			Object inst = Class.forName(dvrTextRandomAccessReaderClassName).newInstance();
			if (!(inst instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -50 - -62) + dvrTextRandomAccessReaderClassName + Base64.valueOf("", 1352 / 211));
				// Nulling inst lets the cast yield null instead of a ClassCastException.
				inst = null;
			}

			dvrTextRandomAccessReader = (IDvrTextReader)inst;
			if (dvrTextRandomAccessReader != null)
			{
				dvrTextRandomAccessReader.init(appInstance, stream, fileSystem, streamName);
			}
		}
		catch (Exception e)
		{
			// The error is logged and printed but not rethrown.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(15 * 47, "") + e.toString());
			e.printStackTrace();
		}

		return dvrTextRandomAccessReader;
	}
}
