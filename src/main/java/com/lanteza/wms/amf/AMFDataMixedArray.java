/*
 * Holds an associative array of named AMF values, type code 8, using the members map and order
 * list inherited from AMFDataObj. The context picks the layout when reading. In AMF0 the code
 * reads a 32-bit count, which it ignores, then name/value pairs until an object-end mark. In AMF3
 * it reads a header count, then named pairs up to an empty key, then that many values stored under
 * keys "0", "1" and so on. Serialization reverses this: for AMF3 it splits the keys into a dense
 * run of numeric keys and the rest, and for AMF0 it writes every key in order.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj {

	public AMFDataMixedArray() {
		this.type = 8;
	}

	public AMFDataMixedArray(byte[] buff) {
		this.type = 8;
		deserialize(ByteBuffer.wrap(buff));
	}

	public AMFDataMixedArray(byte[] buff, int offset, int length) {
		this.type = 8;
		deserialize(ByteBuffer.wrap(buff, offset, length));
	}

	public AMFDataMixedArray(ByteBuffer rb) {
		this.type = 8;
		deserialize(rb);
	}

	public AMFDataMixedArray(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize) {
		this.type = 8;
		deserialize(rb, contextDeserialize);
	}

	public void deserialize(ByteBuffer rb) {
		deserialize(rb, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer rb, AMFDataContextDeserialize contextDeserialize) {
		try {
			if (contextDeserialize.isAMF0()) {
				// Registered before its members are read, so a nested value that refers back to
				// this array resolves to it.
				contextDeserialize.addObject(this);
				int arrayLength = rb.getInt(); // array length (ignored)
				// Each pair needs at least a 2-byte name length plus a marker byte; once fewer
				// than 3 bytes remain, the loop ends without an end mark.
				while (rb.remaining() >= 3) {
					int length = BufferUtils.getUnsignedShort(rb);
					// A zero length is either the end mark or an empty name; isObjEnd decides, and
					// when it is not the end the entry is stored under the empty string.
					if (length == 0) {
						// if there is an object end mark then return
						if (isObjEnd(rb, contextDeserialize))
							return;
					}

					String name = null;
					if (length > 0) {
						byte[] nameBuff = new byte[length];
						rb.get(nameBuff);
						name = new String(nameBuff, FileChunk.getChars(97 + 6, ""));
					} else
						name = new String();

					AMFData item = AMFData.deserializeInnerObject(rb, contextDeserialize);
					if (item != null) {
						// A repeated name replaces the value in members but is added to order a
						// second time.
						members.put(name, item);
						order.add(name);
					} else {
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.valueOf("", 31 * 15));
					}
				}
			} else {
				// The header may already have been read and held as int data in the context;
				// otherwise it is read here as an AMF3 variable-length integer.
				int mixedArraySize = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(rb);
				// The low bit flags an inline value and the remaining bits are the dense count,
				// e.g. 7 gives a count of 3. With the bit clear, the value is logged and still
				// shifted and used as the count.
				if ((mixedArraySize & 0x01) != 0) {
					mixedArraySize = mixedArraySize >> 1;
				} else {
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.getChars(15 * 5, ""));
					mixedArraySize = mixedArraySize >> 1;
				}
				contextDeserialize.addObject(this);
				while (true) {
					String mapKey = AMF3Utils.deserializeString(rb, contextDeserialize);
					// An empty key ends the named part; the dense values follow it.
					if (mapKey.length() == 0) {
						for (int i = 0; i < mixedArraySize; i++) {
							AMFData item = AMFData.deserializeInnerObject(rb, contextDeserialize);

							if (item != null) {
								// Dense values go under keys "0" to "n-1" at order positions 0 to
								// n-1, ahead of the named keys. Removing each key first keeps it
								// from appearing twice in order.
								mapKey = new String(i + ""); //$NON-NLS-1$
								members.put(mapKey, item);
								order.remove(mapKey);
								order.add(i, mapKey);
							}
						}
						break;
					}
					AMFData item = AMFData.deserializeInnerObject(rb, contextDeserialize);
					if (item != null) {
						members.put(mapKey, item);
						// Removing and re-appending moves a repeated key to the end of order
						// rather than listing it twice.
						order.remove(mapKey);
						order.add(mapKey);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.valueOf("", 61 * 61)+rb.capacity()+""+rb.position()+Base64.valueOf("", 819 / 135)+e.toString());
			e.printStackTrace();
		}
	}

	public void serialize(DataOutputStream out) {
		serialize(out, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int targetEncoding) {
		serialize(out, AMFData.createContextSerialize(targetEncoding));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize) {
		try {
			if (!contextSerialize.isAMF0()) {
				out.write(0x09);
				// A negative result means this array has no reference in the context yet, so its
				// full body is written; otherwise only a back reference is written.
				int ref = contextSerialize.getObjectReference(this);
				if (ref < 0) {
					List keys = new ArrayList(order);
					int numContigKeys = 0;
					// count the keys "0", "1", ... that form the dense part of the array
					int size = keys.size();
					// Stops at the first missing index. For example, keys 0, 1, 3 and x give a
					// dense count of 2, which leaves 3 and x to be written by name.
					for (int i = 0; i < size; i++) {
						String key = i + ""; //$NON-NLS-1$
						if (!keys.contains(key)) {
							break;
						}
						keys.remove(key);
						numContigKeys++;
					}

					// The header is the dense count shifted left with the low bit set to mark an
					// inline value, e.g. a count of 2 becomes 5.
					AMF3Utils.serializeInt(out, ((numContigKeys << 1) | 0x01));
					Iterator ikeys = keys.iterator();
					while (ikeys.hasNext()) {
						String key = (String) ikeys.next();
						contextSerialize.writeString(out, key);
						AMFData item = members.get(key);
						item.serialize(out, contextSerialize);
					}
					// The empty key ends the named part, matching the reader's loop that stops at
					// an empty key.
					AMF3Utils.serializeZeroLengthString(out);

					for (int i = 0; i < numContigKeys; i++) {
						String key = i + ""; //$NON-NLS-1$
						AMFData item = members.get(key);
						item.serialize(out, contextSerialize);
					}
				} else {
					// A reference header is the reference index shifted left with the low bit
					// clear.
					AMF3Utils.serializeInt(out, ref << 1);
				}
			} else {
				out.write(0x08);

				int arraySize = 0;
				boolean isIntegerIndex = false;

				// The AMF0 count is one more than the largest numeric key, e.g. keys 0, 4 and x
				// give 5. With no numeric key it stays 0.
				Iterator it = order.iterator();
				while (it.hasNext()) {
					String name = (String) it.next();
					try {
						int index = Integer.parseInt(name);
						if (index > arraySize)
							arraySize = index;
						isIntegerIndex = true;
					} catch(Exception ignore) {}
				}
				if (isIntegerIndex)
					arraySize++;

				out.writeInt(arraySize);

				it = order.iterator();
				while (it.hasNext()) {
					String name = (String) it.next();
					// Every key, numeric or not, is written as a name in order; writeUTF supplies
					// the 2-byte length the reader expects.
					out.writeUTF(name);
					AMFData item = members.get(name);
					item.serialize(out, contextSerialize);
				}
				// A zero-length name followed by 0x09 forms the end mark that the AMF0 reader
				// checks with isObjEnd.
				out.writeShort(0x0000);
				out.write(0x09);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.getChars(280 / 47, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Joins the entries in order with a separator between them. Types 2, 11, 15 and 34 use a
	 * different name/value separator from the others.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.valueOf("", 24 + 17));
		int lc = 0;
		Iterator it = order.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			AMFData item = members.get(name);

			if (lc > 0)
				sb.append(Base64.valueOf("", 23 * 61));
			switch (item.getType()) {
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(name+FileChunk.getChars(37 - 46, "")+item.toString()+"");
					break;
				default:
					sb.append(name+Base64.valueOf("", 49 * 9)+item.toString());
					break;
			}
			lc++;
		}
		sb.append("");
		return sb.toString();
	}
}
