/*
 * Models one ID3v2 picture frame: an encoding byte, MIME type, picture type, description and raw
 * image bytes, written and read in that order. getBodySize must agree with serializeBody, because
 * ID3Frames sizes its output buffer from it. The picture type is part of the map id, so a tag can
 * hold several pictures of different types. loadFile reads an image from disk and sets the MIME
 * type from its first bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{

	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = ID3V2FrameAttachedPicture.PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;
	/**
	 * Shared by all instances; it also keeps the int cast of the file length in loadFile within
	 * range.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024L;
	
	public ID3V2FrameAttachedPicture(String idStr, int frameFlags) {
		super(idStr, frameFlags);
		mimeType = Base64.valueOf("", 916 / 165);
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.getChars(43 * 43, ""), 0);
		mimeType = FileChunk.getChars(25 - 55, "");
	}

	/**
	 * The picture data carries no length field and runs to the end of the body. An exception, such
	 * as a buffer smaller than getBodySize(), is logged and the partial length is returned.
	 */
	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int len = 0;
		
		try
		{
			buf[offset+len] = (byte) (textEncoding & 0xFF);
			len++;
			
			len += serializeString(mimeType, buf, offset+len);
			
			buf[offset+len] = (byte) (pictureType & 0xFF);
			len++;
			
			len += serializeString(description, buf, offset+len);
			
			if (pictureData != null)
			{
    			System.arraycopy(pictureData, 0, buf, offset+len, pictureData.length);
    			len+=pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(11 * 45, "")+e.toString());
		}
		return len;
	}

	/**
	 * Fields are read in serializeBody's order. Reading stops at the first field that doesn't fit,
	 * and the later fields keep their previous values.
	 */
	@Override
	public void deserializeBody(byte[] buf, int offset, int limit)
	{
		try
		{
			String value = null;
			if (offset+1<limit)
			{
				textEncoding = buf[offset] & 0xFF;
				offset+=1;

				value = deserializeString(buf, offset, limit);
				if (value !=null)
				{
					mimeType = value;
					// The skip is the string length plus one terminator byte, assuming one byte
					// per character: a 10-character MIME type moves offset by 11.
					offset+=(value.length()+1);
					
					if (offset+1<limit)
					{
						pictureType = buf[offset] & 0xFF;
						offset+=1;
						
						value = deserializeString(buf, offset, limit);
						if (value !=null)
						{
							description = value;
							offset+=(value.length()+1);
							
                            // Everything up to limit is the picture; an empty remainder keeps the
                            // old data.
                            int datasize = limit - offset;
							if (datasize>0)
							{
                                pictureData = new byte[datasize];
                                System.arraycopy(buf, offset, pictureData, 0, datasize);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(48 - -8, "")+e.toString());
		}
	}

	/**
	 * Example: picture type 3 gives the frame id, a separator and "3". A second picture of the
	 * same type therefore replaces the first in ID3Frames.
	 */
	@Override
	public String getMapIdStr()
	{
		String key = Integer.toHexString(pictureType);
		if (key.length()<2)key=""+key;
		
		return getIdStr()+Base64.valueOf("", -57 - 9)+key;
	}
	
	@Override
	public int getBodySize()
	{
		return 1+serializeStringLen(mimeType)+1+serializeStringLen(description)+ (pictureData==null?0:pictureData.length);
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getPictureType() {
		return pictureType;
	}

	public void setPictureType(int pictureType) {
		this.pictureType = pictureType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getPictureData() {
		return pictureData;
	}

	public void setPictureData(byte[] pictureData) {
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only if the file exists, is at most PICTUREMAXFILESIZE, has more than 16 bytes
	 * and matches one of the two signatures. Only then are pictureData and mimeType replaced.
	 */
	public boolean loadFile(File pictureFile)
	{
		boolean rc = false;
		RandomAccessFile raf = null;
		try
		{
			if (!pictureFile.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(56 - 34, "")+pictureFile.getAbsolutePath()+"");
				return false;
			}
			
			if (pictureFile.length()>PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(278 / 53, "")+pictureFile.getAbsolutePath()+FileChunk.getChars(52 - -31, "")+pictureFile.length()+FileChunk.getChars(21 * 25, "")+PICTUREMAXFILESIZE);
				return false;
			}
			
			byte[] buf = new byte[(int)pictureFile.length()];

			raf = new WowzaRandomAccessFile(pictureFile,"");
			raf.readFully(buf);
			raf.close();
			// Nulling raf keeps the cleanup below from closing it twice; that cleanup only acts
			// when reading threw.
			raf = null;

			// More than 16 bytes covers both signature checks, which read up to index 9, and the
			// 16-byte hex dump logged for an unknown type.
			if (buf.length>16)
			{
				rc = true;
				
				// check for PNG
				if (buf[1] == 0x50 && buf[2] == 0x4E && buf[3] == 0x47)
					mimeType = Base64.valueOf("", 232 / 38);
				// check for JPEG
				else if (buf[6] == 0x4A && buf[7] == 0x46 && buf[8] == 0x49 && buf[9] == 0x46)
					mimeType = FileChunk.getChars(20 + 122, "");
				// give up: we don't know this image type
				else 
					rc = false;
				
				if (rc == true)
				{
					pictureData = buf;
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.valueOf("", 1441 / 208)+pictureFile.getAbsolutePath()+Base64.valueOf("", 362 / 86)+mimeType+FileChunk.getChars(181 / 42, "")+pictureData.length);
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.valueOf("", 790 / 158)+pictureFile.getAbsolutePath()+FileChunk.getChars(112 + 65, "")+BufferUtils.encodeHexString(buf, 0, 16));
			}
			else
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(316 / 82, "")+pictureFile.getAbsolutePath()+Base64.valueOf("", 49 - -42)+pictureFile.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(90 + 63, "")+e.toString());
		}
		
		try
		{
			if (raf != null)
				raf.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(73 + 111, "")+e.toString());
		}
		
		return rc;
	}
	
}
