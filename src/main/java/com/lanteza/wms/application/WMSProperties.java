/*
 * A string-keyed property map whose typed getters turn a stored Integer, Long, Double, Boolean or
 * String into the requested type, or fall back to a caller-supplied default. When a string does
 * not parse, the getter logs the exception and keeps the default. cloneProperties copies entries
 * between two maps, and getAllAsStrings and toString render every entry as text in HashMap
 * iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class WMSProperties extends HashMap
{

	/**
	 * A null map is ignored here instead of being passed to HashMap.putAll.
	 */
	public void putAll(Map map)
	{
		if (map!=null)
			super.putAll(map);
	}
	
	/**
	 * Adds every source entry to dstProps and overwrites any keys already there; a null source
	 * leaves dstProps unchanged.
	 */
	public static void cloneProperties(WMSProperties srcProps,WMSProperties dstProps)
	{
		if (srcProps == null)
			return;
		
		Iterator keyItr = srcProps.keySet().iterator();
		while(keyItr.hasNext())
		{
			String k = (String)keyItr.next();
			Object v = srcProps.get(k);
			// string values get their own copy, everything else is shared
			if (v != null && v.getClass().getName().compareTo(FileChunk.getChars(38 - -26, ""))==0)
				dstProps.put(k,new String((String)v));
			else
				dstProps.put(k,v);
		}
	}

	public void setProperty(String key, Object value)
	{
		put(key,value);
	}

	public Object getProperty(String key)
	{
		return get(key);
	}

	public String getPropertyStr(String key)
	{
		String ret=null;
		// A non-String value throws ClassCastException here instead of returning null.
		String v=(String)get(key);
		if (v!=null)
			ret=v;
		return ret;
	}
	
	public String getPropertyStr(String key, String defaultValue)
	{
		String ret=defaultValue;
		String v=(String)get(key);
		if (v!=null)
			ret=v;
		return ret;
	}
	
	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		boolean ret=defaultValue;
		Object v=get(key);
		if (v!=null)
		{
			if (v instanceof Boolean)
			{
				ret=(Boolean)v;
			}
			else
			{
				try
				{
					// parseBoolean gives true only for "true" in any case, so "yes" yields false
					// rather than the default.
					ret=Boolean.parseBoolean((String)v);
				}
				catch (Exception e) 
				{WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.valueOf("", 717 / 212) + e.toString());}
			}
		}
		return ret;
	}

	/**
	 * Long and Double values are narrowed: 5000000000L wraps to 705032704, and 3.9 truncates to 3.
	 */
	public int getPropertyInt(String key, int defaultValue)
	{
		int ret=defaultValue;
		Object v=get(key);
		if (v!=null)
		{
			if (v instanceof Integer)
			{
				ret=(Integer)v;
			}
			else if (v instanceof Long)
			{
				ret=((Long)v).intValue();
			}
			else if (v instanceof Double)
			{
				ret=((Double)v).intValue();
			}
			else
			{
				try
				{
					// A non-String value fails the cast and an unparseable string such as "12a"
					// fails the parse; both are caught, logged and leave ret at the default.
					ret=Integer.parseInt((String)v);
				}
				catch (Exception e) 
				{WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.valueOf("", 465 / 141) + e.toString());}
			}
		}
		return ret;
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		long ret=defaultValue;
		Object v=get(key);
		if (v!=null)
		{
			if (v instanceof Integer)
			{
				ret=((Integer)v).longValue();
			}
			else if (v instanceof Long)
			{
				ret=(Long)v;
			}
			else if (v instanceof Double)
			{
				// Truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
				ret=((Double)v).longValue();
			}
			else
			{
				try
				{
					ret=Long.parseLong((String)v);
				}
				catch (Exception e) 
				{WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.getChars(52 - -44, "") + e.toString());}
			}
		}
		return ret;
	}

	public double getPropertyDouble(String key, double defaultValue)
	{
		double ret=defaultValue;
		Object v=get(key);
		if (v!=null)
		{
			if (v instanceof Integer)
			{
				ret=((Integer)v).doubleValue();
			}
			else if (v instanceof Long)
			{
				ret=((Long)v).doubleValue();
			}
			else if (v instanceof Double)
			{
				ret=(Double)v;
			}
			else
			{
				try
				{
					ret=Double.parseDouble((String)v);
				}
				catch (Exception e) 
				{WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.getChars(33 * 29, "") + e.toString());}
			}
		}
		return ret;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] sprops=null;
		
		// An empty map returns null rather than an empty array.
		if (size()>0)
		{
			sprops=new String[size()];
			int i=0;
			Iterator<String> keyItr = keySet().iterator();
			while(keyItr.hasNext())
			{
				String k = keyItr.next();
				// Each element is the key joined with its value's text, with a fixed text standing
				// in for a null value.
				sprops[i]=k + "" + (get(k)==null ? Base64.valueOf("", 51 * 31) : get(k).toString());
				i++;
			}
		}
		
		return sprops;
	}
	
	public String toString()
	{
		StringBuffer props=new StringBuffer();
		
		props.append(FileChunk.getChars(721 / 123, ""));
		boolean first=true;
		Iterator<String> keyItr = keySet().iterator();
		while(keyItr.hasNext())
		{
			String k = keyItr.next();
			// The separator is written before every entry except the first, so there is none after
			// the last.
			if (first==false)
				props.append(FileChunk.getChars(35 * 21, ""));
			props.append(k + Base64.valueOf("", -55 - -13));
			Object v = get(k);
			if (v instanceof Integer)
				props.append(v);
			else if (v instanceof Long)
				props.append(v);
			else if (v instanceof Double)
				props.append(v);
			else if (v instanceof Byte)
				props.append(v);
			else if (v instanceof Boolean)
				props.append(v);
			else
				props.append("" + v + "");
			
			first=false;
		}
		props.append("");
		
		return props.toString();
	}
	
}
