/*
 * Lets an implementer decide, per transcoder name and stream, whether that stream is transcoded.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
