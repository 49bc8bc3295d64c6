/*
 * Registry contract mapping names to shared objects, with a storage directory, a load step,
 * removal of a client from them, and registration of lifecycle listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public ISharedObject get(String name);
	public String getStorageDir();
	public void load();
	public void put(String name, ISharedObject so);
	public void removeClient(IClient clientInfo);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void setStorageDir(String storageDir);
}
