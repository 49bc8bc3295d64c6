/*
 * Maps stream file operations onto a local directory tree. init joins basePath and a container
 * name into streamDir. Per-file operations resolve their names against streamDir, and the
 * two-argument overloads first join a folder and a file name. Container-level checks and moves
 * resolve against basePath instead. Most methods dereference streamDir, so init must run before
 * them, and outcomes are reported as booleans or plain File values.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem {

	private static final Class<DvrDefaultFileSystem> loggerClass = DvrDefaultFileSystem.class;
	private boolean debugLogging = false;

	/**
	 * Set only by init. streamDir is basePath joined with streamContainer: for example, basePath
	 * "/data" and container "cam1" give "/data/cam1".
	 */
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	protected File streamDir;

	@Override
	public String getStreamContainer() {
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer) {
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;

		streamDir = resolveBaseFile(streamContainer);

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(533/145,""), FileChunk.getChars(47,""), streamDir.getAbsolutePath()));
	}

	public boolean doesFileSystemExist() {
		boolean ret = streamDir.exists();

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.valueOf("",74), Base64.valueOf("",-7), ret));

		return ret;
	}

	/**
	 * Succeeds when streamDir ends up existing and writable. mkdirs also creates missing parent
	 * directories, and an existing directory goes straight to the write check.
	 */
	public boolean createFileSystem() {
                if (debugLogging)
                        WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(2193,""), FileChunk.getChars(3599,""), streamDir.getAbsolutePath()));

                if (!streamDir.exists())
                {
                        if (!streamDir.mkdirs())
                        {
                                WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(849/127,""), streamDir.getAbsolutePath()));
                                return false;
                        }
                        if (debugLogging)
                                WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.valueOf("",37), streamDir.getAbsolutePath()));
                }

                // Checked even right after mkdirs, so a directory created without write permission
                // still returns false.
                if (!streamDir.canWrite())
                {
                        WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(-8,""), streamDir.getAbsolutePath()));
                        return false;
                }

		return true;
	}

	public boolean deleteFileSystem() {
		// Removes the whole stream directory tree through FileUtils and passes its result back
		// unchanged.
		boolean ret = FileUtils.deleteDirectory(streamDir);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(613/92,""), Base64.valueOf("",-89), ret));

		return ret;
	}

	@Override
    public boolean moveFileSystem(String fromContainer) {
    	
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(69,""), FileChunk.getChars(2,""), streamDir, fromContainer));

		// The argument is resolved under basePath, not under streamDir, and streamDir is renamed
		// to that path. File.renameTo can fail when the target exists or lies on another file
		// system.
		File toDir = resolveBaseFile(fromContainer);
		boolean ret = streamDir.renameTo(toDir); 
		if (!ret)
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("",41) + toDir);
    	
    	return ret;
    }
    

	public boolean delete(String fileName) {
		boolean ret = false;

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.valueOf("",28) + fileName + "");

		// A missing file returns false without an attempt, the same result as a failed delete.
		// File.delete also fails on a non-empty directory.
		File file = resolveStreamFile(fileName);
		if (file.exists())
			ret = file.delete();

		if (debugLogging)
		{
			if (!ret)
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("",735) + file.getAbsolutePath() + FileChunk.getChars(-67,""));
			else
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.valueOf("",-66) + file.getAbsolutePath());
		}

		return ret;
	}

	public boolean delete(String folderPath, String fileName) {
		return delete(joinContainerPath(folderPath, fileName));
	}

	public String[] listContainerArtifacts(String folderPath) {
		// File.list returns null when the folder is missing or is not a directory, so callers
		// receive null in that case.
		return resolveStreamFile(folderPath).list();
	}
	
	@Override
	public String[] listContainers() {
		// listFiles returns null if the directory is missing or cannot be read, and that yields an
		// empty array. Plain files are skipped, so only subdirectory names are returned.
		File[] files = streamDir.listFiles();
		List<String> ret = new ArrayList<String>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()) {
					ret.add(files[i].getName());
				}
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public boolean createContainer(String subFolder) {
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.valueOf("",5) + subFolder + "");

		File file = resolveStreamFile(subFolder);
		// An existing path returns true without checking whether it is a directory.
		if (!file.exists()) {
			if (!file.mkdirs()) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("",38), file.getAbsolutePath()));
				return false;
			}

			if (debugLogging)
				WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.getChars(5,""), file.getAbsolutePath()));
		}

		return true;
	}

	public boolean rename(String fromFileName, String toFileName) {
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.valueOf("",4) + fromFileName + "" + toFileName + "");

		// Both names resolve under streamDir, and a missing source returns false before renameTo
		// is tried.
		File file = resolveStreamFile(fromFileName);
		if (!file.exists())
			return false;

		return file.renameTo(resolveStreamFile(toFileName));
	}

	public boolean exists(String fileName) {
		File rawFile = resolveStreamFile(fileName);
		boolean ret = rawFile.exists();

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.getChars(-26,"") + fileName + FileChunk.getChars(164,"") + ret);

		return ret;
	}

	@Override
	public boolean exists(String path, String filename) {
		return exists(joinContainerPath(path, filename));
	}

	@Override
    public boolean doesStreamContainerExist(String streamContainer) {
    	// Resolves against basePath, so any container can be checked, not only the one given to
    	// init.
    	return resolveBaseFile(streamContainer).exists();
    }

	@Override
	public String getAbsolutePath(String fileName) {
		return resolveStreamFile(fileName).getAbsolutePath();
	}
	
	@Override
	public String getBasePath() {
		// Reports the full stream directory, that is basePath plus container, not basePath alone.
		return streamDir.getAbsolutePath();
	}

	@Override
	public long getSize(String fileName) {
		// File.length returns 0 for a missing file, so a 0 result cannot tell an empty file from
		// an absent one.
		return resolveStreamFile(fileName).length();
	}
	
	private final File resolveStreamFile(String filename) {
		return new File(streamDir, filename);
	}
	
	private final File resolveBaseFile(String filename) {
		return new File(basePath, filename);
	}
	
	/**
	 * A null or empty path returns filename alone, and a null filename returns path. For example,
	 * ("seg", "a.mp4") gives "seg", then the separator, then "a.mp4".
	 */
	private final String joinContainerPath(String path, String filename) {
		if (path == null || "".equals(path))
			return filename;
		else if (filename == null)
			return path;
		else
			return path + separator + filename;
	}
	

 	@Override
    public String toString() {
		return String.format(FileChunk.getChars(-50,""), basePath, streamContainer, streamDir.getAbsolutePath());
    }


}
