/*
 * Plain holder for a mapped stream name and its play parameters; playStart starts at 0.0 and
 * playLen at -1.0.
 */
package com.lanteza.wms.stream.mediacaster;

public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	public double playLen = -1.0;
	public int playTransition = 0;
}
