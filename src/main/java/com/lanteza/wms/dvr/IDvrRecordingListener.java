/*
 * Declares callbacks for a store's recording lifecycle (start, pause, resume, reset, stop) and for
 * a timecode reset.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore dvrStream);

	public void recordingPaused(IDvrStreamStore dvrStream);

	public void recordingResumed(IDvrStreamStore dvrStream);

	public void recordingReset(IDvrStreamStore dvrStream);

	public void recordingStopped(IDvrStreamStore dvrStream);

	/**
	 * Gets the packet time at the reset, the offset applied and the time map record that links the
	 * times.
	 */
	public void timeReset(IDvrStreamStore dvrStream, long resetPacketTime, long offsetTime, TimeMapRecord timeMapRecord);
}
