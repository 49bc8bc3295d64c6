/*
 * Callbacks that LiveStreamRecordStreamNameRecorder fires when a registered stream name starts
 * publishing, moves to another stream object, or stops, each passing back the opaque value
 * registered for that name.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamRecordStreamNameRecorderActionNotify
{
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String fullStreamName, Object opaque);

	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream newStream, String streamName, Object opaque);

	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String fullStreamName, Object opaque);
}
