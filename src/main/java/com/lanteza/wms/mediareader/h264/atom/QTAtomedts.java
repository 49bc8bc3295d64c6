package com.lanteza.wms.mediareader.h264.atom;

// edit atom, its edit list entries are kept by the track
public class QTAtomedts extends QTAtom
{
	/**
	 * built on copyAtom through the QTAtom copy constructor and holds no data of its own
	 */
	public QTAtomedts(QTAtom copyAtom)
	{
		super(copyAtom);
	}
}
