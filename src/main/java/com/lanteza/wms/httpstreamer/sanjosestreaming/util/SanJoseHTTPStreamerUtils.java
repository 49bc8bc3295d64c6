/*
 * Turns a media reader's first metadata buffer into a Base64 string, or null when there is none or
 * encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	static public String extractMetaDataString(IMediaReader mediaReader)
	{
		List metaBuffers = mediaReader.getMetadata();
		String metaDataStr = null;
		try
		{
			if (metaBuffers.size() > 0)
			{
				ByteBuffer onMetaData = (ByteBuffer)metaBuffers.get(0);
				// array() returns the whole backing array, ignoring position and limit. A buffer
				// without an accessible array throws here, is caught, and gives null.
				byte[] v = onMetaData.array();
				metaDataStr = Base64.encodeBytes(v, 8);
			}
		}catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.getChars(1189, "")+e.toString());
		}
		return metaDataStr;
	}
}
