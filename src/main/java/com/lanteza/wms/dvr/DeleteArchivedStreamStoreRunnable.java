/*
 * Deletes an archived DVR store's files through its IDvrFileSystem when run, logs the outcome, and
 * then reports it to the stream manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {

	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	/**
	 * Kept only to be passed back in the completion notification.
	 */
	protected IDvrStreamStore store;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store; // for completion event
	}

	public void run()
	{
		boolean success = false;
		try
		{
			// An exception counts as a failure: it is logged at error level with its stack trace,
			// and the warning branch below then runs as well.
			success = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", 52 - 9),
					FileChunk.getChars(19 * 7, ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);

			e.printStackTrace();
		}

		// The manager is notified after logging on both success and failure, with the same success
		// flag.
		if (success)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 548 / 130), FileChunk.getChars(29 + 117, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 276 / 58),
					FileChunk.getChars(744 / 171, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}

		// notify storage of delete
		streamManager.notifyDvrStreamStorageDeleted(this.store, fileSystem, success);
	}
}
