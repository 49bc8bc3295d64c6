/*
 * A PacketFragment over a byte range; a chunk keeps its output as a list of these.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

public class LiveStreamingCupertinoBlock extends PacketFragment
{
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
