/*
 * Checks how RtmpRequestDecoder handles chunked HTTP bodies, using the RtmpSessionInfo and
 * RtmpChunkedInfo attached to a proxy IoSession. The decode helper repeats Mina's demultiplexing
 * order, decodable first and then decode, and each OK read becomes one RtmpRequestMessage.
 * Progress through the chunked body is kept in the session info between reads, and the tests read
 * it back with inChunkedMessage.
 */
package com.lanteza.wms.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Assert;
import org.junit.Test;

public class RtmpChunkedInfoTest
{
	/**
	 * RtmpRequestDecoder follows a chunked HTTP body across reads with the session's RtmpChunkedInfo: a read that ends
	 * in a chunk size line waits for more, each other read goes out as a message, the last chunk (and trailer) ends it.
	 */
	@Test
	public void decoderFollowsChunkedBodyAcrossReads() throws Exception
	{
		// The session starts already in HTTP streamer mode with chunked info attached, so the
		// first read is taken as chunked body data and not as a request line.
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setProtocol(RtmpSessionInfo.PROTOCOL_HTTPSTREAMER);
		info.setChunkedInfo(new RtmpChunkedInfo());
		IoSession session = session(info);
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		List<Object> messages = new ArrayList<Object>();

		String data = "abcdefghijklmnopqrstuvwxyz";
		// Chunk "5;name=v" carries an extension and the data "hello". The next size line "1a" (26
		// bytes) has no CRLF yet, so the decoder asks for more data.
		Assert.assertEquals("ends inside a size line", MessageDecoderResult.NEED_DATA, decodable(decoder, session, "5;name=v\r\nhello\r\n1a"));
		// Adds the CRLF and the first 20 of the 26 data bytes.
		String read1 = "5;name=v\r\nhello\r\n1a\r\n" + data.substring(0, 20);
		Assert.assertEquals(MessageDecoderResult.OK, decode(decoder, session, read1, messages));
		Assert.assertEquals(1, messages.size());
		RtmpRequestMessage message = (RtmpRequestMessage)messages.get(0);
		Assert.assertTrue(message.isChunkedMsg());
		// The content length counts the framing bytes too: 10 + 7 + 4 + 20 = 41.
		Assert.assertEquals(read1.length(), message.getContentLength());
		Assert.assertTrue("the body goes on", info.inChunkedMessage());

		// The remaining 6 bytes of the 26-byte chunk make their own message, and the body is still
		// unfinished.
		Assert.assertEquals(MessageDecoderResult.OK, decode(decoder, session, data.substring(20), messages));
		// The CRLF closes the 26-byte chunk, then a 3-byte chunk "abc" follows.
		Assert.assertEquals(MessageDecoderResult.OK, decode(decoder, session, "\r\n3\r\nabc", messages));
		Assert.assertTrue(info.inChunkedMessage());
		// A zero-size chunk, one trailer line and an empty line end the body. Four OK reads give
		// four messages.
		Assert.assertEquals(MessageDecoderResult.OK, decode(decoder, session, "\r\n0\r\nX-Trailer: 1\r\n\r\n", messages));
		Assert.assertEquals(4, messages.size());
		Assert.assertFalse("the last chunk ends the message", info.inChunkedMessage());
	}

	/** Broken chunk framing ends the chunked message too; the hidden method and header names keep a chunked POST from being seen at all. */
	@Test
	public void brokenFramingEndsTheMessageAndHiddenNamesStopDetection() throws Exception
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setProtocol(RtmpSessionInfo.PROTOCOL_HTTPSTREAMER);
		info.setChunkedInfo(new RtmpChunkedInfo());
		IoSession session = session(info);
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		List<Object> messages = new ArrayList<Object>();
		// "zz" is not a hex size, yet the read is still OK and the chunked state is cleared.
		Assert.assertEquals(MessageDecoderResult.OK, decode(decoder, session, "zz\r\nhello\r\n", messages));
		Assert.assertFalse(info.inChunkedMessage());

		String post = "POST /stream HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n";
		RtmpSessionInfo fresh = new RtmpSessionInfo(false, "127.0.0.1");
		// The session starts with the default protocol, and decodable on the chunked POST decides
		// it is RTMP.
		decodable(decoder, session(fresh), post);
		Assert.assertEquals("the HTTP method tokens are hidden: the request is taken for RTMP", RtmpSessionInfo.PROTOCOL_RTMP, fresh.getProtocol());
		RtmpSessionInfo http = new RtmpSessionInfo(false, "127.0.0.1");
		http.setProtocol(RtmpSessionInfo.PROTOCOL_HTTP);
		// Even with the session already set to HTTP, the chunked POST does not start a chunked
		// message.
		decodable(decoder, session(http), post);
		Assert.assertFalse(http.inChunkedMessage());
	}

	private static MessageDecoderResult decodable(RtmpRequestDecoder decoder, IoSession session, String text) throws Exception
	{
		return decoder.decodable(session, ByteBuffer.wrap(text.getBytes("ISO-8859-1")));
	}

	/** What Mina's demuxing decoder does with one read: decodable on the bytes, then decode when they are OK. */
	private static MessageDecoderResult decode(RtmpRequestDecoder decoder, IoSession session, String text, final List<Object> messages) throws Exception
	{
		ByteBuffer in = ByteBuffer.wrap(text.getBytes("ISO-8859-1"));
		MessageDecoderResult result = decoder.decodable(session, in);
		// Rewinds the buffer so decode sees the whole read from its first byte.
		in.position(0);
		if (result == MessageDecoderResult.OK)
		{
			decoder.decode(session, in, new ProtocolDecoderOutput()
			{
				public void write(Object message)
				{
					messages.add(message);
				}

				public void flush()
				{
				}
			});
		}
		return result;
	}

	/**
	 * Only getAttribute is answered, from a map holding the info under WMSSESSIONINFO. Boolean
	 * methods get false, because null cannot be unboxed.
	 */
	private static IoSession session(RtmpSessionInfo info)
	{
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		attributes.put(ServerHandler.WMSSESSIONINFO, info);
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return attributes.get(args[0]);
				if (method.getReturnType() == boolean.class)
					return Boolean.FALSE;
				return null;
			}
		});
	}
}
