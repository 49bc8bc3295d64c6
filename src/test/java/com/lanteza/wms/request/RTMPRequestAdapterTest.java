/*
 * Feeds hand-built RTMP handshake and chunk bytes through RtmpRequestDecoder and
 * RTMPRequestAdapter.service, then checks the replies and the client state they leave. open must
 * run before send: it creates a uniquely named virtual host and a client on it. send then decodes
 * one read for that client, services it on a VHostWorkerThread and returns the response body. C1
 * packets carry an HMAC-SHA256 digest at an offset derived from four of their bytes, and the same
 * helpers verify the server's S1 and S2. Connect commands are observed through a proxied
 * IVHostNotify.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

// drives RTMP bytes as the server takes them: RtmpRequestDecoder, then RTMPRequestAdapter as ServerHandler dispatches
// (the session's licence check in ServerHandler.handleMessage stays in force; the tests start behind it)
public class RTMPRequestAdapterTest
{
	/**
	 * The player and server keys share this tail and differ only in their prefixes.
	 */
	private static final byte[] KEY_TAIL = BufferUtils.decodeHexString("F0EEC24A8068BEE82E00D0D1029E7E576EEC5D2D29806FAB93B8E636CFEB31AE");
	private static final byte[] PLAYER_KEY = concat(BufferUtils.decodeHexString("47656e75696e652041646f626520466c61736820506c6179657220303031"), KEY_TAIL);
	private static final byte[] SERVER_KEY = concat(BufferUtils.decodeHexString("47656e75696e652041646f626520466c617368204d656469612053657276657220303031"), KEY_TAIL);

	/**
	 * Static, so each open() in the whole run builds a new host name and gets a new host from
	 * VHostTestSupport.singletonVHost.
	 */
	private static int vhostCount = 0;

	private String vhostName = null;
	private VHost vhost = null;
	private IoSession session = null;
	private RtmpSessionInfo sessionInfo = null;
	/**
	 * JUnit 4 creates one test instance per test method, so each test gets its own decoder and
	 * fields.
	 */
	private RtmpRequestDecoder decoder = new RtmpRequestDecoder();
	private int clientId = -1;

	@Test
	public void handshakeAnswersTheDigestOfC1()
	{
		open();
		// Scheme 0 with a nonzero version makes this a digest handshake. The reply must be the
		// type byte, S1 and S2: 1 + 1536 + 1536 = 3073 bytes.
		byte[] c1 = c1(0, 0x80000702);
		byte[] reply = send(concat(new byte[]{3}, c1));

		assertEquals(1 + 1536 + 1536, reply.length);
		assertEquals(3, reply[0]);
		byte[] s1 = part(reply, 1);
		byte[] s2 = part(reply, 1 + 1536);
		// S1 may hold its digest at either position, keyed by the first 36 bytes of SERVER_KEY. S2
		// is checked against the whole key through s2Digest.
		assertTrue(hasDigest(s1, 0, SERVER_KEY, 36) || hasDigest(s1, 1, SERVER_KEY, 36));
		assertArrayEquals(s2Digest(c1, 0, s2), part(s2, 1504, 32));
		// The client records handshake step 1 once C0 and C1 are answered.
		assertEquals(1, client().getHandshake());
	}

	@Test
	public void handshakeFindsTheSchemeOrEchoesC1()
	{
		// digest at the second position
		open();
		// Scheme 1 derives the offset from bytes 772 to 775, so the server has to look at the
		// second position to find the digest.
		byte[] c1 = c1(1, 0x80000702);
		byte[] s2 = part(send(concat(new byte[]{3}, c1)), 1 + 1536);
		assertArrayEquals(s2Digest(c1, 1, s2), part(s2, 1504, 32));

		// no version: the old handshake, S2 echoes C1
		open();
		// A version of 0 selects the old handshake.
		c1 = c1(0, 0);
		assertArrayEquals(c1, part(send(concat(new byte[]{3}, c1)), 1 + 1536));

		// a version but no valid digest: echoed as well
		open();
		c1 = c1(0, 0x80000702);
		// Flipping the low bit of one digest byte breaks the HMAC. It leaves the offset unchanged,
		// because the offset comes from bytes 8 to 11.
		c1[digestOffset(c1, 0)] ^= 1;
		assertArrayEquals(c1, part(send(concat(new byte[]{3}, c1)), 1 + 1536));
	}

	@Test
	public void encryptedHandshakeIsRefused()
	{
		open();
		// A first byte of 6 instead of 3 asks for the encrypted handshake. The server sends
		// nothing and drops the client.
		byte[] reply = send(concat(new byte[]{6}, c1(0, 0x80000702)));
		assertEquals(0, reply.length);
		assertNull(vhost.getClient(clientId));
	}

	@Test
	public void connectCommandIsReassembledFromItsChunks()
	{
		final List<Object[]> connects = new ArrayList<Object[]>();
		IVHostNotify listener = connectListener(connects);
		VHostSingleton.addVHostListener(listener);
		open();
		send(concat(new byte[]{3}, c1(0, 0x80000702)));

		// A 300-character page URL makes the body longer than the 128-byte chunk size, so it spans
		// several chunks.
		byte[] body = connectBody(300);
		byte[] c2 = new byte[1536];
		// The first four bytes of C2 become the client's timebase, checked below.
		BufferUtils.intToByteArray(0x01020304, c2, 0, 4);
		// C2 and the whole chunked command arrive in one read.
		byte[] reply = send(concat(c2, chunks(0x14, body, 128)));

		assertEquals(1, connects.size());
		RequestFunction function = (RequestFunction) connects.get(0)[0];
		AMFDataList params = (AMFDataList) connects.get(0)[1];
		assertEquals(0x14, function.getType());
		assertFalse(function.isPartial());
		assertArrayEquals(body, function.getData());
		assertEquals("connect", params.getString(0));
		assertEquals(1.0, params.getDouble(1), 0);
		assertEquals("live", ((AMFDataObj) params.get(2)).getString("app"));
		assertEquals(300, ((AMFDataObj) params.get(2)).getString("pageUrl").length());
		assertEquals(0x01020304L, client().getTimebase());
		// ModuleConnect.connect stops before its result: its tcUrl is read under a hidden name, and the empty URL
		// fails its parsing (the licence checks further on are not reached)
		assertEquals(0, reply.length);
		assertFalse(client().isConnected());

		// an AMF3 command (format byte first) arriving over two reads
		body = concat(new byte[]{0}, connectBody(10));
		byte[] bytes = chunks(0x11, body, 128);
		// The first 70 bytes hold only part of the message, so no connect may be reported before
		// the rest arrives.
		send(part(bytes, 0, 70));
		assertEquals(1, connects.size());
		send(part(bytes, 70, bytes.length - 70));
		assertEquals(2, connects.size());
		function = (RequestFunction) connects.get(1)[0];
		assertEquals(0x11, function.getType());
		assertEquals("connect", ((AMFDataList) connects.get(1)[1]).getString(0));
		assertEquals("live", ((AMFDataObj) ((AMFDataList) connects.get(1)[1]).get(2)).getString("app"));
		VHostSingleton.removeApplicationListener(listener);
	}

	@Test
	public void encryptedInputIsDecryptedAcrossReads()
	{
		final List<Object[]> connects = new ArrayList<Object[]>();
		IVHostNotify listener = connectListener(connects);
		VHostSingleton.addVHostListener(listener);
		open();
		send(concat(new byte[]{3}, c1(0, 0x80000702)));

		// the client's input cipher, as the encrypted handshake sets it
		byte[] key = BufferUtils.decodeHexString("00112233445566778899AABBCCDDEEFF");
		RC4 in = new RC4();
		in.setKey(key, 0, 16);
		// The client decrypts its input with this cipher. The test encrypts with a second RC4
		// under the same key, whose key stream must line up byte for byte with the client's.
		client().setRTMPEncryptHandlerIn(in);

		byte[] c2 = new byte[1536];
		BufferUtils.intToByteArray(0x0A0B0C0D, c2, 0, 4);
		byte[] plain = concat(c2, chunks(0x14, connectBody(200), 128));
		byte[] cipher = plain.clone();
		RC4 out = new RC4();
		out.setKey(key, 0, 16);
		// One encrypt call covers C2 and the chunks, so the key stream runs on without a break, as
		// the client's must across reads.
		out.encrypt(cipher, 0, cipher.length);

		// Splitting at 1000 cuts inside the 1536-byte C2. The client has to keep both the partial
		// C2 and its cipher position for the second read.
		send(part(cipher, 0, 1000));
		send(part(cipher, 1000, cipher.length - 1000));
		assertEquals(0x0A0B0C0DL, client().getTimebase());
		assertEquals(1, connects.size());
		assertEquals("live", ((AMFDataObj) ((AMFDataList) connects.get(0)[1]).get(2)).getString("app"));
		VHostSingleton.removeApplicationListener(listener);
	}

	private IVHostNotify connectListener(final List<Object[]> connects)
	{
		return (IVHostNotify) Proxy.newProxyInstance(IVHostNotify.class.getClassLoader(), new Class[]{IVHostNotify.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// equals answers by identity, because a proxy returning null for this boolean
				// method would throw.
				if (method.getName().equals("equals"))
					return proxy == args[0];
				// Connects on other hosts are ignored. Arguments 2 and 3 are the request function
				// and its parameters.
				if (method.getName().equals("onVHostClientConnect") && args[0] == vhost)
					connects.add(new Object[]{args[2], args[3]});
				return null;
			}
		});
	}

	// connect command: name, transaction id, command object with a page URL of the given length
	private static byte[] connectBody(int pageUrlLength)
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", new AMFDataItem("live"));
		obj.put("tcUrl", new AMFDataItem("rtmp://localhost/live"));
		char[] url = new char[pageUrlLength];
		Arrays.fill(url, 'p');
		obj.put("pageUrl", new AMFDataItem(new String(url)));
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("connect"));
		list.add(new AMFDataItem(1.0));
		list.add(obj);
		return list.serialize();
	}

	// a message on chunk stream 3: a type 0 header, then the body in chunks separated by type 3 headers
	private static byte[] chunks(int type, byte[] body, int chunkSize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Basic header 3 means format 0 on chunk stream 3. After it come a zero 3-byte timestamp,
		// the 3-byte body length, the type and a zero 4-byte stream id: 12 bytes in all.
		out.write(3);
		out.write(new byte[3], 0, 3);
		out.write(BufferUtils.intToByteArray(body.length, 3), 0, 3);
		out.write(type);
		out.write(new byte[4], 0, 4);
		// Each chunk after the first starts with 0xC3, format 3 on chunk stream 3. A 300-byte body
		// at size 128 gives chunks of 128, 128 and 44 bytes, so 12 + 300 + 2 = 314 bytes.
		for (int pos = 0; pos < body.length; pos += chunkSize)
		{
			if (pos > 0)
				out.write(0xC3);
			out.write(body, pos, Math.min(chunkSize, body.length - pos));
		}
		return out.toByteArray();
	}

	private byte[] s2Digest(byte[] c1, int scheme, byte[] s2)
	{
		// S2's last 32 bytes are an HMAC-SHA256 of its first 1504 bytes. The key is the HMAC of
		// C1's 32 digest bytes under the whole SERVER_KEY.
		int offset = digestOffset(c1, scheme);
		byte[] key = hmac(part(c1, offset, 32), SERVER_KEY, SERVER_KEY.length);
		return hmac(part(s2, 0, 1504), key, key.length);
	}

	// C1 with its digest at the given scheme, keyed by the player key
	private static byte[] c1(int scheme, int version)
	{
		byte[] b = new byte[1536];
		// Seeded by the scheme, so each C1 is the same on every run.
		new Random(scheme).nextBytes(b);
		// Bytes 0 to 3 are zeroed and the version is written to bytes 4 to 7 before the digest is
		// taken, since the digest covers every byte outside its own 32.
		b[0] = b[1] = b[2] = b[3] = 0;
		BufferUtils.intToByteArray(version, b, 4, 4);
		int offset = digestOffset(b, scheme);
		// Only the first 30 bytes of PLAYER_KEY key this digest.
		System.arraycopy(digest(b, offset, PLAYER_KEY, 30), 0, b, offset, 32);
		return b;
	}

	private static boolean hasDigest(byte[] b, int scheme, byte[] key, int keyLen)
	{
		int offset = digestOffset(b, scheme);
		return Arrays.equals(digest(b, offset, key, keyLen), part(b, offset, 32));
	}

	private static byte[] digest(byte[] b, int offset, byte[] key, int keyLen)
	{
		// The message is the 1536 bytes with the 32 at the offset cut out: 1504 bytes.
		byte[] message = concat(part(b, 0, offset), part(b, offset + 32, 1536 - offset - 32));
		return hmac(message, key, keyLen);
	}

	private static int digestOffset(byte[] b, int scheme)
	{
		// The four bytes at the base pick the offset. At base 8 with bytes 10, 20, 30 and 40, the
		// sum 100 gives 100 % 728 + 12 = 112. The digest thus lies within 12 to 770 for scheme 0
		// and 776 to 1534 for scheme 1, never over the four bytes it came from.
		int base = scheme == 0 ? 8 : 772;
		int sum = (b[base] & 0xff) + (b[base + 1] & 0xff) + (b[base + 2] & 0xff) + (b[base + 3] & 0xff);
		return sum % 728 + base + 4;
	}

	private static byte[] hmac(byte[] data, byte[] key, int keyLen)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			return mac.doFinal(data);
		}
		catch (Exception e)
		{
			// Mac.getInstance and init throw checked exceptions; rethrowing them unchecked spares
			// the callers a throws clause.
			throw new RuntimeException(e);
		}
	}

	// a fresh virtual host and session; the first request creates the client as ServerHandler does
	private void open()
	{
		vhostName = "rtmptest" + (vhostCount++);
		vhost = VHostTestSupport.singletonVHost(vhostName);
		sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		session = session(sessionInfo);
		// A type 1 request with client id -1 makes service create a client, and the new id comes
		// back in the response.
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, false);
		request.setType(1);
		request.setClientId(-1);
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RTMPRequestAdapter.service(request, response);
		clientId = response.getClientId();
		assertNotNull(vhost.getClient(clientId));
	}

	private Client client()
	{
		return (Client) vhost.getClient(clientId);
	}

	// decodes the bytes as the session's decoder does and services the message; returns the bytes sent back
	private byte[] send(byte[] bytes)
	{
		try
		{
			ByteBuffer in = ByteBuffer.wrap(bytes);
			// Each read must be judged decodable. Only the first decoded message is serviced, so
			// one send stands for one read.
			assertEquals(MessageDecoderResult.OK, decoder.decodable(session, in));
			final List<Object> messages = new ArrayList<Object>();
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
			final RtmpRequestMessage request = (RtmpRequestMessage) messages.get(0);
			// The host name and client id from open() are set on every request before it is
			// serviced.
			request.setVHostName(vhostName);
			request.setClientId(clientId);
			final RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			// requests are serviced on the virtual host's worker threads
			Thread worker = new VHostWorkerThread(() -> RTMPRequestAdapter.service(request, response), vhost);
			worker.start();
			worker.join();
			ByteBuffer body = response.getBody();
			// A null body means the server sent nothing, which comes back as an empty array.
			if (body == null)
				return new byte[0];
			byte[] ret = new byte[body.remaining()];
			body.get(ret);
			return ret;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static IoSession session(RtmpSessionInfo sessionInfo)
	{
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// The map starts with the session info under ServerHandler.WMSSESSIONINFO. getAttribute
		// reads the map and setAttribute writes it; a one-argument setAttribute stores TRUE.
		attributes.put(ServerHandler.WMSSESSIONINFO, sessionInfo);
		return (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return attributes.get(args[0]);
				if (method.getName().equals("setAttribute"))
					return attributes.put((String) args[0], args.length > 1 ? args[1] : Boolean.TRUE);
				// Other methods return zero values, since a proxy may not return null for a
				// primitive return type.
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return false;
				if (type == int.class)
					return 0;
				if (type == long.class)
					return 0L;
				return null;
			}
		});
	}

	private static byte[] part(byte[] b, int offset)
	{
		// Defaults to 1536 bytes, the length of each handshake packet in these tests.
		return part(b, offset, 1536);
	}

	private static byte[] part(byte[] b, int offset, int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(b, offset, ret, 0, len);
		return ret;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}
}
