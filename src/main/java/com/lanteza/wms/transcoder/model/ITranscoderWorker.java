/*
 * Lets a caller ask whether a worker is running and whether its encoder is busy.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public boolean isRunning();

	public boolean isEncoderInUse();
}
