/*
 * Passes one grabbed frame to the result object held by a TranscoderFrameGrabHolder, so that
 * onGrabFrame runs on whichever thread executes this Runnable. A null frame or a holder without a
 * result is skipped, and exceptions from the callback are logged instead of thrown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame frame = null;
	

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame frame)
	{
		this.grabHolder = grabHolder;
		this.frame = frame;
	}
	
	public void run()
	{
		if (frame != null && grabHolder.grabResult != null)
		{
			try
			{
				grabHolder.grabResult.onGrabFrame(frame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1083 / 193, "")+e.toString());
			}
		}
	}
}
