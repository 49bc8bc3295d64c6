/*
 * A live play stream that installs a LivePlayer when no player is set, before the base init binds
 * it to the parent and stream map.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		if (player == null)
			player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
