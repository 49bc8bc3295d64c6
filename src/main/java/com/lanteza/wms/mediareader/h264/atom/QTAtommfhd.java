package com.lanteza.wms.mediareader.h264.atom;

// movie fragment header atom
public class QTAtommfhd extends QTAtom
{
	/**
	 * built on copyAtom through the QTAtom copy constructor and holds no data of its own
	 */
	public QTAtommfhd(QTAtom copyAtom)
	{
		super(copyAtom);
	}
}
