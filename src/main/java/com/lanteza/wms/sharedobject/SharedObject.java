/*
 * Holds a named, versioned map of slots that connected clients share, and turns changes to it into
 * binary messages queued on each client's response list. Every slot change bumps the object
 * version and stamps the slot with it, so getClientUpdates can send a client only the slots
 * stamped after the version it last received, plus a clear marker when a clear happened since
 * then. Slots, version, name and storage settings are guarded by rwLock; the client map and
 * reference count are guarded by sharedLock, which is rwLock for a standalone object and the
 * parent's lock after setParent. When the count reaches zero, a persistent object is flushed to a
 * file that load later parses back, and the parent is told to drop it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public final static int READACCESS = 0;
	public final static int WRITEACCESS = 1;

	/**
	 * Maps slot name to ISharedObjectSlot; deleted slots stay here, marked with last operation 10,
	 * until purge removes them, so readers filter on last operation 3.
	 */
	private Map slots = new HashMap();
	/**
	 * Object-wide change counter; each set, delete or clear step increments it and copies the new
	 * value into the touched slot.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Version numbers recorded by clear, appended in rising order, so the last entry is always the
	 * most recent clear.
	 */
	private List clearVersions = new ArrayList();

	private String storageDir = null;

	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Keyed by Integer client id, holding one SharedObjectClient per connected client, which
	 * tracks the version that client was last sent.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts both connected clients and acquire calls; reaching zero on removal or release ends
	 * the object's life.
	 */
	private int refCount = 0;

	/**
	 * Lock for clients and refCount; it stays null on the three-argument constructor until
	 * setParent runs, so client and ref-count methods need setParent first there.
	 */
	private WMSReadWriteLock sharedLock = null;


	/**
	 * Standalone, non-persistent object: the client map shares the slot lock.
	 */
	public SharedObject(String name)
	{
		init(name, false, null);
		sharedLock = rwLock;
	}

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
	}

	/**
	 * Loading happens inside the write lock, and any failure is logged rather than thrown, so a
	 * bad file yields an object with the slots read so far.
	 */
	private void init(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		}
		// catch all other exceptions and log an error
		catch (Exception eBase)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 111 - 64) + eBase.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only slots whose last operation is 3; deleted slots still in the map are skipped.
	 */
	public int size()
	{
		int size = 0;

		rwLock.readLock().lock();
		try
		{
			for (Iterator it = slots.keySet().iterator(); it.hasNext();)
			{
				String slotName = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(512 / 109, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Removes slots that were deleted (operation 10) at a version below soVersion and returns how
	 * many. Names are collected first and removed in a second pass because removing through the
	 * map while iterating its key set would fail. Example: with soVersion 8, a slot deleted at 5
	 * goes, one deleted at 9 stays, and a live slot stays at any version.
	 */
	public int purge(int soVersion)
	{
		int count = 0;
		rwLock.writeLock().lock();
		try
		{
			List purgeClientSlots = new ArrayList();
			// find the slots to purge
			for (Iterator it = slots.keySet().iterator(); it.hasNext();)
			{
				String slotName = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

				if (slot.getSoVersion() < soVersion && slot.getLastOperation() == 10)
					purgeClientSlots.add(slotName);
			}

			// perform the purge operation
			if (purgeClientSlots.size() > 0)
			{
				for (Iterator it = purgeClientSlots.iterator(); it.hasNext();)
				{
					String slotName = (String) it.next();
					slots.remove(slotName);
					count++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(37 * 3, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return count;
	}

	/**
	 * Each live slot is deleted with its own version bump, then one more bump marks the clear
	 * itself. Example: at version 10 with two live slots, the slots get 11 and 12, version ends at
	 * 13 and 13 is appended to clearVersions.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			for (Iterator it = slots.keySet().iterator(); it.hasNext();)
			{
				String slotName = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[]) null);
					notifySlotDelete(slot);
				}
			}
			version++;
			clearVersions.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 1021 / 241) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list, so callers may keep it after the lock is released; it holds the live
	 * slot objects themselves.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List<ISharedObjectSlot> slotList = new ArrayList<ISharedObjectSlot>();
		rwLock.readLock().lock();
		try
		{
			for (Iterator it = slots.keySet().iterator(); it.hasNext();)
			{
				String slotName = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

				if (slot.getLastOperation() == 3)
					slotList.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(439 / 93, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slotList;
	}

	public List<String> getSlotNames()
	{
		List<String> slotList = new ArrayList<String>();
		rwLock.readLock().lock();
		try
		{
			for (Iterator it = slots.keySet().iterator(); it.hasNext();)
			{
				String slotName = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

				if (slot.getLastOperation() == 3)
					slotList.add(slotName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 124 + 79) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slotList;
	}

	/**
	 * Unlike containsSlot, this returns deleted slots too, and null only when the name was never
	 * stored or has been purged.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot slot = null;
		rwLock.readLock().lock();
		try
		{
			slot = (ISharedObjectSlot) slots.get(slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 688 / 177) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slot;
	}

	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
			slots.put(slotName, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(93 + 120, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * The copy lets callers iterate without holding sharedLock.
	 */
	public List<SharedObjectClient> getClients()
	{
		List<SharedObjectClient> clientList = new ArrayList<SharedObjectClient>();
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.readLock().lock();
		try
		{
			clientList.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-23 - -19, "") + e.toString());
		}
		finally
		{
			sharedLock.readLock().unlock();
		}
		return clientList;
	}

	public boolean isClient(IClient client)
	{
		boolean isClient = false;
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.readLock().lock();
		try
		{
			// Membership is by client id, so two IClient objects with the same id count as one.
			isClient = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1143 / 244, "") + e.toString());
		}
		finally
		{
			sharedLock.readLock().unlock();
		}
		return isClient;
	}

	/**
	 * A client whose id is already present is ignored and does not raise refCount.
	 */
	public void addClient(IClient client)
	{
		boolean added = false;
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.writeLock().lock();
		try
		{
			Integer clientKey = new Integer(client.getClientId());
			if (!clients.containsKey(clientKey))
			{
				clients.put(clientKey, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(15 * 25, "") + e.toString());
		}
		finally
		{
			sharedLock.writeLock().unlock();
		}

		// register this shared object against the client
		if (added)
			((Client) client).registerSharedObject(this);

		// notify the parent
		if (added && parent != null)
			((SharedObjects) parent).notifySharedObjectConnect(this, client);
	}

	/**
	 * Nothing happens for a client that is not present, so a repeated disconnect cannot push
	 * refCount below the number of clients.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroyed = false;
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.writeLock().lock();
		try
		{
			Integer clientKey = new Integer(client.getClientId());
			if (clients.containsKey(clientKey))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;

				// if refCount == 0 && persistent then flush
				if (refCount == 0 && persistent)
					flush();
				// if refCount == 0 then remove from SharedObjects
				if (refCount == 0)
				{
					destroyed = true;
					if (parent != null)
						((SharedObjects) parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(126 - 117, "") + e.toString());
		}
		finally
		{
			sharedLock.writeLock().unlock();
		}

		// unregister this shared object against the client
		if (removed)
			((Client) client).unregisterSharedObject(this);

		// notify the parent
		if (removed && parent != null)
			((SharedObjects) parent).notifySharedObjectDisconnect(this, client);

		if (destroyed && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Raises the count without adding a client, keeping the object alive even with no clients;
	 * each call needs a matching release.
	 */
	public void acquire()
	{
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-23 + 98, "") + e.toString());
		}
		finally
		{
			sharedLock.writeLock().unlock();
		}
	}

	/**
	 * Mirrors the zero-count handling in removeClient: flush if persistent, remove from the
	 * parent, then notify destruction outside the lock.
	 */
	public void release()
	{
		boolean destroyed = false;
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.writeLock().lock();
		try
		{
			refCount--;

			// if refCount == 0 && persistent then flush
			if (refCount == 0 && persistent)
				flush();
			// if refCount == 0 then remove from SharedObjects
			if (refCount == 0)
			{
				destroyed = true;
				if (parent != null)
					((SharedObjects) parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(557 / 80, "") + e.toString());
		}
		finally
		{
			sharedLock.writeLock().unlock();
		}

		// notify the parent
		if (destroyed && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	public int getRefCount()
	{
		int refCount = 0;
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.readLock().lock();
		try
		{
			refCount = this.refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(63 * 33, "") + e.toString());
		}
		finally
		{
			sharedLock.readLock().unlock();
		}
		return refCount;
	}

	public boolean isPersistent()
	{
		boolean persistent = false;
		rwLock.readLock().lock();
		try
		{
			persistent = this.persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 43 * 57) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 58 - 49) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public int getVersion()
	{
		int version = 0;
		rwLock.readLock().lock();
		try
		{
			version = this.version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(926 / 250, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return version;
	}

	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(697 / 182, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Deletion with no client records client id 0 on the slot.
	 */
	public void deleteSlot(String slotName)
	{
		deleteSlot(null, slotName);
	}

	/**
	 * Same check as containsSlot: true only for a slot whose last operation is 3.
	 */
	public boolean containsProperty(String slotName)
	{
		return containsSlot(slotName);
	}

	public boolean containsSlot(String slotName)
	{
		boolean isSlot = false;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				isSlot = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -38 - -58) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return isSlot;
	}

	/**
	 * A deleted slot is kept in the map with null data and a fresh version so getClientUpdates can
	 * tell clients about the deletion; getSlot takes the read lock inside this write lock, which
	 * the reentrant lock permits. An unknown name changes nothing and does not bump the version.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10); // deleted
				// Recording the deleting client's id is what lets update messages tell that client
				// apart from others.
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(74 - 65, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * The read lock is held across getSlot and getData so the slot cannot be changed between the
	 * lookup and the read.
	 */
	public AMFData getProperty(String slotName)
	{
		AMFData data = null;
		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
				data = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 722 / 233) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return data;
	}

	public void setProperty(String slotName, boolean data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, Date data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, double data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, long data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, int data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, String data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	/**
	 * Every typed setter funnels here, wrapping the value in an AMFDataItem and recording client
	 * id 0.
	 */
	public void setProperty(String slotName, AMFData data)
	{
		setSlotValue(null, slotName, data);
	}

	public void setSlotValue(IClient client, String slotName, AMFData data)
	{
		setSlotValue(client, slotName, null, data, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data)
	{
		setSlotValue(client, slotName, data, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize context)
	{
		setSlotValue(client, slotName, data, null, context);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData item)
	{
		setSlotValue(client, slotName, data, item, null);
	}

	/**
	 * Creates the slot on first use, then stamps it with the next version. Raw bytes win over item
	 * when both are given; context only applies to the bytes. Listeners are called while the write
	 * lock is still held.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData item, AMFDataContextDeserialize context)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(slotName);
			// putSlot takes the write lock again; this is allowed because the lock is reentrant
			// and already held by this thread.
			if (slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}

			// update slot
			if (slot != null)
			{
				version++;
				slot.setLastOperation(3); // value set
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);

				if (data != null)
					slot.setData(data, context);
				else
					slot.setData(item);

				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(29 - -57, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}


	/**
	 * Static and lock-free because it reads no object state: the version field is written as 0 and
	 * the flags come only from the arguments. Example: locked and persistent give flags 22,
	 * persistent only gives 2.
	 */
	public static void writeError(IClient client, String soname, boolean persistent, String emessage, boolean locked)
	{
		// write the shared object name
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		String suffix = FileChunk.getChars(597 / 172, "");
		int encoding = client.getObjectEncoding();

		// serialize the packet and register for the response
		try
		{
			// write raw so header if AMF3
			if(encoding > AMFData.ENCODING_AMF0)
				dos.write(0);
			dos.writeUTF(soname);
			dos.writeInt(0);

			int flags = 0;
			if (locked)
				flags += 20;
			if (persistent)
				flags += 2;

			dos.writeInt(flags);

			dos.writeInt(0);

			// write the message
			int messageSize = suffix.length() + 2 + emessage.length() + 2;
			dos.writeByte(7);
			dos.writeInt(messageSize);
			dos.writeUTF(emessage);
			dos.writeUTF(suffix);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(-57 - 49, "") + emessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(29 + 66, "") + e.toString());
		}
		byte[] response = out.toByteArray();
		// The message is not sent here; it is queued on the client's response list for later
		// delivery.
		ResponseFunction newFunc = new ResponseFunction(client);
		newFunc.createSOMessage(response, encoding);
		((Client) client).getRespFunctions().add(newFunc);
	}

	/**
	 * Reads version and persistent under the read lock so the header matches the object's current
	 * state.
	 */
	public void writeSetValueError(IClient client, String soName, boolean persistent, String slotName, String emessage)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		String suffix = FileChunk.getChars(5 * 39, "");
		int slotSize = 0;
		int encoding = client.getObjectEncoding();

		rwLock.readLock().lock();
		try
		{
			// serialize the packet and register for the response	
			// write raw so header if AMF3
			if(encoding > AMFData.ENCODING_AMF0)
				dos.write(0);
			
			dos.writeUTF(soName);
			dos.writeInt(version);
			if (this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			dos.writeInt(0);

			slotSize += soName.length() + 2;
			dos.writeByte(9);
			dos.writeInt(slotSize);
			dos.writeUTF(slotName);

			// write the message
			int messageSize = suffix.length() + 2 + emessage.length() + 2;
			dos.writeByte(7);
			dos.writeInt(messageSize);
			dos.writeUTF(emessage);
			dos.writeUTF(suffix);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.valueOf("", 15 - -4) + emessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 76 - 60) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		byte[] response = out.toByteArray();
		ResponseFunction newFunc = new ResponseFunction(client);
		newFunc.createSOMessage(response, encoding);
		((Client) client).getRespFunctions().add(newFunc);
	}

	/**
	 * If the slot still exists, its current value is serialized in the client's encoding and
	 * written after the slot name, ahead of the error text.
	 */
	public void writeDeleteError(IClient client, String soName, boolean persistent, String slotName, String emessage)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		String suffix = FileChunk.getChars(901 / 179, "");
		int slotSize = 0;
		int encoding = client.getObjectEncoding();

		rwLock.readLock().lock();
		try
		{
			// serialize the packet and register for the response	
			// write raw so header if AMF3
			if(encoding > AMFData.ENCODING_AMF0)
				dos.write(0);
			
			dos.writeUTF(soName);
			dos.writeInt(version);
			if (this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);

			dos.writeInt(0);

			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
			if (slot != null)
			{
				AMFData data = null;
				byte[] slotData = null;
				data = slot.getData();
				if (data != null)
					slotData = serializeData(data, encoding);

				slotSize += soName.length() + 2;
				if (slotData != null)
					slotSize += slotData.length;
				dos.writeByte(4);
				dos.writeInt(slotSize);
				dos.writeUTF(slotName);
				if (slotData != null)
					dos.write(slotData);
			}

			// write the message
			int messageSize = suffix.length() + 2 + emessage.length() + 2;
			dos.writeByte(7);
			dos.writeInt(messageSize);
			dos.writeUTF(emessage);
			dos.writeUTF(suffix);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(-56 - 39, "") + emessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(-61 - -6, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		byte[] response = out.toByteArray();
		ResponseFunction newFunc = new ResponseFunction(client);
		newFunc.createSOMessage(response, encoding);
		((Client) client).getRespFunctions().add(newFunc);
	}

	/**
	 * Builds one message carrying the changes the client has not yet seen. The client's
	 * SharedObjectClient is fetched under sharedLock, then slots are read under rwLock, and the
	 * client's stored version is updated only after a message was built. Nothing is queued when
	 * the client lacks read access or is already at the current version.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean constructed = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream out = null;
		DataOutputStream dos = null;
		int encoding = client.getObjectEncoding();
		// One serialization context is shared by every slot in this message; serializeData resets
		// it to AMF0 after each value.
		AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.ENCODING_AMF0);
		context.setTargetEncoding(encoding);

		// get the soClient
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.readLock().lock();
		try
		{
			soClient = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(42 - -10, "") + e.toString());
		}
		finally
		{
			sharedLock.readLock().unlock();
		}

		// proceed only if the client has read access and there are updates to send
		rwLock.readLock().lock();
		try
		{
			boolean access[] = getAccess(client, name);
			// soClient must be present in the client map, since its version is read here.
			if (access[READACCESS] && version != soClient.getVersion())
			{
				int soVersion = soClient.getVersion();
				int clientId = client.getClientId();

				// determine last clear
				int clearVersion = -1;
				int clearIndex = clearVersions.size();
				if (clearIndex > 0)
				{
					clearVersion = ((Integer) clearVersions.get(clearIndex - 1)).intValue();
				}

				// A stored client version of -1 asks for a full state rather than a delta.
				boolean full = soVersion == -1;
				boolean soClear = false;
				// A clear newer than the client's version makes earlier slot stamps irrelevant, so
				// the scan starts from the clear. Example: client at 5, last clear at 8: soClear
				// is set and only slots stamped 9 or higher are sent.
				if (!full && clearVersion > soVersion)
				{
					soVersion = clearVersion;
					soClear = true;
				}

				out = new ByteArrayOutputStream();
				dos = new DataOutputStream(out);

				// construct the Shared Object header
				if (!constructed)
				{
					// write raw so header if AMF3
					if(encoding > AMFData.ENCODING_AMF0)
						dos.write(0);
					
					dos.writeUTF(name);
					dos.writeInt(version);
					if (full)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.valueOf("", 98 + 34));
						// Full mode sets flag 32, plus 2 when persistent; non-persistent objects
						// also get a clear marker so the client drops any old state.
						int soMode = 32;
						if (persistent)
							soMode += 2;
						dos.writeInt(soMode);
						dos.writeInt(0);
						dos.writeByte(11);
						dos.writeInt(0);
						// generate soClear only for non persistent objects
						if (!persistent)
						{
							dos.writeByte(8);
							dos.writeInt(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(21 * 27, ""));
						if (persistent)
							dos.writeInt(2);
						else
							dos.writeInt(0);
						dos.writeInt(0);
					}
					constructed = true;
				}

				// send soClear if there is a clear version since the last sync
				if (soClear)
				{
					dos.writeByte(8);
					dos.writeInt(0);
				}

				// scan the slots and construct the content
				for (Iterator it = slots.keySet().iterator(); it.hasNext();)
				{
					String slotName = (String) it.next();
					ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

					// Slots stamped at or below the starting version were already sent. Example:
					// client at 5 with slot stamps 4, 6 and 7 gets the last two.
					if (slot.getSoVersion() <= soVersion)
						continue;

					// Default type 4 carries the value; a value set by this same client becomes
					// type 5, and a deleted slot becomes type 9, neither of which carries data.
					int type = 4;
					switch (slot.getLastOperation())
					{
						case 3: // value set
							if (slot.getLastClientId() == clientId)
								type = 5;
							break;
						case 10: // deleted
							type = 9;
							break;
					}

					int slotSize = 0;
					// The 2 covers writeUTF's length prefix for the slot name; the serialized
					// value, when present, is added next.
					slotSize += slotName.length() + 2;
					byte[] slotData = null;
					if (type == 4)
					{
						AMFData data = slot.getData();
						if (data != null)
							slotData = serializeData(data, encoding, context);
						if (slotData != null)
							slotSize += slotData.length;
					}

					// if full dont send deleted slots
					if (full && type == 9)
						continue;

					dos.writeByte(type);
					dos.writeInt(slotSize);
					dos.writeUTF(slotName);
					if (slotData != null)
						dos.write(slotData);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(43 - -13, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		// send the shared object if it has data and the clientSO version is updated
		if (out != null && constructed)
		{
			// update the clientSO version
			if (soClient != null)
			{
				rwLock.writeLock().lock();
				try
				{
					// The client is moved to the object's current version, so the next call starts
					// its scan from there.
					soClient.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -29 - 54) + e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}

			// send the response
			byte[] response = out.toByteArray();
			ResponseFunction newFunc = new ResponseFunction(client);
			newFunc.createSOMessage(response, encoding);
			((Client) client).getRespFunctions().add(newFunc);
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String name = null;
		rwLock.readLock().lock();
		try
		{
			name = this.name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 663 / 198) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return name;
	}

	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 10 - -56) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Arguments are converted to AMF values and serialized once in the lowest encoding among
	 * connected clients, so every receiver can read them.
	 */
	public void send(String handlerName, Object... arguments)
	{
		AMFData[] data = AMFUtils.convertParams(arguments);
		sendInternal(handlerName, data);
	}

	/**
	 * Sends the handler name alone, always framed as AMF0.
	 */
	public void send(String handlerName)
	{
		broadcast(handlerName, null, AMFData.ENCODING_AMF0);
	}
	
	private final void broadcast(String handlerName, byte data[], int encoding)
	{
		broadcast(handlerName,  data, encoding, null);
	}

	/**
	 * Builds one message from the handler name and the already serialized arguments and queues the
	 * same bytes for every client. The client list is copied under sharedLock so the queuing runs
	 * without the lock.
	 */
	private final void broadcast(String handlerName, byte data[], int encoding, AMFDataContextDeserialize context)
	{
		// Starting buffer size: 64 bytes of room for header fields plus the name and data lengths.
		int capacity = 16 + 32 + 16;
		capacity += handlerName.length();
		capacity += (data == null ? 0 : data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(capacity);
		DataOutputStream dos = new DataOutputStream(out);
		List clientsCopy = new ArrayList();

		// copy the client list
		WMSReadWriteLock sharedLock = this.sharedLock;
		sharedLock.readLock().lock();
		try
		{
			clientsCopy.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 21 * 31) + e.toString());
		}
		finally
		{
			sharedLock.readLock().unlock();
		}

		try
		{
			// write the shared object	
			// write raw so header if AMF3
			if(encoding > AMFData.ENCODING_AMF0)
				dos.write(0);

			dos.writeUTF(name);
			dos.writeInt(version);
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);
			dos.writeByte(6);
			// 3 bytes cover the one-byte marker and writeUTF's two-byte prefix ahead of the name.
			// Example: handler "update" with 10 data bytes gives 3 + 6 + 10 = 19.
			dos.writeInt(3 + handlerName.length() + (data == null ? 0 : data.length) );
			dos.writeByte(2);
			dos.writeUTF(handlerName);
			if(data != null)
				dos.write(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 1165 / 250) + e.toString());
		}

		// broadcast it to all clients
		if (clientsCopy != null)
		{
			byte[] response = out.toByteArray();
			for (Iterator it = clientsCopy.iterator(); it.hasNext();)
			{
				SharedObjectClient oclient = (SharedObjectClient) it.next();
				ResponseFunction newFunc = new ResponseFunction(oclient.getClient());

				newFunc.createSOMessage(response, encoding);
				oclient.getClient().getRespFunctions().add(newFunc);
			}
		}
	}

	// Get the minimum object encoding; if the encoding is unknown, return 0 (amf0).
	private final int getMinObjectEncoding()
	{
		// -1 marks that no client has been seen yet. Example: clients at encodings 3, 0 and 3 give
		// 0; no clients also give 0.
		int targetEncoding = -1;
		Iterator<SharedObjectClient> iter = getClients().iterator();
		while (iter.hasNext())
		{
			int objectEncoding = ((iter.next()).getClient()).getObjectEncoding();
			if (targetEncoding == -1) targetEncoding = objectEncoding;
			else if (objectEncoding < targetEncoding)
				targetEncoding = objectEncoding;
		}
		if (targetEncoding == -1) targetEncoding = 0;	// amf0
		return targetEncoding;
	}

	private final byte[] serializeData(AMFData data, int encoding)
	{
		return serializeData(data, encoding, null);
	}

	/**
	 * Returns null when serialization fails, and callers then send the slot or call without data.
	 * A null context gets a fresh AMF0 context targeting the given encoding.
	 */
	private final byte[] serializeData(AMFData data, int encoding, AMFDataContextSerialize context)
	{
		byte[] dataBytes = null;
		try
		{
			if (context == null)
			{
				context = AMFData.createContextSerialize(AMFData.ENCODING_AMF0);
				context.setTargetEncoding(encoding);
			}

			ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(dataBuf);

			// When the target allows AMF3 and the value needs it, byte 17 is written and the
			// context switches to AMF3 for this value only.
			if ((context.getTargetEncoding() > AMFData.ENCODING_AMF0) && AMFData.triggerAMF3Switch(data))
			{
				out.write(17);
				context.setObjectEncoding(AMFData.ENCODING_AMF3);
			}
			data.serialize(out, context);

			// reset after serializing
			context.setObjectEncoding(AMFData.ENCODING_AMF0);

			dataBytes = dataBuf.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -3 - -31) + e.toString());
		}

		return dataBytes;
	}

	/**
	 * A null arguments array sends an empty parameter list.
	 */
	public void sendInternal(String eventName, AMFData[] arguments)
	{
		AMFDataList paramList = new AMFDataList();
		if (arguments != null)
		{
			for (int i = 0; i < arguments.length; i++)
			{
				paramList.add(arguments[i]);
			}
		}

		// Get the minimum object encoding; if the encoding is unknown, return 0 (amf0).
		int minEnc = getMinObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.ENCODING_AMF0);
		context.setTargetEncoding(minEnc);

		byte[] paramData = serializeData(paramList, minEnc, context);
		broadcast(eventName, paramData, minEnc);
	}

	public void sendInternal(IClient client, String handlerName, byte data[])
	{
		sendInternal(client, handlerName, data, null);
	}

	/**
	 * Every client receives the data framed in the sender's encoding, since the bytes were
	 * produced by that sender.
	 */
	public void sendInternal(IClient client, String handlerName, byte data[], AMFDataContextDeserialize context)
	{
		broadcast(handlerName, data, client.getObjectEncoding(), context);
	}

	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.add(listener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on a copy of the list, so a listener may add or remove listeners during
	 * its callback; the callbacks run while the caller still holds the slot write lock.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		List tempList = null;
		synchronized (slotListeners)
		{
			tempList = new ArrayList(slotListeners);
		}

		for (Iterator it = tempList.iterator(); it.hasNext();)
		{
			ISharedObjectSlotNotify slotListener = (ISharedObjectSlotNotify) it.next();
			slotListener.onSlotSetValue(this, slot);
		}
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		List tempList = null;
		synchronized (slotListeners)
		{
			tempList = new ArrayList(slotListeners);
		}

		for (Iterator it = tempList.iterator(); it.hasNext();)
		{
			ISharedObjectSlotNotify slotListener = (ISharedObjectSlotNotify) it.next();
			slotListener.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String dir = null;
		rwLock.readLock().lock();
		try
		{
			dir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(23 - -25, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return dir;
	}

	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 17 * 15) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
    /**
     * Builds the storage file path from the storage directory and the object name, and refuses any
     * path whose canonical form falls outside the storage directory (or outside the working
     * directory when none is set). Name segments before the last become subdirectories, each
     * checked the same way and created when missing; mkdir failures are ignored, so a missing
     * directory shows up later when the file is opened.
     */
    private final String getFilePath()
    {
    	String filePath = storageDir == null ? getName() + "" + FileChunk.getChars(51 * 43, "") : storageDir+ File.separatorChar + getName() + "" + FileChunk.getChars(336 / 51, "");
    	if (!isInside(new File(storageDir == null ? "" : storageDir), new File(filePath)))
    		throw new IllegalArgumentException(filePath);

    	String dirs = getName().replace("", "");
    	String parts[] = dirs.split(Base64.valueOf("", 61 - 20));
    	if (parts.length > 1)
    	{
    		String newDir = storageDir == null ? "" : storageDir;
    		File dirRoot = new File(newDir.length() == 0 ? File.separator : newDir);
    		for(int i=0;i<parts.length-1;i++)
    		{
    			newDir += File.separatorChar + parts[i];
    			File file = new File(newDir);
    			if (!isInside(dirRoot, file))
    				throw new IllegalArgumentException(newDir);
    			if(!file.exists())
    				try { file.mkdir(); } catch(Exception e) {}
    		}
    	}
    	
        return filePath;
    }

    /**
     * Compares canonical paths, so ".." steps and symbolic links are resolved first. The separator
     * appended to the base stops a sibling such as /data/so2 from matching base /data/so. A path
     * that cannot be resolved counts as outside.
     */
    private final static boolean isInside(File base, File file)
    {
    	try
    	{
    		String basePath = base.getCanonicalPath();
    		String path = file.getCanonicalPath();
    		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    		return path.equals(basePath) || path.startsWith(prefix);
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    }

	/**
	 * Only runs when persistent. Writes the whole object, header, version and every slot including
	 * deleted ones, in the layout that load reads back; PrintWriter replaces any existing file.
	 * Failures, including a rejected path, are logged and not thrown.
	 */
	public void flush()
	{
		rwLock.readLock().lock();
		try
		{
			if (persistent)
			{
				PrintWriter out = new PrintWriter(getFilePath());

				out.println(FileChunk.getChars(244 / 78, ""));
				out.println(Base64.valueOf("", 497 / 121));
				out.println(FileChunk.getChars(69 - 3, ""));
				out.println(FileChunk.getChars(-21 - -19, "") + getName() + Base64.valueOf("", 168 / 37));
				out.println(FileChunk.getChars(92 - 54, "") + version + Base64.valueOf("", 8 + 62));

				out.println(FileChunk.getChars(383 / 89, ""));
				for (Iterator it = slots.keySet().iterator(); it.hasNext();)
				{
					out.println(Base64.valueOf("", 1330 / 232));
					String slotName = (String) it.next();
					SharedObjectSlot slot = (SharedObjectSlot) slots.get(slotName);
					slot.flush(out, Base64.valueOf("", 89 + 26));
					out.println(Base64.valueOf("", 37 + 62));
				}
				out.println(Base64.valueOf("", 47 - -53));
				out.println(FileChunk.getChars(301 / 66, ""));
				out.println(FileChunk.getChars(7 * 9, ""));
				out.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(26 - 14, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	/**
	 * A missing file leaves the object empty. The parser has external entities and entity
	 * expansion turned off, so the file cannot pull in other content. Three root nodes must be
	 * present; their name and version replace the current ones, and each slot element is parsed
	 * and stored under its own name, replacing any slot with the same name.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		try
		{
			File soFile = new File(getFilePath());

			// load file
			if (soFile.exists())
			{
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setExpandEntityReferences(false);
				Document doc = builderFactory.newDocumentBuilder().parse(soFile);
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();

				if (doc != null)
				{
					// get the root element
					Element root = doc.getDocumentElement();
					FileChunk.getChars(21 + 47, "");
					Node requiredNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(5 * 31, ""));
					Node nameNode = XMLUtils.getNodeByTagName(root, Base64.valueOf("", 35 * 57));
					Node versionNode = XMLUtils.getNodeByTagName(root, Base64.valueOf("", 40 + 25));

					if (requiredNode != null && nameNode != null && versionNode != null)
					{
						XMLUtils.getNodeValue(requiredNode);
						String objName = XMLUtils.getNodeValue(nameNode);
						String objVersion = XMLUtils.getNodeValue(versionNode);

						// setName and setVersion take the write lock again, which the reentrant
						// lock allows because load already holds it.
						setName(objName);
						setVersion(Integer.parseInt(objVersion));

						NodeList slotList = (NodeList) xpath.compile(FileChunk.getChars(-58 - 3, "")).evaluate(root, XPathConstants.NODESET);
						if (slotList != null)
							for (int i = 0; i < slotList.getLength(); i++)
							{
								Element slotData = (Element) slotList.item(i);
								SharedObjectSlot slot = SharedObjectSlot.load(slotData);
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(122 / 31, "") + soFile + Base64.valueOf("", 428 / 108));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(364 / 101, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public void close()
	{
	}

	/**
	 * Takes the slot write lock so a caller can group several changes into one atomic step; every
	 * lock must be matched by unlock on the same thread.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}

	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	/**
	 * Attaching to a parent makes the client map use the parent's lock; detaching returns to the
	 * object's own lock. Call this before any client or ref-count method, and not while one of
	 * them is running, since each copies the lock once at entry.
	 */
	public void setParent(ISharedObjects sharedObjects)
	{
		this.parent = sharedObjects;
		if (sharedObjects != null)
			sharedLock = ((SharedObjects) sharedObjects).getLock();
		else
			sharedLock = rwLock;
	}

	public ISharedObjects getParent()
	{
		return this.parent;
	}

	/**
	 * An empty access string grants access. Otherwise the string is split into entries, each
	 * trimmed, and access is granted when the object name starts with a non-empty entry. Example:
	 * entries "chat/" and "lobby" allow "chat/room1" and "lobby2" but not "game/chat".
	 */
	public static boolean[] getAccess(IClient client, String sharedObjectName)
	{
		boolean[] access = new boolean[2];
		String payloadRead = client.getSharedObjectReadAccess();
		String payloadWrite = client.getSharedObjectWriteAccess();


		if (payloadRead.equals(""))
            		access[READACCESS] = true;
		else if (!payloadRead.equals(""))
		{
			access[READACCESS] = false;
			String readEntries[] = payloadRead.split(FileChunk.getChars(33 * 39, ""));
			for (int i = 0; i < readEntries.length; i++)
			{
				String validURI = readEntries[i].trim();
                        	if (validURI.length() > 0 && sharedObjectName.startsWith(validURI))
				{
					access[READACCESS] = true;
					break;
				}
			}
		}
		else
			access[READACCESS] = false;

		if (payloadWrite.equals(""))
            access[WRITEACCESS] = true;
    	else if (!payloadWrite.equals(""))
        	{
			access[WRITEACCESS] = false;
			String writeEntries[] = payloadWrite.split(FileChunk.getChars(867 / 219, ""));
			for (int i = 0; i < writeEntries.length; i++)
			{
				String validURI = writeEntries[i].trim();
                        	if (validURI.length() > 0 && sharedObjectName.startsWith(validURI))
				{
					access[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
			access[WRITEACCESS] = false;
            	
        return access;
	}
}
