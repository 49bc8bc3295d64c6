/*
 * Holds the primary manifest file name and builds a container's manifest file name by putting
 * fixed text before and after the container name.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	
	private static final Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;

    public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public static String createContainerManifestName(String containerName)
	{
		return Base64.valueOf("", 4)+containerName+FileChunk.getChars(215/32, "");
	}
    
}
