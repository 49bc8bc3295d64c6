/*
 * Exposes the start and stop timecodes of an index entry.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
}
