/*
 * Declares the operations on one named shared object: tracking the clients attached to it, setting
 * and deleting named slots holding AMF data, flushing, and writing set-value or delete errors back
 * to a given client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;
import java.util.List;

public interface ISharedObject
{
	public void addClient(IClient client);
	public void deleteSlot(IClient client, String slotName);
	public void disconnect(IClient client);
	public void flush();
	/**
	 * Returns wrappers of type SharedObjectClient, each pairing a client with an int version.
	 */
	public List<SharedObjectClient> getClients();
	public String getName();
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void writeDeleteError(IClient client, String soName, boolean persistent, String slotName, String emessage);
	public void writeSetValueError(IClient client, String soName, boolean persistent, String slotName, String emessage);
	public void setProperty(String slotName, AMFData data);
}
