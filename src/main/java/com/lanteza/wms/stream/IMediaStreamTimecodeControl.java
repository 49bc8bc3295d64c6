/*
 * Single operation to reset a stream's timecodes.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
