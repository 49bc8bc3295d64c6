/*
 * Holds a video track's codec description: the base fields plus frame and display sizes, profile,
 * level and frame rate. Its serialize appends 32 bytes after the base record. deserialize reads
 * the frame rate only when the record version and buffer length allow it. The interface getters
 * return the same fields under other names. toCodecsStr derives an H.264 string from profile and
 * level, and uses fixed strings for the other codecs it lists.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.vhost.IVHost;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	/**
	 * Written as the 8 raw bits of the double, so the value survives serialize and deserialize
	 * exactly.
	 */
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		// Sets the base type, so isVideo() is true from the start.
		type = IVHost.CONTENTTYPE_VIDEO;
	}
	
    public void deepCopy(MediaCodecInfoVideo o)
    {
    	// o must be non-null; this copies every field that equals compares.
    	super.deepCopy(o);
    	this.videoWidth = o.videoWidth;
    	this.videoHeight = o.videoHeight;
    	this.displayWidth = o.displayWidth;
    	this.displayHeight = o.displayHeight;
    	this.videoProfile = o.videoProfile;
    	this.videoLevel = o.videoLevel;
    	this.frameRate = o.frameRate;
    }

    public boolean equals(MediaCodecInfoVideo o) 
    {
    	// Frame rate is compared with ==, so 29.97 and 29.970000001 count as different.
    	return super.equals(o) &&
    	videoWidth == o.videoWidth &&
    	videoHeight == o.videoHeight &&
    	displayWidth == o.displayWidth &&
    	displayHeight == o.displayHeight &&
    	videoProfile == o.videoProfile &&
    	videoLevel == o.videoLevel &&
    	frameRate == o.frameRate;
    }

    public boolean equals(Object o) 
    {
    	return o instanceof MediaCodecInfoVideo && equals((MediaCodecInfoVideo)o);
    }

    public int hashCode() 
    {
        int result = super.hashCode();
        result = 31 * result + videoWidth;
        result = 31 * result + videoHeight;
        result = 31 * result + displayWidth;
        result = 31 * result + displayHeight;
        result = 31 * result + videoProfile;
        result = 31 * result + videoLevel;
        long tmp = Double.doubleToLongBits(frameRate);
        // high and low words of the frame rate bits are mixed in separately
        result = 31 * result + ((int)(tmp >>> 32));
        result = 31 * result + ((int)tmp);
        return result;
    }
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// With no codec config: 12 base bytes + 24 for six ints + 8 for the frame rate = 44.
		int size = super.getSerializeSize();
		size += 4; // frame width
		size += 4; // frame height
		size += 4; // display width
		size += 4; // display height
		size += 4; // videoProfile
		size += 4; // videoLevel
		size += 8; // frame rate
		return size;
	}

	@Override
	public int serialize(byte[] b, int offset)
	{
		offset = super.serialize(b, offset);
		BufferUtils.intToByteArray(videoWidth, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoHeight, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayWidth, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayHeight, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoProfile, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoLevel, b, offset, 4);
		offset += 4;
        // Stored as the double's bit pattern rather than a rounded integer, which keeps fractional
        // rates such as 29.97.
        long l = Double.doubleToLongBits(frameRate);
        BufferUtils.longToByteArray(l, b, offset, 8);
        offset += 8;
		return offset;
	}
	
	public byte[] serialize()
	{
		byte[] out = new byte[getSerializeSize()];
		serialize(out,0);
		return out;
	}

	@Override
	public int deserialize(byte[] b, int offset, int len)
	{
		// The base call sets version, which the frame rate check below depends on.
		offset = super.deserialize(b, offset, len);
		videoWidth = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		// len is compared with the absolute offset. Version-1 records, or buffers too short to
		// hold it, skip the frame rate, which then keeps its earlier value (0.0 on a new object).
		if (this.version > 1 && offset+8<=len)
		{
            long l = BufferUtils.byteArrayToLong(b, offset, 8);
            frameRate = Double.longBitsToDouble(l);
            offset += 8;			
        }
		return offset;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public String toString()
	{
		// The arguments go in this order: codec name, profile, level, frame width and height,
		// display width and height, frame rate. For H.264, profile and level are shown as names;
		// for other codecs they are shown as numbers.
		return String.format
		(
			Base64.valueOf("", 10 - -6),
			FLVUtils.videoCodecToString(this.codecId),
			this.codecId == IVHost.CODEC_VIDEO_H264 ? H264Utils.profileIDCToString(this.videoProfile) : this.videoProfile+"",
			this.codecId == IVHost.CODEC_VIDEO_H264 ? H264Utils.levelIDCToString(this.videoLevel) : this.videoLevel+"",
			this.videoWidth,this.videoHeight,
			this.displayWidth,this.displayHeight,
			this.frameRate
		);
	}

	/* builds the codecs string for this video track;
	 * codec ids without a case keep the initial value
	 */
	public String toCodecsStr()
	{
		// Returned unchanged for codec ids that no case lists.
		String codecsStr = Base64.valueOf("", -23 - 63);
		
		int codecId = this.getCodecId();
		
		switch(codecId)
		{
		case IVHost.CODEC_VIDEO_SPARK:
			codecsStr = FileChunk.getChars(5 * 27, "");
			break;
		case IVHost.CODEC_VIDEO_SCREEN:
			codecsStr = FileChunk.getChars(961 / 254, "");
			break;
		case IVHost.CODEC_VIDEO_VP6:
			codecsStr = Base64.valueOf("", 891 / 243);
			break;
		case IVHost.CODEC_VIDEO_VP6A:
			codecsStr = FileChunk.getChars(19 * 5, "");
			break;
		case IVHost.CODEC_VIDEO_SCREEN2:
			codecsStr = Base64.valueOf("", 1181 / 214);
			break;
		case IVHost.CODEC_VIDEO_H264:
		{
			// this codec string depends on additional stream meta data
			int level = this.getVideoLevel();
			int profile = this.getVideoProfile();
			// If either value is unset (0 or less), a fixed string with no numbers is used
			// instead.
			if (level<=0 || profile<=0)
			{
				codecsStr = FileChunk.getChars(13 * 19, "");
			}
			else
				codecsStr = FileChunk.getChars(-38 - -57, "") + profile + "" + level;
			break;
		}
		case IVHost.CODEC_VIDEO_VP8:
			codecsStr = FileChunk.getChars(11 * 25, "");
			break;
		case IVHost.CODEC_VIDEO_H263:
			codecsStr = FileChunk.getChars(51 - -24, "");
			break;
		case IVHost.CODEC_VIDEO_MPEG4:
			codecsStr = Base64.valueOf("", 58 - 51);
			break;
		case IVHost.CODEC_VIDEO_MPEG2:
			codecsStr = Base64.valueOf("", 11 + 13);
			break;
		default:
			break;
		}
		return codecsStr;
	}

	/**
	 * These getters serve ICodecConfigInfoVideo and return the same fields as getVideoWidth,
	 * getVideoHeight, getVideoProfile, getVideoLevel and getCodecId.
	 */
	public int getFrameWidth()
	{
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}
	
	public int getCodec()
	{
		return codecId;
	}
}
