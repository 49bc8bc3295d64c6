/*
 * Holds the values read from a WAV file's header, as filled in by WAVUtils.readWAVHeader through
 * the setters, with a getter and setter pair for each field and a toString that lists them. The
 * class does no checking or derivation of its own: block alignment and byte rate are stored as
 * read, not computed from the other fields.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * Returns a readable summary of the header fields
	 */
	@Override
	public String toString()
    {
    	// Builds the summary by appending, in field declaration order, a fixed label before each
    	// value and a fixed separator after it; only the field values vary between calls.
    	StringBuffer sb = new StringBuffer();
		sb.append(Base64.valueOf("", 20 + 53));
		sb.append(FileChunk.getChars(61 - 34, "")+riffType+FileChunk.getChars(13 * 17, ""));
		sb.append(Base64.valueOf("", 894 / 248)+subId+FileChunk.getChars(35 * 55, ""));
		sb.append(FileChunk.getChars(803 / 145, "")+subChunkSize+FileChunk.getChars(-18 + 55, ""));
		sb.append(FileChunk.getChars(262 / 58, "")+compressionCode+Base64.valueOf("", 55 * 31));
		sb.append(FileChunk.getChars(16 + 121, "")+channelCount+FileChunk.getChars(206 / 45, ""));
		sb.append(FileChunk.getChars(1101 / 168, "")+sampleRate+Base64.valueOf("", 230 / 45));
		sb.append(FileChunk.getChars(77 - 48, "")+byteRate+FileChunk.getChars(1667 / 248, ""));
		sb.append(FileChunk.getChars(863 / 152, "")+blockAlign+FileChunk.getChars(1015 / 233, ""));
		sb.append(FileChunk.getChars(55 - -62, "")+bitsPerSample+FileChunk.getChars(31 * 13, ""));
		sb.append("");
		return sb.toString();
    }
		
	/**
	 * Sub-chunk ID
	 * @return String
	 */
	public String getSubId()
	{
		return subId;
	}
	public void setSubId(String subId)
	{
		this.subId =  subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize =  subChunkSize;
	}

	/**
	 * Number of audio channels (ex. 2)
	 * @return int
	 */
	public int getChannelCount()
	{
		return channelCount;
	}
	public void setChannelCount(int channelCount)
	{
		this.channelCount =  channelCount;
	}

	/**
	 * Sampling rate (ex. 44100)
	 * @return long
	 */
	public long getSampleRate()
	{
		return sampleRate;
	}
	public void setSampleRate(long sampleRate)
	{
		this.sampleRate =  sampleRate;
	}

	/**
	 * Average bytes per second (ex. 1411200)
	 * @return long
	 */
	public long getByteRate()
	{
		return byteRate;
	}
	public void setByteRate(long byteRate)
	{
		this.byteRate =  byteRate;
	}


	/**
	 * Should be ChannelCount * BitsPerSample / 8 (ex. 4)
	 * @return int
	 */
	public int getBlockAlign()
	{
		return blockAlign;
	}
	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign =  blockAlign;
	}

	/**
	 * Bit length of each sample (ex, 8, 16 or 24)
	 * @return int
	 */
	public int getBitsPerSample()
	{
		return bitsPerSample;
	}
	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}
	 /**
	   * Sound format of file (ex. "WAVE")
	   * @return String
	   */
	public String getRiffType()
	{
		return riffType;
	}

	/**
	 * Set by readWAVHeader to the four characters read from bytes 8 to 11 of the file when reading
	 * starts at offset 0.
	 */
	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	 /**
	   * Compression code
	   * @return int
	   */
	public int getCompressionCode()
	{
		return compressionCode;
	}

	/**
	 * Holds the 16-bit value that opens the format chunk; readWAVHeader sets it only when that
	 * chunk is found.
	 */
	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}


	/**
	 * Fields start as empty text or zero, so a header that fails to parse part way leaves the
	 * unread fields at these defaults, which toString then prints as they are.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
}
