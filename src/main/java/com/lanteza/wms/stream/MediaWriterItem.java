/*
 * Holds one media writer definition: a name, a description, the class name that the writer factory
 * instantiates, a file extension, and a property map that setProperty, clearProperty and
 * getProperty all read and write. getProperties returns that same map, so changes made through it
 * show up in this item.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * This map is never reassigned, so every property accessor works on the one map created with
	 * the item.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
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
	
	@Override
	public String toString()
	{
		String ret = "";
		
        // Fixed labels are joined with each field, and a null name or baseClass shows as the text
        // null.
        ret += Base64.valueOf("", 1327 / 209)+name;
        ret += FileChunk.getChars(-28 - 12, "")+description;
        ret += FileChunk.getChars(123 + 123, "")+baseClass;        
        ret += Base64.valueOf("", 814 / 168);
        String props ="";
        // Entries are separated by a single space, and each entry is the key followed directly by
        // its value with no separator; the order is whatever the map's key set yields.
        for(String key : (Set<String>)properties.keySet())
        {
        	if(props.length()>0)
        		props += " ";
        	
        	props += key+""+properties.get(key);
        }
		ret += props;
		ret += Base64.valueOf("", -19 - 41);

		return ret;
    }

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
}
