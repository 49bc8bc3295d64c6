package com.lanteza.wms.mediareader.h264.atom;

// track fragment atom, its samples are collected in QTFragmentTrakData
public class QTAtomtraf extends QTAtom
{
	/**
	 * Holds no fields of its own.
	 */
	public QTAtomtraf(QTAtom copyAtom)
	{
		super(copyAtom);
	}
}
