/*
 * Round-trips AMF values through AMFDataList: serialize writes the added values, and the
 * byte-array constructor parses them back. Tests pin exact bytes at chosen offsets, check that an
 * object written twice comes back as one instance through a reference, and cover the AMF3 switch,
 * AMF3 integer sizes, sealed traits and long strings. The last test shows that input cut short
 * keeps the values parsed before the cut.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	@Test
	public void amf0CommandRoundTrip()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("fpad", false);
		obj.put("capabilities", 15);
		AMFDataArray arr = new AMFDataArray();
		arr.add(new AMFDataItem("a"));
		arr.add(new AMFDataItem(2.5));
		obj.put("list", arr);
		Date date = new Date(1234567890123L);

		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(obj);
		list.add(new AMFDataItem());
		list.add(date);
		list.add(true);
		byte[] bytes = list.serialize();

		// The first 20 bytes are pinned exactly, so any change to how the leading values are
		// written fails before the round trip is read.
		assertArrayEquals(new byte[] {0x02, 0x00, 0x07, 'c', 'o', 'n', 'n', 'e', 'c', 't', 0x00, 0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0, 0x03}, Arrays.copyOf(bytes, 20));

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(6, back.size());
		assertEquals("connect", back.getString(0));
		// 1.0 goes out as a number and reads back as int 1.
		assertEquals(1, back.getInt(1));
		AMFDataObj o = back.getObject(2);
		// Keys come back in insertion order.
		assertEquals(Arrays.asList("app", "fpad", "capabilities", "list"), o.getKeys());
		assertEquals("live", o.getString("app"));
		// false stays a boolean and is not turned into a number.
		assertEquals(AMFData.DATA_TYPE_BOOLEAN, o.get("fpad").getType());
		assertEquals(15, o.getInt("capabilities"));
		AMFDataArray a = (AMFDataArray) o.get("list");
		assertEquals("a", a.get(0).toString());
		assertEquals(2.5, ((AMFDataItem) a.get(1)).doubleValue(), 0);
		assertEquals(5, back.getType(3));
		// Equality covers the milliseconds, 123 here.
		assertEquals(date, back.getDate(4));
		assertTrue(back.getBoolean(5));
	}

	@Test
	public void amf0MixedArrayStopsAtTheHiddenKeyCharset()
	{
		AMFDataMixedArray meta = new AMFDataMixedArray();
		meta.put("duration", new AMFDataItem(10.0));
		AMFDataList list = new AMFDataList();
		list.add("onMetaData");
		list.add(meta);
		byte[] bytes = list.serialize();
		// Index 13 is where the second value starts: the "onMetaData" string takes 1 type byte, 2
		// length bytes and 10 characters.
		assertArrayEquals(new byte[] {0x08, 0, 0, 0, 0, 0x00, 0x08, 'd', 'u', 'r'}, Arrays.copyOfRange(bytes, 13, 23));

		// the key's charset name is a hidden string: the array comes back without members
		AMFDataList back = new AMFDataList(bytes);
		assertEquals("onMetaData", back.getString(0));
		// The test expects an empty array here, while the string before it still parses.
		assertEquals(0, ((AMFDataMixedArray) back.get(1)).size());
	}

	/** As MediaStream.sendInternal writes an AMF3 data message: a 0 byte, then AMF0 with a switch to AMF3 for objects. */
	@Test
	public void amf3SwitchRoundTripWithReferences()
	{
		Date date = new Date(1500000000000L);
		AMFDataObj info = new AMFDataObj();
		info.put("code", "NetStream.Play.Start");
		info.put("description", "NetStream.Play.Start");
		info.put("when", new AMFDataItem(date));
		info.put("count", 7);
		AMFDataArray pair = new AMFDataArray();
		pair.add(info);
		pair.add(info);
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", new AMFDataItem("first"));
		mixed.put("1", new AMFDataItem("second"));
		mixed.put("name", new AMFDataItem("x"));

		AMFDataList list = new AMFDataList();
		list.add("onStatus");
		list.add(pair);
		list.add(mixed);
		list.add(new AMFDataByteArray(new byte[] {1, 2, 3}));
		list.add(false);
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		// The extra array is written ahead of the values, so bytes[0] is that 0.
		byte[] bytes = list.serialize(context, new byte[] {0});
		assertEquals(0x00, bytes[0]);
		assertEquals(0x02, bytes[1]);
		// Index 12 = 1 prefix byte + 11 for "onStatus" (1 + 2 + 8), the first byte of the pair
		// array, where the switch byte and then the AMF3 array type are expected.
		assertEquals(0x11, bytes[12]);
		assertEquals(0x09, bytes[13]);

		// Parsing from offset 1 skips the prefix byte.
		AMFDataList back = new AMFDataList(bytes, 1, bytes.length - 1);
		assertEquals(5, back.size());
		assertEquals("onStatus", back.getString(0));
		AMFDataArray p = (AMFDataArray) back.get(1);
		// info was added twice; the second copy is read as a reference to the first, so both are
		// one instance.
		assertSame(p.get(0), p.get(1));
		AMFDataObj i = (AMFDataObj) p.get(0);
		assertEquals("NetStream.Play.Start", i.getString("code"));
		assertEquals("NetStream.Play.Start", i.getString("description"));
		assertEquals(date, ((AMFDataItem) i.get("when")).getValue());
		assertEquals(7, i.getInt("count"));
		AMFDataMixedArray m = (AMFDataMixedArray) back.get(2);
		// Numeric-looking keys stay string keys.
		assertEquals("first", m.getString("0"));
		assertEquals("second", m.getString("1"));
		assertEquals("x", m.getString("name"));
		// The byte array comes back as a plain byte[].
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get(3).getValue());
		assertEquals(AMFData.DATA_TYPE_BOOLEAN, back.getType(4));
	}

	@Test
	public void amf3IntegersAtTheirByteBoundaries() throws Exception
	{
		// AMF3 integers take 7 bits per byte for up to 3 bytes: 127, 16383 and 2097151 are the
		// largest in 1, 2 and 3 bytes, the next value needs one more byte, and 0x0FFFFFFF is the
		// largest positive 29-bit value.
		int[] values = {0, 127, 128, 16383, 16384, 2097151, 2097152, 0x0FFFFFFF};
		for (int value : values)
		{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			AMF3Utils.serializeInt(new DataOutputStream(bao), value);
			assertEquals(value, AMF3Utils.deserializeInt(ByteBuffer.wrap(bao.toByteArray())));
		}
		// the AMF3 integer type is 29 bits signed
		assertEquals(-1, new AMFDataList(new byte[] {0x11, 0x04, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}).getInt(0));
		// After the switch and integer type bytes, four bytes carry 7 + 7 + 7 + 8 = 29 bits;
		// 0xBF's low seven bits 0111111 leave bit 28 clear, giving 0x0FFFFFFF, while all-0xFF sets
		// it and reads as -1.
		assertEquals(0x0FFFFFFF, new AMFDataList(new byte[] {0x11, 0x04, (byte) 0xBF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}).getInt(0));
		// 0x81 has its continue bit set with low bits 1, so (1 << 7) | 0 = 128.
		assertEquals(128, new AMFDataList(new byte[] {0x11, 0x04, (byte) 0x81, 0x00}).getInt(0));
	}

	/** Two typed objects with a sealed member, the second by traits reference, as a client sends them. */
	@Test
	public void amf3SealedTraitsAndTraitsReference()
	{
		byte[] bytes = {0x11, 0x09, 0x05, 0x01,
			0x0A, 0x13, 0x03, 'A', 0x03, 'x', 0x04, 0x05,
			0x0A, 0x01, 0x04, 0x06};
		AMFDataArray arr = (AMFDataArray) new AMFDataList(bytes).get(0);
		assertEquals(2, arr.size());
		// The second object carries no member name of its own and reads x = 6 through the first
		// object's traits.
		assertEquals(5, ((AMFDataObj) arr.get(0)).getInt("x"));
		assertEquals(6, ((AMFDataObj) arr.get(1)).getInt("x"));
	}

	@Test
	public void amf0LongStringReferenceAndNestedAmf3Value()
	{
		char[] chars = new char[70000];
		Arrays.fill(chars, 'z');
		String longStr = new String(chars);
		AMFDataList list = new AMFDataList();
		list.add(longStr);
		byte[] bytes = list.serialize();
		// 70000 characters exceed 65535, the most a two-byte length holds, so the long-string type
		// is written.
		assertEquals(0x0C, bytes[0]);
		assertEquals(longStr, new AMFDataList(bytes).getString(0));

		// an object, then a reference to it
		byte[] refBytes = {0x03, 0x00, 0x01, 'a', 0x00, 0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0, 0x00, 0x00, 0x09, 0x07, 0x00, 0x00};
		AMFDataList refs = new AMFDataList(refBytes);
		assertEquals(2, refs.size());
		// The second value refers back to the first object, so both entries are the same instance.
		assertSame(refs.get(0), refs.get(1));

		// a byte array inside an AMF0 object switches to AMF3 for that one value only
		AMFDataObj obj = new AMFDataObj();
		obj.put("bytes", new AMFDataByteArray(new byte[] {9, 8}));
		obj.put("after", "x");
		AMFDataList nested = new AMFDataList();
		nested.add(obj);
		nested.add("next");
		// After the one AMF3 value the parser is back in AMF0, so "after" and the next list item
		// still read.
		AMFDataList back = new AMFDataList(nested.serialize());
		assertEquals(2, back.size());
		AMFDataObj o = back.getObject(0);
		assertArrayEquals(new byte[] {9, 8}, (byte[]) o.get("bytes").getValue());
		assertEquals("x", o.getString("after"));
		assertEquals("next", back.getString(1));
	}

	@Test
	public void truncatedInputKeepsTheCompleteValues()
	{
		AMFDataList list = new AMFDataList();
		list.add("ok");
		list.add("cut short");
		byte[] bytes = list.serialize();
		// Dropping the last 3 bytes cuts into the second string; only the complete first value is
		// kept.
		AMFDataList back = new AMFDataList(Arrays.copyOf(bytes, bytes.length - 3));
		assertEquals(1, back.size());
		assertNotNull(back.get(0));
		assertEquals("ok", back.getString(0));
	}
}
