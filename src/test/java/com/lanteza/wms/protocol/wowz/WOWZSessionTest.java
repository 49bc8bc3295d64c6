/*
 * Checks a WOWZ session end to end. Handshake bytes yield the offered WOWZ versions.
 * StreamUtils.directOutput and WOWZSession.wrapWrite write messages into a
 * FasterByteArrayOutputStream tagged with protocol value 4 and a WOWZSession.
 * NetConnectionProcessData then reads them back into a proxied IMediaStream that records timecodes
 * and payloads. The helpers at the end build these objects: wowzOutput for the writer side, decode
 * for a fresh reading NetConnection, and stream, proxy and defaultValue to answer interface calls
 * with recorded data or zero values. Each test builds its own sessions, so no state is shared
 * between tests.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionProcessData;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Assert;
import org.junit.Test;

public class WOWZSessionTest
{
	/**
	 * The WOWZ offer in the handshake as NetConnectionAdapter/RTMPRequestAdapter read it, then messages that
	 * StreamUtils writes on a WOWZ output (whole, one header each) read back by NetConnectionProcessData.
	 */
	@Test
	public void messagesWrittenAsWOWZAreReadBackByNetConnection() throws Exception
	{
		// withType puts one leading byte before the stored handshake. The wowz1 variants yield
		// version 1 and the plain ones 0, on both the server and the client side.
		Assert.assertEquals(1, WOWZUtils.getWOWZServerVersion(withType(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1), 1));
		Assert.assertEquals(0, WOWZUtils.getWOWZServerVersion(withType(RequestConnectHandshake.clientHandshakeRTMPFMS3), 1));
		Assert.assertEquals(1, WOWZUtils.getWOWZClientVersion(withType(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1), 1));
		Assert.assertEquals(0, WOWZUtils.getWOWZClientVersion(withType(RequestConnectHandshake.clientHandshakeRTMPFLASH10), 1));

		FasterByteArrayOutputStream os = wowzOutput();
		AMFObj chunkObj = new AMFObj(6, 0);
		byte[] first = data(300, 3);
		byte[] second = data(50, 7);
		// Both messages use chunkObj and chunk size 128, so the 300-byte one would span three RTMP
		// chunks, but on this output it is written whole.
		int sent = StreamUtils.directOutput(first, new int[] {0x09, first.length, 1000}, false, 1, os, chunkObj, null, 128);
		sent += StreamUtils.directOutput(second, new int[] {0x09, second.length, 1040}, false, 1, os, chunkObj, null, 128);
		byte[] wire = os.toByteArray();
		// directOutput returns the number of bytes it wrote, so the two results must add up to the
		// whole output.
		Assert.assertEquals(wire.length, sent);
		Assert.assertEquals("one header a message, no chunk headers", 18 + 300 + 18 + 50, wire.length);

		WOWZSession reader = new WOWZSession(1, 0);
		// The second header starts at 318, after the first message's 18-byte header and 300-byte
		// body. Its timecode is stored relative: 1040 - 1000 = 40.
		WOWZHeader header = reader.parseHeader(wire, 318, wire.length - 318);
		Assert.assertFalse("the second message is relative", header.isTimecodeAbs);
		Assert.assertEquals(40, header.timecode);

		// decode reassembles both messages and restores the absolute 1040 from the relative 40.
		Received received = decode(wire, 1);
		Assert.assertEquals(2, received.messages.size());
		Assert.assertArrayEquals(first, received.messages.get(0));
		Assert.assertArrayEquals(second, received.messages.get(1));
		Assert.assertEquals(Long.valueOf(1000), received.timecodes.get(0));
		Assert.assertEquals(Long.valueOf(1040), received.timecodes.get(1));
	}

	/** wrapWrite (the players' burst path) turns RTMP chunks, extended timestamps included, into whole WOWZ messages. */
	@Test
	public void wrapWriteTurnsRtmpChunksIntoWholeMessages() throws Exception
	{
		ByteArrayOutputStream rtmp = new ByteArrayOutputStream();
		AMFObj chunkObj = new AMFObj(6, 0);
		byte[] first = data(300, 5);
		byte[] second = data(200, 11);
		// Timestamps from 0x1000000 up do not fit the 3-byte RTMP timestamp field, so these chunks
		// carry extended timestamps; the second comes 0x28 = 40 later.
		StreamUtils.directOutput(first, new int[] {0x09, first.length, 0x1000000}, false, 2, rtmp, chunkObj, null, 128);
		StreamUtils.directOutput(second, new int[] {0x09, second.length, 0x1000028}, false, 2, rtmp, chunkObj, null, 128);
		byte[] chunks = rtmp.toByteArray();

		FasterByteArrayOutputStream os = wowzOutput();
		// wrapWrite fetches the session that wowzOutput attached. The expected 536 bytes are two
		// 18-byte headers plus the 300- and 200-byte bodies, so every RTMP chunk header is gone.
		int written = IFasterByteArrayOutputStream.getWOWZSession(os).wrapWrite(os, chunks, 0, chunks.length);
		byte[] wire = os.toByteArray();
		Assert.assertEquals(wire.length, written);
		Assert.assertEquals(18 + 300 + 18 + 200, wire.length);

		Received received = decode(wire, 2);
		Assert.assertEquals(2, received.messages.size());
		Assert.assertArrayEquals(first, received.messages.get(0));
		Assert.assertArrayEquals(second, received.messages.get(1));
		Assert.assertEquals(Long.valueOf(0x1000000), received.timecodes.get(0));
		Assert.assertEquals(Long.valueOf(0x1000028), received.timecodes.get(1));
	}

	/** Long timecodes take the 22-byte header; short input, bad sizes and ids, and protocol commands are judged as the readers expect. */
	@Test
	public void headerAndProtocolMessageRules() throws Exception
	{
		WOWZSession session = new WOWZSession(1, 0);
		WOWZHeader header = new WOWZHeader();
		header.cid = 70;
		header.type = 0x12;
		header.src = 5;
		header.size = 10;
		// 0x100000005 needs more than 32 bits, and this is the case that takes the 22-byte header
		// instead of 18.
		header.timecode = 0x100000005L;
		header.isTimecodeAbs = true;
		// updateFlags runs after every field is set. writeHeader then reports 22 bytes, and
		// getHeaderSize gets the same size from the first byte alone.
		header.updateFlags();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Assert.assertEquals(22, session.writeHeader(out, header));
		byte[] bytes = out.toByteArray();
		Assert.assertEquals(22, session.getHeaderSize(bytes[0]));
		WOWZHeader read = session.parseHeader(bytes, 0, bytes.length);
		Assert.assertEquals(70, read.cid);
		Assert.assertEquals(0x12, read.type);
		Assert.assertEquals(5, read.src);
		Assert.assertEquals(10, read.size);
		Assert.assertEquals(0x100000005L, read.timecode);
		Assert.assertTrue(read.isTimecodeAbs);
		Assert.assertFalse(read.isProtocol);
		Assert.assertNull("a header needs all its bytes", session.parseHeader(bytes, 0, 21));

		// A 10-byte message on channel 70 continues. A size one over MAXMESSAGESIZE, or a negative
		// channel id, closes. Each field is restored before the next case, so each case changes
		// only one thing.
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_CONTINUE, session.handleMessage(read, bytes, 22, 0).action);
		read.size = WOWZSession.MAXMESSAGESIZE + 1;
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_CLOSE, session.handleMessage(read, bytes, 22, 0).action);
		read.size = 10;
		read.cid = -1;
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_CLOSE, session.handleMessage(read, bytes, 22, 0).action);

		// Only the range given by offset and length is read. In the second case the leading 9 lies
		// outside it, so the payload is 2, 0, 1, which is skipped. The payloads 2, 0, 2, the
		// cut-off 2, 0, a lone 7 and an empty range all close.
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_SKIP, session.handleProtocolMessage(read, new byte[] {1}, 0, 1).action);
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_SKIP, session.handleProtocolMessage(read, new byte[] {9, 2, 0, 1}, 1, 3).action);
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_CLOSE, session.handleProtocolMessage(read, new byte[] {2, 0, 2}, 0, 3).action);
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_CLOSE, session.handleProtocolMessage(read, new byte[] {2, 0}, 0, 2).action);
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_CLOSE, session.handleProtocolMessage(read, new byte[] {7}, 0, 1).action);
		Assert.assertEquals(WOWZProtocolMsgResponse.ACTION_CLOSE, session.handleProtocolMessage(read, new byte[0], 0, 0).action);
	}

	/**
	 * Collects what the proxied stream receives: one timecode per setVideoTC, each message's
	 * payload at the same index, and the buffer of the message being filled.
	 */
	private static class Received
	{
		List<Long> timecodes = new ArrayList<Long>();
		List<byte[]> messages = new ArrayList<byte[]>();
		ByteArrayOutputStream current = null;
	}

	/**
	 * The stream is tagged with protocol value 4 and a WOWZSession(1, 0) through
	 * IFasterByteArrayOutputStream. The wrapWrite test takes its session back from here.
	 */
	private static FasterByteArrayOutputStream wowzOutput()
	{
		FasterByteArrayOutputStream os = new FasterByteArrayOutputStream();
		IFasterByteArrayOutputStream.setProtocol(os, 4);
		IFasterByteArrayOutputStream.setWOWZSession(os, new WOWZSession(1, 0));
		return os;
	}

	private static byte[] withType(byte[] handshake)
	{
		// Prepends the byte 3 to a copy, one byte longer than the input; the input array is left
		// unchanged.
		byte[] b = new byte[handshake.length + 1];
		b[0] = 3;
		System.arraycopy(handshake, 0, b, 1, handshake.length);
		return b;
	}

	private static byte[] data(int size, int seed)
	{
		// Byte i is i * seed + 0x21, cut to a byte, so messages with different seeds differ. For
		// seed 3 the bytes start 0x21, 0x24, 0x27.
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte)(i * seed + 0x21);
		return data;
	}

	/** Feeds WOWZ bytes to the reader of a WOWZ NetConnection whose target stream collects the video. */
	private static Received decode(byte[] wire, int src)
	{
		Received received = new Received();
		// The application instance is a proxy whose every call returns a zero value or null. The
		// connection gets protocol 4 and its own WOWZSession, matching the writer's.
		NetConnection conn = new NetConnection((IApplicationInstance)proxy(IApplicationInstance.class, null), 1);
		conn.setProtocol(4);
		conn.setWowzSession(new WOWZSession(1, 0));
		conn.setTargetStream(stream(src, received));
		// The whole wire goes in one call, from offset 0 to its end. The list collects any
		// requests the reader produces; these tests do not inspect it.
		NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(wire), 0, wire.length, new ArrayList<Object>());
		return received;
	}

	private static IMediaStream stream(final int src, final Received received)
	{
		return (IMediaStream)proxy(IMediaStream.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				// Answers with the src the messages were written with: 1 in the first test, 2 in
				// the second.
				if (name.equals("getSrc"))
					return Integer.valueOf(src);
				if (name.equals("setVideoTC"))
					received.timecodes.add((Long)args[0]);
				else if (name.equals("startVideoPacket"))
					received.current = new ByteArrayOutputStream();
				else if (name.equals("addVideoData"))
				{
					// A message may arrive over several addVideoData calls. So the bytes are
					// appended to the current buffer, and the slot of the latest timecode is
					// overwritten with the whole buffer each time. The loop pads with nulls so
					// that slot exists.
					received.current.write((byte[])args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue());
					while (received.messages.size() < received.timecodes.size())
						received.messages.add(null);
					received.messages.set(received.timecodes.size() - 1, received.current.toByteArray());
				}
				// Every call, recorded or not, returns the zero value of its return type.
				return defaultValue(method.getReturnType());
			}
		});
	}

	private static Object proxy(Class<?> type, InvocationHandler handler)
	{
		// With no handler given, the proxy does nothing: every call returns defaultValue of its
		// return type.
		if (handler == null)
		{
			handler = new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					return defaultValue(method.getReturnType());
				}
			};
		}
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
	}

	private static Object defaultValue(Class<?> type)
	{
		// A proxy method with a primitive return type must not return null, or the runtime throws
		// a NullPointerException when unboxing. So boolean, long, int and double get zero values,
		// and every other type gets null.
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == long.class)
			return Long.valueOf(0);
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == double.class)
			return Double.valueOf(0);
		return null;
	}
}
