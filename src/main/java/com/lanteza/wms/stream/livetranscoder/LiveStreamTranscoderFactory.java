/*
 * Creates a transcoder by reflection from the class named in a transcoder definition and
 * initializes it for a stream, using the stream's name as both its name and its alias. When the
 * application instance is an ApplicationInstance, it is notified before and after init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder instance = null;
		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// The named class needs a public no-argument constructor and must implement
			// ILiveStreamTranscoder; otherwise creation or the cast throws, and the catch below
			// returns null.
			instance = (ILiveStreamTranscoder)Class.forName(liveStreamTranscoderItem.getBaseClass()).newInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyLiveStreamTranscoderCreate(instance, stream);
			instance.init(streamName, stream, streamName, appInstance, liveStreamTranscoderItem);
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyLiveStreamTranscoderInit(instance, stream);
		}
		catch (Throwable e)
		{
			// a transcoder that refuses to be made (licence, missing engine) is left out
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance: " + e.toString());
			// Callers get null on any failure, including one thrown after the create notification
			// has gone out.
			instance = null;
		}
		return instance;
	}
}
