/*
 * Declares a node of an atom tree: an id, a raw data payload with its length, length totals, and
 * child atoms that can be added, looked up or removed by id, with overloads taking an extra byte
 * array.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

// a node of an MP4 atom (box) tree
public interface IAtom
{
	public String getId();
	public byte[] getData();
	public int getDataLen();
	public void setData(byte[] data);
	public int getAtomLength();
	public int getChildrenAtomLength();
	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String id);
	public IAtom getAtom(String id, byte[] startsWith);
	public void removeAtom(String id);
	public void removeAtom(String id, byte[] startsWith);
}
