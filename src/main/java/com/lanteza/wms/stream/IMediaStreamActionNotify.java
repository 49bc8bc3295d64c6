/*
 * Listener callbacks for a stream's play, pause, seek, stop, publish and unpublish actions; each
 * receives the stream first, pause and seek positions are doubles, and play carries start, length
 * and an int reset.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

	public void onPause(IMediaStream stream, boolean isPause, double location);

	public void onSeek(IMediaStream stream, double location);

	public void onStop(IMediaStream stream);

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
}
