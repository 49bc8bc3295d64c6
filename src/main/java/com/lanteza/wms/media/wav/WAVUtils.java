/*
 * Reads the start of a WAV file through a RandomAccessFile: readWAVHeader parses the RIFF header
 * and format chunk into a WAVHeaderInfo and moves the file pointer past them, and readSamples then
 * reads raw sample frames from wherever the pointer stands. The two share only the file pointer
 * and the block alignment, so readSamples must follow readWAVHeader on the same file. Neither
 * method throws; failures are logged at debug level and show up as default fields or a null array.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{	
	
	/**
	 * Expects the file pointer at the start of the RIFF header; the first four bytes and the
	 * four-byte size after them are read only to advance past them, and each numeric field is
	 * decoded with the same true flag.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile randomAccessFile)
	{
		WAVHeaderInfo wavInfo = new WAVHeaderInfo();
		
		try
		{
			byte[] outbuf = new byte[8];
			
			// read RIFF chunk
			randomAccessFile.readFully(outbuf, 0, 4);
			BufferUtils.byteArrayToString(outbuf, 0, 4);
			
			// read RIFF chunk size
			randomAccessFile.readFully(outbuf, 0, 4);
			BufferUtils.byteArrayToLong(outbuf, 0, 4, true);
			
			// format of file
			randomAccessFile.readFully(outbuf, 0, 4);
			String riffType = BufferUtils.byteArrayToString(outbuf, 0, 4);
			wavInfo.setRiffType(riffType);

			// Normally 12 when reading starts at offset 0, since three 4-byte fields have been
			// read.
			long startPos = randomAccessFile.getFilePointer();
			
			// sub-chunk ID
			randomAccessFile.readFully(outbuf, 0, 4);
			String subId = BufferUtils.byteArrayToString(outbuf, 0, 4);
			
			// Compares against two fixed identifiers: a match on the first is parsed as the format
			// chunk, a match on the second is skipped, and any other identifier is printed to
			// standard output with the file pointer left just after it.
			if (subId.equals(Base64.valueOf("", -8 - -37)))
			{
				// sub-chunk size
				randomAccessFile.readFully(outbuf, 0, 4);
				// For a 16-byte format body starting at offset 20, the later seek lands at 20 + 16
				// + 8 = 44, which is after both the body and the next chunk's 8-byte header.
				long subChunkSize = BufferUtils.byteArrayToLong(outbuf, 0, 4, true);
				
				// save position for skipping to end
				long fmtStartPos = randomAccessFile.getFilePointer();
				
				// compression code
				randomAccessFile.readFully(outbuf, 0, 2);
				int compressionCode = BufferUtils.byteArrayToInt(outbuf, 0, 2, true);
				wavInfo.setCompressionCode(compressionCode);

				// number of channels
				randomAccessFile.readFully(outbuf, 0, 2);
				int channelCount = BufferUtils.byteArrayToInt(outbuf, 0, 2, true);
				wavInfo.setChannelCount(channelCount);

				// samples per sec
				randomAccessFile.readFully(outbuf, 0, 4);
				long sampleRate = BufferUtils.byteArrayToLong(outbuf, 0, 4, true);
				wavInfo.setSampleRate(sampleRate);

				// avg bytes per sec
				randomAccessFile.readFully(outbuf, 0, 4);
				long byteRate = BufferUtils.byteArrayToLong(outbuf, 0, 4, true);
				wavInfo.setByteRate(byteRate);

				// block align
				randomAccessFile.readFully(outbuf, 0, 2);
				int blockAlign = BufferUtils.byteArrayToInt(outbuf, 0, 2, true);
				wavInfo.setBlockAlign(blockAlign);

				// bits per sample
				randomAccessFile.readFully(outbuf, 0, 2);
				int bitsPerSample = BufferUtils.byteArrayToInt(outbuf, 0, 2, true);
				wavInfo.setBitsPerSample(bitsPerSample);
				
				// skip past the end of the chunk and the following chunk header
				randomAccessFile.seek(fmtStartPos+subChunkSize+8);
			}
			else if (subId.equals(Base64.valueOf("", 59 * 9)))
			{
				// skip the chunk header
				randomAccessFile.seek(startPos+8);
			}
			else
			{
				System.out.println(FileChunk.getChars(966 / 159, "")+subId);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 45 * 39)+ex.toString());    			
		}
		
		return wavInfo;
	}
	
	public static byte[] readSamples(RandomAccessFile randomAccessFile, WAVHeaderInfo wavInfo, int sampleCount)
	{
		byte[] bytes = null;
		
		try
		{
			// For 1000 samples with a block alignment of 4 this asks for 4000 bytes; if only 1500
			// bytes remain past the pointer, the count is cut to 1500.
			int byteCount = sampleCount * wavInfo.getBlockAlign();
			if (randomAccessFile.getFilePointer()+byteCount > randomAccessFile.length())
			{
				byteCount = (int)(randomAccessFile.length() - randomAccessFile.getFilePointer());
			}

			// A zero or negative count, from zero samples, a zero block alignment or a pointer at
			// the end of the file, leaves the result null rather than an empty array.
			if (byteCount > 0)
			{
				bytes = new byte[byteCount];
				randomAccessFile.readFully(bytes);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(52 - -3, "")+ex.toString());    			
		}

		return bytes;
	}
}
