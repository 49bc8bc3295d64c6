package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.IMediaStreamPlay;

public class MediaStreamFilePlay implements IMediaStreamPlay
{
}
