package com.lanteza.wms.mediareader.webm;

// receives the elements found by WebMReaderParser; override the ones of interest
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long uID, byte[] fullTrackData, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
	{
	}

	/**
	 * Called before onTrack for the same entry, and only when it has a Video element.
	 */
	public void onTrackVideo(long trackNumber, long uID, long width, long height, long[] lacinglist, double frameRate, boolean default1)
	{
	}

	/**
	 * Has no track number; it precedes the onTrack of the same entry.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
