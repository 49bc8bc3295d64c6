/*
 * Holds the listener that parsed track entries are reported to. When none is set, parseTrackEntry
 * reports nothing.
 */
package com.lanteza.wms.mediareader.webm;

public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderContext()
	{
	}

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
