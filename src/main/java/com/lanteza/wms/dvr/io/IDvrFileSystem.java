/*
 * Declares the storage for DVR files: init sets a base path and a stream container, and the
 * container can be created, deleted or moved. Files and sub containers in it are listed, renamed,
 * deleted, sized and resolved to absolute paths.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Path separator used in names passed to these methods.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public String getStreamContainer();

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	/**
	 * Moves the named container into this one and returns whether it succeeded.
	 */
	public boolean moveFileSystem(String fromContainer);

	/**
	 * The one-argument forms take a name relative to the container, while the two-argument forms
	 * name a folder and a file apart.
	 */
	public boolean delete(String fileName);

	public boolean delete(String folderPath, String fileName);

	public String[] listContainerArtifacts(String folderPath);

	public String[] listContainers();

	public boolean createContainer(String subFolder);

	public boolean rename(String fromFileName, String toFileName);

	public boolean exists(String fileName);

	public boolean exists(String path, String filename);

	public boolean doesStreamContainerExist(String streamContainer);

	public String getAbsolutePath(String fileName);

	public String getBasePath();

	public long getSize(String fileName);
}
