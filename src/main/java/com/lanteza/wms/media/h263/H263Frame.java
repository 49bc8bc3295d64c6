package com.lanteza.wms.media.h263;

// values of an H.263 picture header
public class H263Frame
{
	// 1 intra (key) frame, 2 inter frame, 3 disposable (B) frame
	public int frameType = 2;

	/**
	 * frameType stays 2 (inter) until a header sets it.
	 */
	public H263Frame()
	{
	}
}
