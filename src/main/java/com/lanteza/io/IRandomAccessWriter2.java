/*
 * Contract for a positioned byte writer over a media item, like IRandomAccessReader but with write
 * in place of read; its parent interface also gives it client and stream I/O performance counters.
 */
package com.lanteza.io;

import java.io.IOException;

public interface IRandomAccessWriter2 extends ITrackRandomAccessReaderPerformance
{
	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	public void write(byte[] buffer, int offset, int length);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
