/*
 * Callbacks fired when a media stream is created or destroyed.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamNotify
{
	public void onMediaStreamCreate(IMediaStream stream);

	public void onMediaStreamDestroy(IMediaStream stream);
}
