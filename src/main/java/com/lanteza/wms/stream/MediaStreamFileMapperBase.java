/*
 * Maps a media stream to a file under its application instance's stream storage path, using the
 * stream's own name and extension unless the caller passes others. Read and write lookups build
 * the same path through streamToFile. The write variant also creates any missing parent
 * directories. The query argument is accepted but plays no part in the path.
 */
package com.lanteza.wms.stream;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		File file = streamToFile(stream, name, ext);
		File parentDir = file.getParentFile();
		if (parentDir != null && !parentDir.exists())
			parentDir.mkdirs();
		return file;
	}

	private File streamToFile(IMediaStream stream, String name, String ext)
	{
		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		// A null name is treated as an empty one.
		String fileName = name == null ? "" : name;
		// The extension is added only when the name does not already end with it, compared without
		// case: "clip.MP4" with ext "mp4" stays as it is, while "clip" becomes "clip.mp4".
		if (ext != null && ext.length() > 0 && !fileName.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName += "." + ext;
		return new File(storagePath, fileName);
	}
}
