/*
 * Creates a stream of a named type: it resolves the type's definition through the stream map's
 * application instance and virtual host, instantiates the defined class by reflection, initialises
 * it, and attaches a player when the definition names one.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamId)
	{
		IMediaStream stream = null;
		try
		{
			IApplicationInstance appInstance = streams.getAppInstance();
			IVHost vhost = appInstance == null ? null : appInstance.getVHost();
			StreamItem streamDef = vhost == null ? null : vhost.getStreamTypes().getStreamDef(streamType);
			// A missing application instance, virtual host or definition all fall into this branch
			// and return null.
			if (streamDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: no stream type: " + streamType);
				return null;
			}

			stream = (IMediaStream)Class.forName(streamDef.getBaseClass()).newInstance();
			WMSProperties properties = streamDef.getProperties();
			// The definition's own properties object is passed directly rather than cloned here.
			stream.init(streams, streamId, properties);
			stream.setStreamType(streamType);

			String playClass = streamDef.getPlayClass();
			// A null or whitespace-only play class leaves the stream without a player; the name is
			// trimmed before loading.
			if (playClass != null && playClass.trim().length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass.trim()).newInstance();
				stream.setPlayer(player);
				player.init(stream, streams);
			}
		}
		catch (Exception e)
		{
			// On an exception after instantiation the partly initialised stream is still returned.
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
		}
		return stream;
	}
}
