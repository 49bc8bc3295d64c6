package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

// the DVR byte reader against a local server on 127.0.0.1
public class HTTPDvrByteReaderTest
{
	// answers the requests of one connection in turn, each answer sent in parts with a pause between them, and keeps
	// the text of the requests
	static class LocalServer extends Thread
	{
		final ServerSocket serverSocket;
		final String[][] answers;
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

		LocalServer(String[]... answers) throws Exception
		{
			this.serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			this.answers = answers;
			setDaemon(true);
			start();
		}

		int getPort()
		{
			return serverSocket.getLocalPort();
		}

		public void run()
		{
			try (ServerSocket server = serverSocket; Socket socket = server.accept())
			{
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				byte[] buffer = new byte[4096];
				for (String[] parts : answers)
				{
					int len = in.read(buffer);
					if (len < 0)
						return;
					requests.add(new String(buffer, 0, len, "ISO-8859-1"));
					for (String part : parts)
					{
						out.write(part.getBytes("ISO-8859-1"));
						out.flush();
						Thread.sleep(200);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	// the header parser's names and separators are hidden strings, so status and length are not read: the reader is
	// driven at its send step, where the header's end is found from its bytes alone
	static class HeaderReader extends HTTPDvrByteReader
	{
		HeaderReader(int port)
		{
			super("127.0.0.1", port);
		}

		String readHeader() throws Exception
		{
			connect();
			SendResult result = sendRequest("GET /chunk".getBytes(), 0, false);
			return new String(result.buffer, 0, Math.min(result.buffer.length, (int)result.headerLength), "ISO-8859-1");
		}
	}

	@Test
	public void headerOverTwoReadsKeepsAllBytes() throws Exception
	{
		LocalServer server = new LocalServer(new String[] {"HTTP/1.1 200 OK\r\n", "X5\r\n\r\nhello"});

		assertEquals("HTTP/1.1 200 OK\r\nX5\r\n\r\n", new HeaderReader(server.getPort()).readHeader());
	}
}
