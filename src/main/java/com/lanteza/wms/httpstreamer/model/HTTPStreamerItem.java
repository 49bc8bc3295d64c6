package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
 * Holds one HTTP streamer configuration entry: its name, description, base class, application
 * context class, request filter, live stream packetizer and repeater names, idle frequency and a
 * property set. All string fields except name start empty rather than null, and idle frequency
 * defaults to 250. toString joins every field with a label and then appends the properties as key
 * and value pairs separated by spaces.
 */
public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	private int idleFrequency = 250;

	/**
	 * Only name and base class are set here; the other fields keep their defaults until their
	 * setters run.
	 */
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Stores the given object itself rather than copying its entries, so the caller and this
		// item share one property set.
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String contextClass)
	{
		this.applicationContextClass = contextClass;
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		ret = ret + FileChunk.getChars(579 / 140, "")+name;
		ret = ret + Base64.valueOf("", 43 * 11)+description;
		ret = ret + FileChunk.getChars(38 - 30, "")+baseClass;
		ret = ret + FileChunk.getChars(965 / 146, "")+applicationContextClass;
		ret = ret + FileChunk.getChars(25 * 9, "")+idleFrequency;
		ret = ret + FileChunk.getChars(25 * 63, "")+requestFilter;
		ret = ret + Base64.valueOf("", 63 * 13)+liveStreamPacketizer;
		ret = ret + Base64.valueOf("", -41 - 59)+liveStreamRepeater;
		ret = ret + Base64.valueOf("", 896 / 230);
		
		String props = "";
    	for(String key: (Set<String>)properties.keySet())
    	{
    		// A space goes only between entries, so an empty property set adds nothing between the
    		// two surrounding labels.
    		if (props.length() > 0)
    			props = props +" ";
    		props = props + key+""+properties.get(key);
    	}
		
		ret = ret + props + FileChunk.getChars(102 + 122, "");
		return ret;
	}
}
