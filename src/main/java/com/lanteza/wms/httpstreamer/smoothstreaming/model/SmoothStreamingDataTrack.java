/*
 * Exposes a data track's type, subtype, name, language and quality levels through getters only.
 * The protected fields have no setters, so subclasses or classes in the same package fill them.
 * getQualityLevels returns the held list itself, not a copy.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// a text data track of the client manifest; a data track handler fills it
public class SmoothStreamingDataTrack
{
	protected String type = null;
	protected String subType = null;
	protected String name = null;
	protected String language = null;
	protected List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public String getLanguage()
	{
		return language;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
