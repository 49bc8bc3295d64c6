/*
 * Checks that a fragment list joins slices of several arrays into one byte sequence, that its
 * reader crosses fragment boundaries, and when toByteArray hands back the backing array instead of
 * a copy. trim is shown cutting a list to a byte count.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PacketFragmentListTest
{
	@Test
	public void readerWalksTheFragments()
	{
		byte[] a = {9, 1, 2, 3, 9};
		byte[] b = {4, 5};
		byte[] c = {6, 7, 8};
		PacketFragmentList list = new PacketFragmentList();
		// Offset 1 and length 3 take 1, 2, 3 and leave out both 9s.
		list.addPacketFragment(new PacketFragment(a, 1, 3));
		// A zero-length fragment adds nothing: 3 + 0 + 2 + 3 = 8.
		list.addPacketFragment(new PacketFragment(b, 0, 0));
		list.addPacketFragment(new PacketFragment(b));
		list.addPacketFragment(new PacketFragment(c));
		assertEquals(8, list.size());

		PacketFragmentListReader reader = new PacketFragmentListReader(list.getFragments(), list.size());
		assertEquals(1, reader.getByte());
		reader.skip(3);
		byte[] rest = new byte[4];
		// After getByte (1) and skip(3) (2, 3, 4), the four bytes read start at 5 in b and cross
		// into c.
		reader.get(rest);
		assertArrayEquals(new byte[] {5, 6, 7, 8}, rest);
		assertEquals(0, reader.remaining());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, list.toByteArray());
	}

	@Test
	public void copyOnlyWhenAFragmentIsPartOfItsArrayOrForced()
	{
		byte[] whole = {1, 2, 3};
		PacketFragmentList one = new PacketFragmentList();
		one.addPacketFragment(new PacketFragment(whole));
		// A single whole fragment comes back as its own array unless a copy is forced.
		assertSame(whole, one.toByteArray(false));
		assertNotSame(whole, one.toByteArray(true));

		PacketFragmentList part = new PacketFragmentList();
		part.addPacketFragment(new PacketFragment(whole, 1, 2));
		// A slice has to be copied to leave out the bytes outside it.
		assertArrayEquals(new byte[] {2, 3}, part.toByteArray(false));

		PacketFragmentList joined = new PacketFragmentList();
		joined.addPacketFragments(one);
		joined.addPacketFragments(part);
		assertEquals(5, joined.size());
		assertArrayEquals(new byte[] {1, 2, 3, 2, 3}, joined.toByteArray(false));

		List<IPacketFragment> trimmed = new ArrayList<IPacketFragment>(joined.getFragments());
		// Trimming to 4 bytes keeps the 3-byte first fragment and cuts the second to 1 byte.
		PacketFragmentListReader.trim(trimmed, 4);
		assertEquals(2, trimmed.size());
		assertEquals(1, trimmed.get(1).getLen());
	}
}
