/*
 * Handles a linked-information frame body: a 4-byte frame identifier, a zero-terminated URL
 * string, and then raw data up to the end of the body. serializeBody, deserializeBody and
 * getBodySize all walk these three parts in the same order. getDescription and setDescription read
 * and write the same url field as getURL and setURL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
    /**
     * Held as a long, but only 4 bytes are written and read.
     */
    private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		this(FileChunk.getChars(373 / 110, ""), FLAGS_DEFAULT);
	}
	
	public int serializeBody(byte[] targetBuff, int o)
	{
		int bytesSerialized = 0;
		
		try
		{
			// frame identifier (4 bytes)
			BufferUtils.longToByteArray(frameIdentifier, targetBuff, o+bytesSerialized, 4);
			bytesSerialized += 4;
			
			// description
			bytesSerialized += serializeString(url, targetBuff, o+bytesSerialized);
			
			// data
	    	if(data != null)
	    	{
				System.arraycopy(data, 0, targetBuff, o+bytesSerialized, data.length);
				bytesSerialized += data.length;
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(7 + 104, "") + e.toString());
		}

		return bytesSerialized;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			int bytesParsed = 0;
            // The body must be longer than the 4-byte identifier; otherwise all fields keep their
            // earlier values.
            if(offset+4 < endOffset)
            {
            	// frame identifier
            	frameIdentifier = BufferUtils.byteArrayToLong(buffer, offset+bytesParsed, 4);
            	bytesParsed+=4;

            	// description
            	String str = deserializeString(buffer, offset+bytesParsed, endOffset);
            	// Without a terminator before endOffset, url and data are left unchanged, though
            	// frameIdentifier has already been set.
            	if(str != null)
            	{
	        		this.url = str;
	        		bytesParsed += str.length() + 1;
            		
					// data
					int dataHeaderSize = bytesParsed;
					// For example, with offset 0 and endOffset 12, the identifier at 0 to 3 and
					// "x" plus zero at 4 to 5, bytesParsed is 6 and dataSize is 6.
					int dataSize = endOffset - (offset+dataHeaderSize);
					if (dataSize > 0)
					{
						// Copied into a new array, so the frame keeps no reference to the parse
						// buffer.
						this.data = new byte[dataSize];
						System.arraycopy(buffer, offset+dataHeaderSize, this.data, 0, dataSize);
					}
            	}
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(52 + 105, "") + e.toString());
		}
	}
    
	@Override
	public int getBodySize()
	{
		int size = 0;

		size += 4; // frame identifier
		size += serializeStringLen(this.url);
		// Null data adds nothing, as serializeBody then writes nothing after the url.
		size += this.data==null?0:this.data.length;
		
		return size;
	}
	
	public String getDescription()
	{
		return url;
	}

	public void setDescription(String url)
	{
		this.url = url;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}
	
	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}
	
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}
		
	public byte[] getData()
	{
		return data;
	}
	
	/**
	 * Stores the array reference given, so later changes to that array show up in getBodySize and
	 * serializeBody.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
