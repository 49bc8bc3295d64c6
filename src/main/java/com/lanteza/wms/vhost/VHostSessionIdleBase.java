/*
 * Base for idle handlers, keeping one VHostSessionHolder for subclasses.
 */
package com.lanteza.wms.vhost;

public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
