/*
 * Holds video parameters decoded from an MPEG-2 sequence header and its extension and exposes them
 * through the ICodecConfigInfoVideo getters; the parser fills the public fields, the getters only
 * read them, and toString joins them into one line.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo 
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
    public int escx = 0;
    public int frame_rate_index = 0;
    /**
     * Stays 0 when the frame rate code has no table entry or a zero denominator.
     */
    public double frameRate = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    /**
     * The parser copies the frame size here and changes the width only when both aspect fields are
     * positive.
     */
    public int displayWidth = 0;
    public int displayHeight = 0;
    public int profile = 0;
    public int level = 0;
    public boolean progressive = false;

	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(Base64.valueOf("", 842 / 130));
		strBuf.append(FileChunk.getChars(25 * 61, "")+profile+Base64.valueOf("", 61 - -7));
		strBuf.append(FileChunk.getChars(33 * 33, "")+level+Base64.valueOf("", 544 / 128));
		strBuf.append(Base64.valueOf("", -46 - 61)+progressive+FileChunk.getChars(733 / 135, ""));
		strBuf.append(FileChunk.getChars(109 + 96, "")+frameWidth+""+frameHeight+FileChunk.getChars(5 * 63, ""));
		strBuf.append(Base64.valueOf("", 533 / 77)+displayWidth+""+displayHeight+FileChunk.getChars(84 + 84, ""));
		strBuf.append(FileChunk.getChars(-47 - -38, "")+aspect_num+""+aspect_den+FileChunk.getChars(51 * 35, ""));
		strBuf.append(Base64.valueOf("", 284 / 75)+frameRate+FileChunk.getChars(68 + 118, ""));
		// Drops the final two characters appended after the last field.
		strBuf.setLength(strBuf.length()-2);		
		strBuf.append("");
		return strBuf.toString();
	}
		
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public int getCodec()
	{
		// A fixed code, whatever the parsed fields hold.
		return 11;
	}
}
