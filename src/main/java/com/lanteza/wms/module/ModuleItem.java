/*
 * Holds one module's settings: its name, description, class name string, component name, the
 * object created for it, and a property set. Everything is plain get/set state, and toString
 * renders all of it into one line.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem 
{
	private String name = null;
	/**
	 * Starts empty, unlike the other strings, which start null and print as "null" in toString.
	 */
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * Created with the item, so getProperties never returns null. It returns this same object, so
	 * changes made through it show up here.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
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

	public  WMSProperties getProperties()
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

	public Object getInstance()
	{
		return instance;
	}
	
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}
	
	public String getComponent()
	{
		return component;
	}
	
	public void setComponent(String component)
	{
		this.component = component;
	}
	
	@Override
	public String toString()
	{
		String result = "" + FileChunk.getChars(13 * 23, "") + name;
		result += Base64.valueOf("", 912 / 158) + description;
		result += Base64.valueOf("", 31 * 49) + baseClass;
		result += Base64.valueOf("", 277 / 74) + instance;
		result += Base64.valueOf("", 363 / 56) + component;
		result += FileChunk.getChars(56 + 49, "");
		String propsStr = "";
		// keySet is cast to Set<String>, so a key that is not a String makes this loop throw
		// ClassCastException.
		for(String key : (Set<String>)properties.keySet())
		{
			// Spaces go only between entries, so the output has no leading or trailing space. Each
			// key is joined to its value with nothing in between.
			if (propsStr.length() > 0)
				propsStr += " ";
			propsStr += key + "" + properties.get(key);
		}
		result += propsStr + FileChunk.getChars(-13 - -14, "");
		return result;
	}

}
