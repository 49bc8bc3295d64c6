package com.lanteza.wms.httpstreamer.model;

/**
 * State of an HTTP streamer session after it was marked valid.
 */
public class HTTPStreamerSessionValid
{
	/**
	 * These are plain public fields with no locking, so callers must coordinate access.
	 */
	public boolean isActive = false;
	public boolean isValidated = false;

	public HTTPStreamerSessionValid()
	{
	}
}
