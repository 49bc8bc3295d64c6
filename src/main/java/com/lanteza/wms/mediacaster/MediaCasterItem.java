/*
 * Describes one media caster type. It holds a name, description, stream type, the implementation
 * class name, connection and keep-alive timeouts (both 2000 by default) and a property set.
 * MediaCasterFactory instantiates the class named by baseClass, and MediaCaster.init copies these
 * properties into each caster it creates. The static id-string helpers join a stream name with
 * packetizer and repeater names into one string and split such a string back into a
 * MediaCasterStreamId.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * This value is what MediaCaster.getIdleTimeout returns for casters built from this
	 * definition.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public static String getIdString(String name, String packetizer, String repeater)
	{
		String idString;
		// The packetizer and repeater are added when either one is non-null. A null part is then
		// written as the text "null" by Java string concatenation, and with both null the plain
		// name is returned.
		if(packetizer != null || repeater != null)
		{
			idString = ""+packetizer+""+repeater+""+name;
		}
		else
		{
			idString = name;
		}
		
		return idString;
	}
	
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId streamId = new MediaCasterStreamId();
		
		// In the prefixed branch, the name is the text after the found index, and the text between
		// position 1 and that index is split into parts. Only when there are at least two parts
		// are the first two stored as packetizer and repeater. Otherwise those fields keep their
		// MediaCasterStreamId defaults.
		if(idString.startsWith(""))
		{
			String[] idPairs = null;
			int index = idString.indexOf("");
			streamId.name = idString.substring(index+1);
			String metaString = idString.substring(1,index);
			idPairs = metaString.split(FileChunk.getChars(83 - 18, ""));
			if(idPairs.length >= 2)
			{
				streamId.liveStreamPacketizer = idPairs[0];
				streamId.liveStreamRepeater = idPairs[1];
			}
		}
		else
		{
			streamId.name = idString;
		}
		
		return streamId;
	}
	
	public String idStringToName(String idString)
	{
		// This returns the id string unchanged, so any prefix stays part of the name.
		return idString;
	}
	
	@Override
	public String toString()
	{
		String out = "";
		
		out = out + Base64.valueOf("", 43 * 19)+name;
		out = out + FileChunk.getChars(23 + 33, "")+description;
		out = out + FileChunk.getChars(42 - -38, "")+baseClass;
		out = out + Base64.valueOf("", 61 - -12)+streamType;
		out = out + FileChunk.getChars(1096 / 168, "")+connectionTimeout;
		out = out + Base64.valueOf("", 19 * 37)+keepAliveTime;
		out = out + FileChunk.getChars(9 - 20, "");
		String propStr = "";
		for(String key:(Set<String>)properties.keySet())
		{
			// A space is added only before the second and later entries, so the properties are
			// listed key-and-value, separated by single spaces, with no leading or trailing space.
			if(propStr.length() > 0)
				propStr += " ";
			
			propStr += key+""+properties.get(key);
		}
		out = out + propStr;
		out = out + FileChunk.getChars(-12 + 61, "");
		
		return out;
	}

	
}
