package com.lanteza.wms.transcoder.model;

/**
 * A frame the decoder has put into one of its buffers, followed through scaler and encoders.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	/**
	 * -1 marks a next-frame field that has not been set.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
