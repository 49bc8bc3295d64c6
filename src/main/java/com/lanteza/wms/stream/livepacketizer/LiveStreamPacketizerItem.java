package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
 * Represents an entry for a live stream packetizer defined in LiveStreamPacketizerList
 */

public class LiveStreamPacketizerItem
{
	private String name = null;				///< Name of the LiveStreamPacketizer
	private String description = "";		///< User description for the packetizer 
	private WMSProperties properties = new WMSProperties(); ///< Contains packetizer-specific properties 
	private String baseClass = "";			///< Name of the packetizer class
	private String liveRepeaterPlayerClass = "";	///< Name of the live repeater player class
	private String liveRepeaterReceiverClass = "";	///< Name of the live repeater receiver class

	private boolean repeater = false;

	public LiveStreamPacketizerItem(String name, String baseClass) {
		this.name = name;
		this.baseClass = baseClass;
	}

	/**
	 * Gets the name of the packetizer
	 *
	 * @return the name of the packetizer
	 */
	public String getName()
	{
		return this.name;
	}

	/**
	 * Set the name of the packetizer
	 *
	 * @param name Name of the packetizer
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the packetizer description
	 *
	 * @return the description of the packetizer
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Set the description of the packetizer
	 *
	 * @param description Description of the packetizer
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Gets the properties of the packetizer
	 *
	 * @return the properties of the packetizer
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Set the packetizer properties
	 *
	 * @param properties Properties of the packetizer
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Gets the name of the packetizer class
	 *
	 * @return the name of the packetizer class
	 */
	public String getBaseClass()
	{
		return this.baseClass;
	}

	/**
	 * Sets the name of the packetizer class
	 *
	 * @param baseClass The name of the packetizer class
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * Gets the name of the live repeater player class
	 *
	 * @return the name of the live repeater player class
	 */
	public String getLiveRepeaterPlayerClass()
	{
		return this.liveRepeaterPlayerClass;
	}

	/**
	 * Sets the name of the live repeater player class
	 *
	 * @param liveRepeaterPlayerClass The name of the live repeater player class
	 */
	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	/**
	 * Gets the name of the live repeater receiver class
	 *
	 * @return the name of the live repeater receiver class
	 */
	public String getLiveRepeaterReceiverClass()
	{
		return this.liveRepeaterReceiverClass;
	}

	/**
	 * Sets the name of the live repeater receiver class
	 *
	 * @param liveRepeaterReceiverClass The name of the live repeater receiver class
	 */
	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return this.repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	public String toString()
	{
		String ret = "";
		ret += Base64.valueOf("",94+117)+this.name;
		ret += FileChunk.getChars(1188/222,"")+this.description;
		ret += Base64.valueOf("",30+107)+this.baseClass;
		ret += FileChunk.getChars(20+30,"")+this.repeater;
		ret += FileChunk.getChars(5*29,"")+this.liveRepeaterPlayerClass;
		ret += Base64.valueOf("",102-79)+this.liveRepeaterReceiverClass;
		ret += FileChunk.getChars(1404/234,"");
		String propStr="";
		for(String key : (Set<String>) properties.keySet())
		{
			if (propStr.length()>0)
				propStr+=" ";
			propStr+=key+""+properties.get(key);
		}

		ret += propStr + FileChunk.getChars(238/67,"");
		return ret;
	}

}
