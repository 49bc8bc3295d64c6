/*
 * Builds WebM header and track-entry bytes with WebMWriterUtils, and turns track data carried in
 * AMF packets back into MediaCodecInfoAudio or MediaCodecInfoVideo objects with WebMReaderParser.
 * The AMF path strips a fixed prefix from the packet data and parses the rest with a listener that
 * copies track values into a codec info object; getWebMHeader can then feed those objects into a
 * full header holding the file header, segment info and track list. The two CodecConfigToWebMTrack
 * methods write a single track entry from a codec info object. Audio is handled only as Vorbis and
 * video only as VP8, and the methods that write or parse log exceptions instead of throwing them.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public class WebMUtils
{
	/**
	 * A null packet leaves its codec info null, so the delegate then writes no entry for that
	 * track; trackNumber is the audio track's number.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioTrack, int trackNumber, AMFPacket videoTrack, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		MediaCodecInfoVideo videoCodecInfo = null;

		if (audioTrack != null)
			audioCodecInfo = webmTrackToAudioCodecConfig(audioTrack);
		if (videoTrack != null)
			videoCodecInfo = webmTrackToVideoCodecConfig(videoTrack);
		
		return getWebMHeader(stream, audioCodecInfo, trackNumber, videoCodecInfo, videoTrackNumber);
	}
	
	/**
	 * Whether a track is written depends on the stream's published codec ids, not on the codec
	 * info objects, and on those objects supplying positive sizes or rates. Group items must be
	 * popped in reverse order of pushing, since each pop closes the innermost open group. Returns
	 * null if any write throws.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo, int trackNumber, MediaCodecInfoVideo videoCodecInfo, int videoTrackNumber)
	{
		byte[] mediaHeader = null;
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		int videoDisplayWidth = 0;
		int videoDisplayHeigh = 0;
		double videoFrameRate = 0;
		
		int audioChannelCount = 0;
		int audioSampleFrequency = 0;
		// Fixed at 16 and never changed, so the audio condition below depends only on the codec
		// id, channel count and sample frequency.
		int audioBitDepth = 16;
		
		byte[] audioCodecConfig = null;
		
		if (audioCodecInfo != null)
		{
			audioChannelCount = audioCodecInfo.getAudioChannels();
			audioSampleFrequency = audioCodecInfo.getAudioSampleFrequency();
			audioCodecConfig = audioCodecInfo.getCodecConfig();
		}

		if (videoCodecInfo != null)
		{
			videoDisplayWidth = videoCodecInfo.getDisplayWidth();
			videoDisplayHeigh = videoCodecInfo.getDisplayHeight();
			videoFrameRate = videoCodecInfo.getFrameRate();
		}
		try
		{
    		WebMWriterOutputStream stream1 = new WebMWriterOutputStream(8192);
    		
    		// This first group holds the three document fields and is closed before the next group
    		// opens, so gi is free to be reused for the track entries further down.
    		WebMWriterGroupItem gi = WebMWriterUtils.pushGroupStart(stream1, 0x1a45dfa3);
    		WebMWriterUtils.writeString(stream1, 0x4282, FileChunk.getChars(-38 - -58, ""));		// docType
    		WebMWriterUtils.writeUnsignedInt(stream1, 0x4287, 2);		// docTypeVersion
    		WebMWriterUtils.writeUnsignedInt(stream1, 0x4285, 2);		// docTypeReadVersion
    		WebMWriterUtils.popGroupStart(stream1, gi);
    		
    		// Opened with writeGroupStart and a fixed size of 0xffffffffffffff rather than with
    		// pushGroupStart, so no pop closes it and the info and track groups that follow are
    		// written after its start.
    		WebMWriterUtils.writeGroupStart(stream1,  0x18538067,  0xffffffffffffffL);
    		
    		WebMWriterGroupItem spi = WebMWriterUtils.pushGroupStart(stream1, 0x1549a966);
    		
    		// A 16-byte generated id here, while the track entries use generateUUID with no
    		// argument.
    		WebMWriterUtils.writeBytes(stream1, 0x73a4, WebMWriterUtils.generateUUID(16));
    		WebMWriterUtils.writeUnsignedInt(stream1, 0x2ad7b1, 1000000);	
    		
    		WebMWriterUtils.writeString(stream1, 0x4d80, Base64.valueOf("", 7 - 52));					// muxingApp
    		WebMWriterUtils.writeString(stream1, 0x5741, FileChunk.getChars(49 * 5, ""));					// writingApp
    		
    		// Uses the wall-clock time of the call, so two headers built from the same stream
    		// differ in these bytes as well as in the generated ids.
    		WebMWriterUtils.writeUnsignedLong(stream1, 0x4461, new Date().getTime());		// dateUTC
    		// The duration is a fixed value, not derived from the stream.
    		WebMWriterUtils.writeDouble(stream1, 0x4489, 100000000000.0);					// duration

    		WebMWriterUtils.popGroupStart(stream1, spi);

    		WebMWriterGroupItem gi2 = WebMWriterUtils.pushGroupStart(stream1, 0x1654ae6b);
    		
    		// Needs both the Vorbis codec id on the stream and a positive channel count and sample
    		// frequency; a Vorbis stream with no audio codec info writes no audio entry.
    		if (audioCodecId == IVHost.CODEC_AUDIO_VORBIS && audioChannelCount > 0 && audioSampleFrequency > 0 && audioBitDepth > 0)
    		{
    			// audio
    			
    			gi = WebMWriterUtils.pushGroupStart(stream1, 0xae);
    			WebMWriterUtils.writeUnsignedInt(stream1, 0xd7, trackNumber);
    			// Writes 2 for the audio entry where the video entry writes 1.
    			WebMWriterUtils.writeUnsignedInt(stream1, 0x83, 2);
    			WebMWriterUtils.writeBytes(stream1, 0x73c5, WebMWriterUtils.generateUUID());
    			
    			WebMWriterGroupItem gi1 = WebMWriterUtils.pushGroupStart(stream1, 0xe1);
    			WebMWriterUtils.writeUnsignedInt(stream1, 0x9f, audioChannelCount);
    			// The integer frequency is written with writeDouble, so 44100 becomes 44100.0.
    			WebMWriterUtils.writeDouble(stream1, 0xb5, audioSampleFrequency);
    			WebMWriterUtils.popGroupStart(stream1, gi1);
    			
    			WebMWriterUtils.writeString(stream1, 0x86, Base64.valueOf("", 446 / 124));

    			// write the codec config
    			if (audioCodecConfig != null)
    				WebMWriterUtils.writeBytes(stream1, 0x63a2, audioCodecConfig);
    			
    			WebMWriterUtils.writeString(stream1, 0x536e, FileChunk.getChars(-51 + 94, ""));		// Name
    			WebMWriterUtils.popGroupStart(stream1, gi);
    		}

    		// Needs the VP8 codec id and a positive width and height; the frame rate is optional.
    		if (videoCodecId == IVHost.CODEC_VIDEO_VP8 && videoDisplayWidth > 0 && videoDisplayHeigh > 0)
    		{
    			gi = WebMWriterUtils.pushGroupStart(stream1, 0xae);
    			WebMWriterUtils.writeUnsignedInt(stream1, 0xd7, videoTrackNumber);
    			WebMWriterUtils.writeUnsignedInt(stream1, 0x83, 1);
    			WebMWriterUtils.writeBytes(stream1, 0x73c5, WebMWriterUtils.generateUUID());
    			
    			if (videoFrameRate > 0)
    			{
    				// The frame rate is scaled by 1000 and truncated before dividing: at 30 fps
    				// this is 1000000000000 / 30000 = 33333333, and at 29.97 fps it is
    				// 1000000000000 / 29970 = 33366700.
    				long defaultDuration = 1000000000000L / (long)(videoFrameRate*1000);
    				WebMWriterUtils.writeUnsignedLong(stream1, 0x23e383, defaultDuration);
    			}
    			
    			WebMWriterGroupItem gi1 = WebMWriterUtils.pushGroupStart(stream1, 0xe0);
    			WebMWriterUtils.writeUnsignedInt(stream1, 0xb0, videoDisplayWidth);
    			WebMWriterUtils.writeUnsignedInt(stream1, 0xba, videoDisplayHeigh);

    			// The same width and height are written under two ids, once for each pair of
    			// fields.
    			WebMWriterUtils.writeUnsignedInt(stream1, 0x54b0, videoDisplayWidth);
    			WebMWriterUtils.writeUnsignedInt(stream1, 0x54ba, videoDisplayHeigh);

    			WebMWriterUtils.popGroupStart(stream1, gi1);
    			
    			WebMWriterUtils.writeString(stream1, 0x86, Base64.valueOf("", 157 / 51));
    			WebMWriterUtils.writeString(stream1, 0x536e, Base64.valueOf("", -4 - -21));

    			WebMWriterUtils.popGroupStart(stream1, gi);
    		}
    		
    		// The track list is closed last, after both optional entries, and only then is the
    		// buffer taken with getBuffer(true).
    		WebMWriterUtils.popGroupStart(stream1, gi2);
    		
    		mediaHeader = stream1.getBuffer(true);
		}
		catch (Exception ex)
		{
			// On failure only the stream's context text is logged, not the exception, and null is
			// returned.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.valueOf("", 326 / 81) + stream.getContextStr() + "");
		}
		
		return mediaHeader;
	}

	/**
	 * Skips the first 5 bytes of the packet data and parses the rest; data of 5 bytes or fewer
	 * gives null rather than an empty codec info.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket trackPkt)
	{
		MediaCodecInfoVideo codecConfig = null;
		
		int extraPos = 5;
		
		byte[] data = trackPkt.getData();
		if (data.length > extraPos)
		{
			codecConfig = webmTrackToVideoCodecConfig(data, extraPos, data.length-extraPos);
		}
		
		return codecConfig;
	}

	/**
	 * Same as the video form but with a 2-byte prefix, so data of 2 bytes or fewer gives null.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket trackPkt)
	{
		MediaCodecInfoAudio codecConfig = null;
		
		int extraPos = 2;
		
		byte[] data = trackPkt.getData();
		if (data.length > extraPos)
		{
			codecConfig = webmTrackToAudioCodecConfig(data, extraPos, data.length-extraPos);
		}
		
		return codecConfig;
	}

	/**
	 * Always returns a codec info with the VP8 id; width, height and frame rate are set only if
	 * the parser reaches the matching callbacks, so on an exception the result comes back partly
	 * filled or with defaults.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] transcodeTracksTagData, int extraPos, int extraLen)
	{
		MediaCodecInfoVideo codecConfig = new MediaCodecInfoVideo();
		codecConfig.setCodecId(IVHost.CODEC_VIDEO_VP8);
		
		try
		{
			// The reader covers the data from extraPos up to extraPos + extraLen, which in the AMF
			// form is the end of the array.
			WebMRandomAccessReaderBuffer readerBuffer = new WebMRandomAccessReaderBuffer(transcodeTracksTagData, extraPos, extraPos+extraLen);
			
			WebMReaderContext readerContext = new WebMReaderContext();
			WebMReaderParserNotifyBase listener = new WebMReaderParserNotifyBase() 
			{
				MediaCodecInfoVideo webmCodecConfig = null;
				
				// Returns this so the anonymous listener can be created and bound to codecConfig
				// in one expression.
				public WebMReaderParserNotifyBase init(MediaCodecInfoVideo webmCodecConfig)
				{
					this.webmCodecConfig = webmCodecConfig;
					return this;
				}

				@Override
				public void onTrackVideo(long trackNumber, long uID, long width, long height, long[] lacinglist, double frameRate, boolean default1) 
				{
					webmCodecConfig.setDisplayWidth((int)width);
					webmCodecConfig.setVideoHeight((int)height);

					webmCodecConfig.setDisplayWidth((int)width);
					webmCodecConfig.setDisplayHeight((int)height);
					
					// A zero or negative rate leaves any rate already stored.
					if (frameRate > 0)
						webmCodecConfig.setFrameRate(frameRate);
				}

				@Override
				public void onTrack(long trackNumber, long uID, byte[] fullTrackData, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
				{
					// Derives a rate only when none is stored yet: a defaultDuration of 33333333
					// gives 1000000000000 / 33333333 = 30000, then 30000 / 1000.0 = 30.0, the
					// inverse of the scaling in getWebMHeader.
					if (webmCodecConfig.getFrameRate() <= 0 && defaultDuration > 0)
					{
						long frameDuration = 1000000000000L / defaultDuration;
						double frameRate = frameDuration / 1000.0;
						webmCodecConfig.setFrameRate(frameRate);
					}
				}
			}.init(codecConfig);
			
			// The listener must be attached before parseTracks runs, since parsing reports values
			// only through its callbacks.
			readerContext.setParserListener(listener);
			WebMReaderParser.parseTracks(readerBuffer, readerContext, extraLen-extraPos);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(-63 - -41, "") + ex.toString());
		}
		
		return codecConfig;
	}

	/**
	 * Always returns a codec info with the Vorbis id; sample frequency, channels and codec config
	 * come only from callbacks, so on failure the result keeps whatever was set before the
	 * exception.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] transcodeTracksTagData, int extraPos, int extraLen)
	{
		MediaCodecInfoAudio codecConfig = new MediaCodecInfoAudio();
		codecConfig.setCodecId(IVHost.CODEC_AUDIO_VORBIS);

		try
		{
			WebMRandomAccessReaderBuffer readerBuffer = new WebMRandomAccessReaderBuffer(transcodeTracksTagData, extraPos, extraPos+extraLen);
			
			WebMReaderContext readerContext = new WebMReaderContext();
			WebMReaderParserNotifyBase listener = new WebMReaderParserNotifyBase()
			{
				MediaCodecInfoAudio webmCodecConfig = null;
				
				public WebMReaderParserNotifyBase init(MediaCodecInfoAudio webmCodecConfig)
				{
					this.webmCodecConfig = webmCodecConfig;
					return this;
				}

				@Override
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth) 
				{
					// Only positive values are stored, and the frequency is truncated to an int,
					// so 44100.5 becomes 44100.
					if (samplingFrequency > 0)
						webmCodecConfig.setAudioSampleFrequency((int)samplingFrequency);

					if (channels > 0)
						webmCodecConfig.setAudioChannels((int)channels);
				}

				@Override
				public void onTrack(long trackNumber, long uID, byte[] fullTrackData, long defaultDuration, String codecID, String codecName, byte[] codecPrivate) 
				{
					// The codec private bytes are stored as given; a track without them leaves the
					// codec config unset.
					if (codecPrivate != null)
						webmCodecConfig.setCodecConfig(codecPrivate);
				}
				
				
			}.init(codecConfig);
			
			readerContext.setParserListener(listener);
			WebMReaderParser.parseTracks(readerBuffer, readerContext, extraLen-extraPos);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(1527 / 223, "") + ex.toString());
		}
		
		return codecConfig;
	}

    /**
     * Writes one video track entry from the codec info; a positive writePos sets the stream
     * position first, so writing starts there instead of at 0. On an exception the buffer is still
     * returned with the elements written before the failure.
     */
    public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo mediaCodecInfo, int trackNumber, int writePos)
    {
		int videoDisplayWidth = mediaCodecInfo.getDisplayWidth();
		int videoDisplayHeigh = mediaCodecInfo.getDisplayHeight();
		double videoFrameRate = mediaCodecInfo.getFrameRate();
    	
		WebMWriterOutputStream outputStream = new WebMWriterOutputStream(200);
		
		if (writePos > 0)
			outputStream.setPosition(writePos);
		
    	try
    	{
			WebMWriterGroupItem gi = WebMWriterUtils.pushGroupStart(outputStream, 0xae);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0xd7, trackNumber);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0x83, 1);
			WebMWriterUtils.writeBytes(outputStream, 0x73c5, WebMWriterUtils.generateUUID());
			
			if (videoFrameRate > 0)
			{
				// 2352003 is 0x23e383 written in decimal, the same id used for defaultDuration in
				// getWebMHeader; the value is computed the same way and cast to int, so 30 fps
				// gives 33333333.
				WebMWriterUtils.writeUnsignedLong(outputStream, 2352003, (int)(1000000000000L/(long)(videoFrameRate*1000)));
			}
			
			WebMWriterGroupItem gi1 = WebMWriterUtils.pushGroupStart(outputStream, 0xe0);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0xb0, videoDisplayWidth);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0xba, videoDisplayHeigh);

			WebMWriterUtils.writeUnsignedInt(outputStream, 0x54b0, videoDisplayWidth);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0x54ba, videoDisplayHeigh);
			
			// Unlike getWebMHeader, the rate itself is also written as a double inside the video
			// group when it is positive.
			if (videoFrameRate > 0)
			{
			    WebMWriterUtils.writeDouble(outputStream, 0x2383e3, videoFrameRate);
			}
			
			WebMWriterUtils.popGroupStart(outputStream, gi1);
			
			WebMWriterUtils.writeString(outputStream, 0x86, Base64.valueOf("", 921 / 182));
			WebMWriterUtils.writeString(outputStream, 0x536e, FileChunk.getChars(1642 / 240, ""));

			WebMWriterUtils.popGroupStart(outputStream, gi);
    	}
    	catch (Exception ex)
    	{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(57 + 112, "") + ex.toString());
    	}
		
		return outputStream.getBuffer(true);
    }

    /**
     * Writes one audio track entry the same way as the video form, but also writes a fixed bit
     * depth of 16 inside the audio group, which getWebMHeader leaves out.
     */
    public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio mediaCodecInfo, int trackNumber, int writePos)
    {
		int audioChannelCount = mediaCodecInfo.getAudioChannels();
		int audioSampleFrequency = mediaCodecInfo.getAudioSampleFrequency();
		int audioBitDepth = 16;

		byte[] audioCodecConfig = mediaCodecInfo.getCodecConfig();
    	
		// Starts from 200 bytes and adds the codec config length, so a 3000-byte config gives an
		// initial buffer of 3200 bytes.
		int trackSizeEstimate = 200;
		if (audioCodecConfig != null)
			trackSizeEstimate += audioCodecConfig.length;
		
		WebMWriterOutputStream outputStream = new WebMWriterOutputStream(trackSizeEstimate);
		
		if (writePos > 0)
			outputStream.setPosition(writePos);
		
    	try
    	{
    		WebMWriterGroupItem gi = WebMWriterUtils.pushGroupStart(outputStream, 0xae);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0xd7, trackNumber);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0x83, 2);
			WebMWriterUtils.writeBytes(outputStream, 0x73c5, WebMWriterUtils.generateUUID());
			
			WebMWriterGroupItem gi1 = WebMWriterUtils.pushGroupStart(outputStream, 0xe1);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0x9f, audioChannelCount);
			WebMWriterUtils.writeDouble(outputStream, 0xb5, audioSampleFrequency);
			WebMWriterUtils.writeUnsignedInt(outputStream, 0x6264, audioBitDepth);
			WebMWriterUtils.popGroupStart(outputStream, gi1);
			
			WebMWriterUtils.writeString(outputStream, 0x86, Base64.valueOf("", 25 - 8));

			// write the codec config
			if (audioCodecConfig != null)
				WebMWriterUtils.writeBytes(outputStream, 0x63a2, audioCodecConfig);
			
			WebMWriterUtils.writeString(outputStream, 0x536e, FileChunk.getChars(9 - -33, ""));		// Name
			WebMWriterUtils.popGroupStart(outputStream, gi);
    	}
    	catch (Exception ex)
    	{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.valueOf("", 737 / 207) + ex.toString());
    	}
		
		// Returned even after a failure, as in the video form.
		return outputStream.getBuffer(true);
    }
}
