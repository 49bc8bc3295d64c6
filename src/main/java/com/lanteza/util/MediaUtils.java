package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2; 

	public static String audioCodecTypeToString(int codectype)
	{
		String ret = Base64.valueOf("", 7 + 59);
		switch (codectype)
		{
		case 0:
			ret = FileChunk.getChars(61 - -11, "");
			break;
		case 1:
			ret = FileChunk.getChars(78 - 61, "");
			break;
		case 2:
			ret = FileChunk.getChars(37 * 13, "");
			break;
		case 3:
			ret = FileChunk.getChars(3 * 43, "");
			break;
		case 4:
			ret = FileChunk.getChars(63 + 115, "");
			break;
		case 5:
			ret = Base64.valueOf("", 57 * 55);
			break;
		case 6:
			ret = FileChunk.getChars(19 * 21, "");
			break;
		case 7:
			ret = Base64.valueOf("", 79 - 6);
			break;
		case 8:
			ret = FileChunk.getChars(50 + 86, "");
			break;
		case 9:
			ret = FileChunk.getChars(31 - -22, "");
			break;
		case 10:
			ret = FileChunk.getChars(-21 - 14, "");
			break;
		case 11:
			ret = Base64.valueOf("", -66 - 9);
			break;
		case 12:
			break;
		case 13:
			break;
		case 14:
			break;
		case 15:
			ret = FileChunk.getChars(782 / 134, "");
			break;
		}
		
		return ret;
	}

	public static String videoCodecTypeToString(int videoCodecType)
	{
		String ret = Base64.valueOf("", -30 - -56);
		
		switch(videoCodecType)
		{
			case 2:
				ret = FileChunk.getChars(134 / 31, "");
				break;
			case 3:
				ret = FileChunk.getChars(8 + 59, "");
				break;
			case 4:
				ret = FileChunk.getChars(94 + 79, "");
				break;
			case 5:
				ret = FileChunk.getChars(53 * 13, "");
				break;
			case 6:
				ret = FileChunk.getChars(1260 / 198, "");
				break;
			case 7:
				ret = FileChunk.getChars(39 - -6, "");
				break;
			case 9:
				ret = FileChunk.getChars(44 - -9, "");
				break;
			case 10:
				ret = FileChunk.getChars(-32 - -47, "");
				break;
			case 11:
				ret = Base64.valueOf("", 259 / 54);
				break;
			case 0:
			case 1:
			case 8:
				break;
		}
		
		return ret;
	}
}
