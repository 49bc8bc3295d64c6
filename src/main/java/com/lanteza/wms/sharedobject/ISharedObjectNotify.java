/*
 * Callback contract for shared-object lifecycle events: creation and destruction of a shared
 * object, and a client connecting to or disconnecting from one.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectConnect(ISharedObject so, IClient client);
	public void onSharedObjectCreate(ISharedObject so);
	public void onSharedObjectDestroy(ISharedObject so);
	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
}
