/*
 * A resource position record whose identity is the text resourceId/position/streamName, which both
 * equals and hashCode use; resource 7 at position 3 on stream live gives 7/3/live. The fields are
 * public and mutable, so changing one after the record is used as a hash key changes its hash.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String streamName = null;
	public byte[] keyBytes = null;
	public String keyUrl = null;
	public String baseKeyUrl = null;
	public long lastAccessTime = -1;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String streamName)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.streamName = streamName;
	}

	public static String getPositionId(long resourceId, long position, String streamName)
	{
		return resourceId + "/" + position + "/" + streamName;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, streamName);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Any subclass instance passes this test, so a record and a subclass record with the same
		// position id are equal.
		if (!(obj instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)obj).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
