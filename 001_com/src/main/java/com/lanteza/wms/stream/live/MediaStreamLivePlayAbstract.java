package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStreamPlay;

public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected ILivePlayer player = null;
}
