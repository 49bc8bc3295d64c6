/*
 * Holds a system ID and extra data, both stored as given. getSystemIdAsString prints the ID as
 * uppercase hex with a dash before bytes 4, 6, 8 and 10, and returns null when no ID is set.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;

		// GUID form: 8-4-4-4-12 hex digits
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02X", systemId[i] & 0xff));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
