/*
 * The reader definition is found by lowercased extension, and its base class is built through the
 * no-arg constructor and must be a MediaListReaderBase. A MediaStreamDisconnected is initialized
 * and named for the request. The reader then takes the definition's properties, is initialized
 * with the storage path and is opened, and its media list is read only if it opened. Any exception
 * is logged and gives null.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;

public class MediaListUtils
{
	/**
	 * Reads a media list (a SMIL file and the like) with the media list reader that the virtual host's
	 * media readers name for the extension. Returns null when there is none or the list can't be read.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		MediaListReaderBase reader = null;
		try
		{
			// A null streamExt throws here and is caught, giving null.
			MediaReaderItem readerDef = appInstance.getVHost().getMediaReaders().getMediaReaderDef(streamExt.toLowerCase());
			if (readerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaListUtils.class).warn("MediaListUtils.parseMediaList: no media reader: " + streamExt);
				return null;
			}

			// A missing class or constructor is caught and logged like any other failure.
			Object instance = Class.forName(readerDef.getBaseClass()).getDeclaredConstructor().newInstance();
			if (!(instance instanceof MediaListReaderBase))
			{
				WMSLoggerFactory.getLogger(MediaListUtils.class).warn("MediaListUtils.parseMediaList: not a media list reader: " + readerDef.getBaseClass());
				return null;
			}
			reader = (MediaListReaderBase) instance;

			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			if (httpSession != null)
				stream.setHTTPStreamerSession(httpSession);

			reader.setProperties(readerDef.getProperties());
			reader.init(appInstance, stream, appInstance.getStreamStoragePath(), streamName, streamExt, httpSession);
			reader.open(streamName, null);
			if (reader.isOpen())
				mediaList = reader.getMediaList();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList[" + streamName + "]: " + e.toString());
		}
		finally
		{
			// Closes after success or failure; the early returns come before reader is set, so
			// nothing is closed there.
			if (reader != null)
				reader.close();
		}
		return mediaList;
	}
}
