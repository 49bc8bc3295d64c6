/*
 * Declares the calls a live player takes: init with a stream and its stream map, play overloads,
 * and control calls for pause, seek, buffer time, naming, interruption, reset, logging and
 * shutdown. The play overloads come in pairs, with and without an involved stream. The int forms
 * take an OutputStream, AMF response objects for audio, video and data, and an array of report
 * values.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);

	public int play(IMediaStream involvedStream, OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues);

	public int play(OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues);

	public boolean play(IMediaStream involvedStream);

	public boolean play();

	public void close();

	public void reset(boolean resetAll);

	public void resetNoLookup();

	public void pause(int pause, long timecode);

	public void pauseRaw(int pause, long timecode);

	public void seek(int timecode);

	public void setBufferTime(int bufferTime);

	public void shutdown();

	/**
	 * setName, switchName and stopName share one parameter list: new and old name, extension,
	 * query string, start, length and transition.
	 */
	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void updateLoggingValues();

	public double length();

	public long size();
}
