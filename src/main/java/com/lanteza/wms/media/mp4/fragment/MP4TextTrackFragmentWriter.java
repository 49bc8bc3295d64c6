/*
 * Writes fixed-layout boxes for a text track fragment into a byte array: each writer opens a box
 * with startAtom, writes version, flags and body, closes it with stopAtom and returns the next
 * offset so calls chain, while getFragmentSize sums the bytes needed.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		// The fixed boxes sum to 121 bytes; with two read-ahead entries the total is 121 + (29 +
		// 2*16) + (8 + 0) = 190.
		int atomSize = 0;
		int dataSize = 0;
		atomSize += 8;  // atom header
		atomSize += 16;
		atomSize += 8;  // atom header
		atomSize += 16;
		atomSize += 16;
		atomSize += 13;
		atomSize += 44;
		// 16 bytes per read ahead entry, then the data atom header
		return atomSize + (29 + (media.readAheadDurations.length << 4)) + (8 + dataSize);
	}

	public static int writeAtomTRUN(byte[] bytes, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int boxSizePos = offset = startAtom(bytes,offset,context);
			bytes[offset++] = 0;	// box version
			
			BufferUtils.intToByteArray(0,bytes,offset,3); // TR_NO_FIELDS
			offset+=3;

			BufferUtils.intToByteArray(1,bytes,offset,4); // number of entries
			offset+=4;
			
			stopAtom(bytes,offset,context,Base64.valueOf("", 31 * 11),boxSizePos);
		}
		catch(Exception e)
		{
			System.out.println(Base64.valueOf("", 211 / 39)+e.toString());
		}
		
		return offset;		
	}
	
	public static int writeAtomSDTP(byte[] bytes, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int boxSizePos = offset = startAtom(bytes,offset,context);
			
			bytes[offset++] = 0;	// box version
			
			BufferUtils.intToByteArray(0,bytes,offset,3); // TR_NO_FIELDS
			offset+=3;

			// One byte for the single sample: 42 is binary 00101010, so the top two-bit field is 0
			// and the other three each hold 2.
			BufferUtils.longToByteArray(42L,bytes,offset,1); // sample dependency flags
			offset++;
			
			stopAtom(bytes,offset,context,Base64.valueOf("", 8 - 45),boxSizePos);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(136 / 37, "")+e.toString());
		}
		
		return offset;		
	}

}
