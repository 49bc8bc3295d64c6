/*
 * Base type of the AMF value tree and the entry point for reading one value.
 * deserializeInnerObject reads a marker byte and builds the matching AMFDataItem, AMFDataObj,
 * AMFDataArray, AMFDataMixedArray or AMFDataByteArray, and those constructors call back into it
 * for nested values. A shared AMFDataContextDeserialize carries the current encoding and the
 * reference tables, so one context must serve a whole message, with values read in stream order.
 * Writing goes the other way, through each subclass's serialize with an AMFDataContextSerialize.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_DATE = 11;

	public static final int ENCODING_AMF0 = 0;
	public static final int ENCODING_AMF3 = 3;

	/**
	 * The default 5 is the code an empty AMFDataItem carries; it is written as marker 0x05 in AMF0
	 * and 0x01 in AMF3.
	 */
	protected int type = 5;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize);

	public static AMFDataContextSerialize createContextSerialize(int encoding)
	{
		return new AMFDataContextSerialize(encoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	public static boolean triggerAMF3Switch(AMFData data)
	{
		// True for instances of AMFDataObj, AMFDataArray or AMFDataByteArray and their subclasses,
		// and false for null.
		return data instanceof AMFDataObj || data instanceof AMFDataArray || data instanceof AMFDataByteArray;
	}

	static String readUTF8(ByteBuffer rb, int len)
	{
		// A length of zero or less returns an empty string without touching the buffer; otherwise
		// exactly len bytes are consumed.
		if (len <= 0)
			return "";
		byte[] buff = new byte[len];
		rb.get(buff);
		return new String(buff, StandardCharsets.UTF_8);
	}

	public static AMFData deserializeInnerObject(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize)
	{
		// Each call consumes one whole value, marker included; for an unknown marker only the
		// marker byte is consumed, an error is logged and null is returned.
		int marker = rb.get() & 0xFF;
		if (contextDeserialize.isAMF0())
		{
			switch (marker)
			{
				case 0x00:
					return new AMFDataItem(rb.getDouble());
				case 0x01:
					return new AMFDataItem(rb.get() != 0);
				case 0x02:
					// AMF0 short string: an unsigned 16-bit byte length, then the UTF-8 bytes.
					return new AMFDataItem(readUTF8(rb, BufferUtils.getUnsignedShort(rb)));
				case 0x03:
					return new AMFDataObj(rb, contextDeserialize);
				case 0x05:
					return new AMFDataItem();
				case 0x06:
				{
					// Marker 0x06 gives an item of type 6 with no value, which toString prints as
					// undefined.
					AMFDataItem item = new AMFDataItem();
					item.type = 6;
					return item;
				}
				case 0x07:
					// A 16-bit index into the AMF0 object table, in registration order; an index
					// past its end yields null.
					return contextDeserialize.getObject(BufferUtils.getUnsignedShort(rb));
				case 0x08:
					return new AMFDataMixedArray(rb, contextDeserialize);
				case 0x0A:
					return new AMFDataArray(rb, contextDeserialize);
				case 0x0B:
				{
					double millis = rb.getDouble();
					rb.getShort(); // time zone, unused
					return new AMFDataItem(new Date((long) millis));
				}
				case 0x0C:
					// Long string: a 32-bit byte length, so text over 65535 bytes fits.
					return new AMFDataItem(readUTF8(rb, rb.getInt()));
				case 0x0F:
				{
					// Read like a long string but tagged type 15, so AMFDataItem writes it back
					// with marker 0x0F.
					AMFDataItem item = new AMFDataItem(readUTF8(rb, rb.getInt()));
					item.type = 15;
					return item;
				}
				case 0x10:
					readUTF8(rb, BufferUtils.getUnsignedShort(rb)); // class name of the typed object
					return new AMFDataObj(rb, contextDeserialize);
				case 0x11:
				{
					// the switch holds for this one value: AMF0 goes on after it
					contextDeserialize.setObjectEncoding(ENCODING_AMF3);
					AMFData item = deserializeInnerObject(rb, contextDeserialize);
					contextDeserialize.setObjectEncoding(ENCODING_AMF0);
					return item;
				}
				default:
					WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unsupported AMF0 type: " + marker);
					return null;
			}
		}

		switch (marker)
		{
			// AMF3 markers 0x00 to 0x03 carry their whole value in the marker, with no payload.
			case 0x00:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = 6;
				return item;
			}
			case 0x01:
				return new AMFDataItem();
			case 0x02:
				return new AMFDataItem(false);
			case 0x03:
				return new AMFDataItem(true);
			case 0x04:
			{
				int value = AMF3Utils.deserializeInt(rb);
				// The 29-bit integer is signed: with bit 28 set, 0x1FFFFFFF becomes 0x1FFFFFFF -
				// 0x20000000 = -1.
				if ((value & 0x10000000) != 0)
					value -= 0x20000000;
				return new AMFDataItem(value);
			}
			case 0x05:
				return new AMFDataItem(rb.getDouble());
			case 0x06:
				return new AMFDataItem(AMF3Utils.deserializeString(rb, contextDeserialize));
			case 0x07:
			case 0x0B:
			{
				// Both markers share one layout: header low bit 0 is a reference at header>>1 into
				// the AMF3 object table; otherwise header>>1 is the UTF-8 byte length, and the
				// value is registered as an object, not as a string.
				int header = AMF3Utils.deserializeInt(rb);
				if ((header & 0x01) == 0)
					return contextDeserialize.getObject(header >> 1);
				AMFDataItem item = new AMFDataItem(readUTF8(rb, header >> 1));
				item.type = 15;
				contextDeserialize.addObject(item);
				return item;
			}
			case 0x08:
			{
				int header = AMF3Utils.deserializeInt(rb);
				if ((header & 0x01) == 0)
					return contextDeserialize.getObject(header >> 1);
				// An inline date has no length, so its header only flags inline, and the
				// milliseconds double follows.
				AMFDataItem item = new AMFDataItem(new Date((long) rb.getDouble()));
				contextDeserialize.addObject(item);
				return item;
			}
			case 0x09:
			{
				int header = AMF3Utils.deserializeInt(rb);
				if ((header & 0x01) == 0)
					return contextDeserialize.getObject(header >> 1);
				// The header is already consumed, so it is parked in the context, and the
				// constructor takes it with clearIntData instead of reading it again.
				contextDeserialize.setIntData(header);
				// an empty key right away means the array has no associative part
				if (rb.get(rb.position()) == 0x01)
					return new AMFDataArray(rb, contextDeserialize);
				// The peek does not move the position, so the chosen constructor reads the first
				// key itself; any byte other than 0x01 means a non-empty or referenced key.
				return new AMFDataMixedArray(rb, contextDeserialize);
			}
			case 0x0A:
			{
				int header = AMF3Utils.deserializeInt(rb);
				if ((header & 0x01) == 0)
					return contextDeserialize.getObject(header >> 1);
				// Same hand-off: AMFDataObj reads the traits bits from the parked header.
				contextDeserialize.setIntData(header);
				return new AMFDataObj(rb, contextDeserialize);
			}
			case 0x0C:
			{
				// An inline header gives the byte count at header>>1 and is parked for the
				// AMFDataByteArray constructor.
				int header = AMF3Utils.deserializeInt(rb);
				if ((header & 0x01) == 0)
					return contextDeserialize.getObject(header >> 1);
				contextDeserialize.setIntData(header);
				return new AMFDataByteArray(rb, contextDeserialize);
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unsupported AMF3 type: " + marker);
				return null;
		}
	}
}
