/*
 * A Runnable that asks the recorder to split; LiveStreamRecorderBase.onCronEvent runs it on the
 * host thread pool.
 */
package com.lanteza.wms.livestreamrecord.model;

public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord recorder;
	
	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder) {
		this.recorder = recorder;
	}

	@Override
	public void run() 
	{
		recorder.splitRecordingNow();
	}

}
