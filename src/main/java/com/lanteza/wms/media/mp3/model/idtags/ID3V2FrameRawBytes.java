/*
 * Keeps a frame body as an uninterpreted byte array and writes it back unchanged. deserializeFrame
 * builds one in its final branch and passes it the body range.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameRawBytes(String idStr)
	{
		this(idStr, FLAGS_DEFAULT);
	}
	
	public int serializeBody(byte[] targetBuff, int o)
	{
		int bytesSerialized = 0;
		
		try
		{
			// data
	    	if(data != null)
	    	{
				System.arraycopy(data, 0, targetBuff, o+bytesSerialized, data.length);
				bytesSerialized += data.length;
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 15 - -53) + e.toString());
		}

		return bytesSerialized;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		// An empty range leaves data unchanged, which is null on a new frame, so getBodySize
		// reports 0. Unlike the other frame types, this method has no catch of its own, so a bad
		// range throws to deserializeFrame.
		if (offset < endOffset)
		{
			int dataSize = endOffset - offset;
			data = new byte[dataSize];
			System.arraycopy(buffer, offset, data, 0, dataSize);
		}
	}
	
	@Override
	public int getBodySize()
	{
		int size = 0;

		size += this.data==null?0:this.data.length;
		
		return size;
	}
	
}
