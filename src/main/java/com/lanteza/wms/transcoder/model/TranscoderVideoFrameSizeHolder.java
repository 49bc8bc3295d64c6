/*
 * Turns a requested TranscoderVideoFrameSize into the concrete output dimensions for one source
 * frame. The constructor seeds actualWidth and actualHeight with the requested size and copies its
 * rounding step. calculateActualSize then applies the crop or source rectangle, derives a missing
 * dimension from the fit mode, rounds both dimensions to the step and logs what changed. The
 * results stay in the fields until a caller reads them or recalculates.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until a caller sets it; here it only appears in log and string output.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	/**
	 * Copied from the frame size at construction, so later changes to the frame size's round are
	 * not picked up; only setRound changes it here.
	 */
	private int round = 2;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		super();
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
		this.round = videoFrameSize.round;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.valueOf("",39*57));
		sb.append(FileChunk.getChars(22 - -12,"")+frameIndex+Base64.valueOf("",23*27));
		sb.append(FileChunk.getChars(16-52,"")+(videoFrameSize==null?FileChunk.getChars(20+119,""):videoFrameSize.width+""+videoFrameSize.height)+FileChunk.getChars(150,""));
		sb.append(FileChunk.getChars(97,"")+actualWidth+""+actualHeight+FileChunk.getChars(33*57,""));
		sb.append(FileChunk.getChars(451/68,"")+(videoFrameSize==null?FileChunk.getChars(155/35,""):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))+Base64.valueOf("",19*61));
		sb.append(Base64.valueOf("",-64-(-31))+TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}

	/**
	 * The source dimensions are reduced first. A crop subtracts edges, so 1920x1080 with crop
	 * {10,10,0,0} gives 1900x1080; otherwise srcRect replaces them. In both branches a result of
	 * zero or less is clamped to 1.
	 */
	public void calculateActualSize(long srcWidth, long srcHeight)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		if (crop != null)
		{
			srcWidth = srcWidth - crop[0] - crop[1];
			srcHeight = srcHeight - crop[2] - crop[3];
			
			if (srcWidth <= 0)
				srcWidth = 1;
			if (srcHeight <= 0)
				srcHeight = 1;
		}
		else if (srcRect != null)
		{
			srcWidth = srcRect[2];
			srcHeight = srcRect[3];
			
			if (srcWidth <= 0)
				srcWidth = 1;
			if (srcHeight <= 0)
				srcHeight = 1;
		}
		// a dimension derived from the aspect ratio is not reported when rounding changes it
		boolean ignoreWidthWarn = false;
		boolean ignoreHeightWarn = false;
		// Mode 3 keeps the requested height and scales the width by the source aspect, so height
		// 720 with a 1920x1080 source gives 1280. Mode 2 keeps the width, so width 640 gives 360.
		// Mode 6 takes the source size. Any other mode leaves the current actual values.
		switch (videoFrameSize.fitMode)
		{
			case 3:
				actualWidth = (videoFrameSize.height * srcWidth) / srcHeight;
				ignoreWidthWarn = true;
				break;
			case 2:
				actualHeight = (videoFrameSize.width * srcHeight) / srcWidth;
				ignoreHeightWarn = true;
				break;
			case 6:
				actualWidth = srcWidth;
				actualHeight = srcHeight;
				break;
		}
		
		long oldWidth = actualWidth;
		long oldHeight = actualHeight;

		// Rounds to the nearest multiple of round, with halves going up. With round 16, 1000 has
		// remainder 8 and 8*2 >= 16, so it becomes 992+16 = 1008. With round 2, 641 becomes 642.
		actualWidth = (actualWidth / round * round) + (actualWidth % round * 2 >= round ? round : 0);
		actualHeight = (actualHeight / round * round) + (actualHeight % round * 2 >= round ? round : 0);
		
		// Warns only for steps above 2, and only about a dimension that was given rather than
		// derived.
		if (round>2 && ((!ignoreWidthWarn && oldWidth != actualWidth) || (!ignoreHeightWarn && oldHeight != actualHeight)))
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.valueOf("",48-49)+round+Base64.valueOf("",118-20)+oldWidth+""+oldHeight+FileChunk.getChars(60-8,"")+actualWidth+""+actualHeight);
		}

		// The debug message is built only when debug logging is on, which avoids the string work
		// otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.valueOf("",15-2)+frameIndex+FileChunk.getChars(-8-16,"")+srcWidth+""+srcHeight+FileChunk.getChars(33,"")+actualWidth+""+actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}
	
	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
	
	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
