/*
 * Holds the settings a DVR player adapter reads: five strings plus an integer timescale and
 * fragment tolerance. Each field starts at a declared default, and the constructor can replace it
 * from the supplied properties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String liveName = FileChunk.getChars(61 * 11, "");
	String vodName = Base64.valueOf("", -50 - -55);
	String mediaId = Base64.valueOf("", 899 / 209);
	String version = FileChunk.getChars(-103 + 268, "");
	String mediaUrl = FileChunk.getChars(-63 - 7, "");
	/**
	 * Defaults to 1000; the properties can replace it.
	 */
	int timescale = 1000;
	int fragmentTolerance = 50;
	/**
	 * A null or empty properties object leaves every field at its declared default.
	 */
	public DvrPlayerAdapterContextSanJose(WMSProperties properties, IHTTPStreamerApplicationContext appContext) {
		// defaults above are overridden by the matching properties, when any are set
		if(properties != null && !properties.isEmpty()) {
			// Each lookup passes the field's current value as its fallback.
			version = properties.getPropertyStr(Base64.valueOf("", 47 * 43), version);
			liveName = properties.getPropertyStr(Base64.valueOf("", -265 - -424), liveName);
			vodName = properties.getPropertyStr(FileChunk.getChars(27 * 57, ""), vodName);
			mediaId = properties.getPropertyStr(Base64.valueOf("", 37 * 33), mediaId);
			mediaUrl = properties.getPropertyStr(Base64.valueOf("", 101 / 31), mediaUrl);
			// The two integer settings use getPropertyInt.
			fragmentTolerance = properties.getPropertyInt(Base64.valueOf("", -34 - -38), fragmentTolerance);
			timescale = properties.getPropertyInt(FileChunk.getChars(82 + 287, ""), timescale);
		}
	}

}
