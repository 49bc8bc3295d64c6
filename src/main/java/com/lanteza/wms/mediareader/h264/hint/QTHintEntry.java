/*
 * Represents one hint packet and builds its bytes. The packet is a 12-byte RTP fixed header made
 * from headerInfo, seqNum, a timestamp and an SSRC, followed by the bytes of each data entry in
 * order. getPacketSize gives the space the caller must provide, and fillPacket writes into that
 * caller-supplied buffer at a given offset. Data entries live in an array that only grows and is
 * reused across parses through setDataCount.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry 
{
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintDataEntry dataEntries[] = null;
	/**
	 * Number of valid entries in dataEntries; the array starts with 8 slots and may be longer.
	 */
	public int dataCount = 0;
	
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte headerInfo[] = new byte[2];
	public int seqNum = 0;
	public byte flags[] = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		
		for(int i=0;i<dataEntries.length;i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}

	/**
	 * Grows to exactly dataCount, keeping existing objects at their indexes; never shrinks.
	 */
	private final void resize()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry newDataEntries[] = new QTHintDataEntry[dataCount];
			
			for(int i=0;i<newDataEntries.length;i++)
			{
				if (i < dataEntries.length)
					newDataEntries[i] = dataEntries[i];
				else
					newDataEntries[i] = new QTHintDataEntry();
			}
			
			dataEntries = newDataEntries;
		}		
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		resize();
	}
	
	public int getPacketSize()
	{
		// 12 byte RTP header plus the data of every entry
		int p = 12;
		
		// Example: an immediate entry of 6 bytes and a sample entry of length 1000 give 12 + 6 +
		// 1000 = 1018.
		for(int i=0;i<dataCount;i++)
		{
			p+=dataEntries[i].getPacketSize();
		}
		
		return p;
	}

	/**
	 * Returns the first positive offset among the entries, or 0 when none is positive; immediate
	 * and no-op entries always report 0 and are passed over.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		
		for(int i=0;i<dataCount;i++)
		{
			int dataPacketOffset = dataEntries[i].getPacketOffset();
			
			if (dataPacketOffset > 0)
			{
				packetOffset = dataPacketOffset;
				break;
			}
		}
		return packetOffset;
	}
	
	public void fillPacket(byte[] packetBuffer, byte[] trackData, int offset, long bufferTimeCode, int ssrc, RandomAccessFile fileIn, QTMediaCursor mediaCursor)
	{
		int x = offset;

		// Layout from offset: bytes 0-1 headerInfo, 2-3 sequence number, 4-7 timestamp, 8-11 SSRC,
		// all big-endian, so the buffer needs offset + getPacketSize() bytes.
		System.arraycopy(headerInfo,0,packetBuffer,x,headerInfo.length);
		x+=headerInfo.length;
		
		// E.g. seqNum 0x1234 is written as 0x12, 0x34; only the low 16 bits are kept.
		packetBuffer[x+0] = (byte)((seqNum>>8) & 0xFF);  
		packetBuffer[x+1] = (byte)((seqNum) & 0xFF);  
		x+=2;
		
		// Only the low 32 bits of the long timecode are written.
		packetBuffer[x+0] = (byte)((bufferTimeCode>>24) & 0xFF);
		packetBuffer[x+1] = (byte)((bufferTimeCode>>16) & 0xFF);
		packetBuffer[x+2] = (byte)((bufferTimeCode>>8) & 0xFF);
		packetBuffer[x+3] = (byte)((bufferTimeCode) & 0xFF);
		x+=4;
		
		packetBuffer[x+0] = (byte)((ssrc>>24) & 0xFF);
		packetBuffer[x+1] = (byte)((ssrc>>16) & 0xFF);
		packetBuffer[x+2] = (byte)((ssrc>>8) & 0xFF);
		packetBuffer[x+3] = (byte)((ssrc) & 0xFF);
		x+=4;
					
		for(int i=0;i<dataCount;i++)
		{
			try {
				// Each entry starts where the previous one ended; an exception from one entry is
				// printed and the remaining entries are still written, with x not advanced for the
				// failed one.
				x += dataEntries[i].fillPacket(packetBuffer, trackData, x, fileIn, mediaCursor);
			}
			catch (Exception e) { System.out.println(Base64.valueOf("", 39 * 21)+e.toString());}
		}
	}


	public String toString()
	{
		StringBuffer str = new StringBuffer();
				
		str.append(FileChunk.getChars(52 - 13, "")+relativeTransmissionTime+"\n");
		str.append(FileChunk.getChars(-42 + 75, "")+DebugUtils.formatBytesShort(headerInfo)+"\n");
		
		str.append(Base64.valueOf("", 25 - 8)+seqNum+"\n");
		str.append(FileChunk.getChars(49 - -37, "")+DebugUtils.formatBytesShort(flags)+"\n");

		str.append(FileChunk.getChars(141 / 37, "")+hasTLV+"\n");
		str.append(Base64.valueOf("", 21 * 55)+isBFrame+"\n");
		str.append(FileChunk.getChars(92 + 54, "")+isRFrame+"\n");
		str.append(Base64.valueOf("", -39 - 61)+timecodeOffset+"\n");

		str.append(FileChunk.getChars(11 * 15, "")+dataCount+"\n");

		for(int i=0;i<dataCount;i++)
		{
			str.append(FileChunk.getChars(22 - -38, "")+i+"\n");
			str.append(dataEntries[i].toString());
		}
		
		return str.toString();			
	}	
}
