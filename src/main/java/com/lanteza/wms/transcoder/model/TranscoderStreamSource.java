package com.lanteza.wms.transcoder.model;

/**
 * The decoding side of a transcoder stream: how the source's video and audio are decoded.
 */
public class TranscoderStreamSource
{
	/**
	 * Both parts are created here and have no setters, so the getters never return null.
	 */
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	@Override
	public String toString()
	{
		return "{video:" + (video == null ? "null" : video.toString()) + ", audio:" + (audio == null ? "null" : audio.toString()) + "}";
	}
}
