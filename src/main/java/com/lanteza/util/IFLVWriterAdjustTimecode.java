/*
 * Callback that takes a buffer, a data type byte and a timecode and returns a buffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer buff, byte dataType, long timecode);
}
