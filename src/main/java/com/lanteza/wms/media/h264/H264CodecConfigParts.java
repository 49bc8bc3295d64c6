package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

// the sequence and picture parameter sets (NAL units with their header byte) of an avcC record
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	public H264CodecConfigParts()
	{
	}

	// profile_idc, constraint flags and level_idc as six hex digits (RFC 6184 profile-level-id)
	public String getProfileLevelIdStr()
	{
		// Bytes 1 to 3 after the NAL header byte. An SPS shorter than 4 bytes gives an empty
		// string.
		if (sps == null || sps.length < 4)
			return "";
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	// comma separated Base64 parameter sets (RFC 6184 sprop-parameter-sets)
	public String getSpropParameterSetsStr()
	{
		StringBuffer buf = new StringBuffer();
		// With no SPS, the list starts at the first PPS, without a leading comma.
		if (sps != null)
			buf.append(Base64.encodeBytes(sps));
		for (byte[] pps : ppss)
		{
			if (buf.length() > 0)
				buf.append(',');
			buf.append(Base64.encodeBytes(pps));
		}
		return buf.toString();
	}
}
