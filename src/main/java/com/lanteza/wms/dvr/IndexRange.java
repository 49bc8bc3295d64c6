/*
 * An inclusive range of indexes whose default of -1 marks it as empty.
 */
package com.lanteza.wms.dvr;

public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// Empty if start is negative or end is before start; for example (3,2) is empty and (3,3)
		// holds only 3.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		if (isEmpty())
			return false;
		return index >= startIndex && index <= endIndex;
	}
}
