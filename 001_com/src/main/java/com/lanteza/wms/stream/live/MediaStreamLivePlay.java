package com.lanteza.wms.stream.live;

public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
}
