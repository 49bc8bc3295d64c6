/*
 * A listener with callbacks for an application's creation and destruction.
 */
package com.lanteza.wms.application;

public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication application);
	public void onApplicationDestroy(IApplication application);
}
