package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{	
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;

	// recording worker
	protected LiveStreamRecorderWorker worker = null;	
	// output file path
	protected String filePath = null;	
	// stream object
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	// lock for writing to file
	protected Object writeLock = new Object();
	// write data or drop	
	protected boolean recordData = false;
	// should we version the file name if it exists
	protected boolean versionFile = false;
	// should we append to an existing file
	protected boolean appendFile = false;
	// do we consider a segment starting at a keyframe
	protected boolean startOnKeyFrame = true;
	
	// shift timecodes so the first video frame is at zero
	protected boolean moveFirstVideoFrameToZero = true;
	

	// provides an interface for generating of file names.
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	
	// the base file name assigned at start event.
	protected String baseFilePath = null;
	// are we splitting file
	protected int splitType = 0;
	// option to split recording (on next keyframe).
	protected boolean splitNow = false; // used internally to signal a needed split
	// split by size
	protected long segmentSize = 0;
	// split by duration
	protected long segmentDuration = 0;
	// split by a scheduled
	protected CrontabEvent segmentScheduler = null;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	
	// segment start and end listeners
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	
	protected File file = null; // using a file to write
	protected int segmentNumber = 0;	
	
	protected DateTime recordStartTime = null;
	
	protected boolean debugLog = false;	
	protected String contextStr = "";
	protected String currentOutputFile = null;
	
	/**
	 * If true, a timecode discontinuity splits the recording into a new file.
	 */
	protected boolean splitOnTcDiscontinuity = false;
	
	public void init(IApplicationInstance appInstance)
   	{
		this.appInstance = appInstance;
		
    	contextStr = appInstance.getContextStr();
    	
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
    	
    	WMSLoggerFactory.getLogger(logClass).info("" + contextStr + "" + Base64.valueOf("", 1313 / 224));
    	
    	WMSProperties props = appInstance.getProperties();
		debugLog = props.getPropertyBoolean(FileChunk.getChars(35 - -30, ""), debugLog);
		splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.valueOf("", -51 - 54), splitOnTcDiscontinuity);
   	}
    
    public int getSplitType()
    {
    	return splitType;
    }
    
	public long getSegmentSize() {
		return segmentSize;
	}

	public long getSegmentDuration() {
		return segmentDuration;
	}
	
	public void setSegmentSize(long segmentSize) 
	{
		synchronized(writeLock)
		{		
			this.segmentSize = segmentSize;
		}
	}

	public void setSegmentDuration(long segmentDuration) 
	{
		synchronized(writeLock)
		{
			this.segmentDuration = segmentDuration;
		}
	}
	
	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduler;
	}
	
	public int getSegmentNumber()
	{
		return segmentNumber;
	}
	
	public String getBaseFilePath()
	{
		return baseFilePath;
	}		
	
	public String getCurrentFile()
	{
		return currentOutputFile;
	}
	
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate version)
	{
		this.fileVersionDelegate = version;
	}

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}
	
	public String getFilePath()
	{
		return filePath;
	}

	public String getStreamName()
	{
		return this.stream.getName();
	}
	
	public DateTime getStartTime()
	{
		return recordStartTime;
	}
	
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}
	
	public void setRecordData(boolean recordData)
	{
		this.recordData  = recordData;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isAppendFile()
	{
		return appendFile;
	}

	public Object getWriteLock()
	{
		return writeLock;
	}
	
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}
	
	/**
	 * Start recording the live stream.
	 * 
	 * @param stream object to write.
	 * @param startOnKeyFrame 
	 */
	public void startRecording(IMediaStream stream, boolean startOnKeyFrame)
	{
		
	}
	
	/**
	 * Start recording the live stream with default options.
	 * 
	 * @param stream object to write.
	 * @param fileName output file
	 * @param append set to true to append an existing file
	 */
	public void startRecording(IMediaStream stream, String fileName, boolean append)
	{
		
	}
	
	/**
	 *  Start recording the live stream with options.
	 * 
	 * @param stream object to write.
	 * @param fileName output file
	 * @param append set to true to append an existing file
	 * @param options map of options
	 */
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> options)
	{
		
	}	
	
	/**
	 *  Start recording the live stream with a selected format and options.
	 * 
	 * @param stream object to write.
	 * @param fileName output file
	 * @param append set to true to append an existing file
	 * @param options map of options
	 * @param format output format
	 */	
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> options, int format)
    {
		
    }

	/**
	 * Start recording the live stream and segmenting by a certain file size.
	 * 
	 * @param stream object to write.
	 * @param fileName output file
	 * @param options map of options
	 * @param segmentSize - in bytes
	 */
	public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> options, long segmentSize)
    {
		
    }
	
	/**
	 * Start recording the live stream and segmenting by a certain duration (ms).
	 *
	 * @param stream object to write.
	 * @param fileName output file
	 * @param options map of options
	 * @param segmentDuration - in ms
	 */
    public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> options, long segmentDuration)
    {
    	
    }
	
	/**
	 * Start recording the live stream and segmenting on a cron type schedule.
	 * 
	 * @param stream object to write.
	 * @param fileName output file
	 * @param options map of options
	 * @param segments schedule for cron
	 */	
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> options, String segments)
    {
    	
    }

	/**
	 * Requests a split of the recording.  Correct behavior depends on subclass.
	 */
    public void splitRecordingNow()
    {
    	synchronized(writeLock)
    	{
    		splitNow = true;
    	}
    }	
    
    /**
     * Stop the recording.
     */
    public void stopRecording() 
    {
    	
    }
    
	/**
	 * Add a listener for segment start and stop events.
	 * 
	 * @param listener object
	 * @return object
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
		return listener;
	}
	
	/**
	 * Remove a listener for segment start and stop events.
	 * 
	 * @param listener
	 * @return boolean
	 */
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}
	
	/* (non-Javadoc)
	 * Used by the crontab to split the file.  If a file is in progress, we need to
	 * enqueue an event to split recording.
	 * @see com.lanteza.wms.util.crontab.ICrontabEventHandler#onCronEvent(com.lanteza.wms.util.crontab.CrontabEvent)
	 */
	public void onCronEvent(CrontabEvent crontabEvent)
	{
        if (this.splitType == 1 
        		&& worker != null 
        		&& worker.running())
        	this.appInstance.getVHost().getThreadPool().execute(cronEventWorker);
	}
	
	/**
	 * Used internally.  grab a clean event list for notifications.
	 * @return object
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();
		
		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}
		
		return localListeners;
	}
	
	
	protected void notifySegmentStart(ILiveStreamRecord config)
	{
		List<ILiveStreamRecordNotify> localListeners = getLocalListeners();
		
		for (ILiveStreamRecordNotify listener : localListeners)
		{
			listener.onSegmentStart(config);
		}
	}	
	
	protected void notifySegmentEnd(ILiveStreamRecord config)
	{
		List<ILiveStreamRecordNotify> localListeners = getLocalListeners();
		
		for (ILiveStreamRecordNotify listener : localListeners)
		{
			listener.onSegmentEnd(config);
		}
	}

	protected void debug(Class<?> logClass, String msg) {
		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info("" + contextStr + "" + msg);
	}
	
	public void workStop() {
		
	}

	@Override
	public void work() {
		
	}
	@Override
	public void onPublish() {
		
	}
	@Override
	public void onUnPublish() {
		
	}
}
