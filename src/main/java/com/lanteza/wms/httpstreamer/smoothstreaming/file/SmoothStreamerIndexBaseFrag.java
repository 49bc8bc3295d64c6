package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// a fragment start of an indexed file: first sample, its time and, for the last fragment of a play range, its end
// (times in 100ns units, endTimecode -1 when the track end applies)
public abstract class SmoothStreamerIndexBaseFrag
{
	/**
	 * Start time of the fragment in 100ns units; 10,000 units make one millisecond, so 20,000,000
	 * is 2000 ms.
	 */
	public long timecode = 0;
	/**
	 * Number of the first sample of this fragment within its track.
	 */
	public long sample = 0;
	/**
	 * Keeps -1 unless this fragment closes a play range, and -1 means the track end applies.
	 */
	public long endTimecode = -1;

	/**
	 * Only the start is set here; endTimecode keeps -1 until a caller sets it for the last
	 * fragment of a range.
	 */
	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
