/*
 * Holds transcoder template and profile settings for one application instance: a template name, a
 * template directory and a profile directory, each null until set.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

public class LiveStreamTranscoderApplicationContext
{
	/**
	 * Stored by the constructor, but no method in this class reads it.
	 */
	private IApplicationInstance appInstance = null;
	private String templateName = null;
	private String templateDir = null;
	private String profileDir = null;

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
