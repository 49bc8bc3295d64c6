/*
 * Describes one media reader type: a name and implementing class name fixed at construction, plus
 * a settable description, file extension, int content type defaulting to 1, and its own properties
 * object.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	private int contentType = 1;
	/**
	 * getProperties returns this live object, which MediaReaderFactory clones into each new
	 * reader's property set.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Fields are joined with single spaces; a null field prints as the text null.
		return name + " " + description + " " + baseClass + " " + fileExtension + " " + contentType + " " + properties;
	}
}
