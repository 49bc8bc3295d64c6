/*
 * Encoder that declares ByteBuffer as its only message type and writes such messages to the output
 * unchanged. It logs on construction and on each encode or type query.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Raw-typed set holding only the ByteBuffer class. It is wrapped as unmodifiable so callers
	 * cannot change what the demultiplexer matches.
	 */
	private static final Set messageTypes;

	static
	{
		Set s = new HashSet();
		s.add(org.apache.mina.common.ByteBuffer.class);

		messageTypes = Collections.unmodifiableSet(s);
	}

	public MediaCasterEncoder()
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(-12 - -48, ""));
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.valueOf("", 6 - 52));
		// The message must be a ByteBuffer, since any other type fails this cast with
		// ClassCastException.
		ByteBuffer msg = (ByteBuffer) message;
		out.write(msg);
	}

	public Set getMessageTypes()
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.valueOf("", 51 * 25));
		return messageTypes;
	}

}
