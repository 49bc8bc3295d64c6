package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// one quality level of a data track; a data track handler fills it
public class SmoothStreamingDataTrackQualityLevel
{
	protected String fourCC = null;
	/**
	 * Held as text, as read; nothing here parses it as a number.
	 */
	protected String bitrate = null;

	public String getFourCC()
	{
		return fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}
}
