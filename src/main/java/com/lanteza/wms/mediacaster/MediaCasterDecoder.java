/*
 * Decoder that accepts any input and hands the bytes of the buffer on as a single
 * MediaCasterMessage, without any framing. Every call logs at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	
	public MediaCasterDecoder()
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.valueOf("", 830 / 129));
	}
	
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.valueOf("", -3 - -62));
		// Always reporting OK means the demultiplexer picks this decoder for every incoming
		// buffer, whatever its content.
		return MessageDecoderResult.OK;
	}
	
	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.valueOf("", 50 + 92));
		MediaCasterMessage m = new MediaCasterMessage();
		// The array is sized to the buffer's limit and filled from the current position, so this
		// expects reading to start at position zero.
		byte[] msgBuffer = new byte[in.limit()];
		in.get(msgBuffer);
		m.setMessage(msgBuffer);
		out.write(m);
		
		return MessageDecoderResult.OK;
	}

}
