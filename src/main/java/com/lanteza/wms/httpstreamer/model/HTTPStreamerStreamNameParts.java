/*
 * Plain holder for the parts of a parsed stream name; all four public fields start null and
 * toString prints them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;

public class HTTPStreamerStreamNameParts
{

	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
	
	public String toString()
	{
		return String.format(FileChunk.getChars(1137/217,""),originalName,resolvedName,streamExt,repeaterName);
	}
}
