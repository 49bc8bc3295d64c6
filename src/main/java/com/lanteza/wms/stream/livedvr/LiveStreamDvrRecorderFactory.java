/*
 * Creates a recorder by loading the class named in the item's baseClass and calling its
 * no-argument constructor, then runs init between create and init notifications to the stream's
 * application instance. A failing constructor, including a LicensingException, or a class that
 * does not implement ILiveStreamDvrRecorder is logged and yields null.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory {
	 
	@SuppressWarnings("unchecked")
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem) {
	
		ILiveStreamDvrRecorder instance = null;
	
		try {
			
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String baseClassName = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<ILiveStreamDvrRecorder> resultClass = (Class<ILiveStreamDvrRecorder>)Class.forName(baseClassName);
			if (resultClass == null) {
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(30 - 42, "") + baseClassName);
			}
			else {
				instance = resultClass.newInstance();
				if (instance == null) {
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(51 * 33, "") + baseClassName);
				}
				else {
					// Listeners see the instance before init, so its names, properties and DVR
					// manager are not yet set at that point.
					appInstance.notifyLiveStreamDvrRecorderCreate(instance, streamName);
					instance.init(streamName, recorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(instance, streamName);
				}
			}
			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-1 - -30, "") + e.toString());
		}
		
		return instance;
	}
}
