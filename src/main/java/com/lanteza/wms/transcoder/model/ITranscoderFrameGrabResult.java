/*
 * The callback that receives one grabbed raw picture.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame frame);
}
