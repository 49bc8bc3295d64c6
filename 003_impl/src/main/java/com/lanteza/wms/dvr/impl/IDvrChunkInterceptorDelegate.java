package com.lanteza.wms.dvr.impl;

public interface IDvrChunkInterceptorDelegate
{
}
