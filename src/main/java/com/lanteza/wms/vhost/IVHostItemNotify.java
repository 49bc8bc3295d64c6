/*
 * Listener for the creation, destruction and update of a VHostItem.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem i);
	public void onVHostItemDestroy(VHostItem i);
	public void onVHostItemUpdate(VHostItem i);
}
