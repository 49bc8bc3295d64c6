/*
 * Sends shared object messages to clients as raw RTMP chunk bytes through
 * RequestProcessData.processNextRequest, and reads back what each client is sent. Every client
 * gets its own virtual host, and its application instance proxy returns the one SharedObjects
 * under test. receive builds the chunk header and 128-byte chunks. message, event, utf, amf and
 * concat build the body. updates parses the client's response output into strings of the form
 * "type name value". The first test covers connect, set, send, remove and release, plus listener
 * notifications; the second covers write access and ModuleFastSharedObject.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleFastSharedObject;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// shared objects as the clients' shared object messages (RequestProcessData, RequestProcessFunctions, SharedObjectActions)
// and the modules use them; the updates go out through the client's response functions as RTMPRequestAdapter sends them
public class SharedObjectTest
{
	@Test
	public void clientsUseSetSendRemoveAndRelease()
	{
		// All clients reach this one SharedObjects through their application instance proxies.
		SharedObjects sharedObjects = new SharedObjects(false);
		final List<String> notified = new ArrayList<String>();
		// The listener proxy records the name of each notification method in call order.
		sharedObjects.addSharedObjectListener((ISharedObjectNotify) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[]{ISharedObjectNotify.class}, (proxy, method, args) -> notified.add(method.getName())));
		Client a = newClient(sharedObjects);
		Client b = newClient(sharedObjects);

		// a new client is answered with the whole object: use success, clear
		receive(a, 0x13, message("chat", event(1, new byte[0])));
		assertEquals(Arrays.asList("11", "8"), updates(a));

		receive(b, 0x13, message("chat", event(1, new byte[0])));
		// Event 3 sets slot "color" to "red". The sender sees only "5 color". b gets the change
		// after its still-unread connect answer.
		receive(a, 0x13, message("chat", event(3, concat(utf("color"), amf("red")))));
		assertEquals(Arrays.asList("5 color"), updates(a));
		assertEquals(Arrays.asList("11", "8", "4 color red"), updates(b));
		// Reading the output drains it, so a second read finds nothing.
		assertEquals(0, updates(b).size());

		// Event 6 carries only an AMF value. updates skips the value's leading byte before reading
		// the string.
		receive(b, 0x13, message("chat", event(6, amf("hello"))));
		assertEquals(Arrays.asList("6 hello"), updates(a));
		// Event 10 names the slot "color", and the other client then receives "9 color".
		receive(b, 0x13, message("chat", event(10, utf("color"))));
		assertEquals(Arrays.asList("9 color"), updates(a));

		// an AMF3 client's message starts with a format byte
		Client c = newClient(sharedObjects);
		c.setObjectEncoding(3);
		// Type 0x10 with a leading 0 byte is the AMF3 form of the same message.
		receive(c, 0x10, concat(new byte[]{0}, message("chat", event(1, new byte[0]))));
		assertEquals(3, sharedObjects.get("chat").getClients().size());

		// Event 2 releases the object for each client. After the last client leaves, the object is
		// gone and the destroy notification follows three disconnects.
		for (Client client : new Client[]{a, b, c})
			receive(client, 0x13, message("chat", event(2, new byte[0])));
		assertNull(sharedObjects.get("chat"));
		assertEquals(Arrays.asList("onSharedObjectCreate", "onSharedObjectConnect", "onSharedObjectConnect", "onSharedObjectConnect",
			"onSharedObjectDisconnect", "onSharedObjectDisconnect", "onSharedObjectDisconnect", "onSharedObjectDestroy"), notified);
	}

	@Test
	public void writeAccessAndModuleProperties()
	{
		// without write access a missing object is not created
		SharedObjects sharedObjects = new SharedObjects(false);
		Client a = newClient(sharedObjects);
		a.setSharedObjectWriteAccess("z");
		SharedObjectActions.connect(a, "chat", false);
		assertNull(sharedObjects.get("chat"));

		// ModuleFastSharedObject: the separator between object and slot name is a hidden string (empty), so every key
		// names the object "", which the module takes for the last one looked up (none yet): no property is set
		Client b = newClient(sharedObjects);
		SharedObjectActions.connect(b, "", false);
		// Drains b's connect answers so the later count sees only what the module adds.
		updates(b);
		AMFDataMixedArray properties = new AMFDataMixedArray();
		properties.put(".color", new AMFDataItem("blue"));
		// The arguments are the method name, transaction id 0.0, a null item and the properties,
		// in that order.
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("setSharedObjectProperties"));
		params.add(new AMFDataItem(0.0));
		params.add(new AMFDataItem());
		params.add(properties);
		new ModuleFastSharedObject().setSharedObjectProperties(b, new RequestFunction(), params);
		assertEquals(0, updates(b).size());
		assertNull(((SharedObject) sharedObjects.get("")).getProperty("color"));
	}

	/**
	 * Counts up so each client gets a new virtual host name.
	 */
	private static int vhostCount = 0;

	// a shared object message as the client sends it, read by RequestProcessData as RTMPRequestAdapter hands it over
	private static void receive(Client client, int type, byte[] body)
	{
		// Header byte 3 is a full header on chunk stream 3. Then come a zero 3-byte timestamp, a
		// 3-byte big-endian length (300 bytes gives 0x00 0x01 0x2C), the type, and a zero 4-byte
		// stream id.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(new byte[3], 0, 3);
		out.write(body.length >> 16);
		out.write(body.length >> 8);
		out.write(body.length);
		out.write(type);
		out.write(new byte[4], 0, 4);
		// The body is cut into 128-byte chunks with 0xC3 before each continuation, so 300 bytes go
		// out as 128, C3, 128, C3, 44.
		for (int pos = 0; pos < body.length; pos += 128)
		{
			if (pos > 0)
				out.write(0xC3);
			out.write(body, pos, Math.min(128, body.length - pos));
		}
		byte[] bytes = out.toByteArray();
		RequestProcessData.processNextRequest(client.getVHost(), client, ByteBuffer.wrap(bytes), 0, bytes.length, new ArrayList());
	}

	// name, version, flags (not persistent), then the events
	private static byte[] message(String name, byte[] events)
	{
		// The 12 zero bytes are read back as three ints in updates.
		return concat(utf(name), concat(new byte[12], events));
	}

	private static byte[] event(int type, byte[] data)
	{
		// A type byte, a 4-byte big-endian length and the data. For 9 data bytes: type, 0, 0, 0,
		// 9.
		return concat(new byte[]{(byte) type, (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length}, data);
	}

	private static byte[] utf(String value)
	{
		// writeUTF writes a 2-byte length and then the bytes, so "color" takes 7 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			new DataOutputStream(out).writeUTF(value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static byte[] amf(String value)
	{
		AMFDataList list = new AMFDataList();
		list.add(value);
		return list.serialize();
	}

	private static Client newClient(final SharedObjects sharedObjects)
	{
		Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
		IVHost vhost = VHostSingleton.getInstance("sotest" + (vhostCount++), true);
		Client client = (Client) vhost.getClient(-1, true);
		// The application instance answers only getSharedObjects and returns null for every other
		// call.
		client.setAppInstance((IApplicationInstance) Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(),
			new Class[]{IApplicationInstance.class}, (proxy, method, args) -> method.getName().equals("getSharedObjects") ? sharedObjects : null));
		return client;
	}

	// the client's pending shared object updates as events: type, slot name, value
	private static List<String> updates(Client client)
	{
		client.getSharedObjectUpdates();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each message is parsed as one header plus its whole body, so the parser relies on no
		// message in this output being split into chunks.
		client.getRespFunctions().output(out, 4096);
		List<String> events = new ArrayList<String>();
		byte[] b = out.toByteArray();
		int pos = 0;
		try
		{
			while (pos < b.length)
			{
				// If the first byte's top two bits are zero the header is 12 bytes, otherwise 8
				// (0x03 gives 12, 0x43 gives 8).
				int headerSize = (b[pos] & 0xc0) == 0 ? 12 : 8;
				// The 3-byte body length sits at offsets 4 to 6 in both header forms.
				int size = ((b[pos + 4] & 0xff) << 16) | ((b[pos + 5] & 0xff) << 8) | (b[pos + 6] & 0xff);
				assertEquals(0x13, b[pos + 7]);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, pos + headerSize, size));
				// Skips the object name and the 12 bytes that follow it.
				in.readUTF();
				in.readInt();
				in.readInt();
				in.readInt();
				while (in.available() > 0)
				{
					int type = in.readUnsignedByte();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					String event = "" + type;
					if (data.length > 0)
					{
						DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(data));
						if (type == 6)
							eventIn.readUnsignedByte();
						event += " " + eventIn.readUTF();
						// Any bytes after the slot name are parsed as AMF, and the first item is
						// appended, as in "4 color red".
						if (eventIn.available() > 0)
							event += " " + new AMFDataList(data, data.length - eventIn.available(), eventIn.available()).getString(0);
					}
					events.add(event);
				}
				// Steps to the next message right after this body.
				pos += headerSize + size;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return events;
	}
}
