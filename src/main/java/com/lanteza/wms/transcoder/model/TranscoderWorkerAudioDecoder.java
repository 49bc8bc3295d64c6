/*
 * Decodes the audio packets of a live transcoding session and passes each decoded frame to the
 * session's audio encoder workers. handlePacket queues packets in the shared session audio state
 * under the session lock. run drains that queue and calls decodePacket for each packet outside the
 * lock. decodePacket takes codec details from a config packet or from the first data packet, and
 * it creates the native decoder and sets up the encoders once. It then decodes a first frame to
 * learn the channel count and sample rate, and it decodes each later packet into a frame slot
 * chosen modulo the decoder's total frames. Pass-through encoders receive the raw packets, and
 * each decoded frame is tracked by the number of encoders that must mark it done.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Source given to init; once the decoder is created and described, its setLogStop(true) is
	 * called.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	/**
	 * Audio state shared by the whole session: the packet queue, frame counters and codec info.
	 * Its lock becomes this worker's lock, so this worker and the other workers of the session
	 * synchronize on one object.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Stays true until a packet that yields codec info (isCreate) has been handled. A failed
	 * codec-config decode returns before it is cleared, so the next such packet tries again.
	 */
	private boolean decoderPending = true;
	/**
	 * Cleared after setupEncoder has been called on every encoder worker of the session.
	 */
	private boolean encoderPending = true;
	/**
	 * Set false by createDecoder for MP3 layer III at an unsupported sample rate; after that,
	 * decodePacket decodes no frames.
	 */
	private boolean decodeAllowed = true;
	/**
	 * Replaced by the layer found in the first parsed MP3 header. For MP3 it is passed to the
	 * native side as the decoder implementation.
	 */
	private int mp3Layer = 3;
	/**
	 * Stays -1 until an MP3 header is parsed, and -1 fails isSupportedSampleRate.
	 */
	private int mp3SampleRate = -1;
	/**
	 * Counts packets that isValidPacket rejects. The warning fires when the count is 0, 250, 500
	 * and so on, so it is logged for the first rejection and every 250th after that.
	 */
	private long unsupportedFrameCount = 0;

	/**
	 * Reads the session audio from transcodingSession only after super.init, then adopts that
	 * session's lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}

	/**
	 * Runs two native steps: first it creates buffers for decoderTotalFrames frames, then it
	 * allocates per-frame storage. A failed first step returns before the allocation. Failures are
	 * only logged, and the caller is not told about them.
	 */
	private final void createDecoderBuffers(int audioCodec, int audioChannels, int audioSampleRate)
	{
    	try
    	{
    		long status = 0;
    		status = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
    		doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(27 + 33, "") + status);
                return;
            }

    		// AAC and any codec not listed keep 1024 samples per frame, while AC3, MP3, G.711 and
    		// Speex use 2048. For example, stereo MP3 at 44100 Hz leads to allocate(2048, 2,
    		// 44100).
    		long numberOfSamplesPerFrame = 1024;

            switch(audioCodec)
            {
            	case IVHost.CODEC_AUDIO_AC3:
              		numberOfSamplesPerFrame = 2048;
            		break;
            	case IVHost.CODEC_AUDIO_MP3:
            		numberOfSamplesPerFrame = 2048;
            		break;
          		case IVHost.CODEC_AUDIO_G711_ALAW:
          		case IVHost.CODEC_AUDIO_G711_MULAW:
          			numberOfSamplesPerFrame = 2048;
            		break;
            	case IVHost.CODEC_AUDIO_AAC:
            		numberOfSamplesPerFrame = 1024;
            		break;
            	case IVHost.CODEC_AUDIO_SPEEX:
            		numberOfSamplesPerFrame = 2048;
            		break;
           		default:
            		break;
            }
            status = nativeSession.audioDecoderBuffersAllocate(nativeObj, numberOfSamplesPerFrame, audioChannels, audioSampleRate);
            doNativeLogging();
            if (status != 0)
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 41 * 27) + status);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.getChars(33 * 7, "") + e.toString());
        }
	}

    /**
     * Accepts only 48000, 44100 and 32000. For example, 22050 or the initial -1 returns false.
     */
    final boolean isSupportedSampleRate(int mp3SampleRate)
    {
		boolean ret = false;
		switch (mp3SampleRate)
		{
			case 48000:
			case 44100:
			case 32000:
				ret = true;
				break;
		}
		return ret;
    }

	/**
	 * Picks the decoder implementation configured for the codec, then creates and initializes the
	 * native decoder. Each failing step logs its status and returns early. On success it logs a
	 * summary of the session's codec info. Exceptions are caught and logged.
	 */
	private final void createDecoder(int audioCodec)
	{
		try
    	{
    		long status = 0;
    		int decoderImpl = liveStreamTranscoder.getDecoderAudioImplementation(audioCodec);

    		// MP3: the layer selects the decoder; layer III only accepts 32, 44.1 and 48 kHz
    		if (audioCodec == IVHost.CODEC_AUDIO_MP3)
    		{
    			// For MP3, the parsed layer number replaces the configured implementation.
    			decoderImpl = mp3Layer;
    			if (mp3Layer == 3)
    			{
	    			if (!isSupportedSampleRate(mp3SampleRate))
	        		{
	        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 25 * 37)+liveStreamTranscoder.getContextStr()+Base64.valueOf("", 855 / 142)+mp3SampleRate+FileChunk.getChars(746 / 132, ""));
	        			// No native decoder is created here. The caller still clears
	        			// decoderPending, so with decodeAllowed false this stream is never
	        			// decoded.
	        			decodeAllowed = false;
	        			return;
	        		}
    			}
    		}

    		status = nativeSession.audioDecoderCreate(nativeObj, audioCodec, decoderImpl);
            doNativeLogging();

            if (status != 0)
           	{
           		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-31 - 35, "") + status);
           		return;
           	}
           	status = nativeSession.audioDecoderInitialize(nativeObj);
           	doNativeLogging();
           	if (status != 0)
           	{
           		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(35 * 55, "") + status);
           		return;
           	}

           	MediaCodecInfoAudio codecInfoAudio = sessionAudio.getCodecInfo();

           	int codec = 0;

            StringBuffer infoText = new StringBuffer();
            if (codecInfoAudio != null)
            {
                codec = codecInfoAudio.getCodecId();

                infoText.append(Base64.valueOf("", 118 + 52) + FLVUtils.audioCodecToString(codec)+Base64.valueOf("", 35 * 9));

                // AAC and MP3 object types are printed through the AAC profile names; other codecs
                // print the raw number.
                String audioProfileStr = "";
        		if (codecInfoAudio.getCodecId() == IVHost.CODEC_AUDIO_AAC || codecInfoAudio.getCodecId() == IVHost.CODEC_AUDIO_MP3)
        			audioProfileStr = AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType());
        		else
        			audioProfileStr = codecInfoAudio.getAudioObjectType() + "";
    
                infoText.append(FileChunk.getChars(-57 - -14, "") + audioProfileStr+Base64.valueOf("", 49 + 123));
                infoText.append(FileChunk.getChars(15 - 62, "") + codecInfoAudio.getAudioSampleFrequency()+Base64.valueOf("", 6 - -40));
                infoText.append(Base64.valueOf("", 17 - -59) + codecInfoAudio.getAudioChannels());
            }

            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(infoText.toString(),null,Base64.valueOf("", 61 * 57), "",200,liveStreamTranscoder.getStreamName());
       		// This line is reached only when both native create and initialize returned 0.
       		streamSource.setLogStop(true);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.valueOf("", 53 * 15) + e.toString());
        }
	}

	/**
	 * Reports work only while the worker is active, and it checks under the shared lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();

			return false;
		}
	}

	/**
	 * Queues the packet and calls runIfNeeded under the same lock that run uses for its exit
	 * check, so an arriving packet cannot slip between run finding the queue empty and clearing
	 * isRunning.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Called back when an encoder finishes a frame; runIfNeeded follows because frame completion
	 * can let decoding continue.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(frameNumber);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * The outer loop restarts the inner loop after an exception is logged. The method returns only
	 * from the exitNow branch.
	 */
	public void run()
	{
		// Counts handled packets. Once it exceeds maxCycleCount, the run ends even if packets
		// remain queued.
		int loopCount = 0;
		long decoderNextFrame = -1;

		// keep working after an exception until there is nothing left to do
		while(true)
		{
			try
			{
				while(true)
				{
					AMFPacket packetIn = null;
					boolean handlePacket = true;
					synchronized(lock)
					{
						boolean exitNow = false;
						if (!active || loopCount > maxCycleCount)
							exitNow = true;
						else
						{
							decoderNextFrame = sessionAudio.getDecoderNextFrame();
							// A negative next-frame number ends the run before any packet is
							// popped, so the queue is left intact.
							if (decoderNextFrame < 0)
								exitNow = true;
							else
							{
								TranscoderAMFPacketHolder nextPacketHolder = sessionAudio.popPacket();
								if (nextPacketHolder == null)
									exitNow = true;
								else
								{
									packetIn = nextPacketHolder.packet;
									// When the session decoder filter is 0xff, non-config packets
									// are popped and dropped without counting toward loopCount.
									// Config packets still go through.
									if (packetIn != null && !FLVUtils.isAudioCodecConfig(packetIn) && sessionAudio.getDecoderFilter() == 0xff)
										handlePacket = false;

									if (handlePacket)
										loopCount++;
								}
							}
						}

						if (exitNow)
						{
							// isRunning is cleared and runIfNeeded is called while the lock is
							// still held.
							isRunning = false;
							runIfNeeded();
							return;
						}
					}
					// Decoding happens outside the lock so that new packets can be queued
					// meanwhile; decodePacket takes the lock itself only for counter updates.
					if (handlePacket)
						decodePacket(packetIn, decoderNextFrame);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.valueOf("", 29 * 41) + e.toString());
			}
		}
	}

	/**
	 * Only Speex packets are checked here; every other codec counts as valid.
	 */
	private final boolean isValidPacket(int audioCodec, byte[] audioData, int offset, int size, long timecode)
	{
		boolean isValid = true;

		switch (audioCodec)
		{
			case IVHost.CODEC_AUDIO_SPEEX:
				isValid &= SpeexUtils.validatePacket(audioData, offset, size);
				break;
		}

		return isValid;
	}

	/**
	 * Runs in stages: pass-through delivery, then codec detection, then one-time decoder and
	 * encoder setup, then first-frame decoding that yields the rate and channels, and finally the
	 * frame decode plus handing the frame to the encoders. Any exception is logged and the packet
	 * is dropped.
	 */
	private final void decodePacket(AMFPacket packetIn, long decoderNextFrame)
	{
		try
		{
			long status = 0;

			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

			List<TranscoderWorkerAudioEncoder> encoders = transcodingSession.getAudioEncoderWorkers();

			boolean decodeAndEncode = true;

			// only audio data packets are handled
			if (packetIn == null || packetIn.getType() != IVHost.CONTENTTYPE_AUDIO)
				return;

			// handle audio passthrough
			if (sessionAudio.getPassThroughCount() > 0)
			{
				// Each pass-through encoder gets the raw packet. If no encoder needs decoded
				// audio, the frame is counted as sent and all frames are marked done, but codec
				// detection below still runs and publishes codec info before the early return.
				int activeEncoders = 0;
				for(TranscoderWorkerAudioEncoder encoder: encoders)
				{
					if (encoder.isPassThrough())
						encoder.addPassThroughPacket(packetIn);
					else
						activeEncoders++;
				}
				if (activeEncoders == 0)
				{
					synchronized(lock)
					{
						sessionAudio.incDecoderSentFrames();
						sessionAudio.markEncoderAllFramesDone();
					}
					decodeAndEncode = false;
				}
			}

			boolean isConfig = FLVUtils.isAudioCodecConfig(packetIn);

			byte[] audioData = packetIn.getData();
			int audioDataSize = packetIn.getSize();
			// Packets of 2 bytes or fewer are ignored.
			if (audioDataSize <= 2)
				return;

			long timecode = packetIn.getAbsTimecode();

			int audioCodec = FLVUtils.getAudioCodec(audioData[0]);

			// AAC data starts after a 2-byte header, and the other codecs start after 1 byte. The
			// first byte also carries the codec id.
			int audioHeaderSize = 1;
			if (audioCodec == IVHost.CODEC_AUDIO_AAC)
				audioHeaderSize = 2;

			boolean isCreate = false;
			if (isConfig)
			{
				status = 0;
				if (audioCodec == IVHost.CODEC_AUDIO_AAC)
				{
					// The codec-config bytes after the header are copied into the codec info.
					// isCreate is set even when the parse fails or the codec is not AAC.
					AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(audioData, audioHeaderSize);
					if (aacCodecConfig != null)
					{
						byte[] codecConfig = new byte[packetIn.getSize() - audioHeaderSize];
						System.arraycopy(audioData, audioHeaderSize, codecConfig, 0, codecConfig.length);

				    	MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

				        codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_AAC);
				        codecInfoAudio.setAudioObjectType(aacCodecConfig.getProfileObjectType());
					    codecInfoAudio.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
				        codecInfoAudio.setAudioChannels(aacCodecConfig.getChannels());
				        codecInfoAudio.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
			        	codecInfoAudio.setCodecConfig(codecConfig);

				    	sessionAudio.setCodecInfo(codecInfoAudio);
				    	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
					}
				}
				isCreate = true;
			}
			else if (decoderPending || encoderPending)
			{
				// Without a config packet, the first data packet supplies the codec info while
				// setup is pending. G.711 is assumed to be mono, 16000 Hz and 1024 samples; Speex
				// is assumed to be mono, 16000 Hz and 320 samples.
				switch (audioCodec)
				{
					case IVHost.CODEC_AUDIO_G711_ALAW:
					case IVHost.CODEC_AUDIO_G711_MULAW:
				    {
				    	MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

				        codecInfoAudio.setCodecId(audioCodec);
				        codecInfoAudio.setAudioObjectType(0);
				        codecInfoAudio.setAudioSamplesPerFrame(1024);
				        codecInfoAudio.setAudioChannels(1);
				        codecInfoAudio.setAudioSampleFrequency(16000);
				        
				    	sessionAudio.setCodecInfo(codecInfoAudio);
				    	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);				    	
				    	isCreate = true;
				        break;
				    }
					case IVHost.CODEC_AUDIO_SPEEX:
					{
				    	MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

				        codecInfoAudio.setCodecId(audioCodec);
				        codecInfoAudio.setAudioObjectType(1);
				        codecInfoAudio.setAudioSamplesPerFrame(320);
				        codecInfoAudio.setAudioChannels(1);
				        codecInfoAudio.setAudioSampleFrequency(16000);
				        
				    	sessionAudio.setCodecInfo(codecInfoAudio);
				    	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);				    	
				    	isCreate = true;
				        break;
				    }
					case IVHost.CODEC_AUDIO_MP3:
					{
						// Needs the tag byte plus 4 header bytes. A sync result of 0 leaves
						// isCreate false, so the next packet is tried.
						if (packetIn.getSize() < 5)
							break;
						byte[] headerBytes = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();
						System.arraycopy(packetIn.getData(),1,headerBytes,0,4);
						int header = MP3BufferedDecoder.syncHeader((byte)0,headerBytes,headerData);
						if (header == 0)
							break;
						MP3BufferedDecoder.decodeHeader(header,0,headerData);
						// Channel mode 3 gives mono; modes 0 to 2 give two channels.
						int ch = 2;
						switch(headerData.h_mode)
						{
							case 0:
								ch = 2; // STEREO
								break;
							case 1:
								ch = 2; // JOINT_STEREO
								break;
							case 2:
								ch = 2; // DUAL_CHANNEL
								break;
							case 3:
								ch = 1; // SINGLE_CHANNEL
								break;
						}

				    	MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
				        codecInfoAudio.setCodecId(audioCodec);
				        codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
				        
				        int samples = MP3BufferedDecoder.samples_per_frame(headerData);
				        codecInfoAudio.setAudioSamplesPerFrame(samples);
				        codecInfoAudio.setAudioChannels(ch);
				        int frequency = MP3BufferedDecoder.frequency(headerData);
				        codecInfoAudio.setAudioSampleFrequency(frequency);
				        // Stored for createDecoder's layer III sample-rate check.
				        mp3Layer = headerData.h_layer;
				        mp3SampleRate = frequency;
				        
				    	sessionAudio.setCodecInfo(codecInfoAudio);
				    	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);				    	
				    	isCreate = true;
				        break;
					}
					case IVHost.CODEC_AUDIO_AC3:
					{
						// The AC3 frame is parsed from the bytes after the tag byte, and it must
						// be at least 8 bytes long.
						if (packetIn.getSize() < 9)
							break;
						int offset = 1;
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packetIn.getData(), offset, packetIn.getSize() - offset);
						if (ac3Frame == null)
							break;
				    	MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

				        codecInfoAudio.setCodecId(audioCodec);
				        codecInfoAudio.setAudioObjectType(0);
				        codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
				        codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
				        codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
				        byte[] codecConfig = AC3Utils.getCodecConfig(ac3Frame);
				        codecInfoAudio.setCodecConfig(codecConfig);
				        
				    	sessionAudio.setCodecInfo(codecInfoAudio);
				    	liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);				    	
				    	isCreate = true;
				        break;
					}
					default:
						break;
				}
			}
			if (!decodeAndEncode)
				return;

			if (isCreate)
			{
				status = 0;
				if (decoderPending)
				{
					// The decoder is created only when the session has encoders, but
					// decoderPending is cleared either way.
					if (sessionAudio.getEncoderCount() > 0)
					{
						createDecoder(audioCodec);
						if (isConfig)
						{	
							// Passes the codec-config bytes after the header to the native
							// decoder.
							status = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, audioData, audioHeaderSize, audioDataSize - audioHeaderSize);
							doNativeLogging();
							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1 - 21) + status);
								return;
							}
						}
					}
					decoderPending = false;
				}
				if (encoderPending)
				{
					// setupEncoder is called once on every encoder worker, including pass-through
					// ones.
					for(TranscoderWorkerAudioEncoder encoderWorker : encoders)
						encoderWorker.setupEncoder();
					encoderPending = false;
				}
			}

			// Config packets are never decoded as audio frames.
			if (!isConfig && !decoderPending && !encoderPending)
			{
				if (decodeAllowed && sessionAudio.getEncoderCount() > 0)
				{
					// A status of 0 means no first frame has been decoded yet, so this packet is
					// used to decode it.
					status = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
					doNativeLogging();
					if (status == 0)
					{
						status = 0;

						if (audioCodec == IVHost.CODEC_AUDIO_G711_ALAW || audioCodec == IVHost.CODEC_AUDIO_G711_MULAW)
						{
							// setup block: type byte, sample rate and channel count
							byte g711AudioSetup[] = new byte[9];
							int setupOffset = 0;

							int sampleRate = 8000;
							int channels = 1;

			        		String streamName = liveStreamTranscoder.getStreamName();
			        		if (streamName != null)
			        		{
			        			IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
			        			if (mediaStream != null)
			        			{
			        				RTPStream rtpStream = mediaStream.getRTPStream();
			        				if (rtpStream != null)
			        				{
			        					RTPTrack audioTrack = rtpStream.getAudioTrack();
			        					if (audioTrack != null)
			        						sampleRate = audioTrack.getTimescale();
			        				}
			        			}
			        		}
			        		g711AudioSetup[setupOffset] = 1;
			        		setupOffset++;
			        		BufferUtils.intToByteArray(sampleRate, g711AudioSetup, setupOffset, 4);
			        		setupOffset+=4;
			        		BufferUtils.intToByteArray(channels, g711AudioSetup, setupOffset, 4);

			        		status = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, g711AudioSetup, 0L, g711AudioSetup.length);
						}
						else
							status = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioData, audioHeaderSize, audioDataSize - audioHeaderSize);

						doNativeLogging();
						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 113 + 13) + status);
							return;
						}

			            // If the first frame still has not decoded, the method returns and waits
			            // for the next packet.
			            status = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
						if (status == 0)
							return;

						TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
			            nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
						doNativeLogging();
			            int sampleRate = (int) sampleRateRef.value;

						TranscoderLongByReference channelsRef = new TranscoderLongByReference();
						nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
						doNativeLogging();
			            int channels = (int) channelsRef.value;
			            
			            // The encoders are initialized with the decoded rate and channels before
			            // the decoder buffers are allocated. The values are then recorded in the
			            // session.
			            for(TranscoderWorkerAudioEncoder encoderWorker : encoders)
			            	encoderWorker.initializeEncoder(channels, sampleRate);

			            createDecoderBuffers(audioCodec, channels, sampleRate);
			            
			            sessionAudio.setDecoderAudioInfo(channels, sampleRate);
					}

					if (status == 0)
						return;

					status = 0;

					// The slot is decoderNextFrame modulo decoderTotalFrames; for example, frame
					// 23 with 10 total frames goes to slot 3.
					if (isValidPacket(audioCodec, audioData, audioHeaderSize, audioDataSize - audioHeaderSize, timecode))
						status = nativeSession.audioDecoderDecodeFrame(nativeObj, audioData, audioHeaderSize, audioDataSize - audioHeaderSize, timecode, decoderNextFrame % decoderTotalFrames);
					else
					{
						if (unsupportedFrameCount % 250 == 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -42 - -31)+liveStreamTranscoder.getContextStr()+"" + FLVUtils.audioCodecToString(audioCodec) + Base64.valueOf("", 53 * 19) + (unsupportedFrameCount+1));
						unsupportedFrameCount++;
					}

					doNativeLogging();
					if (status != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(35 * 3, "") + status);
						return;
					}
					
					// Under the lock, the frame is counted as sent and each non-pass-through
					// encoder gets an entry carrying the frame number. The encoder count is then
					// registered so that the session can tell when every encoder has marked the
					// frame done.
					synchronized(lock)
					{
						sessionAudio.incDecoderSentFrames();
						int activeEncoders = 0;
						for(TranscoderWorkerAudioEncoder encoderWorker : encoders)
						{
							if (encoderWorker.isPassThrough())
								continue;
							
							activeEncoders++;

							TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
							decodedFrame.decoderNextFrame = decoderNextFrame; 
							encoderWorker.addEncoderFrame(decodedFrame);
						}
						if (activeEncoders > 0)
							sessionAudio.addEncoderFrameCounter(decoderNextFrame, activeEncoders);
					}
				}
			}

		}
		catch (Exception e)
		{
			// The stack trace is printed as well as logged, and the packet is not retried.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 55 - 4) + e.toString());
			e.printStackTrace();
		}
	}



}
