/*
 * Holds whether a provider sends on metadata, read by subclasses and false until set.
 */
package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
