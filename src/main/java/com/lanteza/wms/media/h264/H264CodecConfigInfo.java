package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

// values decoded from an avcC record and its first sequence parameter set
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * profile_idc and level_idc as coded; for example, level_idc 31 means level 3.1.
	 */
	public int profileIDC = 0;
	public int levelIDC = 0;
	/**
	 * Bytes in each NAL unit length field; avcC allows 1, 2 or 4.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	public H264CodecConfigInfo()
	{
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("{H264CodecConfigInfo: ");
		strBuf.append("profile: " + H264Utils.profileIDCToString(profileIDC) + ", ");
		strBuf.append("level: " + H264Utils.levelIDCToString(levelIDC) + ", ");
		strBuf.append("frameSize: " + width + "x" + height + ", ");
		strBuf.append("displaySize: " + displayWidth + "x" + displayHeight + ", ");
		strBuf.append("frameRate: " + frameRate + "}");
		return strBuf.toString();
	}
}
