package com.lanteza.wms.stream.rtp;

public class MediaStreamRTPPlay
{
}
