/*
 * Encodes AMF video packets into chunked bytes with StreamUtils.packetOutput, asserts the header
 * layout byte by byte, then feeds the bytes to NetConnectionProcessData.processNextRequest and
 * compares the decoded messages and absolute timecodes. The stream proxy records decoder calls
 * into a Received object. setVideoTC opens an entry, startVideoPacket starts a fresh buffer, and
 * each addVideoData stores the bytes so far under the latest timecode's index. The decoder must
 * therefore call setVideoTC before the data of each message.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionProcessData;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class StreamUtilsTest
{
	/** What the decoder hands to the stream: one entry a video message, its absolute timecode and bytes. */
	private static class Received
	{
		/**
		 * The two lists run in parallel: messages.get(i) holds the bytes of the message whose
		 * timecode is timecodes.get(i).
		 */
		List<Long> timecodes = new ArrayList<Long>();
		List<byte[]> messages = new ArrayList<byte[]>();
		/**
		 * Stays null until startVideoPacket, so an addVideoData arriving before it would throw.
		 */
		ByteArrayOutputStream current = null;
	}

	@Test
	public void chunkedVideoMessagesDecodeToTheSamePackets()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The first argument is the chunk stream id; 6 fits in the single basic-header byte, which
		// the assertions below read as 0x06.
		AMFObj trackObj = new AMFObj(6, 0);
		IMediaStream stream = stream(1, new Received());
		AMFPacket first = packet(300, 1);
		AMFPacket second = packet(50, 2);
		// With chunk size 128 the 300-byte payload splits into 128 + 128 + 44 bytes, so two
		// continuation headers follow the full header. Each call returns the bytes it wrote, and
		// the sum must equal the output length.
		int sent = StreamUtils.packetOutput(os, stream, first, 1000, trackObj, null, 128, false);
		sent += StreamUtils.packetOutput(os, stream, second, 1040, trackObj, null, 128, false);
		// a seek back: the timecode goes in a full header again
		sent += StreamUtils.packetOutput(os, stream, second, 900, trackObj, null, 128, false);
		byte[] wire = os.toByteArray();
		assertEquals(wire.length, sent);
		// type 0 header: 12 bytes, then two type 3 continuation headers; then a type 1 header of 8 bytes
		assertEquals(12 + 300 + 2 + 8 + 50 + 12 + 50, wire.length);
		assertEquals(0x06, wire[0]);
		// Offset 140 is the first continuation header: 0xC6 is format 3 (0xC0) combined with chunk
		// id 6.
		assertEquals((byte) 0xC6, wire[12 + 128]);
		// At offset 314, 0x46 is format 1 (0x40) with id 6, because 1040 moves forward from 1000
		// on the same stream.
		assertEquals(0x46, wire[12 + 300 + 2]);
		// At offset 372 the format is 0 again, because 900 is below the previous 1040.
		assertEquals(0x06, wire[12 + 300 + 2 + 8 + 50]);

		// The decoding stream reports src 1, the same value as the encoding stream.
		Received received = decode(wire, 1);
		// Three messages come out because the second packet is sent twice; the bytes of the third
		// are not compared.
		assertEquals(3, received.messages.size());
		assertArrayEquals(first.getData(), received.messages.get(0));
		assertArrayEquals(second.getData(), received.messages.get(1));
		assertEquals(Long.valueOf(1000), received.timecodes.get(0));
		assertEquals(Long.valueOf(1040), received.timecodes.get(1));
		assertEquals(Long.valueOf(900), received.timecodes.get(2));
	}

	@Test
	public void extendedTimestampsAndLongChunkIds()
	{
		// Id 70 takes the two-byte basic header and id 400 the three-byte one; the first byte's
		// low bits are 0 for ids below 320 and 1 from 320 on, which is what the assertion below
		// checks.
		int[] cids = {70, 400};
		for (int cid : cids)
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			AMFObj trackObj = new AMFObj(cid, 0);
			IMediaStream stream = stream(3, new Received());
			// Every value is at or above 0x1000000 (16777216), beyond a 24-bit field; the third,
			// 0x1000010, lies below the second, 0x1000028, so it also steps back.
			long[] timecodes = {0x1000000L, 0x1000028L, 0x1000010L};
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			for (int i = 0; i < timecodes.length; i++)
			{
				AMFPacket packet = packet(200, 10 + i);
				packets.add(packet);
				// Each 200-byte packet goes out as chunks of 128 and 72 bytes.
				StreamUtils.packetOutput(os, stream, packet, timecodes[i], trackObj, new byte[18], 128, false);
			}
			byte[] wire = os.toByteArray();
			assertEquals(cid < 320 ? 0x00 : 0x01, wire[0]);

			Received received = decode(wire, 3);
			assertEquals(3, received.messages.size());
			for (int i = 0; i < timecodes.length; i++)
			{
				assertArrayEquals(packets.get(i).getData(), received.messages.get(i));
				assertEquals(Long.valueOf(timecodes[i]), received.timecodes.get(i));
			}
		}
	}

	/** A peer whose 24 bit timecodes in full headers wrap: the decoder carries the wrap into the absolute timecode. */
	@Test
	public void decoderCarriesAWrapOfTheShortTimecode()
	{
		byte[] wire = {
			0x04, (byte) 0xFF, (byte) 0xFF, (byte) 0xF0, 0x00, 0x00, 0x02, 0x09, 0x01, 0x00, 0x00, 0x00, 0x17, 0x01,
			0x04, 0x00, 0x00, 0x10, 0x00, 0x00, 0x02, 0x09, 0x01, 0x00, 0x00, 0x00, 0x27, 0x01};
		Received received = decode(wire, 1);
		assertEquals(2, received.timecodes.size());
		assertEquals(Long.valueOf(0xFFFFF0L), received.timecodes.get(0));
		// With the wrap carried once, the second timecode comes out as 0x1000010, 0x20 after
		// 0xFFFFF0 rather than a jump back.
		assertEquals(Long.valueOf(0x1000010L), received.timecodes.get(1));
		// Only the second message's bytes are checked.
		assertArrayEquals(new byte[] {0x27, 0x01}, received.messages.get(1));
	}

	private static AMFPacket packet(int size, int seed)
	{
		// Type 0x09 is the RTMP video message type, which leads the decoder to the video calls
		// that the stream proxy records.
		AMFPacket packet = new AMFPacket(0x09, 0, size);
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * seed + 0x17);
		packet.addData(data, 0, size);
		return packet;
	}

	/** Feeds the bytes to the RTMP decoder of a NetConnection whose target stream collects the video. */
	private static Received decode(byte[] wire, int src)
	{
		Received received = new Received();
		// The application instance answers every call with a default value.
		NetConnection conn = new NetConnection(proxy(IApplicationInstance.class, null), 1);
		conn.setTargetStream(stream(src, received));
		NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(wire), 0, wire.length, new ArrayList<Object>());
		return received;
	}

	private static IMediaStream stream(final int src, final Received received)
	{
		return proxy(IMediaStream.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getSrc"))
					return src;
				if (name.equals("setVideoTC"))
					received.timecodes.add((Long) args[0]);
				else if (name.equals("startVideoPacket"))
					received.current = new ByteArrayOutputStream();
				else if (name.equals("addVideoData"))
				{
					received.current.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
					// The first data of a new message grows messages to match timecodes; later
					// chunks overwrite that index with longer bytes. A 300-byte message at chunk
					// size 128 therefore stores 128, then 256, then 300 bytes.
					if (received.messages.size() < received.timecodes.size())
						received.messages.add(null);
					// The index is timecodes.size() - 1, so data arriving before any setVideoTC
					// gives index -1 and throws.
					received.messages.set(received.timecodes.size() - 1, received.current.toByteArray());
				}
				return defaultValue(method.getReturnType());
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		// A null handler means every method returns its type's default value.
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
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
	}

	/**
	 * Wrapper and object return types, Integer and Long included, get null.
	 */
	private static Object defaultValue(Class<?> type)
	{
		if (type == boolean.class)
			return false;
		if (type == long.class)
			return 0L;
		if (type == int.class)
			return 0;
		if (type == double.class)
			return 0.0;
		return null;
	}
}
