/*
 * Audio kind of the base fragment entry; it adds nothing to it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
