/*
 * Callback interface for the DVR recorder lifecycle; the create and init hooks receive the
 * recorder with its stream name, the destroy hook only the recorder.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName);

	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName);

	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);
}
