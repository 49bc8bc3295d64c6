/*
 * Holds one named store entry made of a name, a description, a base class string and a property
 * set. Each can be read and replaced through its getter and setter, and toString formats all four
 * into one string.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
    private String name = null;
	private String description = "";
	/**
	 * Each instance starts with its own empty property set, so getProperties returns null only
	 * after setProperties has been given null.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrStoreItem(String name)
	{
	    this.name = name;
	}     	
    
	public String getName()
	{
	    return this.name;
	}
	
	public void setName(String name)
	{
	    this.name = name;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
	    return this.baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
	    this.baseClass = baseClass;
	}

    @Override
    public String toString()
    {
        // The format string comes from FileChunk, and the arguments fill it in the order name,
        // description, base class, properties.
        return String.format(FileChunk.getChars(105,""),this.name,this.description,this.baseClass,this.properties); 
    }
}
