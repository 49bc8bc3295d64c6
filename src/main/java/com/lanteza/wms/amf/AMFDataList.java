/*
 * Holds an ordered sequence of AMF values, type code 10, which is read from or written as a run of
 * back-to-back values with no count or terminator. Deserialization reads values until the buffer
 * is empty. Serialization writes each element in list order, optionally after a header block, and
 * puts a switch marker in front of elements that need the requested encoding. Typed getters fetch
 * by index through get, which returns null past the end, and turn a null into a 0, false or null
 * default. In both directions the context's object encoding is reset to 0 after every element, so
 * each value starts out as AMF0.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData {

	/**
	 * Raw list of AMFData elements in wire order; getValue returns this same list, so changes made
	 * through it show up here.
	 */
	private List items = new ArrayList();

	public AMFDataList() {
		this.type = 10;
	}

	public AMFDataList(byte[] buff) {
		this.type = 10;
		deserialize(ByteBuffer.wrap(buff));
	}

	public AMFDataList(byte[] buff, int offset, int length) {
		this.type = 10;
		deserialize(ByteBuffer.wrap(buff, offset, length));
	}

	public AMFDataList(ByteBuffer rb) {
		this.type = 10;
		deserialize(rb);
	}

	public AMFDataList(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize) {
		this.type = 10;
		deserialize(rb, contextDeserialize);
	}

	/**
	 * Returns null rather than throwing when index is at or past the end; a negative index still
	 * reaches List.remove and throws.
	 */
	public AMFData remove(int index) {
		if (index < items.size())
			return (AMFData) items.remove(index);
		return null;
	}

	public int size() {
		return items.size();
	}

	public void add(AMFData item) {
		items.add(item);
	}

	public void add(String value) {
		items.add(new AMFDataItem(value));
	}

	public void add(double value) {
		items.add(new AMFDataItem(value));
	}

	public void add(int value) {
		items.add(new AMFDataItem(value));
	}

	public void add(long value) {
		items.add(new AMFDataItem(value));
	}

	public void add(Date value) {
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value) {
		items.add(new AMFDataItem(value));
	}

	public void add(int index, AMFData item) {
		items.add(index, item);
	}

	public void add(int index, String value) {
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, double value) {
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, int value) {
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, long value) {
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, Date value) {
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value) {
		items.add(index, new AMFDataItem(value));
	}

	public void set(int index, AMFData item) {
		items.set(index, item);
	}

	public void set(int index, String value) {
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value) {
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, int value) {
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, long value) {
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, Date value) {
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value) {
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Returns -1 for an index past the end or a null slot. It also returns -1 for any exception,
	 * such as a negative index, after logging it.
	 */
	public int getType(int index) {
		try {
			if (index >= items.size()) {
				return -1;
			}
			AMFData item = (AMFData) items.get(index);
			if (item == null)
				return -1;
			return item.getType();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(49 - 52, "")+e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * An index past the end returns null without logging; a negative index throws inside List.get,
	 * is logged, and also yields null.
	 */
	public AMFData get(int index) {
		try {
			if (index >= items.size()) {
				return null;
			}
			return (AMFData) items.get(index);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(47 * 35, "")+e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each typed getter casts the element to AMFDataItem and falls back to 0, false or null when
	 * get gives null, so a missing index reads the same as a stored zero.
	 */
	public String getString(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.toString() : null;
	}

	public int getInt(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.longValue() : 0;
	}

	public double getDouble(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.doubleValue() : 0;
	}

	public float getFloat(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.floatValue() : 0;
	}

	public short getShort(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index) {
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.booleanValue() : false;
	}

	/**
	 * Returns the stored value only when the element reports type 11; any other type gives null
	 * rather than a conversion.
	 */
	public Date getDate(int index) {
		AMFDataItem item = (AMFDataItem) get(index);

		if (item != null && item.getType() == 11)
			return (Date) item.getValue();
		return null;
	}

	public AMFDataObj getObject(int index) {
		return (AMFDataObj) get(index);
	}

	/**
	 * Starts a fresh deserialize context, so object references from earlier reads do not carry
	 * over.
	 */
	public void deserialize(ByteBuffer rb) {
		deserialize(rb, AMFData.createContextDeserialize());
	}

    /**
     * Appends to any elements already present; the list is not cleared first.
     */
    public void deserialize(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize) {
        try {
            // Reads values back to back until the limit. A null value is logged and skipped, and
            // an exception stops the loop, keeping the elements read so far.
            while (rb.hasRemaining()) {
                AMFData item = AMFData.deserializeInnerObject(rb, contextDeserialize);
                if (item != null) {
                    items.add(item);
                }
                else {
                    WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.valueOf("", 61 * 21));
                }
                // Each top-level value starts in AMF0, so an encoding switch made inside one
                // element does not spill into the next.
                contextDeserialize.setObjectEncoding(0);
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.valueOf("", -8 - -36)+rb.position()+""+rb.limit()+FileChunk.getChars(63 - 1, "")+e.toString());
            if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled()) {
                // rb.array() dumps the whole backing array, not only the region between position
                // and limit.
                WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.getChars(-36 - 43, "")+DebugUtils.formatBytes(rb.array())+FileChunk.getChars(115 + 91, ""));
                e.printStackTrace();
            }
        }
    }

	public void serialize(DataOutputStream out) {
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream out, int targetEncoding) {
		serialize(out, AMFData.createContextSerialize(targetEncoding), null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize) {
		serialize(out, contextSerialize, null);
	}

	/**
	 * header is written as-is before the first element, with no length prefix.
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize, byte[] header) {
		try {
			if (header != null)
				out.write(header);

			int requestedEncoding = contextSerialize.getTargetEncoding();

			Iterator it = items.iterator();
			while (it.hasNext()) {
				AMFData item = (AMFData) it.next();
				// When the context is below the requested encoding and triggerAMF3Switch accepts
				// the element, a 0x11 marker is written and the context is raised, so that element
				// is written in the requested encoding. For example, target 3 with the context at
				// 0 gives 0x11 followed by the element's bytes in encoding 3.
				if (contextSerialize.getObjectEncoding() < requestedEncoding && triggerAMF3Switch(item)) {
					out.write(0x11);
					contextSerialize.setObjectEncoding(requestedEncoding);
				}
				item.serialize(out, contextSerialize);
				// Resetting to 0 makes the next element go through the switch check again instead
				// of inheriting the raised encoding.
				contextSerialize.setObjectEncoding(0);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(36 + 12, "")+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize() {
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int targetEncoding) {
		return serialize(AMFData.createContextSerialize(targetEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize contextSerialize) {
		return serialize(contextSerialize, null);
	}

	/**
	 * Writes into a memory buffer; if an error is caught, the returned array holds only the bytes
	 * written before it.
	 */
	public byte[] serialize(AMFDataContextSerialize contextSerialize, byte[] header) {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bao);

		serialize(out, contextSerialize, header);
		return bao.toByteArray();
	}

	public Object getValue() {
		return items;
	}

	/**
	 * Prints one line per element: its zero-based position, a separator, then the element's own
	 * toString. Elements of type 3 get a different separator from the rest.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int lc = 0;
		sb.append(FileChunk.getChars(1320 / 219, ""));
		Iterator it = items.iterator();
		while (it.hasNext()) {
			AMFData item = (AMFData) it.next();

			if (item.getType() == 3) {
				sb.append(""+lc+Base64.valueOf("", 88 + 5)+item.toString()+"\n");
			}
			else
				sb.append(""+lc+Base64.valueOf("", -36 - 26)+item.toString()+"\n");
			lc++;
		}
		return sb.toString();
	}

}
