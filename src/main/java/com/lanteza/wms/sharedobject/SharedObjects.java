package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
* SharedObjects stores a collection of shared objects
* and notifies registered listeners when shared objects
* are created, destroyed, connected to or disconnected from.
*/

public class SharedObjects implements ISharedObjects {
	/** Collection of SharedObjects */
	private Map<String, ISharedObject> objects = new HashMap<String, ISharedObject>();
	/** Is this collection associated with persistent shared objects? */
	private boolean persistent=false;
	private List<ISharedObjectNotify> listeners = new ArrayList<ISharedObjectNotify>(); 	
	private String storageDir=null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	* Constructor for SharedObjects.
	* @see #SharedObjects(boolean)
	**/
	public SharedObjects()
	{
	}

	/**
	* Constructor for SharedObjects
	* @param persistent So be marked persistent
	* @see #SharedObjects()
	**/
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock() {
		return lock;
	}

	/**
	* Returns the number of shared objects in this collection.
	* @return Number of shared objects in the collection
	* @see #get
	* @see #getOrCreate
	* @see #put
	* @see #remove
	* @see #exists(String)
	* @see #exists(ISharedObject)
	**/
	public int size() {
		lock.readLock().lock();
		try {
			return objects.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(82 + 33, "") + e.toString());
		}
		finally {
			lock.readLock().unlock();
		}
		return 0;
	}
	
	/**
	* Returns a shared object from this collection
	* @param name Name of the shared object to return
	* @return the found shared object, or null
	* @see #size
	* @see #getOrCreate
	* @see #put
	* @see #remove
	* @see #exists(String)
	* @see #exists(ISharedObject)
	**/
	public ISharedObject get(String name)
	{
		lock.readLock().lock();
		try {
			return objects.get(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.valueOf("", 39 * 51) + e.toString());
		}
		finally {
			lock.readLock().unlock();
		}
		return null;
	}

	/**
	* Returns a shared object from this collection or creates it if not found
	* @param name Name of the shared object to return
	* @return the found shared object or a newly created shared object 
	* @see #size
	* @see #get
	* @see #put
	* @see #remove
	* @see #exists(String)
	* @see #exists(ISharedObject)
	**/
	public ISharedObject getOrCreate(String name) {
		ISharedObject so = null;
		lock.writeLock().lock();
		try {
			so = objects.get(name);
			if (so == null) {
				so = new SharedObject(name, persistent,storageDir);
				objects.put(name,so);
				((SharedObject) so).setParent(this);
			}			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(30 + 19, "") + e.toString());
		}
		finally {
			lock.writeLock().unlock();
		}
		return so;
	}

	/**
	 * Returns a list of shared object names.
	 * @return List of shared object names
	 * @see #size
	 * @see #get
	 * @see #put
	 * @see #remove
	 * @see #exists(String)
	 * @see #exists(ISharedObject)
	 */
	public List<String> getObjectNames() {
		List<String> list = new ArrayList<String>();
		lock.readLock().lock();
		try {
			list.addAll(objects.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(7 * 61, "") + e.toString());
		}
		finally {
			lock.readLock().unlock();
		}
		return list;
	}
	/**
	* Puts a shared object into the collection
	* @param name Name of the shared object to put into the collection
	* @param so the shared object to put into the collection
	* @see #size
	* @see #get
	* @see #getOrCreate
	* @see #remove
	* @see #exists(String)
	* @see #exists(ISharedObject)
	**/
	public void put(String name, ISharedObject so) {
		lock.writeLock().lock();
		try {
			objects.put(name,so);			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(43 * 11, "") + e.toString());
		}
		finally {
			lock.writeLock().unlock();			
		}
		((SharedObject)so).setParent(this);
		notifySharedObjectCreate(so);
	}
	
	public ISharedObject removeInternal(String name) {
		ISharedObject so = null;
		lock.writeLock().lock();
		try {
			so = objects.get(name);
			objects.remove(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.valueOf("", 84 + 75) + e.toString());
		}
		finally {
			lock.writeLock().unlock();			
		}
		return so;
	}
	
	/**
	* Removes a shared object from the collection
	* @param name Name of the shared object to be removed
	* @see #size
	* @see #get
	* @see #getOrCreate
	* @see #put
	* @see #exists(String)
	* @see #exists(ISharedObject)
	**/
	public void remove(String name) {
		ISharedObject so = removeInternal(name);
		if (so != null)
			notifySharedObjectDestroy(so);		
	}

	/**
	* Check in the collection of shared objects
	* @param name Name to check for in the collection
	* @return true if the named shared object is found
	* @see #size
	* @see #get
	* @see #getOrCreate
	* @see #put
	* @see #remove
	* @see #exists(ISharedObject)
	**/
	public boolean exists(String name)
	{
		lock.readLock().lock();
		try {
			return objects.containsKey(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(19 * 19, "") + e.toString());
		}
		finally {
			lock.readLock().unlock();			
		}
		return false;
	}
	/**
	* Check in the collection of shared objects
	* @param so Shared object check for in the collection
	* @return true if the shared object is found
	* @see #size
	* @see #get
	* @see #getOrCreate
	* @see #put
	* @see #remove
	* @see #exists(String)
	**/
	public boolean exists(ISharedObject so)
	{
		lock.readLock().lock();
		try {
			return objects.containsValue(so);			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(-30 - -45, "") + e.toString());
		}
		finally {
			lock.readLock().unlock();			
		}
		return false;
	}
	
	/**
	* Check whether this collection of shared objects is persistent or transient.
	* @return True if persistent. False if transient.
	* @see #setPersistent
	**/
	public boolean isPersistent()
	{
		return persistent;
	}

	/**
	* Set this collection to persistent or transient
	* @param persistent True to be persistent. False to be transient.
	* @see #isPersistent
	**/ 
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	private final List<ISharedObject> getSharedObjectList()
	{
		List<ISharedObject> list = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try {
			list.addAll(objects.values());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.valueOf("", 49 + 12) + e.toString());
		}
		finally {
			lock.readLock().unlock();						
		}
		return list;
	}
	
	/**
	* Removes a client from all shared objects in this collection.
	* @param clientInfo Client info to be removed from all shared objects
	**/
	public void removeClient(IClient clientInfo)
	{
		List<ISharedObject> objectList = getSharedObjectList();
		Iterator<ISharedObject> iter = objectList.iterator();
		while(iter.hasNext())
		{
			ISharedObject so = iter.next();
			so.removeClient(clientInfo);
		}
	}

	public void flush()
	{
		List<ISharedObject> objectList = getSharedObjectList();
		Iterator<ISharedObject> iter = objectList.iterator();
		while(iter.hasNext())
		{
			ISharedObject so = iter.next();
			so.flush();
		}
		
	}
	/**
	* Sends client updates for all shared objects in this collection.
	* @param clientInfo Client to send the updates to
	* @see SharedObject#getClientUpdates
	**/
	public void getClientUpdates(IClient clientInfo)
	{
		List<ISharedObject> objectList = getSharedObjectList();
		Iterator<ISharedObject> iter = objectList.iterator();
		while(iter.hasNext())
		{
			SharedObject so = (SharedObject) iter.next();
			so.getClientUpdates(clientInfo);
		}
	}
	
	/**
	* Disconnects a client from all shared objects in the collection
	* @param clientInfo Client to be disconnected 
	**/
	public void disconnect(IClient clientInfo)
	{
		List<ISharedObject> objectList = getSharedObjectList();
		Iterator<ISharedObject> iter = objectList.iterator();
		while(iter.hasNext())
		{
			ISharedObject so = iter.next();
			so.disconnect(clientInfo);
		}
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	public void notifySharedObjectCreate(ISharedObject so)
	{
		List<ISharedObjectNotify> listenerList = null;
		synchronized(listeners) {
			listenerList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
			listenerList.get(i).onSharedObjectCreate(so);
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		List<ISharedObjectNotify> listenerList = null;
		synchronized(listeners) {
			listenerList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
			listenerList.get(i).onSharedObjectDestroy(so);
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		List<ISharedObjectNotify> listenerList = null;
		synchronized(listeners) {
			listenerList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
			listenerList.get(i).onSharedObjectConnect(so,client);
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		List<ISharedObjectNotify> listenerList = null;
		synchronized(listeners) {
			listenerList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for(int i=0;i<listenerList.size();i++)
			listenerList.get(i).onSharedObjectDisconnect(so,client);
	}

	/**
	 * Return the location where this collection of shared objects will be/was loaded from/saved to disk
	 * @return storage directory path
	 */
	public String getStorageDir() {
		return storageDir;
	}

	/**
	 * Sets the location where this collection of shared object will be/was loaded from/saved to disk
	 * @param storageDir storage directory path
	 */
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	
	public void load()
	{
		if (!persistent)
			return;
		FileProcessor iter = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir),iter);
	}
	
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength=0;
		
		public FileProcessor(SharedObjects owner){
			this.owner = owner;
			basePath = new File(this.owner.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}
		
		public void onFile(File entry){
			if (entry.isFile())
			{
				String fullPath = entry.getPath();
				if (fullPath.endsWith(FileChunk.getChars(546 / 141, "")))
				{
					try
					{
						String rel = fullPath.substring(basePathLength+1);
						rel = rel.replace("", "");
						String name = rel.substring(0,rel.length() - 4);

						if (!owner.exists(name))
						{
							try 
							{
								SharedObject so = new SharedObject(name,owner.persistent,owner.getStorageDir());
								owner.put(name,so);
								so.setParent(owner);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -6 - 22) + e.toString());
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(97 + 119, "") + e.toString());
					}
				}
			}			
		}
	}
}
