/*
 * Callbacks for a finished write with its File, and for adding extra metadata entries to an FLV.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}
