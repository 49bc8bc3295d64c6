/*
 * Holds one scalar AMF value (a number, boolean, string, date or null) as an Object, plus the type
 * code that picks its wire form. The typed accessors convert between kinds, so a string can be
 * read as a number and so on. serialize writes the value with AMF0 or AMF3 markers, chosen by the
 * context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		this.type = 5;
	}

	public AMFDataItem(String value)
	{
		// A null string becomes a null item of type 5, not an empty string.
		if (value == null)
			this.type = 5;
		else
		{
			this.type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(int value)
	{
		// Integers are stored as doubles, and AMF3 output writes them as doubles too, never in the
		// 29-bit integer form.
		this((double) value);
	}

	public AMFDataItem(long value)
	{
		this((double) value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			this.type = 5;
		else
		{
			this.type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	/** Reads one AMF0 value from the bytes, as the other AMFData classes do from a buffer. */
	public AMFDataItem(byte[] buff)
	{
		// Starts as a null item; if the bytes hold an object or array rather than a plain item, it
		// stays null.
		this.type = 5;
		// A fresh context is used, so the bytes must hold a complete AMF0 value with no references
		// to earlier data.
		AMFData item = AMFData.deserializeInnerObject(ByteBuffer.wrap(buff), AMFData.createContextDeserialize());
		if (item instanceof AMFDataItem)
		{
			this.type = item.type;
			this.value = ((AMFDataItem) item).value;
		}
	}

	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		// Falls back through the kinds: a number as it is, true as 1 and false as 0, a date as
		// epoch milliseconds, a trimmed string parsed, anything else 0; "abc" gives 0.
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String) value).trim());
			}
			catch (Exception e)
			{
			}
		}
		return 0;
	}

	public long longValue()
	{
		// A string is first parsed as a whole long to keep full precision; "12.7" fails that and
		// goes through doubleValue to 12.
		if (value instanceof String)
		{
			try
			{
				return Long.parseLong(((String) value).trim());
			}
			catch (Exception e)
			{
			}
		}
		return (long) doubleValue();
	}

	public int intValue()
	{
		// The narrowing keeps the low 32 bits, so 4294967297 gives 1.
		return (int) longValue();
	}

	public float floatValue()
	{
		return (float) doubleValue();
	}

	public short shortValue()
	{
		return (short) longValue();
	}

	public byte byteValue()
	{
		return (byte) longValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		// Only "true", in any case, gives true; "1" or "yes" give false.
		if (value instanceof String)
			return Boolean.parseBoolean(((String) value).trim());
		// Dates and null give false.
		return false;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				switch (type)
				{
					case DATA_TYPE_NUMBER:
						out.write(0x00);
						out.writeDouble(((Number) value).doubleValue());
						break;
					case DATA_TYPE_BOOLEAN:
						out.write(0x01);
						out.write(((Boolean) value).booleanValue() ? 1 : 0);
						break;
					case DATA_TYPE_STRING:
					{
						byte[] buff = ((String) value).getBytes(StandardCharsets.UTF_8);
						// The length counts UTF-8 bytes; above 65535 it cannot fit marker 0x02's
						// 16-bit length, so long-string marker 0x0C with a 32-bit length is used.
						if (buff.length > 0xFFFF)
						{
							out.write(0x0C);
							out.writeInt(buff.length);
						}
						else
						{
							out.write(0x02);
							out.writeShort(buff.length);
						}
						out.write(buff);
						break;
					}
					case DATA_TYPE_DATE:
						out.write(0x0B);
						// Milliseconds as a double, then a zero 16-bit time zone field, the two
						// fields the reader takes for marker 0x0B.
						out.writeDouble(((Date) value).getTime());
						out.writeShort(0);
						break;
					case 15:
					{
						byte[] buff = ((String) value).getBytes(StandardCharsets.UTF_8);
						out.write(0x0F);
						out.writeInt(buff.length);
						out.write(buff);
						break;
					}
					case 6:
						out.write(0x06);
						break;
					// Type 5 and any other code fall through to marker 0x05.
					default:
						out.write(0x05);
						break;
				}
			}
			else
			{
				switch (type)
				{
					case DATA_TYPE_NUMBER:
						out.write(0x05);
						out.writeDouble(((Number) value).doubleValue());
						break;
					case DATA_TYPE_BOOLEAN:
						// The marker alone carries the value: 0x03 for true, 0x02 for false.
						out.write(((Boolean) value).booleanValue() ? 0x03 : 0x02);
						break;
					case DATA_TYPE_STRING:
						out.write(0x06);
						// Goes through the shared string table, so a repeated string is sent as a
						// reference.
						contextSerialize.writeString(out, (String) value);
						break;
					case DATA_TYPE_DATE:
					{
						out.write(0x08);
						// Dates are referenced as objects, by instance; header 0x01 means inline,
						// and the double follows.
						int ref = contextSerialize.getObjectReference(this);
						if (ref >= 0)
							AMF3Utils.serializeInt(out, ref << 1);
						else
						{
							AMF3Utils.serializeInt(out, 0x01);
							out.writeDouble(((Date) value).getTime());
						}
						break;
					}
					case 15:
					{
						out.write(0x0B);
						int ref = contextSerialize.getObjectReference(this);
						if (ref >= 0)
							AMF3Utils.serializeInt(out, ref << 1);
						else
						{
							byte[] buff = ((String) value).getBytes(StandardCharsets.UTF_8);
							AMF3Utils.serializeInt(out, (buff.length << 1) | 0x01);
							out.write(buff);
						}
						break;
					}
					case 6:
						// Type 6 is written as 0x00 and type 5 or any other code as 0x01, the
						// markers the reader turns back into these types.
						out.write(0x00);
						break;
					default:
						out.write(0x01);
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown; bytes written before the failure stay in the stream.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		if (value == null)
			return type == 6 ? "undefined" : "null";
		if (type == DATA_TYPE_NUMBER)
		{
			double d = ((Number) value).doubleValue();
			// Whole numbers under 1e15 in size print without a fraction, so 3.0 gives "3" and 2.5
			// stays "2.5"; NaN fails the rint test and prints NaN.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
		}
		return value.toString();
	}
}
