/*
 * Wraps a raw byte array as an AMF3 byte array value. The constructor reads it from a buffer, and
 * serialize writes it, sending a reference when the same instance repeats.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class AMFDataByteArray extends AMFData
{
	private byte[] value = null;

	public AMFDataByteArray(byte[] value)
	{
		this.type = 34;
		this.value = value;
	}

	public AMFDataByteArray(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize)
	{
		this.type = 34;
		// AMFData.deserializeInnerObject has already handled references, so header>>1 is the byte
		// count; a header of 9 gives 4 bytes.
		int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(rb);
		value = new byte[header >> 1];
		rb.get(value);
		// Registered after its bytes, since it holds no nested values.
		contextDeserialize.addObject(this);
	}

	public Object getValue()
	{
		return value;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			// AMF0 has no byte array: switch to AMF3 for this value
			if (contextSerialize.isAMF0())
				out.write(0x11);
			out.write(0x0C);
			int ref = contextSerialize.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				// A null array is written as zero bytes, with header 1.
				byte[] buff = value == null ? new byte[0] : value;
				AMF3Utils.serializeInt(out, (buff.length << 1) | 0x01);
				out.write(buff);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		// Empty text for null; otherwise the result of BufferUtils.encodeHexString on the bytes.
		return value == null ? "" : BufferUtils.encodeHexString(value);
	}
}
