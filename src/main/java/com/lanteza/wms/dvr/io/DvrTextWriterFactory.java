/*
 * Creates a DVR text writer by reflection from a class name and initializes it with the app
 * instance, media stream, file system and text file name. A class that does not implement
 * IDvrTextWriter, or one that fails to load or construct, is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	/**
	 * Class for messages
	 */
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String dvrTextWriterClassName, IDvrFileSystem fileSystem, String txtFile)
	{
		IDvrTextWriter dvrTextWriter = null;
		try
		{
			// Reflection requires a public no-argument constructor.
			Object inst = Class.forName(dvrTextWriterClassName).newInstance();
			if (!(inst instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 27 * 35) + dvrTextWriterClassName + FileChunk.getChars(23 * 35, ""));
				// Clearing inst makes the cast below return null instead of throwing.
				inst = null;
			}

			dvrTextWriter = (IDvrTextWriter)inst;
			if (dvrTextWriter != null)
			{
				// txtFile is passed to init as given.
				dvrTextWriter.init(appInstance, stream, fileSystem, txtFile);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and printed, never rethrown.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(401 / 116, "") + e.toString());
			e.printStackTrace();
		}

		return dvrTextWriter;
	}
}
