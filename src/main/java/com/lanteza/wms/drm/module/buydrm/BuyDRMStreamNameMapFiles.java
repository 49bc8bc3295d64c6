/*
 * A process-wide cache of stream name map files keyed by absolute path, each created on first
 * request. The singleton is made lazily under its own static lock. getMapFile locks the map
 * itself, so calls for different paths still run one at a time. The name delimiter is static and
 * shared, defaults to an equals sign, and setNameDelimeter changes it for every later reader.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	private static Object instanceLock = new Object();
	private static String nameDelimeter = "=";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new BuyDRMStreamNameMapFiles();
		}
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String path = file.getAbsolutePath();
		synchronized(mapFiles)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(path, mapFile);
			}
			return mapFile;
		}
	}
}
