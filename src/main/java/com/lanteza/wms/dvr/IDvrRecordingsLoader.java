/*
 * Declares a loader that init binds to a stream manager and that loadArchivedRecordings uses to
 * read recordings back from a storage directory, with a settable version handler and file system
 * class name.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);

	public void loadArchivedRecordings();

	public IDvrStreamVersionHandler getStreamVersionHandler();

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);

	public void setDvrStorageDirectory(String dvrStorageDirectory);

	public String getDvrStorageDirectory();

	public void setFileSystemClass(String fileSystemClass);

	public String getFileSystemClass();
}
