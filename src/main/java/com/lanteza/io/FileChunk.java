/*
 * Holds one chunk of a file, described by its start position, capacity limit, filled length and
 * offset, with a byte buffer created on demand, plus a static helper that transforms a string
 * character by character.
 */
package com.lanteza.io;

public class FileChunk 
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	public FileChunk(long pos, int limit) 
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate() {
		// Allocates limit bytes only on the first call; a later setLimit does not resize an
		// existing buffer.
		if (buffer == null)
		{
			buffer = new byte[limit];
		}
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
    // XORs each character with a running key masked to its low bits
    public static String getChars(int key, String source)
    {
        // toCharArray returns a copy, so changing result in place leaves source unchanged.
        char[] sourceChars = source.toCharArray();
        int count = sourceChars.length;
        char[] result = sourceChars;
        int index = 0;
        // Evaluates as ((4 << 5) - 1) ^ 0x20 = 127 ^ 32 = 95, because + binds tighter than << and
        // - tighter than ^.
        int mask = (4 << 1 + 4) - 1 ^ 0x20;
        do
        {
            if(index == count)
                break;
            int current = index;
            // & binds tighter than ^, so only the masked bits of key are applied; e.g. key 3 on
            // 'A' (65) gives 65 ^ 3 = 66, 'B', and the next character uses key 4.
            int decoded = result[current] ^ key & mask;
            char c = (char)decoded;
            key++;
            index++;
            result[current] = c;
        } while(true);
        // intern returns the shared canonical String for equal text.
        return String.valueOf(result, 0, count).intern();
    }	
}
