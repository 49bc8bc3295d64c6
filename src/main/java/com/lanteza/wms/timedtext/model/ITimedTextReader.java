/*
 * Contract for a caption file reader. init gives it the application instance, stream, base path
 * and media name. It can report existence, open and close, and give the parsed timed text, path
 * and media extension.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

public interface ITimedTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void setProperties(WMSProperties properties);

	public boolean exists();

	public void open();

	public void close();

	public boolean isOpen();

	public boolean hasValidContents();

	public TimedTextRepresentation getTimedText();

	public String getPath();

	public String getMediaExtension();
}
