/*
 * Handles a comment-style frame body: one text-encoding byte, a zero-terminated description, and
 * then the value, which fills the rest of the body with no terminator. deserializeBody reads these
 * parts in that order from the range that ID3V2FrameBase.deserializeFrame passes. serializeBody
 * writes them in the same order, and getBodySize adds up the same parts with the base string
 * helpers.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Read from and written to the first body byte as is; the charset names used for the strings
	 * do not depend on it.
	 */
	private int textEncoding = ID3V2FrameBase.TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameComment(String idStr)
	{
		this(idStr, FLAGS_DEFAULT);
	}
	
	public ID3V2FrameComment()
	{
		this(FileChunk.getChars(-29 - 25, ""), FLAGS_DEFAULT);
	}

	public int serializeBody(byte[] targetBuff, int o)
	{
		int bytesSerialized = 0;
		
		try
		{
	    	// text encoding
	    	targetBuff[o+bytesSerialized] = (byte) (textEncoding & 0xFF);
	    	bytesSerialized++;

			// short description
			bytesSerialized += serializeString(description, targetBuff, o+bytesSerialized);
			
			// value
	    	if(value != null)
	    	{
		    	// The value is written without a terminator, so on reading it runs to the end of
		    	// the body; getBodySize counts it with byteStringLen.
		    	byte[] bytes = value.getBytes(Base64.valueOf("", 1055 / 214));
		    	System.arraycopy(bytes, 0, targetBuff, o+bytesSerialized, bytes.length);
		    	bytesSerialized += bytes.length;
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 1126 / 203) + e.toString());
		}
		
		return bytesSerialized;
	}

	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			int bytesParsed = 0;
            // Needs at least two body bytes, the encoding byte plus one more; a shorter body
            // leaves every field as it was.
            if(offset+1 < endOffset)
            {
            	// text encoding
            	textEncoding = buffer[offset+bytesParsed] & 0xFF;
            	bytesParsed++;

            	// description
            	String str = deserializeString(buffer, offset+bytesParsed, endOffset);
            	// If the description has no terminator before endOffset, description and value
            	// both stay as they were.
            	if (str != null)
            	{
					this.description = str;
            		bytesParsed += str.length() + 1;
            		
					// value
					int valueHeaderSize = bytesParsed;
					// For example, with offset 100 and endOffset 110, encoding at 100 and "ab"
					// plus zero at 101 to 103, bytesParsed is 4 and valueSize is 110 - 104 = 6.
					int valueSize = endOffset - (offset+valueHeaderSize);
					if (valueSize > 0)
					{
						this.value = BufferUtils.byteArrayToString(buffer, offset+valueHeaderSize, valueSize);
					}
            	}
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-25 - 30, "") + e.toString());
		}
	}

	public int getBodySize()
	{
		int size = 0;
		size += 1; // textEncoding
		// The description counts its terminator, and null counts as one byte, matching what
		// serializeString writes.
		size += serializeStringLen(this.description);
		size += byteStringLen(this.value);
		return size;
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return this.textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
}
