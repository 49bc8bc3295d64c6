/*
 * Checks that results queued on a client by ModuleCore calls come out of the client's response
 * functions as RTMP chunks with the expected headers and AMF bodies. Each test builds a fresh
 * client with newClient, lets a module method queue a result, drains the queue with output, and
 * parses the bytes back into whole messages with messages. The chunk parser keeps one header and
 * one partial body per chunk stream id, so type 2 and 3 chunks reuse the last full header seen on
 * that id. Output rounds matter: a function marked doBreak stops a round, and whatever stays
 * queued goes out in the next call to output.
 */
package com.lanteza.wms.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// call results as the modules queue them on the client and RTMPRequestAdapter writes them out
public class ResponseFunctionTest
{
	@Test
	public void callResultIsWrittenAsACommandMessage()
	{
		Client client = newClient();
		ModuleCore.getClientID(client, new RequestFunction(), call("getClientID", 7));

		// The client's own send chunk size is used both to write and to parse, so the parser cuts
		// chunks exactly where the writer did.
		List<Object[]> messages = messages(output(client), client.getSendChunkSize());
		assertEquals(1, messages.size());
		// The result travels on chunk stream 3 as message type 0x14, the AMF0 command message in
		// RTMP.
		assertEquals(3, messages.get(0)[0]);
		assertEquals(0x14, messages.get(0)[1]);
		AMFDataList result = new AMFDataList((byte[]) messages.get(0)[2]);
		// The body holds four values: the name string, the call's transaction id 7 echoed back, a
		// value of type 5, and the client's id.
		assertEquals(4, result.size());
		assertEquals(AMFData.DATA_TYPE_STRING, result.getType(0));
		assertEquals(7.0, result.getDouble(1), 0);
		assertEquals(5, result.getType(2));
		assertEquals(client.getClientId(), result.getDouble(3), 0);
		// Once output has written the result, nothing is left queued.
		assertFalse(client.getRespFunctions().isPending());
	}

	@Test
	public void chunkingEncodingAndRounds()
	{
		// a result longer than the chunk size is cut into chunks
		Client client = newClient();
		// A 1300-character stream type makes the encoded result longer than one 512-byte chunk.
		char[] type = new char[1300];
		Arrays.fill(type, 't');
		client.setStreamType(new String(type));
		ModuleCore.getStreamType(client, new RequestFunction(), call("getStreamType", 2));
		byte[] bytes = output(client);
		List<Object[]> messages = messages(bytes, 512);
		assertEquals(1, messages.size());
		byte[] body = (byte[]) messages.get(0)[2];
		assertEquals(new String(type), new AMFDataList(body).getString(3));
		// The first chunk has a 12-byte header (1 basic plus 11), and each later chunk adds a
		// one-byte type 3 header; for a body of length L that is (L - 1) / 512 extra bytes, for
		// example 2 extra bytes when L is 1310.
		assertEquals(12 + body.length + (body.length - 1) / 512, bytes.length);

		// an AMF3 client gets the command as type 0x11 behind a format byte
		client = newClient();
		client.setObjectEncoding(3);
		ModuleCore.getClientID(client, new RequestFunction(), call("getClientID", 3));
		messages = messages(output(client), 512);
		body = (byte[]) messages.get(0)[2];
		assertEquals(0x11, messages.get(0)[1]);
		// For type 0x11 the body starts with a format byte 0, and the AMF0 values follow it, which
		// is why the list is read from offset 1.
		assertEquals(0, body[0]);
		assertEquals(3.0, new AMFDataList(body, 1, body.length - 1).getDouble(1), 0);

		// raw bytes go out as they are; a function marked doBreak ends the round
		client = newClient();
		ResponseFunction ping = new ResponseFunction(client);
		ping.addBytes(new byte[]{2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0, 0, 0, 9});
		ping.doBreak = true;
		client.getRespFunctions().add(ping);
		ModuleCore.getClientID(client, new RequestFunction(), call("getClientID", 4));
		// Only the raw bytes come out in this round, because the doBreak function ends it before
		// the queued getClientID result.
		assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0, 0, 0, 9}, output(client));
		assertTrue(client.getRespFunctions().isPending());
		// The next round writes the result that was held back as a single message.
		assertEquals(1, messages(output(client), 512).size());
	}

	private static int vhostCount = 0;

	private static Client newClient()
	{
		// The client id generator is initialised from the server properties before each client is
		// made.
		Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
		// A new vhost name is used on each call, so no test shares a vhost with an earlier one.
		IVHost vhost = VHostSingleton.getInstance("responsetest" + (vhostCount++), true);
		return (Client) vhost.getClient(-1, true);
	}

	/**
	 * Builds call parameters shaped like an incoming command: the name, the transaction id, and a
	 * third empty item.
	 */
	private static AMFDataList call(String name, double id)
	{
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem(name));
		params.add(new AMFDataItem(id));
		params.add(new AMFDataItem());
		return params;
	}

	private static byte[] output(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, client.getSendChunkSize());
		return out.toByteArray();
	}

	// reads RTMP chunks back into messages: {chunk stream id, message type, body}
	private static List<Object[]> messages(byte[] b, int chunkSize)
	{
		List<Object[]> messages = new ArrayList<Object[]>();
		Map<Integer, int[]> headers = new HashMap<Integer, int[]>();
		Map<Integer, ByteArrayOutputStream> bodies = new HashMap<Integer, ByteArrayOutputStream>();
		int pos = 0;
		while (pos < b.length)
		{
			// The top two bits of the basic header give the chunk format and the low six bits give
			// the chunk stream id; only the one-byte basic header form is handled.
			int fmt = (b[pos] & 0xff) >> 6;
			int cid = b[pos] & 0x3f;
			pos++;
			int[] header = headers.get(cid);
			if (fmt <= 1)
			{
				// Only format 0 and 1 carry a message length (three bytes at offset 3) and a
				// message type (offset 6), so only these replace the stored header.
				header = new int[]{((b[pos + 3] & 0xff) << 16) | ((b[pos + 4] & 0xff) << 8) | (b[pos + 5] & 0xff), b[pos + 6] & 0xff};
				headers.put(cid, header);
			}
			// Skips the message header, which is 11, 7, 3 or 0 bytes for formats 0 to 3.
			pos += fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
			ByteArrayOutputStream body = bodies.get(cid);
			if (body == null)
				bodies.put(cid, body = new ByteArrayOutputStream());
			// A chunk carries at most chunkSize bytes and never more than the message still lacks.
			int len = Math.min(chunkSize, header[0] - body.size());
			body.write(b, pos, len);
			pos += len;
			if (body.size() == header[0])
			{
				messages.add(new Object[]{cid, header[1], body.toByteArray()});
				// The finished body is removed so that the next message on the same id starts
				// empty.
				bodies.remove(cid);
			}
		}
		return messages;
	}
}
