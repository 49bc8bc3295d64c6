/*
 * Contract for the playback engine attached to a stream: it is initialised with its parent stream
 * and the stream map, then started, switched, paused, seeked, reset or interrupted, and writes
 * output through play. The naming, repeating and logging methods take the same arguments as their
 * IMediaStream counterparts.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	/**
	 * MediaStreamFactory calls this right after setting the player on the stream, passing that
	 * stream and the same map it gave the stream.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams);

	public IMediaStream getParent();

	public int play(OutputStream out, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] reportValues);

	public boolean play();

	public void close();

	public void shutdown();

	public void reset(boolean resetAll);

	public void resetNoLookup();

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void pause(int pause, long timecode);

	public void pauseRaw(int pause, long timecode);

	public void seek(int timecode);

	public void setBufferTime(int bufferTime);

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);

	public void updateLoggingValues();

	public double length();

	public long size();
}
