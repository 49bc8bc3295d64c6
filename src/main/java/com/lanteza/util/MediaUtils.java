/*
 * Maps numeric audio and video codec ids, mostly the IVHost codec constants, to display strings.
 * Ids with no case, and cases that only break, keep the default string set before each switch.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.vhost.IVHost;

public class MediaUtils
{
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2; 

	public static String audioCodecTypeToString(int codectype)
	{
		String ret = Base64.valueOf("", 7 + 59);
		// Case labels must be distinct compile-time constants, so the IVHost constants used here
		// differ from the literal labels 1, 9, 12, 13 and 14.
		switch (codectype)
		{
		case IVHost.CODEC_AUDIO_PCM_BE:
			ret = FileChunk.getChars(61 - -11, "");
			break;
		case 1:
			ret = FileChunk.getChars(78 - 61, "");
			break;
		case IVHost.CODEC_AUDIO_MP3:
			ret = FileChunk.getChars(37 * 13, "");
			break;
		case IVHost.CODEC_AUDIO_PCM_LE:
			ret = FileChunk.getChars(3 * 43, "");
			break;
		case IVHost.CODEC_AUDIO_NELLYMOSER_16MONO:
			ret = FileChunk.getChars(63 + 115, "");
			break;
		case IVHost.CODEC_AUDIO_NELLYMOSER_8MONO:
			ret = Base64.valueOf("", 57 * 55);
			break;
		case IVHost.CODEC_AUDIO_NELLYMOSER:
			ret = FileChunk.getChars(19 * 21, "");
			break;
		case IVHost.CODEC_AUDIO_G711_ALAW:
			ret = Base64.valueOf("", 79 - 6);
			break;
		case IVHost.CODEC_AUDIO_G711_MULAW:
			ret = FileChunk.getChars(50 + 86, "");
			break;
		case 9:
			ret = FileChunk.getChars(31 - -22, "");
			break;
		case IVHost.CODEC_AUDIO_AAC:
			ret = FileChunk.getChars(-21 - 14, "");
			break;
		case IVHost.CODEC_AUDIO_SPEEX:
			ret = Base64.valueOf("", -66 - 9);
			break;
		// 12, 13 and 14 only end the switch, so they give the same default as an id with no case.
		case 12:
			break;
		case 13:
			break;
		case 14:
			break;
		case IVHost.CODEC_AUDIO_MP3_8:
			ret = FileChunk.getChars(782 / 134, "");
			break;
		}
		
		return ret;
	}

	/**
	 * Same pattern as the audio mapping: a default string, then one assignment for each known id.
	 */
	public static String videoCodecTypeToString(int videoCodecType)
	{
		String ret = Base64.valueOf("", -30 - -56);
		
		switch(videoCodecType)
		{
			case IVHost.CODEC_VIDEO_SPARK:
				ret = FileChunk.getChars(134 / 31, "");
				break;
			case IVHost.CODEC_VIDEO_SCREEN:
				ret = FileChunk.getChars(8 + 59, "");
				break;
			case IVHost.CODEC_VIDEO_VP6:
				ret = FileChunk.getChars(94 + 79, "");
				break;
			case IVHost.CODEC_VIDEO_VP6A:
				ret = FileChunk.getChars(53 * 13, "");
				break;
			case IVHost.CODEC_VIDEO_SCREEN2:
				ret = FileChunk.getChars(1260 / 198, "");
				break;
			case IVHost.CODEC_VIDEO_H264:
				ret = FileChunk.getChars(39 - -6, "");
				break;
			case IVHost.CODEC_VIDEO_H263:
				ret = FileChunk.getChars(44 - -9, "");
				break;
			case IVHost.CODEC_VIDEO_MPEG4:
				ret = FileChunk.getChars(-32 - -47, "");
				break;
			case IVHost.CODEC_VIDEO_MPEG2:
				ret = Base64.valueOf("", 259 / 54);
				break;
			// 0, 1 and CODEC_VIDEO_VP8 keep the default string, like any id without a case.
			case 0:
			case 1:
			case IVHost.CODEC_VIDEO_VP8:
				break;
		}
		
		return ret;
	}
}
