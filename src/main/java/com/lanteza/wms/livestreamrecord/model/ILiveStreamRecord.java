/*
 * Declares the contract for recording a live stream: setup through init and the option setters,
 * four ways to start (plain with an append flag, or segmented by size, by duration or by a
 * schedule string), splitting and stopping, and hooks for publish and unpublish. Callers can read
 * back the segment number, file paths, stream name and start time, and can get the object that
 * getWriteLock returns. The shown code adds no behavior; implementations define it.
 */
package com.lanteza.wms.livestreamrecord.model;

import java.util.Map;

import org.joda.time.DateTime;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);

	public int getSegmentNumber();

	public String getBaseFilePath();

	public String getCurrentFile();

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();

	public String getFilePath();

	public String getStreamName();

	public DateTime getStartTime();

	public void setStartOnKeyFrame(boolean startOnKeyFrame);

	public void setRecordData(boolean recordData);

	public boolean isVersionFile();

	public void setVersionFile(boolean versionFile);

	public Object getWriteLock();

	public void startRecording(IMediaStream stream, String fileName, boolean append);

	public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> options, long segmentSize);

	public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> options, long segmentDuration);

	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> options, String segments);

	public void splitRecordingNow();

	public void stopRecording();

	public void workStop();

	public void work();

	public void onPublish();

	public void onUnPublish();
}
