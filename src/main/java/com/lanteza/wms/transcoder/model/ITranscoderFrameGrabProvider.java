/*
 * Queues frame-grab requests, optionally with a target size, for a worker to take in one batch and
 * answer through each request's result callback.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameResult);

	public void grabFrame(ITranscoderFrameGrabResult frameResult, int frameWidth, int frameHeight);

	public boolean isFrameGrabAvailable();

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
