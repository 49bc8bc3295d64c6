/*
 * Contract for writing text or raw bytes to a media file identified by base path and name. write
 * accepts char arrays, strings or byte ranges, whole or in part, and an append flag is read and
 * set through isAppend and setAppend.
 */
package com.lanteza.io;

import java.io.IOException;

public interface ITextWriter
{
	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();

	public void write(byte[] buf, int offset, int length);

	public boolean isAppend();

	public void setAppend(boolean append);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int offset, int length) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int offset, int length) throws IOException;
}
