package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one SPS and any number of PPS units; sps stays null until it is set.
 */
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
