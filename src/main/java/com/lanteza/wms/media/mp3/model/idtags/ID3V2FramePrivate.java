/*
 * Handles a private frame body: a zero-terminated owner identifier followed by opaque data up to
 * the end of the body. serializeBody writes the owner with serializeString and then copies the
 * data. deserializeBody reads the same two parts in that order, and getBodySize counts them the
 * same way.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		this(FileChunk.getChars(101 + 120, ""), FLAGS_DEFAULT);
	}
	
	public int serializeBody(byte[] targetBuff, int o)
	{
		int bytesSerialized = 0;
		
		try
		{
			// owner identifier
			bytesSerialized += serializeString(ownerIdentifier, targetBuff, o+bytesSerialized);
			
			// data
	    	if(data != null)
	    	{
				System.arraycopy(data, 0, targetBuff, o+bytesSerialized, data.length);
				bytesSerialized += data.length;
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(78 + 107, "") + e.toString());
		}

		return bytesSerialized;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			// No minimum length is checked; an empty range makes deserializeString return null,
			// which leaves both fields unchanged.
			int bytesParsed = 0;

        	// owner identifier
        	String str = deserializeString(buffer, offset+bytesParsed, endOffset);
        	if(str != null)
        	{
        		this.ownerIdentifier = str;
        		bytesParsed += str.length() + 1;
        		
				// data
				int dataHeaderSize = bytesParsed;
				// For example, with offset 0 and endOffset 8 and "ab" plus zero at 0 to 2,
				// bytesParsed is 3 and dataSize is 5; a body that ends right after the terminator
				// leaves data as it was.
				int dataSize = endOffset - (offset+dataHeaderSize);
				if (dataSize > 0)
				{
					this.data = new byte[dataSize];
					System.arraycopy(buffer, offset+dataHeaderSize, this.data, 0, dataSize);
				}
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 26 - -40) + e.toString());
		}
	}
    
	@Override
	public int getBodySize()
	{
		int size = 0;

		// The owner counts its terminator, and null counts as one zero byte.
		size += serializeStringLen(this.ownerIdentifier);
		size += this.data==null?0:this.data.length;
		
		return size;
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}
	
	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
