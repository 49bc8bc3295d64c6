package com.lanteza.wms.parsers.atom;

// an atom with a size and type header, its payload and its child atoms
public class Atom extends AtomBase
{
	private static final int HEADERSIZE = 8;

	public Atom(String type)
	{
		super(type);
	}

	/**
	 * The length is an 8-byte header (4-byte size plus 4-byte type), then the payload, then the
	 * children. For example, a 20-byte payload with no children gives 28.
	 */
	public int getAtomLength()
	{
		return HEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
