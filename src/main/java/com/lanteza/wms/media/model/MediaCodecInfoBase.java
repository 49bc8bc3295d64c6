/*
 * Describes one media track's codec through a content type, a codec id and an optional opaque
 * codec config byte array. It writes these to a byte buffer as a versioned record that subclasses
 * extend by calling super first. Value equality and hashing cover type, codecId and the config
 * contents, but not version.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Arrays;

abstract public class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Only deserialize sets this field; serialize always writes 2 no matter what it holds.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
    /**
     * version is left out of the comparison, so objects read from different record versions can
     * still be equal.
     */
    public boolean equals(MediaCodecInfoBase o) 
    {
    	if (o == null)
    		return false;
    	
    	return
    		type == o.type &&
    		codecId == o.codecId &&
    		Arrays.equals(codecConfig, o.codecConfig);
    }

    public boolean equals(Object o) 
    {
    	return o instanceof MediaCodecInfoBase && equals((MediaCodecInfoBase)o);
    }

    public int hashCode() 
    {
        int result = 17;
        result = 31 * result + type;
        result = 31 * result + codecId;
        result = 31 * result + Arrays.hashCode(codecConfig);
        return result;
    }
    
    public void deepCopy(MediaCodecInfoBase o)
    {
    	// version is not copied.
    	this.type = o.type;
    	this.codecId = o.codecId;
    	codecConfig = null;
    	if (o.codecConfig != null)
    	{
    		// A fresh array is made so that the two objects never share config bytes.
    		codecConfig = new byte[o.codecConfig.length];
    		System.arraycopy(o.codecConfig, 0, codecConfig, 0, codecConfig.length);
    	}
    }

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
	
	public boolean isAudio()
	{
		return type == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == IVHost.CONTENTTYPE_VIDEO;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		// The array reference is stored as given, so later changes to the caller's array show
		// through here.
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// For example, a 10-byte config gives 1 + 4 + 4 + 3 + 10 = 22 bytes.
		int size = 0;
		size += 1;	// CodecInfo version;
		size += 4;	// type
		size += 4;	// codecId;
		size += 3;	// codec config data size
		if (codecConfig != null)
			size += codecConfig.length;	// codecConfig;
		return size;
	}

	public int serialize(byte[] b, int offset)
	{
		// The version byte is always 2, whatever the version field holds.
		b[offset] = 2;	// set the codecinfo version
		offset += 1;
		BufferUtils.intToByteArray(type, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, b, offset, 4);
		offset += 4;
		if (codecConfig != null)
		{
			// The length takes 3 bytes; a null config is written as length 0 with no data.
			BufferUtils.intToByteArray(codecConfig.length, b, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, b, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, b, offset, 3);
			offset += 3;
		}
		return offset;
	}

	public int deserialize(byte[] b, int offset, int length)
	{
		// The stored version lets subclasses decide which optional fields exist, as the video
		// deserialize does for frame rate.
		version = b[offset];
		offset += 1;
		type = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		int codecConfigLength = BufferUtils.byteArrayToInt(b, offset, 3);
		offset += 3;
		// A zero length leaves codecConfig as it was before the call, so it is not reset to null.
		if (codecConfigLength>0)
		{
			codecConfig = new byte[codecConfigLength];
			System.arraycopy(b, offset, codecConfig, 0, codecConfigLength);
			offset += codecConfigLength;
		}
		return offset;
	}

	/* builds the codecs string; overridden by the audio and video sub-classes
	 */
	public String toCodecsStr()
	{
		// Default codecs string for any subclass that does not override this method.
		return Base64.valueOf("", 110 - 77);
	}
}
