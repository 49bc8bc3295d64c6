package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	/**
	 * Builds the serialized metadata packet to send for the given stream.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
