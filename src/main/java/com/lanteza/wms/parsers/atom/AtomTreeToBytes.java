/*
 * Serializes an atom tree into one byte array sized by the root's getAtomLength. Each atom is
 * written depth-first as a 4-byte length, a 4-byte id, its data, then its children. The write
 * position pp is a field that every write advances through the recursion, and it is reset at the
 * start of each toBytes call.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

// writes an atom tree back into bytes; the root holder writes only its children
public class AtomTreeToBytes
{
	private int pp = 0;

	public byte[] toBytes(IAtom atom)
	{
		byte[] output = new byte[atom.getAtomLength()];
		pp = 0;
		if (atom instanceof EmptyAtomHolder)
			writeChildren(atom, output);
		else
			writeAtom(atom, output);
		return output;
	}

	private final void writeChildren(IAtom atom, byte[] output)
	{
		for (IAtom child : atom.getAtoms())
			writeAtom(child, output);
	}

	private final void writeAtom(IAtom atom, byte[] output)
	{
		BufferUtils.intToByteArray(atom.getAtomLength(), output, pp, 4);
		pp += 4;
		byte[] typeBytes = atom.getId().getBytes();
		// The output array starts zeroed, so an id shorter than 4 bytes leaves the rest of its
		// type field zero, and a longer id is cut to 4 bytes.
		System.arraycopy(typeBytes, 0, output, pp, Math.min(typeBytes.length, 4));
		pp += 4;

		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, output, pp, data.length);
			pp += data.length;
		}
		writeChildren(atom, output);
	}
}
