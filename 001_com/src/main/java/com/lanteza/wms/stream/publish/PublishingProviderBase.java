package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase
{
}
