/*
 * Holds MPEG-4 video configuration values in public fields that other code sets directly. The
 * getters return some of them, and toString builds a one-line readable summary from them.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo{

	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator start at 1, so an untouched object gives a 1/1 ratio that passes
	 * the positive check in toString.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0.0;

	/**
	 * Picks a profile label: one fixed text for 0, another for 0x0f, and for any other value a
	 * prefix followed by the number. The starting value is always replaced by one of the three
	 * branches.
	 */
	final String describeProfile()
	  {
	    String profileStr = FileChunk.getChars(724 / 144, "");
	    if (profile == 0)
	    	profileStr = FileChunk.getChars(92 - 4, "");
	    else if (profile == 0x0f)
	    	profileStr = Base64.valueOf("", 51 * 13);
	    else
	    	profileStr = Base64.valueOf("", 1517 / 246) + profile + "";

	    return profileStr;
	  }

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(FileChunk.getChars(8 + 74, ""));
		strBuf.append(Base64.valueOf("", 44 - 5) + describeProfile() + Base64.valueOf("", -21 - 54));
		strBuf.append(FileChunk.getChars(112 + 122, "") + level + FileChunk.getChars(150 / 46, ""));
		strBuf.append(FileChunk.getChars(1329 / 253, "") + frameWidth + "" + frameHeight + Base64.valueOf("", 1192 / 211));
		strBuf.append(Base64.valueOf("", 410 / 87) + displayWidth + "" + displayHeight + Base64.valueOf("", 5 * 21));
		// The aspect ratio is shown only when both parts are positive, so 4/0 leaves it out.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			strBuf.append(FileChunk.getChars(43 + 80, "") + (aspect_ratio_info_num + "" + aspect_ratio_info_den) + Base64.valueOf("", 53 * 61));
		strBuf.append(Base64.valueOf("", 66 + 7) + frameRate + FileChunk.getChars(53 * 41, ""));
		// Cuts the last two characters from the frame-rate piece; the buffer always holds more
		// than two characters here.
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

	/**
	 * Returns a fixed codec identifier whatever the fields hold.
	 */
	public int getCodec()
	{
		return 10;
	}
}
