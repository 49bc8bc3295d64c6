/*
 * Holds an ordered list of AMF values and reads or writes it as an AMF0 strict array (marker 0x0A
 * with a 32-bit count) or as an AMF3 array (marker 0x09) with no associative part. The constructor
 * reads the items through AMFData.deserializeInnerObject, and serialize writes each item with the
 * same context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = 10;
	}

	public AMFDataArray(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize)
	{
		this.type = 10;
		deserialize(rb, contextDeserialize);
	}

	public void deserialize(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			int count;
			if (contextDeserialize.isAMF0())
				count = rb.getInt();
			else
			{
				// The AMF3 header is either parked by AMFData.deserializeInnerObject or read here;
				// count is header>>1, so a header of 7 means 3 items.
				int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(rb);
				count = header >> 1;
				AMF3Utils.deserializeString(rb, contextDeserialize); // empty key: no associative part
			}
			// Registered before its items are read, so a reference from inside an item back to
			// this array resolves to the right index.
			contextDeserialize.addObject(this);
			for (int i = 0; i < count; i++)
			{
				AMFData item = AMFData.deserializeInnerObject(rb, contextDeserialize);
				// A null from an unknown marker is kept as a null item, so the list still gets
				// count entries.
				items.add(item != null ? item : new AMFDataItem());
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, and the array keeps the items read before the
			// failure.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(0x0A);
				out.writeInt(items.size());
				for (AMFData item : items)
					item.serialize(out, contextSerialize);
			}
			else
			{
				out.write(0x09);
				// On first sight the array is registered and -1 comes back; a later write of the
				// same instance sends only ref<<1, with the low bit clear.
				int ref = contextSerialize.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					// Inline header: the count shifted left with the low bit set, so 3 items give
					// 7.
					AMF3Utils.serializeInt(out, (items.size() << 1) | 0x01);
					AMF3Utils.serializeZeroLengthString(out);
					for (AMFData item : items)
						item.serialize(out, contextSerialize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public Object getValue()
	{
		// The live list, not a copy.
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public void add(AMFData item)
	{
		items.add(item != null ? item : new AMFDataItem());
	}

	public String toString()
	{
		return items.toString();
	}
}
