/*
 * Synchronized counter: each call returns the current id, starting at firstId, and then adds one.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int firstId)
	{
		this.mediaCasterId = firstId;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
