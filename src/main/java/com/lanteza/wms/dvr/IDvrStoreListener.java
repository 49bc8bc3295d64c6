/*
 * Declares callbacks for a store's creation, init and destroy, for loading its storage through a
 * manager, and for deleting its storage.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore streamStore);

	public void dvrStreamStoreInit(IDvrStreamStore streamStore);

	public void dvrStreamStoreDestroy(IDvrStreamStore streamStore);

	public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore streamStore);

	/**
	 * success tells whether deleting the storage on the given file system worked.
	 */
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean success);
}
