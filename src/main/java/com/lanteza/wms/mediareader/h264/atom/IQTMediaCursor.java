/*
 * Declares the operations of a media cursor over one track: conversions between sample numbers,
 * timecodes and milliseconds, key-frame lookup, data for the current sample such as file location,
 * size and key-frame flag, and moves to a given, previous or next sample. It also declares track
 * totals and a close method.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor
{
	// ctts entry in media metadata table
	public int getCTTS();
	public int getCTTSMillis();

	// time based metadata
	public long getTimeMillis(); 
	public long getTimeSL();
	public long getTimeScaled(int scale);

	// time to sample methods
	public long timeMillisToTimecode(long millTime);
	public long timecodeToTimeMillis(long timecode);
	public long timecodeToTimeSL(long timecode);
	
	// keyframe methods
	public int getKeyFrameCount();
	public long getKeyFrameSample(int kindex);
	public long findKeySample(long sample,int dir);
	public int  sampleToCTTS(long sample);
	public long sampleToTimecode(long sample);
	public long sampleToSize(int sample);
	public long timecodeToSample(long timecode);
	
	public long getAudioTime();
	public long get90HzTime();

	public double getSeekPoint();
	
	// offset based data
	public long getFileLoc();
	public long getSample();
	public long getSampleDesc();
	public boolean isKeyFrame();
	public long    getSize();
	
	public void setCursorType(int ctype);
	public boolean isSampleValid(long sample);
	
	// movement methods
	public boolean moveToSample(long sample);
	public boolean movePrevSample();
	public boolean moveNextSample();
	public long    getSampleCount();
	
	public long[] getKeyFrameTimecodes();
	public long[] getKeyFrameTimesMillis();

	public long getTimescale();
	
	// close method
	public void close();
	
	public int getTrackBiterate(long timecode);
	public long getTotalTrackSize();
}
