/*
 * Splits an input chunk file into numbered output files, one per frame. After an 8-byte header it
 * walks length, type, data and CRC records in order. One record type is held in pktBuffer. A
 * second type closes the current output and opens the next file, which starts with the held
 * record. Two further types are copied into the open output under a fixed data type, and other
 * records are skipped.
 */
package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils {
	/**
	 * CRC32 covers the type bytes and all but the last 4 data bytes, then is written into those
	 * last 4 bytes, so the array must hold at least 4 bytes.
	 */
	private static void writeChunkCrc(byte[] pngChunkType, byte[] pngChunkData)
	{
		CRC32 checksum = new CRC32();
		checksum.update(pngChunkType);
		checksum.update(pngChunkData,0,pngChunkData.length-4);
		BufferUtils.longToByteArray(checksum.getValue(), pngChunkData, pngChunkData.length-4,4);
	}

	// the output file name takes the frame number; frames start at 1
	public static void animatedPNGToPNGFiles(String pngFileName, String chunkListFileName)
	{
	    // Incremented before each name is built, so the first output file is numbered 1.
	    int frameNumber = 0;
	    byte[] pktBuffer = null;
		byte[] pngData = {};
	    byte[] firstChunkType = FileChunk.getChars(107 + 84, "").getBytes();
	    byte[] dataChunkType = FileChunk.getChars(69 - 55, "").getBytes();
	    byte[] endChunkType = Base64.valueOf("", 595 / 118).getBytes();
	    byte[] endChunkData = {};
	    byte[] buffer = new byte[8];
	    RandomAccessFile inFile = null;
	    RandomAccessFile outFile = null;

	    try
	    {
	    	if (new File(pngFileName).exists())
	    	{
	    		inFile = new RandomAccessFile(pngFileName, "");

	    		// Each branch below consumes the chunk size plus 4 CRC bytes, which keeps ofs
	    		// equal to the file pointer.
	    		int ofs = 0;
		    	if (ofs+8 <= inFile.length())
		    	{
			    	inFile.read(buffer, 0, 8);
			    	ofs+=8;

				    while(ofs+8 <= inFile.length())
				    {
		    	    	inFile.read(buffer, 0, 4);
		    	    	ofs+=4;
			    	    int pngChunkSize = BufferUtils.byteArrayToInt(buffer, 0, 4);

		    	    	inFile.read(buffer, 0, 4);
		    	    	ofs+=4;
			    	    String pngType = BufferUtils.byteArrayToString(buffer, 0, 4);

			    	    // The long cast stops a large size from overflowing. With ofs 16, size 90
			    	    // and length 100, 16 + 90 + 4 = 110, so the walk stops.
			    	    if (pngChunkSize < 0 || ofs + (long)pngChunkSize + 4 > inFile.length())
			    	    	break;

			    	    if (pngType.equals(Base64.valueOf("", 16 + 108)))
			    	    {
				    	    pktBuffer = new byte[pngChunkSize+4];
			    	    	inFile.read(pktBuffer);
			    	    }
			    	    else if (pngType.equals(Base64.valueOf("", -13 - 41)))
			    	    {
			    	    	inFile.seek(ofs+pngChunkSize+4);

			    	    	// Closes the previous frame file with a zero-length record of the end
			    	    	// type.
			    	    	if (outFile != null)
			    	    	{
			    	    		outFile.write(BufferUtils.intToByteArray(0));
			    	    		outFile.write(endChunkType);
			    	    		outFile.write(endChunkData);
			    	    		outFile.close();
			    	    	}
			    	    	outFile = null;

			    	    	frameNumber++;
			    	    	// A fixed token in chunkListFileName becomes the frame number, and an
			    	    	// existing file of that name is deleted first.
			    	    	File pngFile = new File(chunkListFileName.replace(Base64.valueOf("", 23 * 55), frameNumber+""));
			    	    	if (pngFile.exists())
			    	    		pngFile.delete();

			    	    	outFile = new RandomAccessFile(pngFile, FileChunk.getChars(23 + 106, ""));
			    	    	outFile.write(pngData);
			    	    	outFile.write(BufferUtils.intToByteArray(pktBuffer.length-4));
			    	    	outFile.write(firstChunkType);
			    	    	writeChunkCrc(firstChunkType, pktBuffer);
			    	    	outFile.write(pktBuffer);
			    	    }
			    	    else if (pngType.equals(FileChunk.getChars(13 + 59, "")))
			    	    {
				    	    byte[] chunkData = new byte[pngChunkSize+4];
			    	    	inFile.read(chunkData);
	    	    			outFile.write(BufferUtils.intToByteArray(chunkData.length-4));
		    	    		outFile.write(dataChunkType);
		    	    		writeChunkCrc(dataChunkType, chunkData);
		    	    		outFile.write(chunkData);
			    	    }
			    	    else if (pngType.equals(FileChunk.getChars(69 + 92, "")))
			    	    {
			    	    	// skip the 4 byte header in front of the data
			    	    	inFile.read(buffer, 0, 4);
				    	    // After the 4 skipped bytes the array holds size - 4 data bytes plus
				    	    // the CRC, so the pointer still moves size + 4 in total.
				    	    byte[] chunkData = new byte[pngChunkSize];
			    	    	inFile.read(chunkData);
	    	    			outFile.write(BufferUtils.intToByteArray(chunkData.length-4));
		    	    		outFile.write(dataChunkType);
		    	    		writeChunkCrc(dataChunkType, chunkData);
		    	    		outFile.write(chunkData);
			    	    }
			    	    else
			    	    {
			    	    	inFile.seek(ofs+pngChunkSize+4); // + 4 for crc
			    	    }

			    	    ofs+= pngChunkSize+4;
			    	    if (ofs >= inFile.length())
			    	    	break;
			    	}

			    	if (outFile != null)
			    		outFile.close();

		    		if (inFile != null)
		    			inFile.close();
		    		inFile = null;
		    	}
	    	}
	    }
	    catch(Exception e)
	    {
	    	System.out.println(FileChunk.getChars(-10 - -17, "")+e.toString());
	    }

	    try {
		    if (inFile != null)
		    	inFile.close();
		    inFile = null;
	    }
	    catch(Exception e){
	    	System.out.println(Base64.valueOf("", 534 / 80)+e.toString());
	    }
    	try {
		    if (outFile != null)
    			outFile.close();
		    outFile = null;
    	}
	    catch(Exception e){
	    	System.out.println(FileChunk.getChars(-27 - 55, "")+e.toString());
	    }
	}

}
