package com.lanteza.wms.rtp.depacketizer;

/**
 * A depacketizer that is also handed an inner depacketizer through setDePacketizer.
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
