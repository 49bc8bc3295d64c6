/*
 * Declares a byte reader for one chunk on a DVR file system, bound by init to an application, a
 * stream and a chunk name. Use it by calling open, then read and close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunk);

	public String getMediaName();

	public void open() throws IOException;

	public long length();

	/**
	 * Unlike open and close, it declares no IOException.
	 */
	public int read(byte[] buffer, int offset, int len);

	public void close() throws IOException;
}
