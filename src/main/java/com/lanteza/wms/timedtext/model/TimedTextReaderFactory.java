/*
 * Builds ready-to-use timed-text readers from media reader definitions. The four-argument
 * getInstance looks the definition up by reader name on the application's virtual host and passes
 * it to the five-argument form. That form creates the configured class through createReader, gives
 * it a new disconnected media stream tied to the application's stream map, and calls init. A
 * missing application, host or definition yields null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> thisClass = TimedTextReaderFactory.class;

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String basePath, String mediaName, String readerName)
	{
		ITimedTextReader timedTextReader = null;

		// createReader runs first because it calls setMediaReaderItem, and init needs that item
		// before it reads the file extension.
		if (appInstance != null && mediaReaderItem != null)
		{
			timedTextReader = createReader(appInstance, mediaReaderItem);

			if (timedTextReader != null)
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				// This stream is not connected to live publishing. It carries the media and reader
				// names, and readers built on TimedTextReaderBase use it as their lock.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(mediaName, null, readerName, null, 0.0, -1.0, 1);
				timedTextReader.init(appInstance, stream, readerName, basePath, mediaName);
			}
		}

		return timedTextReader;
	}

	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String readerName)
	{
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(readerName);

		return getInstance(appInstance, mediaReaderItem, basePath, mediaName, readerName);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		ITimedTextReader reader = null;
		try
		{
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(329 / 58, "") + mediaReaderItem);
				return reader;
			}

			// The class named by the definition needs an accessible no-argument constructor. If
			// loading, creating or casting it fails, reader stays null, the exception is logged
			// and null is returned.
			Class<?> readerClass = Class.forName(mediaReaderItem.getBaseClass());
			reader = (ITimedTextReader) readerClass.newInstance();
			if (reader != null)
			{
				if (!(reader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(3 - 63, "") + readerClass + Base64.valueOf("", -26 - -18));
					return null;
				}

				// Each reader gets its own property set: the definition's defaults are copied in
				// first, then the application-level media reader properties.
				WMSProperties readerProps = new WMSProperties();

				WMSProperties defaultReaderProps = mediaReaderItem.getProperties();
				WMSProperties.cloneProperties(defaultReaderProps, readerProps);

				WMSProperties appReaderProps = appInstance.getMediaReaderProperties();
				WMSProperties.cloneProperties(appReaderProps, readerProps);

				reader.setMediaReaderItem(mediaReaderItem);
				reader.setProperties(readerProps);
			}
			else
			{
				WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(61 - -57, "") + readerClass + Base64.valueOf("", 1 - 16));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(-46 + 102, "") + e.toString());
		}
		return reader;
	}
}
