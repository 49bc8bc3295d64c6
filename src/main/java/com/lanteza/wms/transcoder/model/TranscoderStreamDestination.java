/*
 * Describes one transcoder output: its name, an optional output stream name, and optional audio,
 * video and data parts that each keep a reference back to this object. The codec of the audio or
 * video part decides whether that track is passed through or disabled, and the parts read
 * per-destination properties when they initialise.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();

	/**
	 * Handed out through getLock for callers to coordinate on; no method here synchronizes on it.
	 */
	private Object lock = new Object();

	public TranscoderStreamDestination()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isVideoPassThru()
	{
		// A missing video part gives false here and in isVideoDisable, so false from both does not
		// mean the track is encoded.
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		return video == null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		return audio == null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	/**
	 * Always true, whatever the data part holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}

	public TranscoderStreamDestinationAudio addAudio()
	{
		// Creates the part on the first call and returns the same instance afterwards, so settings
		// already made on it survive repeated calls.
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	public TranscoderStreamDestinationData addData()
	{
		// The field starts with a data part, so a new one is created only after setData(null).
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamName(String srcStreamName)
	{
		// Takes the configured or derived name and replaces every literal occurrence of a fixed
		// token with the source stream name, since String.replace substitutes all matches.
		String strStreamName = getStreamName();
		if (strStreamName == null)
			strStreamName = FileChunk.getChars(-74, "") + name;
		return strStreamName.replace(FileChunk.getChars(177, ""), srcStreamName);
	}

	public String getStreamName()
	{
		// Without an explicit stream name the result is a fixed prefix plus the destination name,
		// so this never returns null.
		if (streamName == null)
			return FileChunk.getChars(-61, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.getChars(1395, ""));
		buf.append(Base64.valueOf("", 112) + name + Base64.valueOf("", 1593));
		buf.append(FileChunk.getChars(60, "") + streamName + Base64.valueOf("", 40));
		// An absent audio, video or data part prints fixed text in place of its own toString.
		buf.append(Base64.valueOf("", 24) + (audio == null ? FileChunk.getChars(6, "") : audio.toString()) + Base64.valueOf("", 1537));
		buf.append(Base64.valueOf("", 6) + (video == null ? Base64.valueOf("", 200) : video.toString()) + FileChunk.getChars(2501, ""));
		buf.append(Base64.valueOf("", 15) + (data == null ? Base64.valueOf("", 3) : data.toString()));
		buf.append("");
		return buf.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
