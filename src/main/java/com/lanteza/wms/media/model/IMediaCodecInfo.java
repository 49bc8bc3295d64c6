package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
}
