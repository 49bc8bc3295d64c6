package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.vhost.IVHost;

public class CodecConfigInfoUtils
{
	// decodes the codec config of a video codec: 7 H.264 (avcC), 10 MPEG-4 Part 2, 11 MPEG-2
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;

		switch (videoCodecId)
		{
			case IVHost.CODEC_VIDEO_H264:
				return H264Utils.decodeAVCC(codecConfig, 0);
			case IVHost.CODEC_VIDEO_MPEG4:
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case IVHost.CODEC_VIDEO_MPEG2:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		return null;
	}
}
