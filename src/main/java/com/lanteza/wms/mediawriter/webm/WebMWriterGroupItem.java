package com.lanteza.wms.mediawriter.webm;

// an open EBML master element: where its size field is and where its data starts
public class WebMWriterGroupItem
{
	/**
	 * sizePosition is the offset of the group's 8-byte size field. dataPosition is the offset of
	 * its first child byte, so dataPosition is always sizePosition + 8.
	 */
	private int sizePosition = 0;
	private int dataPosition = 0;

	public WebMWriterGroupItem(int sizePosition, int dataPosition)
	{
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
