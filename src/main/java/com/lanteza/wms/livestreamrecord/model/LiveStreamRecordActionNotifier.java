/*
 * Turns media-stream events into recorder calls. Only publish and unpublish are passed on, to the
 * recorder's onPublish and onUnPublish; play, pause, seek and stop are ignored.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify {
	
	private ILiveStreamRecord recorder = null;
	
	/**
	 * Package-private, so only classes in this package create it. The recorder must be non-null,
	 * because the publish callbacks call it without a check.
	 */
	LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}
	
	@Override
	public void onPlay(IMediaStream stream, String name, double start, double length, int playId) 
	{
		
	}
	
	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location) 
	{
		
	}

	@Override
	public void onSeek(IMediaStream stream, double location) 
	{
		
	}

	@Override
	public void onStop(IMediaStream stream) 
	{
		
	}	

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) 
	{
		recorder.onPublish();
	}
	
	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) 
	{
		recorder.onUnPublish();
	}	
}
