/*
 * Drives the command interface from raw bytes to an encoded answer. The codec factory's decoder
 * turns bytes into CommandInterfaceRequestMessage objects, CommandInterface answers or closes the
 * session, and the encoder frames the CommandInterfaceResponseMessage. FakeSession stands in for
 * the Mina session and records every write and close so the tests can inspect them. The last test
 * checks how CommandInterfaceCommandHandler orders commands under a name and which one it picks.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.common.WriteFuture;
import org.junit.Assert;
import org.junit.Test;

public class CommandInterfaceTest
{
	/** A request read by the command interface's decoder reaches CommandInterface, whose authorization refuses it (404), and the encoder frames the answer. */
	@Test
	public void requestIsDecodedAnsweredAndEncoded() throws Exception
	{
		// One decoder and one session serve both reads, so the part of the request left over from
		// the first read can be completed by the second.
		FakeSession fake = new FakeSession();
		IoSession session = fake.session();
		ProtocolDecoder decoder = new Server.CommandInterfaceCodecFactory().getDecoder();
		List<Object> messages = new ArrayList<Object>();
		// The body is 3 bytes and matches Content-Length: 3. The mixed-case header name is checked
		// with a lowercase lookup at the end of this test. "a%20b" must come back percent-decoded,
		// and "flag" with no "=" must give an empty string rather than null.
		String request = "GET /?action=vhostStatus&name=a%20b&flag HTTP/1.1\r\nContent-TYPE: text/plain\r\nContent-Length: 3\r\n\r\nabc";

		// This read stops two bytes early, so only 1 of the 3 body bytes ("a") arrives and no
		// message is written.
		decoder.decode(session, buffer(request.substring(0, request.length() - 2)), output(messages));
		Assert.assertEquals("waits for the whole body", 0, messages.size());
		// The last two bytes ("bc") complete the body, so exactly one message comes out.
		decoder.decode(session, buffer(request.substring(request.length() - 2)), output(messages));
		Assert.assertEquals(1, messages.size());

		CommandInterfaceRequestMessage message = (CommandInterfaceRequestMessage)messages.get(0);
		Assert.assertEquals("GET", message.getMethod());
		Assert.assertEquals("/?action=vhostStatus&name=a%20b&flag", message.getPath());
		Assert.assertEquals("HTTP/1.1", message.getProtocolStr());
		Assert.assertEquals("vhostStatus", message.getQueryParam("action"));
		Assert.assertEquals("a b", message.getQueryParam("name"));
		Assert.assertEquals("", message.getQueryParam("flag"));
		Assert.assertEquals("text/plain", message.getHeader("content-type"));
		Assert.assertEquals("abc", new String(message.getBody(), "ISO-8859-1"));
		Assert.assertEquals(3, message.getContentLength());

		// messageReceived ties the message to its session and answers through session.write, which
		// FakeSession keeps in its written list.
		new CommandInterface(Server.getInstance()).messageReceived(session, message);
		Assert.assertSame(session, message.getIoSession());
		Assert.assertEquals(1, fake.written.size());
		CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)fake.written.get(0);
		Assert.assertEquals("authorization refused", 404, response.getResponseCode());
		Assert.assertNull(response.getBody());

		// Collects the encoder's buffers. flush returns null because nothing here waits on a
		// write.
		final List<Object> encoded = new ArrayList<Object>();
		new Server.CommandInterfaceCodecFactory().getEncoder().encode(session, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				encoded.add(buf);
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		// Only the first buffer is read, so the whole framed answer must be written as one buffer.
		ByteBuffer out = (ByteBuffer)encoded.get(0);
		byte[] bytes = new byte[out.remaining()];
		out.get(bytes);
		String text = new String(bytes, "ISO-8859-1");
		// The encoded answer must be a 404 status line, a zero Content-Length header, and a blank
		// line ending the headers.
		Assert.assertTrue(text, text.startsWith("HTTP/1.1 404 Not Found\r\n"));
		Assert.assertTrue(text, text.contains("\r\nContent-Length: 0\r\n"));
		Assert.assertTrue(text, text.endsWith("\r\n\r\n"));
		Assert.assertFalse("no session close follows", text.contains("Connection: close"));
	}

	/** Two requests in one read come out as two messages; a bad Content-Length fails the decode and CommandInterface closes the session. */
	@Test
	public void decoderSplitsPipelinedRequestsAndFailsOnBadLength() throws Exception
	{
		FakeSession fake = new FakeSession();
		ProtocolDecoder decoder = new Server.CommandInterfaceCodecFactory().getDecoder();
		List<Object> messages = new ArrayList<Object>();
		// Both requests arrive in one buffer. The decoder must cut the first after its 2 body
		// bytes ("xy") and start the second right there.
		decoder.decode(fake.session(), buffer("POST /a HTTP/1.0\r\nContent-Length: 2\r\n\r\nxyGET /b\r\n\r\n"), output(messages));
		Assert.assertEquals(2, messages.size());
		Assert.assertEquals("xy", new String(((CommandInterfaceRequestMessage)messages.get(0)).getBody(), "ISO-8859-1"));
		CommandInterfaceRequestMessage second = (CommandInterfaceRequestMessage)messages.get(1);
		Assert.assertEquals("/b", second.getPath());
		// The second request line has no protocol token, yet HTTP/1.0 is expected for it. With no
		// Content-Length header its length is 0.
		Assert.assertEquals("HTTP/1.0", second.getProtocolStr());
		Assert.assertNull(second.getQueryParam("a"));
		Assert.assertEquals(0, second.getContentLength());

		// "x" is not a number and "-5" is negative, and each must make decode throw
		// NumberFormatException.
		for (String length : new String[] {"x", "-5"})
		{
			// A fresh FakeSession for each case means closed reflects only that case.
			FakeSession bad = new FakeSession();
			try
			{
				new Server.CommandInterfaceCodecFactory().getDecoder().decode(bad.session(), buffer("GET / HTTP/1.1\r\nContent-Length: " + length + "\r\n\r\n"), output(messages));
				Assert.fail("bad Content-Length accepted: " + length);
			}
			catch (NumberFormatException e)
			{
				// bad.session() returns the same proxy each time, so the close issued by
				// exceptionCaught sets bad.closed.
				new CommandInterface(Server.getInstance()).exceptionCaught(bad.session(), e);
			}
			// A failed decode writes no message, so the count stays at the 2 from the pipelined
			// read.
			Assert.assertEquals(2, messages.size());
			Assert.assertTrue(bad.closed);
		}
	}

	/** The handler picks the first command of a name that can handle the request; the factory's commands all sit under the hidden (empty) name. */
	@Test
	public void handlerPicksCommandsByNameOrderAndCanHandle() throws Exception
	{
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage("GET", "/", "HTTP/1.1");

		CommandInterfaceCommandHandler loaded = new CommandInterfaceCommandHandler();
		CommandInterfaceCommandFactory.loadCommands(loaded);
		// The factory loads seven commands under one name. The first of them that accepts a plain
		// GET / is the server-stop command.
		Assert.assertEquals(1, loaded.getCommandNames().size());
		Assert.assertEquals(7, loaded.getCommands("").size());
		Assert.assertTrue(loaded.getCommand("", request) instanceof CommandInterfaceCommandServerStop);

		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		ICommandInterfaceCommand refusing = command(Boolean.FALSE);
		ICommandInterfaceCommand failing = command(null);
		ICommandInterfaceCommand accepting = command(Boolean.TRUE);
		ICommandInterfaceCommand first = command(Boolean.TRUE);
		// Commands are kept in insertion order. getCommand skips the refusing one and also the one
		// whose canHandle throws, and returns accepting instead of propagating the exception.
		handler.addCommand("status", refusing);
		handler.addCommand("status", failing);
		handler.addCommand("status", accepting);
		Assert.assertSame(accepting, handler.getCommand("status", request));
		// Index 0 inserts in front, so first now wins the lookup over accepting.
		handler.addCommand("status", first, 0);
		Assert.assertSame(first, handler.getCommand("status", request));
		Assert.assertSame(first, handler.getCommands("status").get(0));

		// A class name is instantiated and appended, while an unknown class name adds nothing.
		// That gives 4 + 1 = 5 commands, with the new one at index 4.
		handler.addCommand("status", CommandInterfaceCommandVHostStatus.class.getName());
		handler.addCommand("status", "com.lanteza.wms.commandinterface.NoSuchCommand");
		List<ICommandInterfaceCommand> commands = handler.getCommands("status");
		Assert.assertEquals(5, commands.size());
		Assert.assertTrue(commands.get(4) instanceof CommandInterfaceCommandVHostStatus);
		// An unknown name gives a null command and an empty list, not a null list.
		Assert.assertNull(handler.getCommand("other", request));
		Assert.assertEquals(0, handler.getCommands("other").size());
	}

	/**
	 * TRUE or FALSE is returned as given, and null makes canHandle throw.
	 */
	private static ICommandInterfaceCommand command(final Boolean canHandle)
	{
		return new ICommandInterfaceCommand()
		{
			public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
			{
			}

			public boolean canHandle(CommandInterfaceRequestMessage request)
			{
				if (canHandle == null)
					throw new IllegalStateException("canHandle");
				return canHandle.booleanValue();
			}
		};
	}

	/**
	 * ISO-8859-1 maps each char to one byte, so string lengths equal byte counts in these
	 * requests.
	 */
	private static ByteBuffer buffer(String text) throws Exception
	{
		return ByteBuffer.wrap(text.getBytes("ISO-8859-1"));
	}

	private static ProtocolDecoderOutput output(final List<Object> messages)
	{
		return new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				messages.add(message);
			}

			public void flush()
			{
			}
		};
	}

	/** A Mina session that keeps attributes and records what is written to it and whether it was closed. */
	static class FakeSession implements InvocationHandler
	{
		Map<Object, Object> attributes = new HashMap<Object, Object>();
		List<Object> written = new ArrayList<Object>();
		boolean closed = false;
		/**
		 * Built once, so session() always returns the same proxy and identity-based equals holds
		 * between calls.
		 */
		private IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, this);

		IoSession session()
		{
			return session;
		}

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("getAttribute"))
				return attributes.get(args[0]);
			// A one-argument setAttribute stores TRUE as the value.
			if (name.equals("setAttribute"))
				return attributes.put(args[0], args.length > 1 ? args[1] : Boolean.TRUE);
			if (name.equals("removeAttribute"))
				return attributes.remove(args[0]);
			// Neither write nor close returns here; both fall through to the default return at the
			// end, which is null for their object return types.
			if (name.equals("write"))
				written.add(args[0]);
			if (name.equals("close"))
				closed = true;
			// Identity-based hashCode and equals let the proxy serve as a map key.
			if (name.equals("hashCode"))
				return Integer.valueOf(System.identityHashCode(proxy));
			if (name.equals("equals"))
				return Boolean.valueOf(proxy == args[0]);
			// Methods with primitive return types get false or zero, because returning null from
			// the handler for a primitive type would throw NullPointerException on unboxing.
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return Boolean.FALSE;
			if (type == int.class)
				return Integer.valueOf(0);
			if (type == long.class)
				return Long.valueOf(0);
			return null;
		}
	}
}
