/*
 * Links one encode name to its rendition in a group's media list and reads the live session to
 * report what that name publishes. The codec getters and checkRediness look up the destination on
 * the TranscoderStream and the session destination by name on every call, so they always reflect
 * the current state. checkRediness fills the rendition under the member's lock, and setLock shares
 * that lock with the rendition. It only ever lowers the shared readiness flag and never raises it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.vhost.IVHost;

/**
 * A destination (by its encode name) that is part of a stream name group, with the rendition that describes it
 * in the group's media list.
 */
public class TranscoderStreamNameGroupMember
{
	/**
	 * Both flags start true; loadTemplate sets each to whether the destination has that part, and
	 * checkRediness skips a part whose flag is false.
	 */
	public boolean isAudio = true;
	public boolean isVideo = true;
	protected String name = null;
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Guards the rendition updates in checkRediness; setLock hands the same object to the
	 * rendition so both use one monitor.
	 */
	protected Object lock = new Object();

	public TranscoderStreamNameGroupMember(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
		mediaListRendition.setLock(lock);
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	/** FLV audio codec the destination publishes: the source's when passed through, else the encoder's. */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// No destination, or a destination without audio, reports CODEC_AUDIO_UNKNOWN rather than
		// failing.
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		if (destination == null || destination.getAudio() == null)
			return IVHost.CODEC_AUDIO_UNKNOWN;
		// Pass-through has no codec of its own, so the source's codec as the session detected it
		// is reported.
		if (destination.isAudioPassThru())
			return liveStreamTranscoder.getTranscodingSession().getSourceAudioCodec();
		return destination.getAudio().getCodec();
	}

	/** FLV video codec the destination publishes: the source's when passed through, else the encoder's. */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Same lookup as getAudioCodec, for the video part.
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		if (destination == null || destination.getVideo() == null)
			return IVHost.CODEC_VIDEO_UNKNOWN;
		if (destination.isVideoPassThru())
			return liveStreamTranscoder.getTranscodingSession().getSourceVideoCodec();
		return destination.getVideo().getCodec();
	}

	/**
	 * Ready once the codecs of the member's published stream are known; fills the rendition with the stream's
	 * name, bitrates and frame size.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness testValues, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		TranscoderSessionDestination sessionDestination = session.getSessionDestination(name);
		// Without both objects nothing can be filled in, so the rendition is left as it was and
		// the group is marked not ready.
		if (destination == null || sessionDestination == null)
		{
			testValues.isReady = false;
			return;
		}

		// Every check below is ANDed into ready, so one unknown part makes the member not ready
		// while the remaining fields are still filled in.
		boolean ready = true;
		synchronized(lock)
		{
			String dstStreamName = sessionDestination.getDstStreamName();
			// A null stream name keeps the name the rendition already had.
			if (dstStreamName != null)
				mediaListRendition.setName(dstStreamName);

			if (isVideo && destination.getVideo() != null)
			{
				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video.isPassThrough())
				{
					// Passed-through video is ready once the source codec is known; the bitrate is
					// copied only when the session has measured one, otherwise the previous value
					// stays.
					ready &= session.getSourceVideoCodec() != IVHost.CODEC_VIDEO_UNKNOWN;
					if (session.isSourceVideoBitrateAvailable())
						mediaListRendition.setBitrateVideo((int)session.getSourceVideoBitrate());
					// Size comes from the session's decoded-video codec info, using display width
					// and height.
					MediaCodecInfoVideo codecInfo = session.getSessionVideo().getCodecInfo();
					if (codecInfo != null)
						mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
				}
				else
				{
					// Encoded video is ready only when its encode exists and has codec info; the
					// size is taken from that same codec info.
					TranscoderSessionVideoEncode encode = session.getSessionVideo().getEncode(name);
					MediaCodecInfoVideo codecInfo = encode == null ? null : encode.getCodecInfo();
					ready &= codecInfo != null;
					if (codecInfo != null)
						mediaListRendition.setSize(codecInfo.getDisplayWidth(), codecInfo.getDisplayHeight());
					// The configured destination bitrate is used, not a measured one.
					mediaListRendition.setBitrateVideo(video.getBitrate());
				}
			}

			if (isAudio && destination.getAudio() != null)
			{
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio.isPassThrough())
				{
					// Audio has no frame size, so only readiness and bitrate are set.
					ready &= session.getSourceAudioCodec() != IVHost.CODEC_AUDIO_UNKNOWN;
					if (session.isSourceAudioBitrateAvailable())
						mediaListRendition.setBitrateAudio((int)session.getSourceAudioBitrate());
				}
				else
				{
					TranscoderSessionAudioEncode encode = session.getSessionAudio().getEncode(name);
					MediaCodecInfoAudio codecInfo = encode == null ? null : encode.getCodecInfo();
					ready &= codecInfo != null;
					mediaListRendition.setBitrateAudio(audio.getBitrate());
				}
			}

			// The total is simply video plus audio; for example, 1500000 + 128000 gives 1628000. A
			// part whose flag is off adds whatever value the rendition already holds.
			mediaListRendition.setBitrateTotal(mediaListRendition.getBitrateVideo() + mediaListRendition.getBitrateAudio());
		}

		// testValues is only ever set to false here, so a false set by an earlier member is never
		// undone.
		if (!ready)
			testValues.isReady = false;
	}
}
