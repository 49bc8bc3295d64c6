/*
 * Builds a MINA demultiplexing codec factory that registers MediaCasterDecoder for inbound bytes
 * and MediaCasterEncoder for outbound ByteBuffer messages, logging once on construction.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(21 * 3, ""));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);

	}
}
