/*
 * Video kind of the base fragment entry; it adds nothing to it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
