/*
 * Holds named AMF values in insertion order and reads or writes them as an AMF0 object or an AMF3
 * dynamic object. The members map and the order list change together: put adds a name to order
 * only when it is new, and remove takes it from both, so serialize and toString walk names in
 * first-insertion order. Reading calls AMFData.deserializeInnerObject for each value, while the
 * shared context supplies traits and references.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Names in first-insertion order; each appears once while members holds it.
	 */
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		this.type = 3;
	}

	public AMFDataObj(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize)
	{
		this.type = 3;
		deserialize(rb, contextDeserialize);
	}

	protected boolean isObjEnd(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize)
	{
		// Peeks for the 0x09 end marker and consumes it only when it is there.
		if (rb.hasRemaining() && rb.get(rb.position()) == 0x09)
		{
			rb.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			if (contextDeserialize.isAMF0())
			{
				// Registered before members are read, so nested references back to this object
				// resolve.
				contextDeserialize.addObject(this);
				// Each round needs at least a 2-byte name length and a marker byte; with fewer
				// left the read ends without an end marker.
				while (rb.remaining() >= 3)
				{
					int length = BufferUtils.getUnsignedShort(rb);
					// Only an empty name followed by 0x09 ends the object; an empty name before
					// any other byte is read as a member named "".
					if (length == 0 && isObjEnd(rb, contextDeserialize))
						return;
					String name = AMFData.readUTF8(rb, length);
					AMFData item = AMFData.deserializeInnerObject(rb, contextDeserialize);
					// Values with an unknown marker are dropped rather than stored.
					if (item != null)
						put(name, item);
				}
			}
			else
			{
				int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(rb);
				AMFDataContextDeserialize.Traits traits = null;
				// Bit 0x02 clear: the traits were sent earlier, and header>>2 indexes the traits
				// table.
				if ((header & 0x02) == 0)
					traits = contextDeserialize.getTraits(header >> 2);
				else
				{
					traits = new AMFDataContextDeserialize.Traits();
					// Inline traits: 0x04 is externalizable, 0x08 is dynamic, and header>>4 counts
					// the sealed names; the 0x0B that serialize writes gives dynamic with no
					// sealed names.
					traits.externalizable = (header & 0x04) != 0;
					traits.dynamic = (header & 0x08) != 0;
					int count = header >> 4;
					traits.className = AMF3Utils.deserializeString(rb, contextDeserialize);
					for (int i = 0; i < count; i++)
						traits.names.add(AMF3Utils.deserializeString(rb, contextDeserialize));
					// Registered after the class name and sealed names are read, so later objects
					// can refer to these traits by index.
					contextDeserialize.addTraits(traits);
				}
				contextDeserialize.addObject(this);
				if (traits == null || traits.externalizable)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable object not supported: " + (traits == null ? "" : traits.className));
					// Without usable traits the rest cannot be parsed, so the position jumps to
					// the limit and nothing after this object is read.
					rb.position(rb.limit());
					return;
				}
				// Sealed values come in traits-name order, with no names in the stream.
				for (String name : traits.names)
				{
					AMFData item = AMFData.deserializeInnerObject(rb, contextDeserialize);
					if (item != null)
						put(name, item);
				}
				if (traits.dynamic)
				{
					while (true)
					{
						String name = AMF3Utils.deserializeString(rb, contextDeserialize);
						// Dynamic members are name and value pairs, up to an empty name.
						if (name.length() == 0)
							break;
						AMFData item = AMFData.deserializeInnerObject(rb, contextDeserialize);
						if (item != null)
							put(name, item);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(0x03);
				for (String name : order)
				{
					// writeUTF sends a 16-bit length and modified UTF-8; a name over 65535 encoded
					// bytes makes it throw into the catch below.
					out.writeUTF(name);
					members.get(name).serialize(out, contextSerialize);
				}
				// An empty name, then 0x09: the end marker isObjEnd looks for when reading.
				out.writeShort(0x0000);
				out.write(0x09);
			}
			else
			{
				out.write(0x0A);
				// A repeated write of the same instance sends only ref<<1.
				int ref = contextSerialize.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					// inline traits, dynamic, no sealed members, anonymous class
					AMF3Utils.serializeInt(out, 0x0B);
					AMF3Utils.serializeZeroLengthString(out);
					for (String name : order)
					{
						// Names go through the string table, so names repeated across objects
						// become references.
						contextSerialize.writeString(out, name);
						members.get(name).serialize(out, contextSerialize);
					}
					// An empty name ends the dynamic members, which is where the reader's loop
					// stops.
					AMF3Utils.serializeZeroLengthString(out);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	public Object getValue()
	{
		// The live map, not a copy; changes made through it bypass order.
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public List<String> getKeys()
	{
		// A copy, so callers can change it freely.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		String name = getKey(index);
		return name == null ? null : members.get(name);
	}

	public AMFData remove(String name)
	{
		order.remove(name);
		// A name that is missing leaves order unchanged and returns null.
		return members.remove(name);
	}

	public void put(String name, AMFData value)
	{
		if (value == null)
			value = new AMFDataItem();
		// members.put returns null only for a new name, because stored values are never null; a
		// replaced name keeps its first position.
		if (members.put(name, value) == null)
			order.add(name);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public String getString(String name)
	{
		AMFData item = members.get(name);
		// The item's toString: numbers as AMFDataItem prints them, objects as {...}; a missing
		// name gives null.
		return item != null ? item.toString() : null;
	}

	public int getInt(String name)
	{
		AMFData item = members.get(name);
		// Missing names and values that are not items give 0.
		return item instanceof AMFDataItem ? ((AMFDataItem) item).intValue() : 0;
	}

	public double getDouble(String name)
	{
		AMFData item = members.get(name);
		return item instanceof AMFDataItem ? ((AMFDataItem) item).doubleValue() : 0;
	}

	public AMFDataObj getObject(String name)
	{
		AMFData item = members.get(name);
		return item instanceof AMFDataObj ? (AMFDataObj) item : null;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		Iterator<String> it = order.iterator();
		while (it.hasNext())
		{
			String name = it.next();
			// Nested values print through their own toString, for example {a: 1, b: {c: x}}.
			sb.append(name + ": " + members.get(name));
			if (it.hasNext())
				sb.append(", ");
		}
		sb.append("}");
		return sb.toString();
	}
}
