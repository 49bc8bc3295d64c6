/*
 * Builds readers and read optimizers from class names by reflection, so each named class needs an
 * accessible no-argument constructor. Every exception is caught, logged and printed with its stack
 * trace. Null comes back when lookup or construction fails, while a failure after construction
 * returns the object already created.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	static public IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExt, IMediaStream stream)
	{
		IRandomAccessReader instance = null;

		try
		{
			Class<?> c = Class.forName(className);

			instance = (IRandomAccessReader) c.newInstance();
			
			if (instance != null)
			{
				instance.init(appInstance, stream, basePath, mediaName, mediaExt);
				
				// Trackers are attached only to readers that support them and only when a stream
				// is given; the client counter also needs the stream to have a client.
				if (instance instanceof ITrackRandomAccessReaderPerformance)
				{
					if (stream != null)
					{
						((ITrackRandomAccessReaderPerformance)instance).setStreamIOTracker(stream.getMediaIOPerformance());
						IClient client = stream.getClient();
						if (client != null)
							((ITrackRandomAccessReaderPerformance)instance).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(FileChunk.getChars(80 + 124, "") + e.toString());
			e.printStackTrace();
		}

		return instance;
	}

	static public IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer instance = null;

		try
		{
			Class<?> c = Class.forName(className);

			instance = (IRandomAccessReadOptimizer) c.newInstance();
			
			// Only the reader is bound here; the optimizer keeps its own defaults for all other
			// settings.
			if (instance != null)
				instance.setReader(reader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(FileChunk.getChars(78 + 18, "") + e.toString());
			e.printStackTrace();
		}

		return instance;
	}


}
