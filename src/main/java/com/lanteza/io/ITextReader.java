/*
 * Contract for reading characters from a media file identified by base path and name, with open,
 * read, ready and close plus file metadata getters.
 */
package com.lanteza.io;

import java.io.IOException;

public interface ITextReader
{
	public void open() throws IOException;

	public int read(char[] cbuf, int offset, int length) throws IOException;

	public boolean ready() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();
}
