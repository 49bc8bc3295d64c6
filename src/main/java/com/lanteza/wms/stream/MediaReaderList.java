/*
 * Map from reader key to definition; getMediaReaderDefs exposes the live map for filling, and
 * lookup is an exact, case-sensitive get returning null when absent.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return mediaReaderDefs.get(name);
	}
}
