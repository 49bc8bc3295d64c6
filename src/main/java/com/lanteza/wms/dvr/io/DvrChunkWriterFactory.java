/*
 * Creates a DVR chunk writer by reflection from a configured class name, then initializes it for
 * the given stream, file system and chunk name. A class that does not implement IDvrChunkWriter,
 * or one that fails to load or construct, is logged and results in null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	/**
	 * Class for messages
	 */
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String dvrChunkWriterClassName, IDvrFileSystem fileSystem, String chunk)
	{
		IDvrChunkWriter dvrChunkWriter = null;
		try
		{
			// Needs a public no-argument constructor; failures go to the catch below.
			Object inst = Class.forName(dvrChunkWriterClassName).newInstance();
			if (!(inst instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -9 - 7) + dvrChunkWriterClassName + Base64.valueOf("", 40 + 45));
				// Nulling inst turns the cast into null instead of a ClassCastException.
				inst = null;
			}

			dvrChunkWriter = (IDvrChunkWriter)inst;
			if (dvrChunkWriter != null)
			{
				dvrChunkWriter.init(appInstance, stream, fileSystem, chunk);
			}
		}
		catch (Exception e)
		{
			// The error is logged and printed but not rethrown.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(236 / 49, "") + e.toString());
			e.printStackTrace();
		}

		return dvrChunkWriter;
	}
}
