/*
 * Reads a list of fragments, each a slice (buffer, offset, length) of a byte array, as if it were
 * one continuous byte stream. getByte holds a cursor of fragment index and position, and moves to
 * the next fragment with a non-zero length once the current one is used up. skip and get are built
 * on getByte. count and remaining measure progress against the total length given to the
 * constructor. The static trim cuts a fragment list down to a byte length.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte loads fragment 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int fragmentLen = 0;
	/**
	 * Supplied by the caller; remaining subtracts bytesRead from it.
	 */
	private int totalLength = 0;
	
    public PacketFragmentListReader(List<IPacketFragment> fragments,int totalLength)
    {
    	this.fragments = fragments;
    	this.totalLength = totalLength;
    }
    
    /**
     * Adds up fragment lengths in c. The fragment that crosses len is shortened to end exactly at
     * len, and every later fragment is dropped. Example: lengths 4, 4, 4 with len 6 keep the
     * first, cut the second to 2 and remove the third.
     */
    public static void trim(List<IPacketFragment> fragmentList,int len)
    {
    	int c = 0;
    	List<IPacketFragment> fragmentsToRemove = null;
		for(IPacketFragment fragment : fragmentList)
		{
			if (c >= len)
			{
				if (fragmentsToRemove == null)
					fragmentsToRemove = new ArrayList<IPacketFragment>();
				
				// Removal waits until after the loop, because removing from the list inside a
				// for-each would throw ConcurrentModificationException.
				fragmentsToRemove.add(fragment);
				continue;
			}
			
			int fragmentLen = fragment.getLen();
			if (c + fragmentLen > len)
			{
				// len - c is the number of bytes this fragment keeps.
				int fragmentLenToRemove = len - c;
				fragment.setLen(fragmentLenToRemove);
				c += fragmentLenToRemove;
			}
			else
				c += fragmentLen;
		}
		
		if (fragmentsToRemove != null)
		{
			fragmentList.removeAll(fragmentsToRemove);
		}
    }
    
    public int remaining()
    {
    	return totalLength - bytesRead;
    }
    
    public int count()
    {
    	return bytesRead;
    }
    
    /**
     * Returns the next byte as 0-255. After the last fragment, buffer stays null, so it returns 0
     * and bytesRead stops growing; use remaining() to detect the end of data.
     */
    public int getByte()
    {
    	int b = 0;
    	
    	if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
    	{
	    	do
	    	{
		    	fragmentIndex++;
		    	buffer = null;
		    	if (fragmentIndex < fragments.size())
		    	{
			    	IPacketFragment fragment = fragments.get(fragmentIndex);
					buffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					fragmentLen = fragment.getLen();
					// A fragment with a buffer and length 0 is skipped. A null buffer ends the
					// search, and reads then yield 0.
					if (buffer == null || fragmentLen > 0)
						break;
		    	}
		    	else
		    	{
		    		break;
		    	}
	    	} while(true);
	    	fragmentPos = 0;
    	}

    	if (buffer != null)
    	{
    		// Masking turns the signed byte into an unsigned value, so byte -1 gives 255.
    		b = ((int)buffer[bufferOffset + fragmentPos]) & 0xff;
    		fragmentPos ++;
    		bytesRead ++;
    	}
    	return b;
    }
    
    public void skip()
    {
    	getByte();
    }
    
    /**
     * A negative len is logged and ignored. Otherwise one getByte loads a fragment, then positions
     * advance in bulk, and getByte crosses each fragment boundary. Example: fragments of 3 and 5
     * bytes with len 6 go c=1, then 3, then 4 after entering the second fragment, then 6.
     */
    public void skip(int len)
    {
    	if (len <= 0)
    	{
    		if(len < 0)
    		{
    			WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.valueOf("", 0x5F + 7) + len);
    		}
    		return;
    	}
		int c=0;

		getByte();
    	c++;

		do
		{
			int remainingCount = len - c;
			if(remainingCount == 0)
				break;
			
			if (remainingCount > fragmentLen - fragmentPos)
			{
				int remainingCount2 = fragmentLen - fragmentPos;
				c += remainingCount2;
				fragmentPos += remainingCount2;
				bytesRead += remainingCount2;
				getByte();
				c++;
			}
			else
			{
				c += remainingCount;
				fragmentPos += remainingCount;
				bytesRead += remainingCount;
			}
			
		}
    	while (c != len);
    }
    
    public void get(byte[] buf)
    {
    	get(buf,0,buf.length);
    }
    
    /**
     * Fills buf[offset] through buf[offset+len-1] one byte at a time; positions past the end of
     * data get 0.
     */
    public void get(byte[] buf,int offset, int len)
    {
    	int c = 0;
    	for(int i=0;i<len;i++)
    	{
    		buf[offset + (c++)] = (byte)getByte();
    	}
    }
}
