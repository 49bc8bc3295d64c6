package com.lanteza.wms.transcoder.model;

/**
 * A raw video picture exchanged with the native engine: an overlay image given to it or a grabbed frame
 * filled by it. The picture starts at frameStartOffset in bytes, rows are stride bytes apart, its layout
 * is named by fourcc (see the FOURCC_ constants of TranscoderStream).
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	public long timecode = -1;

	/**
	 * Only checks for a buffer; a() also checks that the sizes fit it.
	 */
	public boolean isLoaded()
	{
		return bytes != null;
	}

	/** True when the frame holds a picture that can be handed to the engine. */
	public boolean a()
	{
		// The long cast keeps stride * height from overflowing int, where 65536 * 65536 would wrap
		// to 0. Example: stride 1920, height 1080 and offset 0 need at least 2,073,600 bytes.
		return bytes != null && width > 0 && height > 0 && stride > 0 && (frameStartOffset + (long)stride * height) <= bytes.length;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
