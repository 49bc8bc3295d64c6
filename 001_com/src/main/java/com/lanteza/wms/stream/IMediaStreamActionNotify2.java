package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
}
