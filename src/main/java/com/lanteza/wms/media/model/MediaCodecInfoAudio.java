/*
 * Holds an audio track's codec description: the base fields plus sample frequency, channel count,
 * samples per frame and object type. Values come in through the setters or through deserialize,
 * and serialize writes them back in the same byte order. equals and hashCode cover the base fields
 * and all four audio fields. toString and toCodecsStr pick a textual form based on codecId.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.vhost.IVHost;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	/**
	 * All four fields start at 0 and are written as 4-byte ints after the base fields, in this
	 * declared order.
	 */
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	
	public MediaCodecInfoAudio()
	{
		// Sets the base type, so isAudio() is true from the start.
		type = IVHost.CONTENTTYPE_AUDIO;
	}
	
    public boolean equals(MediaCodecInfoAudio o) 
    {
    	// A null argument is handled by the base check returning false, which short-circuits the
    	// audio comparisons.
    	return super.equals(o) &&
			audioSampleFrequency == o.audioSampleFrequency &&
			audioChannels == o.audioChannels &&
			audioSamplesPerFrame == o.audioSamplesPerFrame &&
			audioObjectType == o.audioObjectType;
    }

    public boolean equals(Object o) 
    {
    	// A video info or a null is never equal, because the instanceof test fails first.
    	return o instanceof MediaCodecInfoAudio && equals((MediaCodecInfoAudio)o);
    }

    public int hashCode() 
    {
        // Builds on the base hash, which covers the same fields equals compares, so equal objects
        // hash alike.
        int result = super.hashCode();
        result = 31 * result + audioSampleFrequency;
        result = 31 * result + audioChannels;
        result = 31 * result + audioSamplesPerFrame;
        result = 31 * result + audioObjectType;
        return result;
    }
    
    public void deepCopy(MediaCodecInfoAudio o)
    {
    	// o must be non-null; the base part copies the codec config bytes into a fresh array.
    	super.deepCopy(o);
    	this.audioSampleFrequency = o.audioSampleFrequency;
    	this.audioChannels = o.audioChannels;
    	this.audioSamplesPerFrame = o.audioSamplesPerFrame;
    	this.audioObjectType = o.audioObjectType;
    }

	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}
	
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
    
	@Override
	public int getSerializeSize()
	{
		// For example, with no codec config this is 12 base bytes plus 16, giving 28.
		int size = super.getSerializeSize();
		size += 4; // audioSampleFrequency;
		size += 4; // audioChannels
		size += 4; // audioSamplesPerFrame
		size += 4; // audioObjectType
		return size;
	}
	
	@Override
	public int serialize(byte[] b, int offset)
	{
		// The write order here must match deserialize exactly, or every later field would be read
		// from the wrong offset.
		offset = super.serialize(b, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, b, offset, 4);
		offset += 4;
		return offset;
	}
	
	public byte[] serialize()
	{
		byte[] out = new byte[getSerializeSize()];
		serialize(out,0);
		return out;
	}

	@Override
	public int deserialize(byte[] b, int offset, int length)
	{
		// Reads the four ints in the same order serialize wrote them and returns the offset just
		// past the last one.
		offset = super.deserialize(b, offset, length);
		audioSampleFrequency = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		return offset;
	}
	
	public String toString()
	{
		// The arguments go in this order: codec name, channels, frequency, samples per frame,
		// object type. For AAC or MP3 the object type is shown as a profile name, otherwise as a
		// plain number.
		return String.format
		(
			Base64.valueOf("", 942 / 146),
			FLVUtils.audioCodecToString(this.codecId),
			this.audioChannels,
			this.audioSampleFrequency,
			this.audioSamplesPerFrame,
			( (this.codecId==IVHost.CODEC_AUDIO_AAC || this.codecId==IVHost.CODEC_AUDIO_MP3) ? AACUtils.profileObjectTypeToString(this.audioObjectType) : this.audioObjectType+"" )
		);
	}

	/* builds the codecs string for this audio track;
	 * codec ids without a case keep the initial value
	 */
	public String toCodecsStr()
	{
		// This initial value is what the default branch returns for unlisted codec ids.
		String codecsStr = FileChunk.getChars(58 + 112, "");
		
		int codecId = this.getCodecId();
		switch(codecId)
		{
		case IVHost.CODEC_AUDIO_PCM_BE:
			codecsStr = Base64.valueOf("", -15 - -60);
			break;
		// The literal cases 1 and 9 match those raw codec id values directly.
		case 1:
			codecsStr = FileChunk.getChars(34 - -12, "");
			break;
		case IVHost.CODEC_AUDIO_MP3:
			// The object type is appended even when it is 0.
			codecsStr = Base64.valueOf("", 1112 / 167) + this.getAudioObjectType();
			break;		
		case IVHost.CODEC_AUDIO_PCM_LE:
			codecsStr = Base64.valueOf("", 103 + 77);
			break;		
		case IVHost.CODEC_AUDIO_NELLYMOSER_16MONO:
			codecsStr = Base64.valueOf("", 45 * 35);
			break;		
		case IVHost.CODEC_AUDIO_NELLYMOSER_8MONO:
			codecsStr = Base64.valueOf("", -49 - -51);
			break;		
		case IVHost.CODEC_AUDIO_NELLYMOSER:
			codecsStr = FileChunk.getChars(11 - -25, "");
			break;		
		case IVHost.CODEC_AUDIO_G711_ALAW:
			codecsStr = Base64.valueOf("", 14 + 98);
			break;		
		case IVHost.CODEC_AUDIO_G711_MULAW:
			codecsStr = Base64.valueOf("", 29 * 35);
			break;		
		case 9:
			codecsStr = FileChunk.getChars(216 / 56, "");
			break;		
		case IVHost.CODEC_AUDIO_AAC:
			// For AAC with object type 2, the fixed prefix is followed by "2". An object type of 0
			// or less falls back to a fixed string with no number.
			if (this.getAudioObjectType() > 0)
				codecsStr = Base64.valueOf("", 124 + 100) + this.getAudioObjectType();
			else
				codecsStr = FileChunk.getChars(214 / 33, "");
			break;		
		case IVHost.CODEC_AUDIO_SPEEX:
			codecsStr = FileChunk.getChars(1284 / 184, "");
			break;		
		case IVHost.CODEC_AUDIO_MP3_8:
			// As with MP3, the object type is appended as a decimal number with no range check.
			codecsStr = Base64.valueOf("", 45 + 52) + this.getAudioObjectType();
			break;		
		default:
			break;
		}
		
		return codecsStr;
	}


}
