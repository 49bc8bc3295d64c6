/*
 * Assembles one incoming message body from chunks. Setters record the header values, addData
 * appends bytes, and isPartial compares the received count with the declared size. getData returns
 * the body as bytes and getMessage returns it as decoded AMF, cached until the next addData clears
 * it.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.vhost.IVHost;

public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	// appends a chunk of the message body
	public void addData(byte[] buffer, int offset, int len)
	{
		if (data == null)
			data = new byte[Math.max(size, len)];
		if (dataLen + len > data.length)
		{
			byte[] newData = new byte[dataLen + len];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		message = null;
	}

	// the message is partial until all its bytes have arrived
	public boolean isPartial()
	{
		// For example, size 300 with 256 bytes received is partial, while size 0 is never partial.
		return dataLen < size;
	}

	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		// When the array is exactly full, the internal array itself is returned; otherwise a
		// trimmed copy is returned.
		if (dataLen == data.length)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	// the body as AMF values; AMF3 messages (0x11, 0x0F) start with a format byte
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			int offset = (type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA3) ? 1 : 0;
			// A body with nothing beyond the offset yields an empty list.
			if (data == null || dataLen <= offset)
				message = new AMFDataList();
			else
				message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}
}
