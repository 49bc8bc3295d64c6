package com.lanteza.wms.httpstreamer.model;

/**
 * Name, size in bytes and length in seconds of a file played through an HTTP streamer session.
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Returns null when there is no file name, an empty string when the name has no dot, and
	 * otherwise the text after the last dot. For example, "clip.part.mp4" gives "mp4".
	 */
	public String getFileExt()
	{
		if (fileName == null)
			return null;

		int index = fileName.lastIndexOf('.');
		if (index < 0)
			return "";
		return fileName.substring(index + 1);
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
