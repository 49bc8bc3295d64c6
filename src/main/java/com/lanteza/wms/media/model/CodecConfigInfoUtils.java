package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	// decodes the codec config of a video codec: 7 H.264 (avcC), 10 MPEG-4 Part 2, 11 MPEG-2
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;

		switch (videoCodecId)
		{
			case 7:
				return H264Utils.decodeAVCC(codecConfig, 0);
			case 10:
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		return null;
	}
}
