package com.lanteza.wms.media.h264;

// one SEI message: payload type and payload bytes
public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payload = null;

	public H264SEIMessage(int payloadType, byte[] buffer, int offset, int len)
	{
		this.payloadType = payloadType;
		// The bytes are copied, so later changes to buffer do not reach the message.
		this.payload = new byte[len];
		System.arraycopy(buffer, offset, this.payload, 0, len);
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayload()
	{
		return payload;
	}
}
