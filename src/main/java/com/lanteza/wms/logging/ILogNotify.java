/*
 * Callback receiving a log entry's log4j level, category, stream, event, extension, status and
 * description.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String category, IMediaStream stream, String event, String extension, int status, String description);
}
