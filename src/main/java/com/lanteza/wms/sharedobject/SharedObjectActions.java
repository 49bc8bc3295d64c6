/*
 * Applies a client's shared-object requests (connect, set a slot, send a message, disconnect,
 * delete a slot) to the persistent or transient collection of the client's application instance.
 * Each request looks the object up by name and checks the boolean array from
 * SharedObject.getAccess, where index 1 is the write flag. The overloads without a context pass
 * null for the deserialization context. Errors go back to the client through writeError or the
 * object's own error writers; nothing is thrown to the caller.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions {
	
	public static void connect(IClient client, String name, boolean persistent)
	{
		connect(client, name, persistent, null);
	}
	
	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize amfCtx)
	{
		boolean access[] = SharedObject.getAccess(client,name);
		ISharedObjects amfData = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject mso = amfData.get(name);
		// A missing object is created only for a client with write access; without it the client
		// gets an error and mso stays null, so the join below is skipped.
		if (mso == null)
		{
			if (access[1])	// write
			{
				mso = new SharedObject(name, persistent, amfData.getStorageDir());
				// The new object becomes visible to later lookups by other clients only once it is
				// put into the collection.
				amfData.put(name, mso);
			}
			else
			{
				String errMsg = FileChunk.getChars(-59 - 2, "");
				SharedObject.writeError(client, name, persistent, errMsg, true);
			}
		}
		if (mso != null)
		{
			mso.addClient(client);
			// The client has already joined before index 0 is checked, so a client without that
			// flag stays attached but also receives an error.
			if (!access[0]) {
				String errMsg = FileChunk.getChars(15 - -57, "");
				SharedObject.writeError(client, name, persistent, errMsg, true);
			}
		}
	}

	public static void setValue(IClient client, String name, boolean persistent, String slotName, byte[] amfData)
	{
		setValue(client,name,persistent,slotName,amfData,null);
	}

	public static void setValue(IClient client, String name, boolean persistent, String slotName, byte[] amfData, AMFDataContextDeserialize amfCtx)
	{
		boolean[] access = SharedObject.getAccess(client, name);
		ISharedObjects amfContainer = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject mso = amfContainer.get(name);
		// The casts below assume every object in the collection is a SharedObject; any other
		// implementation would throw ClassCastException.
		if (mso != null)
		{
			if (access[1])	// write
			{
				((SharedObject) mso).setSlotValue(client,slotName,amfData,amfCtx);
			}
			else
			{
				String errMsg = FileChunk.getChars(52 - 48, "");
				// A refused write leaves the slot unchanged; only the requesting client is told.
				mso.writeSetValueError(client, name, persistent, slotName, errMsg);
			}
		}
		else
			SharedObject.writeError(client, name, persistent, Base64.valueOf("", 64 + 111), false);
	}

	public static void send(IClient client, String name, boolean persistent, String msg, byte[] amfData)
	{
		send(client, name, persistent, msg, amfData, null);
	}

	public static void send(IClient client, String name, boolean persistent, String msg, byte[] amfData, AMFDataContextDeserialize amfCtx)
	{
		boolean access[] = SharedObject.getAccess(client,name);
		ISharedObjects so = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject mso = so.get(name);
		if (mso != null)
		{
			if (access[1])	// write
			{
				((SharedObject) mso).sendInternal(client, msg, amfData, amfCtx);
			}
			else
			{
				String errMsg = Base64.valueOf("", -46 - 9);
				mso.writeSetValueError(client, FileChunk.getChars(657 / 154, ""), persistent, Base64.valueOf("", 33 - 34), errMsg);
			}
		}
		else
			SharedObject.writeError(client, name, persistent, Base64.valueOf("", -13 - -44), false);
	}

	public static void disconnect(IClient clientInfo, String name, boolean persistent)
	{
		disconnect(clientInfo,name,persistent,null);
	}
	/**
	 * Disconnect does no access check, so any client may leave an object it joined.
	 */
	public static void disconnect(IClient clientInfo, String name, boolean persistent, AMFDataContextDeserialize amfCtx)
	{
		ISharedObjects so = clientInfo.getAppInstance().getSharedObjects(persistent);
		ISharedObject mso = so.get(name);
		if (mso != null)
		{
			mso.removeClient(clientInfo);
		}
		else
			SharedObject.writeError(clientInfo, name, persistent, FileChunk.getChars(601 / 131, ""), false);
	}

	public static void delete(IClient client, String name, boolean persistent, String slotName)
	{
		delete(client, name, persistent, slotName, null);
	}

	public static void delete(IClient client, String name, boolean persistent, String slotName, AMFDataContextDeserialize amfCtx)
	{
		boolean access[] = SharedObject.getAccess(client,name);
		ISharedObjects so = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject mso = so.get(name);
		if (mso != null)
		{
			if (access[1])	// write
			{
				// Unlike connect, delete never creates a missing object; an unknown name only
				// produces an error.
				mso.deleteSlot(client,slotName);
			}
			else
			{
				mso.writeDeleteError(client, name, persistent, slotName, FileChunk.getChars(20 - 14, ""));
			}
		}
		else
			SharedObject.writeError(client, name, persistent, FileChunk.getChars(1246 / 184, ""), false);
	}
}
