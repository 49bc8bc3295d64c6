/*
 * Holds one caption as a start time, its text, a text type and a language id. The data set keys
 * entries by the start time, and the rendition orders them by it.
 */
package com.lanteza.wms.timedtext.amf;

public class TimedTextAMF
{
	private long startTime = 0;
	private String text = null;
	private String textType = null;
	private String languageId = null;

	public TimedTextAMF(long startTime, String text, String textType, String languageId)
	{
		this.startTime = startTime;
		this.text = text;
		this.textType = textType;
		this.languageId = languageId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public String getText()
	{
		return text;
	}

	public String getTextType()
	{
		return textType;
	}

	public String getLanguageId()
	{
		return languageId;
	}
}
