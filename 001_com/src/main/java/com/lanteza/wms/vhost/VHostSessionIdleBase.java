package com.lanteza.wms.vhost;

public abstract class VHostSessionIdleBase
{
}
