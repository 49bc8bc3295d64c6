/*
 * Names one stored chunk artifact by container, artifact name and size. getPath joins container
 * and artifact with the file system separator, or returns the artifact alone when there is no
 * container.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		if (container == null || container.length() == 0)
			return artifact;
		return container + IDvrFileSystem.separator + artifact;
	}
}
