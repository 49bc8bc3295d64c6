/*
 * Bundles the settings and live status of one recording: an inner parameter object filled in
 * before a record starts, the ILiveStreamRecord doing the work, its stream name, and an int state
 * from the four STATE constants. Nothing here starts or stops recording; callers read and write
 * these values through the fields and accessors.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

public class HTTPRecorder
{
	/**
	 * This is a non-static inner class, so each instance belongs to an enclosing HTTPRecorder;
	 * recordParams creates one per recorder.
	 */
	public class StartRecordParameters {
		// base recording parameters		
		public boolean append = false;
		public String outputPath = null;
		public int format = 2;
		
		// advanced options
		public boolean versionFile = true;
		
		public boolean startOnKeyFrame = true;
		
		// turns on and off data writing
		public boolean recordData = true;
		
		// Automatic segmenting parameters
		public long segmentSize = 1024 * 1024 * 10; // 10MB
		/**
		 * In milliseconds, 1000 * 60 * 15 gives 900000.
		 */
		public long segmentDuration = 1000 * 60 * 15; // 15 minutes
		public String segmentSchedule = null; // cron style schedule
		public String action = "";
		public String fileTemplate = null;
		public String outputFile = null;
		public String fullStreamName = null;
		public IApplicationInstance appInstance = null;
	}
	
    public StartRecordParameters recordParams = new StartRecordParameters();
    private ILiveStreamRecord streamRecorder = null;
    private String streamName = null;
    public static int STATE_STOPPED = 0;
    public static int STATE_PENDING = 1;
    public static int STATE_RECORDING = 2;
    public static int STATE_PAUSED = 3;
    private int state = STATE_STOPPED;
    public ILiveStreamRecord getStreamRecorder() {
		return streamRecorder;
	}
	public void setStreamRecorder(ILiveStreamRecord streamRecorder) {
		this.streamRecorder = streamRecorder;
	}
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}	
	public int getState() {
		return state;
	}
	/**
	 * Any int is stored without a check. Only the four STATE constants have meaning here, and
	 * STATE_STOPPED is the starting value.
	 */
	public void setState(int state) {
		this.state = state;
	}		
	
}
