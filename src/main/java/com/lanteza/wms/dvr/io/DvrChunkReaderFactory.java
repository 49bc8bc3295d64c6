/*
 * Builds a DVR chunk reader by reflection from a class name and initializes it for one chunk. If
 * the reader can also report I/O performance and a stream is given, the stream's and its client's
 * I/O counters are attached to it. A class that does not implement IDvrChunkReader, or one that
 * cannot be loaded or constructed, is logged and yields null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	/**
	 * Class for messages
	 */
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;	

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String dvrChunkRandomAccessReaderClassName, IDvrFileSystem fileSystem, String chunk)
	{
		IDvrChunkReader dvrChunkRandomAccessReader = null;
		try
		{
			// Class.forName plus newInstance needs a public no-argument constructor; an unknown
			// class or a failed constructor throws into the catch below.
			Object inst = Class.forName(dvrChunkRandomAccessReaderClassName).newInstance();
			if (!(inst instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 188 / 48) + dvrChunkRandomAccessReaderClassName + FileChunk.getChars(2 - -57, ""));
				// Clearing inst makes the cast below yield null rather than throw
				// ClassCastException.
				inst = null;
			}

			dvrChunkRandomAccessReader = (IDvrChunkReader)inst;
			if (dvrChunkRandomAccessReader != null)
			{
				dvrChunkRandomAccessReader.init(appInstance, stream, fileSystem, chunk);
				if (dvrChunkRandomAccessReader instanceof ITrackRandomAccessReaderPerformance)
				{
					// Callers may pass a null stream, and then no trackers are attached.
					if (stream != null)
					{
						((ITrackRandomAccessReaderPerformance)dvrChunkRandomAccessReader).setStreamIOTracker(stream.getMediaIOPerformance());
						IClient streamClient = stream.getClient();
						// The client tracker is optional; a stream with no client gets only the
						// stream tracker.
						if (streamClient != null)
						{
							((ITrackRandomAccessReaderPerformance)dvrChunkRandomAccessReader).setClientIOTracker(streamClient.getTotalIOPerformanceCounter());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and printed, never rethrown to the caller.
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -9 - -32) + e.toString());
			e.printStackTrace();
		}

		return dvrChunkRandomAccessReader;
	}
}
