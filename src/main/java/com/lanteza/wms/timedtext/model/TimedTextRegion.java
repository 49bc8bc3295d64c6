/*
 * Describes one named timed-text region with an id, an optional style reference and free-form
 * properties. The id and the properties reference are read and written under the instance lock;
 * styleRef is not.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextRegion
{
	private static final Class<TimedTextRegion> thisClass = TimedTextRegion.class;
	protected Object lock = new Object();
	protected String id;
	protected String styleRef = null;

	protected WMSProperties properties = new WMSProperties();

	public TimedTextRegion(String id)
	{
		this.id = id;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns the live property object. The lock covers only fetching the reference, so callers
	 * that edit it should hold getLock themselves.
	 */
	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized (lock)
		{
			return id;
		}		
	}

	public void setId(String id)
	{
		synchronized (lock)
		{
			this.id = id;
		}		
	}
	
	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}
	
	public String toString()
	{
		return String.format(FileChunk.getChars(14 - -53, ""), FileChunk.getChars(63 - 44, ""), id, styleRef, StringUtils.toStringList(properties));
	}
}
