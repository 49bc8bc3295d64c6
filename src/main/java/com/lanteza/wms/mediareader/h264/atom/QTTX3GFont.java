/*
 * One font table entry of a tx3g description: id and name.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = null;

	public QTTX3GFont()
	{
	}
}
