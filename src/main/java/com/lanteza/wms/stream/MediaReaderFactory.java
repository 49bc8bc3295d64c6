/*
 * Builds a media reader for a file extension by looking up its definition in a MediaReaderList,
 * instantiating the named class by reflection and giving it a merged set of properties. Failures
 * are logged, and the caller gets whatever reader was assigned by then, null if instantiation
 * never happened.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String extension)
	{
		IMediaReader mediaReader = null;

		try
		{
			// The lookup key is lower-cased, so definitions must be stored under lower-case keys;
			// a null extension throws here and ends in the catch with null returned.
			MediaReaderItem mediaReaderDef = mediaReaderList.getMediaReaderDef(extension.toLowerCase());
			if (mediaReaderDef != null)
			{
				mediaReader = (IMediaReader)Class.forName(mediaReaderDef.getBaseClass()).newInstance();

				WMSProperties readerProps = new WMSProperties();
				// A fresh property set starts from the definition's properties, then the
				// application instance's reader properties are cloned on top of it.
				WMSProperties.cloneProperties(mediaReaderDef.getProperties(), readerProps);
				if (appInstance != null)
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), readerProps);

				mediaReader.setMediaReaderItem(mediaReaderDef);
				mediaReader.setProperties(readerProps);

				// Only a concrete ApplicationInstance is told about the new reader; other
				// IApplicationInstance implementations and null get no notification.
				if (appInstance instanceof ApplicationInstance)
					((ApplicationInstance)appInstance).notifyMediaReaderCreate(mediaReader);
			}
			else
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: no media reader: " + extension);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: " + e.toString());
		}

		// If anything throws after instantiation, mediaReader is already assigned, so a partly
		// configured reader is returned rather than null.
		return mediaReader;
	}
}
