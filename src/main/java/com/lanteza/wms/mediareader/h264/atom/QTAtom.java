/*
 * Records where one atom sits in a file: its type string, start offset, total size and header
 * size. getDataSize gives the payload length as size minus header size; for example, size 40 with
 * an 8-byte header leaves 32 data bytes. The copy constructor duplicates these four fields, and
 * subclasses add the parsed contents of particular atom kinds.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtom
{
	public static final String ATOM_UNKNOWN="";

	String type = ATOM_UNKNOWN;
	long   offset = 0;
	long   size = 0;
	long   headerSize = 0;

	public QTAtom(String _type, long _offset, long _size, long _headerSize)
	{
		super();
		this.type = _type;
		this.offset = _offset;
		this.size = _size;
		this.headerSize = _headerSize;
	}

	public QTAtom(QTAtom copyAtom)
	{
		super();
		this.type = copyAtom.type;
		this.offset = copyAtom.offset;
		this.size = copyAtom.size;
		this.headerSize = copyAtom.headerSize;
	}
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset=offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize=headerSize;
	}

	public long getDataSize()
	{
		return size-headerSize;
	}
	
	public String toString()
	{
		return
		FileChunk.getChars(2457,"")+type+
		FileChunk.getChars(-11,"")+offset+
		FileChunk.getChars(75,"")+size+
		"";
	}
	
	/**
	 * Matching is exact, case-sensitive string equality.
	 */
	public boolean isType(String type)
	{
		return this.type.equals(type);
	}
}
