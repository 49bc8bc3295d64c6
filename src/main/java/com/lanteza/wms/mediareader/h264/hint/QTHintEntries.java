/*
 * Parses a list of hint packets from a byte buffer into reusable objects. For each packet,
 * parseEntry reads a relative transmission time, two header bytes, a sequence number, flags and an
 * optional TLV block whose timecode entry is kept. It then reads a list of fixed-width data
 * entries. The QTHintEntry and QTHintDataEntry arrays only grow, and their objects are overwritten
 * in place, so repeated parses reuse the same objects.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries 
{
	/**
	 * Bit values tested on the second flags byte in parseEntry: 1 marks an R frame, 2 a B frame, 4
	 * a TLV block.
	 */
	public static final int FLAG_ISRFRAME = 0x1;
	public static final int FLAG_ISBFRAME = 0x2;
	public static final int FLAG_HASTLV = 0x4;
	
	/**
	 * Number of valid packets; hintEntries may be longer, and slots past this count keep objects
	 * from earlier parses.
	 */
	public int entryCount = 0;
	
	public QTHintEntry hintEntries[] = null;
	
	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		
		for(int i=0;i<hintEntries.length;i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}
	
	/**
	 * Grows only: the new array is exactly entryCount long, keeps existing objects at their
	 * indexes and fills the rest with fresh ones; a smaller count leaves the array as it is.
	 */
	private final void resize()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry newHintEntries[] = new QTHintEntry[entryCount];
			
			for(int i=0;i<newHintEntries.length;i++)
			{
				if (i < hintEntries.length)
					newHintEntries[i] = hintEntries[i];
				else
					newHintEntries[i] = new QTHintEntry();
			}
			
			hintEntries = newHintEntries;
		}		
	}
	
	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		resize();
	}
	
	public void parseEntry(byte[] data, int offset, int size)
	{
		// The packet count is read as a 16-bit value, but four bytes are skipped, so the two bytes
		// after it are passed over.
		int lngDataCount = BufferUtils.byteArrayToInt(data,offset,2);
		offset+=4;
		setEntryCount(lngDataCount);
		
		for(int i=0;i<lngDataCount;i++)
		{
			QTHintEntry hintEntry = hintEntries[i];
			
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, offset, 4);
			offset+=4;
			
			System.arraycopy(data,offset,hintEntry.headerInfo,0,2);
			offset+=2;
			// Setting 0x80 sets the top bit of the two-bit RTP version field in the first header
			// byte, giving version 2 when the bit below it is clear.
			hintEntry.headerInfo[0] |= 0x80;
			
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data, offset, 2);
			offset+=2;
			
			System.arraycopy(data,offset,hintEntry.flags,0,2);
			offset+=2;
			
			int dataCount = BufferUtils.byteArrayToInt(data, offset, 2);
			offset+=2;
			hintEntry.setDataCount(dataCount);
			
			hintEntry.hasTLV = (hintEntry.flags[1] & 4) == 4;
			hintEntry.isBFrame = (hintEntry.flags[1] & 2) == 2;
			hintEntry.isRFrame = (hintEntry.flags[1] & 1) == 1;
			// Reset for each packet, because objects are reused and only a matching TLV entry sets
			// it.
			hintEntry.timecodeOffset = 0;
			
			if (hintEntry.hasTLV)
			{
				int lngTLVLength = BufferUtils.byteArrayToInt(data,offset,4);
				
				offset+=4;
				
				// t counts TLV bytes consumed, starting at 4 for the total-length field; each
				// entry adds its 8-byte header and its body, and the loop ends only when t equals
				// the total exactly, e.g. total 16 with one 12-byte entry gives 4+8+4 = 16.
				int t = 4;
				byte tlvType[] = new byte[4];
				
				while(true)
				{
					int tlvEntryLength = BufferUtils.byteArrayToInt(data,offset,4);
					
					offset+=4;
					t+=4;
					System.arraycopy(data,offset,tlvType,0,4);
					
					offset+=4;
					t+=4;
					
					String tlvTypeStr = new String(tlvType);
					if (tlvTypeStr.equals(FileChunk.getChars(43 * 57, "")))
					{
						// Only the entry whose four-byte type matches this string sets
						// timecodeOffset; other types are skipped by their length.
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data,offset, 4);
					}
				
					t+= tlvEntryLength-8;
					offset+=tlvEntryLength-8;
					
					if (t == lngTLVLength)
						break;
				}
			}
			
			for(int x=0;x<dataCount;x++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[x];
				// Each data entry is a mode byte plus, for the three non-empty modes, 15 bytes
				// (1+14, 1+2+4+4+2+2, or 1+2+4+4+4), so 16 bytes in all; a no-op entry consumes
				// only its mode byte.
				dataEntry.dataSource = data[offset++];
				
				switch(dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE:
						// The one-byte count is clamped to 0..14, e.g. 20 becomes 14, while all 14
						// inline bytes are copied regardless.
						dataEntry.dataSize = Math.max(0, Math.min(BufferUtils.byteArrayToShort(data,offset,1), dataEntry.data.length));
						offset+=1;
						System.arraycopy(data,offset,dataEntry.data,0,14);
						offset+=14;
						break;
					case QTHintEntry.DATAMODE_SAMPLE:
						dataEntry.trackRefIndex = data[offset++];
						dataEntry.length = BufferUtils.byteArrayToInt(data,offset,2);
						offset+=2;
						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(data,offset,4);
						offset+=4;
						// Sample numbers are stored one lower than read, so 1 becomes 0; a read 0
						// stays 0.
						if (dataEntry.sampleNumber > 0) {dataEntry.sampleNumber--;}
						
						dataEntry.offset = BufferUtils.byteArrayToInt(data,offset,4);
						offset+=4;
						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data,offset,2);
						offset+=2;
						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data,offset,2);
						offset+=2;
						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						dataEntry.trackRefIndex = data[offset++];
						dataEntry.length = BufferUtils.byteArrayToInt(data,offset,2);
						offset+=2;
						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data,offset,4);
						offset+=4;
						dataEntry.offset = BufferUtils.byteArrayToInt(data,offset, 4);
						offset+=4;
						dataEntry.reserved = BufferUtils.byteArrayToInt(data,offset,4);
						offset+=4;
						
						break;
				}
			}
		}
	}

	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.valueOf("", -36 - -26)+entryCount+"\n");
	
		for(int i=0;i<entryCount;i++)
		{
			str.append(FileChunk.getChars(1246 / 243, "")+i+"\n");
			str.append(hintEntries[i].toString());
		}
		
		return str.toString();			
	}
}
