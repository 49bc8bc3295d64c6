package com.lanteza.wms.parsers.atom;

import static com.lanteza.util.BytesTestSupport.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytesTest
{
	static byte[] box(String type, byte[]... payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The size covers the 8-byte header plus every payload. A type shorter than 4 bytes makes
		// write throw, and a longer one is cut to 4.
		int len = 8;
		for (byte[] p : payload)
			len += p.length;
		out.write(BufferUtils.intToByteArray(len, 4), 0, 4);
		out.write(type.getBytes(), 0, 4);
		for (byte[] p : payload)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	static final byte[] GUID_A = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	static final byte[] GUID_B = { 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };

	@Test
	public void chunkRewriteRoundTrip()
	{
		// a chunk as the DVR adapters rewrite it: parse, drop one atom by its GUID, change a payload, add an atom, write back
		byte[] atomA = box("gidx", GUID_A, new byte[] { 1, 0, 0, 0, 9 });
		byte[] atomB = box("gidx", GUID_B, new byte[] { 2 });
		byte[] media = box("data", new byte[] { 0x55, 0x66, 0x77 });
		byte[] chunk = concat(box("abcd", new byte[] { 0, 0, 0, 7 }), atomA, atomB, media);

		// The four top-level atoms write back byte for byte before any change.
		IAtom root = new AtomBytesToTree().bytesToAtoms(chunk);
		assertEquals(4, root.getAtoms().size());
		assertArrayEquals(chunk, new AtomTreeToBytes().toBytes(root));

		// Atoms of the same type are told apart by the GUID at the start of their payload. A GUID
		// that matches none gives null.
		IAtom b = root.getAtom("gidx", GUID_B);
		assertNotNull(b);
		assertNull(root.getAtom("gidx", new byte[] { 9, 9 }));
		root.removeAtom("gidx", GUID_A);
		root.getAtom("data").setData(new byte[] { 1, 2, 3, 4, 5, 6 });
		// The added atom goes after the existing ones, as expected shows.
		root.addAtom(new AtomBytesToTree().bytesToAtom(box("efgh", new byte[] { 42 })));

		byte[] expected = concat(box("abcd", new byte[] { 0, 0, 0, 7 }), atomB, box("data", new byte[] { 1, 2, 3, 4, 5, 6 }), box("efgh", new byte[] { 42 }));
		// The root length follows the removal, the new payload and the added atom.
		assertEquals(expected.length, root.getAtomLength());
		assertArrayEquals(expected, new AtomTreeToBytes().toBytes(root));
	}

	@Test
	public void nestedAtomsAndEmptyPayloads()
	{
		// sizes of parents follow their children; an atom without payload is a bare header
		Atom outer = new Atom("outr");
		// A parent's own data is written before its children, so outr is 8 + 1 + 8 + 8 = 25 bytes.
		outer.setData(new byte[] { 9 });
		Atom inner = new Atom("innr");
		inner.addAtom(new Atom("leaf"));
		outer.addAtom(inner);
		byte[] bytes = new AtomTreeToBytes().toBytes(outer);
		assertArrayEquals(box("outr", new byte[] { 9 }, box("innr", box("leaf"))), bytes);
		assertEquals(bytes.length, outer.getAtomLength());

		// written atoms read back as leaves (the types are no containers) and write out the same bytes
		IAtom read = new AtomBytesToTree().bytesToAtom(bytes);
		assertEquals("outr", read.getId());
		// Read back as a leaf, outr's payload holds its children's bytes unchanged, so writing it
		// gives the same bytes.
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(read));

		// a root holder with no atoms writes nothing
		assertEquals(0, new AtomTreeToBytes().toBytes(new AtomBytesToTree().bytesToAtoms(new byte[0])).length);
	}

	@Test
	public void fragmentAtomDetails()
	{
		// tfhd: track 3 with base data offset, default duration and default flags
		byte[] tfhd = concat(new byte[] { 0, 0, 0, 0x29 }, BufferUtils.intToByteArray(3, 4), BufferUtils.longToByteArray(0x100000000L, 8), BufferUtils.intToByteArray(1001, 4), BufferUtils.intToByteArray(0x01010000, 4));
		// Flags 0x29 set base data offset (0x01), default duration (0x08) and default flags
		// (0x20), and fields that are not flagged read as -1. The detail parsers read the payload
		// without checking the atom type.
		TfhdData tfhdData = AtomDetailParser.parseTfhdAtom(new AtomBytesToTree().bytesToAtom(box("hdr1", tfhd)));
		assertEquals(3, tfhdData.trackId);
		assertEquals(0x100000000L, tfhdData.baseDataOffset);
		assertEquals(-1, tfhdData.sampleDescriptionIndex);
		assertEquals(1001, tfhdData.defaultSampleDuration);
		assertEquals(-1, tfhdData.defaultSampleSize);
		assertEquals(0x01010000, tfhdData.defaultSampleFlags);

		// trun: data offset, first sample flags, then size and composition offset for each of two samples
		byte[] trun = concat(new byte[] { 0, 0, 0x0a, 0x05 }, BufferUtils.intToByteArray(2, 4), BufferUtils.intToByteArray(120, 4), BufferUtils.intToByteArray(0x02000000, 4),
				BufferUtils.intToByteArray(500, 4), BufferUtils.intToByteArray(2002, 4), BufferUtils.intToByteArray(300, 4), BufferUtils.intToByteArray(0, 4));
		// Flags 0xa05 set data offset 0x001, first sample flags 0x004, sample size 0x200 and
		// composition offset 0x800. With no duration flag, each duration is -1. The first byte is
		// the version and is not part of flags.
		TrunData trunData = AtomDetailParser.parseTrunAtom(new AtomBytesToTree().bytesToAtom(box("run1", trun)));
		assertEquals(0x0a05, trunData.flags);
		assertEquals(120, trunData.dataOffset);
		assertEquals(0x02000000, trunData.firstSampleFlags);
		assertEquals(2, trunData.records.size());
		assertEquals(500, trunData.records.get(0).size);
		assertEquals(2002, trunData.records.get(0).ctts);
		assertEquals(-1, trunData.records.get(0).duration);
		assertEquals(300, trunData.records.get(1).size);

		// DVR header atom: guid, version and flags, times, duration, bitrate, no encryption info
		byte[] dvr = concat(GUID_A, new byte[] { 3, 0, 0, 0 }, BufferUtils.longToByteArray(1000L, 8), BufferUtils.longToByteArray(1700000000000L, 8), BufferUtils.longToByteArray(5000L, 8),
				BufferUtils.longToByteArray(450000L, 8), BufferUtils.intToByteArray(2000, 4), BufferUtils.intToByteArray(800000, 4), BufferUtils.intToByteArray(0, 4));
		// The layout is a 16-byte GUID, a version byte and 3 flag bytes, four 8-byte times,
		// duration, bitrate, and a trailing 0 int with which encrypts stays null.
		UUIDDvrHeaderData header = AtomDetailParser.parseUUIDDvrHeader(new AtomBytesToTree().bytesToAtom(box("gidx", dvr)));
		assertEquals(3, header.version);
		assertEquals(1000L, header.dvrStart);
		assertEquals(1700000000000L, header.realStart);
		assertEquals(5000L, header.packetStart);
		assertEquals(450000L, header.packetStart90);
		assertEquals(2000, header.duration);
		assertEquals(800000, header.bitrate);
		assertNull(header.encrypts);
	}

	@Test
	public void malformedAtomSizesEndTheParse()
	{
		// a size smaller than the header or past the end stops reading; what was read before stays
		byte[] good = box("good", new byte[] { 1 });
		// A size of 4 is below the 8-byte header, so parsing stops and the good atom is kept.
		IAtom root = new AtomBytesToTree().bytesToAtoms(concat(good, BufferUtils.intToByteArray(4, 4), "bad!".getBytes()));
		assertEquals(1, root.getAtoms().size());
		// A size of 100 runs past the 16 bytes that remain.
		root = new AtomBytesToTree().bytesToAtoms(concat(good, BufferUtils.intToByteArray(100, 4), "bad!".getBytes(), new byte[8]));
		assertEquals(1, root.getAtoms().size());
		assertArrayEquals(good, new AtomTreeToBytes().toBytes(root));
		// Five bytes cannot hold a header, so no atom comes back.
		assertNull(new AtomBytesToTree().bytesToAtom(new byte[] { 0, 0, 0, 8, 'a' }));
	}
}
