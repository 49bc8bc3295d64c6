/*
 * Supplies a data track's description and its data as a string for a given timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	public String getTrackData(long timecode);
	public SmoothStreamingDataTrack getTrackInfo();
}
