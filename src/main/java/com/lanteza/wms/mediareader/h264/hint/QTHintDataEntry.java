/*
 * Holds one data entry of a hint packet and copies that entry's bytes into an outgoing packet
 * buffer. The dataSource mode decides which fields matter. Immediate mode uses the inline data
 * array and dataSize. Sample mode uses trackRefIndex, sampleNumber, offset and length.
 * Sample-description mode only carries fields. QTHintEntries.parseEntry fills the fields, and
 * QTHintEntry sums getPacketSize over its entries and calls fillPacket on each in order, passing
 * the position where the previous entry stopped.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry 
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	
	public int dataSize = 0;
	/**
	 * Inline payload for immediate mode; parseEntry always copies 14 bytes into it and clamps
	 * dataSize to 0..14, so copying dataSize bytes out stays within it.
	 */
	public byte data[] = new byte[14];
	
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;
	
	public QTHintDataEntry()
	{
		
	}
	
	public int getPacketSize()
	{
		int packetSize = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				packetSize = dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize = length;
				break;
		}
		
		return packetSize;
	}

	
	public int getDataSize()
	{
		int dataSize = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				// Immediate bytes are inline, so no data is counted as coming from the track or
				// file here, even though getPacketSize reports dataSize for this mode.
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				dataSize = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dataSize = length;
				break;
		}
		
		return dataSize;
	}
	
	public int getPacketOffset()
	{
		int packetOffset = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				packetOffset = offset;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetOffset = offset;
				break;
		}
		
		return packetOffset;
	}

	public int fillPacket(byte packetBuffer[], byte trackData[], int dataStartOffset, RandomAccessFile fileIn, QTMediaCursor mediaCursor) throws Exception
	{
		int bytesRead = 0;

		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data,0,packetBuffer,dataStartOffset,dataSize);
				bytesRead = dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				
				try {

					if (trackRefIndex < 0)
					{
						// negative track reference: sample data comes from the supplied track buffer
						System.arraycopy(trackData,offset,packetBuffer,dataStartOffset,length);						
					}
					else
					{
						// The file is seeked to the cursor's sample location plus offset before
						// the result is checked; bytes are read only when the cursor found the
						// sample and length fits in the sample size, e.g. length 1400 against a
						// 1200-byte sample throws.
						boolean result = mediaCursor.moveToSample(sampleNumber);
						
						fileIn.seek(mediaCursor.getFileLoc()+offset);
						int cursorSize = (int)mediaCursor.getSize();
	
						if (result)
						{
							if (length <= cursorSize)
							{
								fileIn.read(packetBuffer,dataStartOffset,length);
							}
							else
							{
								throw new Exception(FileChunk.getChars(-42 - -28, "")+length+""+cursorSize);
							}
						}
						else
						{
							throw new Exception(FileChunk.getChars(45 - -10, ""));
						}
					}
				}
				catch (Exception e) {
					// Failures in this mode are printed here and not passed on, so the caller's
					// loop carries on with its next entry.
					System.out.println(FileChunk.getChars(49 * 63, "")+e.toString());
				}
				
				// The reported count is length on every path of this mode, including after a
				// caught failure, so the caller's write position always advances by length.
				bytesRead = length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// Sample-description entries are not filled; the exception reaches
				// QTHintEntry.fillPacket, which prints it and leaves its write position unchanged.
				throw new Exception(Base64.valueOf("", 190 / 32));
		}
		
		return bytesRead;
	}
	
	public String toString()
	{
		StringBuffer str = new StringBuffer();

		str.append(Base64.valueOf("", 98 - 7)+dataSource+"\n");

		switch(dataSource)
		{
			// Case labels 1, 2 and 3 are the immediate, sample and sample-description mode values;
			// no-op entries print only the mode line.
			case 1:
				str.append(Base64.valueOf("", 643 / 117)+dataSize+"\n");
				str.append(FileChunk.getChars(1171 / 169, "")+DebugUtils.formatBytesShort(data)+"\n");
	
				break;
			case 2:
				str.append(Base64.valueOf("", 5 * 55)+trackRefIndex+"\n");
				str.append(Base64.valueOf("", 9 * 55)+length+"\n");
				str.append(FileChunk.getChars(117 + 60, "")+sampleNumber+"\n");
				str.append(Base64.valueOf("", 32 - 52)+offset+"\n");
				str.append(FileChunk.getChars(73 + 90, "")+bytesPerCompressionBlock+"\n");
				str.append(Base64.valueOf("", 3 * 59)+samplesPerCompressionBlock+"\n");
				break;
			case 3:
				str.append(Base64.valueOf("", 9 * 41)+trackRefIndex+"\n");
				str.append(FileChunk.getChars(314 / 95, "")+length+"\n");
				str.append(FileChunk.getChars(773 / 163, "")+sampleDescriptionIndex+"\n");
				str.append(Base64.valueOf("", 9 * 23)+offset+"\n");
				str.append(FileChunk.getChars(-24 - -13, "")+reserved+"\n");
				break;
		}

		return str.toString();
	}	
	
}
