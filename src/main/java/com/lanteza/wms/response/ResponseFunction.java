package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

// one outgoing message: raw bytes as they are, or a command, data or shared object message chunked on its chunk stream
public class ResponseFunction
{
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;

	private ByteArrayOutputStream rawBytes = null;
	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	private int type = 0x14;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;

	/**
	 * With a null client there is no amfObj, so write sends only raw bytes.
	 */
	public ResponseFunction(IClient client)
	{
		this.client = client;
		if (client != null)
			this.amfObj = client.getResponseAMFObj(3);
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		if (netConnection != null)
			this.amfObj = netConnection.getResponseAMFObj(3);
	}

	/**
	 * A stream without a client falls back to its net connection for the object encoding.
	 */
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		if (this.client == null)
			this.netConnection = stream.getNetConnection();
		this.amfObj = amfObj;
	}

	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	// command message: name, transaction id, command object (null until set)
	public void createDefaultMessage(String name, double id)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		// Null placeholder for the third slot; setBody(2, ...) replaces it.
		body.add(new AMFDataItem());
		type = 0x14;
	}

	public void createDefaultMessage(String name, int id)
	{
		createDefaultMessage(name, (double)id);
	}

	// data message to a stream: handler name, then the values
	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		type = IVHost.CONTENTTYPE_DATA;
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	public void createSOMessage(byte[] data, int encoding)
	{
		bodyBytes = data;
		type = encoding > 0 ? 0x10 : 0x13;
	}

	public void createBroadcastMessage(ByteBuffer buffer)
	{
		// Copied through a duplicate so the caller's buffer position is left untouched.
		ByteBuffer dup = buffer.duplicate();
		bodyBytes = new byte[dup.remaining()];
		dup.get(bodyBytes);
		type = IVHost.CONTENTTYPE_DATA;
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Pads with null items so any index can be set. For example, setBody(3, x) on an empty
		// body gives three nulls and then x.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public void setRetAMFNumber(int id)
	{
		// The transaction id always sits in slot 1.
		setBody(1, new AMFDataItem((double)id));
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	private final int getObjectEncoding()
	{
		// forceAMF0 wins over the peer's encoding.
		if (forceAMF0)
			return 0;
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Raw bytes go out first, then the message. On an exception it logs and returns the bytes
	 * written so far.
	 */
	public int write(OutputStream out, boolean isAbsolute, int chunkSize)
	{
		int written = 0;
		try
		{
			if (rawBytes != null)
			{
				byte[] bytes = rawBytes.toByteArray();
				out.write(bytes);
				written += bytes.length;
			}

			byte[] data = bodyBytes;
			int msgType = type;
			// A body takes precedence over bodyBytes.
			if (body != null)
			{
				int encoding = getObjectEncoding();
				if (encoding > 0 && msgType == IVHost.CONTENTTYPE_FUNCTION)
					msgType = 0x11;
				byte[] prefix = null;
				AMFDataContextSerialize context = AMFData.createContextSerialize(0);
				// These types get a leading zero byte and are serialized with the peer's encoding,
				// or 3 when that is 0.
				if (msgType == IVHost.CONTENTTYPE_FUNCTION3 || msgType == IVHost.CONTENTTYPE_DATA3)
				{
					prefix = new byte[]{0};
					context.setTargetEncoding(encoding > 0 ? encoding : 3);
				}
				data = body.serialize(context, prefix);
			}

			// Without an amfObj, only raw bytes are sent.
			if (data != null && amfObj != null)
			{
				int[] packetHeader = new int[]{msgType, data.length, (int)timecode};
				written += StreamUtils.directOutput(data, packetHeader, isAbsolute, src, out, amfObj, null, chunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(e.toString());
		}
		return written;
	}
}
