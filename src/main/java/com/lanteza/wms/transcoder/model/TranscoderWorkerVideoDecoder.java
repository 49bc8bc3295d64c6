/*
 * Decodes a live stream's video packets through a native decoder session and hands decoded frames
 * to the session's scaler worker, sending raw packets to pass-through encoders. handlePacket
 * queues packets in the shared session video state under its lock. run drains that queue one
 * packet at a time, applies keyframe and filter rules while holding the lock, then calls
 * decodePacket without it. The first codec config packet builds codec info, creates the native
 * decoder, sizes encoder buffers and sets up the encoder workers. Later frame packets go to the
 * native decoder, whose status bits decide when the packet is consumed and when a decoded frame is
 * forwarded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase {
	
	/**
	 * Source settings used when building the decoder: fourcc, GPU id, decode parameters and the
	 * parameter-logging flag.
	 */
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * Shared per-session video state holding the packet queue, frame counters and filter flags;
	 * init takes its lock as this worker's lock, so every lock block here is serialized with other
	 * users of the same state.
	 */
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives decoded frames; when null, decoded frames are still counted as sent but go nowhere.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Stays true until a codec config packet arrives while the session has at least one encoder,
	 * so the native decoder is created at most once.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared after the first codec config packet that gets past the decoder steps has configured
	 * the encoder workers; frames are not decoded while it is true.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * FIFO of timecode and frame type for each packet added to the native decoder; each
	 * decoded-frame signal takes the oldest entry, so outputs are matched to inputs in arrival
	 * order.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
	/**
	 * Must run before any packet is handled; it depends on super.init having set
	 * transcodingSession, from which the session video, its lock and the scaler worker are taken.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo) {
		super.init(liveStreamTranscoder);
		sessionVideo = this.transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Creates encoder buffer sets, then registers one buffer per configured encoder frame size
	 * scaled from the source size and stores the native index on the holder. If creating the sets
	 * fails with a nonzero status, no sizes are registered; a failed size is skipped and keeps no
	 * index.
	 */
	public void allocateEncoderBuffers(long sourceWidth, long sourceHeight) {
		long result = 0;
        try
        {
        	// If this call throws, result stays 0, so the per-size loop still runs.
        	result = this.nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
            doNativeLogging();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(760 / 131, "") + e.toString());
        }
        
        if (result != 0)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(8 + 64, "") + sessionVideo.getEncoderTotalFrames());
        	return;
        }
		
        try
        {
			for(TranscoderVideoFrameSizeHolder encoderFrameHolder : sessionVideo.getEncoderFrameSizes())
			{
				// Computes the real output size for this source, e.g. from the decoder's display
				// width and height.
				encoderFrameHolder.calculateActualSize(sourceWidth, sourceHeight);
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Preset to -1 so a call that throws or never writes the index is caught by the
				// check below.
				frameIndex.value = -1;

				TranscoderVideoFrameSize f = encoderFrameHolder.getVideoFrameSize();
				try
				{
					result = nativeSession.videoEncoderBufferAdd(nativeObj, encoderFrameHolder.getActualWidth(), encoderFrameHolder.getActualHeight(), f.getFitMode(), f.getFourcc(), frameIndex);
	            	doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(27 * 37, "") + encoderFrameHolder.toString() + FileChunk.getChars(-38 - 18, "") + e.toString());
				}
				
				// After a throw, result still holds the previous value, so the negative index is
				// what marks that failure.
				if (result != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1019 / 242) + encoderFrameHolder.toString() + Base64.valueOf("", 63 * 9));
					continue;
				}
				
				encoderFrameHolder.setFrameIndex(frameIndex.value);
			}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(107 - 63, "") + e.toString());
        }
	}
	

	/**
	 * Builds the native decoder in a fixed order: create, set GPU id, apply parameters, optionally
	 * log them, initialize, create frame buffers, then log a codec summary. A nonzero status from
	 * any step is logged and the sequence goes on; an exception stops the remaining steps.
	 */
	private final void createDecoder(int codecId)
	{
		try {
			
			long decoderAddr = 0;
		
			decoderAddr = nativeSession.videoDecoderCreate(nativeObj, codecId, this.liveStreamTranscoder.getDecoderVideoImplementation(codecId), this.sourceVideo.getFourcc());
	        doNativeLogging();
	        if (decoderAddr != 0)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(63 - 5, "") + decoderAddr);
	        }
	        
	        // Each later native call writes its status into the same variable; a nonzero value
	        // only produces a warning.
	        decoderAddr = nativeSession.videoDecoderSetGPUID(nativeObj, this.sourceVideo.getGPUID());
	        doNativeLogging();
	        if (decoderAddr != 0)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(67 + 82, "") + decoderAddr);
	        }
	        
	        Map<String, String> parameterValues = this.sourceVideo.getEncodingParameters();
	        if (parameterValues != null && parameterValues.size() > 0)
	        {
	        	// Parameters are resolved against implementation 0; an empty map or an empty
	        	// resolved list skips the native call.
	        	List<TranscoderNativeParameterValue> parmList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(parameterValues, 0);
	            if (parmList != null && parmList.size() > 0)
	            {
	            	TranscoderNativeParameterValue[] parmArray = parmList.toArray(new TranscoderNativeParameterValue[parmList.size()]);
	                decoderAddr = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, parmArray);
	                doNativeLogging();
	                if (decoderAddr != 0)
	                {
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(59 * 7, "") + decoderAddr);
	                }

	            }
	        }

        	// Reads back every decode parameter's current value and logs type, description, name
        	// and value. Entries are cast to TranscoderNativeParameterHolder; any other type
        	// throws and the catch below ends createDecoder.
        	if (sourceVideo.isLogDecodingParameters())
        	{
        		// log decoder parameters
	            List<? extends TranscoderNativeParameterValue> parmList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
	            if (parmList != null && parmList.size() > 0)
	            {
	            	TranscoderNativeParameterValue[] parmArray = parmList.toArray(new TranscoderNativeParameterValue[parmList.size()]);
	            	decoderAddr = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, parmArray);
	                doNativeLogging();
	                if (decoderAddr != 0)
	                {
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 115 / 36) + decoderAddr);
	                }
	            	else
	            	{
	            		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
	            		logger.info(FileChunk.getChars(57 + 72, "")); 
	            		for(int i = 0; i < parmArray.length; i++)
	                	{
	                		TranscoderNativeParameterHolder decodeParameterDefinition = (TranscoderNativeParameterHolder)parmArray[i];
	                		logger.info(FileChunk.getChars(353 / 83, "") + decodeParameterDefinition.dataTypeToString() + FileChunk.getChars(-58 - -62, "") + decodeParameterDefinition.getDescription());
	                		logger.info(decodeParameterDefinition.getGroupName() + "" + decodeParameterDefinition.getVariableName() + FileChunk.getChars(-7 - -1, "") + decodeParameterDefinition.valueToString());
	                	}
	            	}
	            }
        	}

	        
	        // Parameters are applied before this initialize call.
	        decoderAddr = nativeSession.videoDecoderInitialize(nativeObj);
	        doNativeLogging();
	        if (decoderAddr != 0)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 13 - -46) + decoderAddr);
	        }
	        
	        // Sized by the session's decoder frame count; decodePacket picks a slot by taking the
	        // next frame number modulo this count.
	        decoderAddr = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
	        doNativeLogging();
	        if (decoderAddr != 0)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 57 * 35) + decoderAddr);
	        }
	        
	        
	        // Codec info is stored by decodePacket from the config packet before this method runs.
	        // H.264 profile and level are logged by name and other codecs by number; with no codec
	        // info an empty summary is logged.
	        MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
	        StringBuffer log = new StringBuffer();
	        if (codecInfo != null)
	        {
		        log.append(FileChunk.getChars(1140 / 163, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + Base64.valueOf("", 841 / 130));
		        log.append(Base64.valueOf("", 95 - 71) + 
		        		(codecInfo.getCodecId() == IVHost.CODEC_VIDEO_H264 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : "" + codecInfo.getVideoProfile()) +
		        		FileChunk.getChars(740 / 164, ""));

		        log.append(FileChunk.getChars(-23 - -6, "") + 
		        		(codecInfo.getCodecId() == IVHost.CODEC_VIDEO_H264 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : "" + codecInfo.getVideoLevel()) +
		        		FileChunk.getChars(109 - 47, ""));
		        log.append(Base64.valueOf("", 905 / 192) + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + FileChunk.getChars(9 * 19, ""));
		        log.append(Base64.valueOf("", 864 / 165) + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + Base64.valueOf("", 11 * 45));

		        log.append(FileChunk.getChars(16 + 85, "") + codecInfo.getFrameRate());				        
	        }
	        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + log.toString() + "", null, Base64.valueOf("", 28 - 5), "", 200, liveStreamTranscoder.getStreamName());
	        this.sourceVideo.setLogStop(true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(-31 - -52, "") + e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting() {
		// Reports no work once the worker is inactive, whatever is queued.
		synchronized(lock)
		{
			if (!active) 
				return false;
			
			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Queues the packet and re-checks scheduling in one lock block, so a packet cannot be added
	 * between run deciding to stop and the running state being cleared.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}

	/**
	 * Advances the session's current decoder frame and re-checks scheduling, because that change
	 * can affect whether decoder work is waiting.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass decides what to do under the lock and decodes outside it. It stops when inactive,
	 * after more than maxCycleCount counted passes, when no decoder frame is free (negative next
	 * frame), or when the queue is empty and no packet is in process.
	 */
	public void run() {
		int cycleCount = 0;
		long lastDecoderFrameIndex = -1;
		
		while(true)
		{
			try {
				AMFPacket amfPacket = null;
				long decoderNextFrame = -1;
				boolean doTranscodeFlag = true;
				synchronized(lock)
				{
					boolean end = false;
					if (!active)
					{
						end = true;
					}
					else if (cycleCount > maxCycleCount)
					{
						end = true;
					}
					else
					{
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
							end = true;
						else
						{
							// While a packet is still in the native decoder, nothing is popped;
							// amfPacket stays null and decodePacket only polls for that packet's
							// result.
							if (!sessionVideo.isPacketInProcess())
							{
								TranscoderAMFPacketHolder amfPacketHolder = sessionVideo.popPacket();
								if (amfPacketHolder == null)
									end = true;
								else
								{
									amfPacket = amfPacketHolder.packet;
									doTranscodeFlag = true;
									
									if (amfPacket != null)
									{
										// Codec config packets bypass every filter so the decoder
										// and encoders can always be set up.
										if (!FLVUtils.isVideoCodecConfig(amfPacket))
										{
											boolean isVideoKeyframeFlag = FLVUtils.isVideoKeyFrame(amfPacket);
											boolean isVideoLastKeyframeFlag = sessionVideo.isLastDecodeKeyFrame();
											
											// Filter 255 drops every frame. Filter 1 keeps
											// keyframes and the one frame after each, since
											// decodePacket resets the last-keyframe flag: for K P
											// P K it keeps K, the first P and the second K.
											int decoderFilter = sessionVideo.getDecoderFilter();
											if (decoderFilter == 255)
												doTranscodeFlag = false;
											else if (decoderFilter == 1 && (!isVideoKeyframeFlag && !isVideoLastKeyframeFlag))
												doTranscodeFlag = false;
											else if (sessionVideo.isWaitForKeyFrame())
											{
												// After a wait-for-keyframe request, frames are
												// dropped until the first keyframe clears the flag.
												if (isVideoKeyframeFlag)
													sessionVideo.setWaitForKeyFrame(false);
												else
													doTranscodeFlag = false;
											}
										}
									}
								}
							}
							// Only passes that reach decodePacket count toward maxCycleCount,
							// including poll-only passes.
							if (doTranscodeFlag)
								cycleCount++;
						}
					}
					
					if (end)
					{
						// Clearing isRunning before runIfNeeded lets the worker be scheduled again
						// if work arrived meanwhile.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// Native decoding runs without the lock, so handlePacket and
				// incDecoderCurrentFrame are not held up by it.
				if (doTranscodeFlag)
					decodePacket(amfPacket, decoderNextFrame);
				
			}
			catch(Exception e)
			{
				// A failed pass is logged and the loop goes on to the next one.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.valueOf("", 38 - -31) + e.toString());				
			}
			
		}
		
		
	}
	
	/**
	 * Parses a frame rate from one info entry of the RTP video track; returns 0.0 when the stream,
	 * RTP stream, track or entry is missing or the text is not a number.
	 */
	private final double getRtpVideoFrameRate()
	{
		double rtpFrameRate = 0.0;
		
        IMediaStream stream = this.liveStreamTranscoder.getStream();
        if (stream != null)
        {
        	RTPStream rtpStream = stream.getRTPStream();
            if (rtpStream != null)
            {
            	RTPTrack videoTrack = rtpStream.getVideoTrack();
                if (videoTrack != null)
                {
                	String trackInfo = videoTrack.getTrackInfo(Base64.valueOf("", 33 * 15));
                    if (trackInfo != null)
                    {
	                    try
	                    {
	                    	rtpFrameRate = Double.parseDouble(trackInfo);
	                    }
	                    catch(Exception e)
	                    {
	                    }
                    }
                }
            }
        }
        
        return rtpFrameRate;
	}
	
	
	/**
	 * Feeds one packet to the native decoder, or with a null packet only polls it, then loops
	 * until the decoder reports the packet consumed or a frame ready. Config packets set up the
	 * decoder and encoders and return before the poll.
	 */
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
        try
        {
        	long decoderResult = 0;
        	long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
             
        	if (amfPacket != null)
        	{
	        	if (amfPacket.getType() != IVHost.CONTENTTYPE_VIDEO)
	        		return;
	        	
	        	boolean callDecoderDecode = true;
	        	int passThroughCount = sessionVideo.getPassThroughCount();
	        			
	        	
	        	// Every pass-through encoder gets the raw packet. If none transcodes, e.g. two
	        	// encoders both pass-through, the frame is counted as sent, all encoder frames are
	        	// marked done and the decoder is skipped.
	        	if (passThroughCount > 0)
	        	{
		        	int transcodeCount = 0;
		        	// send packet to pass-through 
		            
		        	List<TranscoderWorkerVideoEncoder> workerVideoEncoders = this.transcodingSession.getVideoEncoderWorkers();
		        	for(TranscoderWorkerVideoEncoder videoEncoderWorker : workerVideoEncoders)
		        	{
		        		if (videoEncoderWorker.isPassThrough())
		        		{
		        			videoEncoderWorker.addPassThroughPacket(amfPacket);
		        		}
		        		else
		        			transcodeCount++;
		        	}
		        	
		        	if (transcodeCount == 0)
		        	{
		        		sessionVideo.incDecoderSentFrames();
		        		sessionVideo.markEncoderAllFramesDone();
		        		
		        		// all encoders for this decoder are pass-through - bypass decoder/encoder
		        		callDecoderDecode = false;
		        	}
	        	}
	        	
	            boolean isCodecConfigFlag = FLVUtils.isVideoCodecConfig(amfPacket);
	            boolean isKeyframeFlag = FLVUtils.isVideoKeyFrame(amfPacket);
	            // Set for every non-config video packet that gets here, including
	            // pass-through-only ones; run reads it for filter 1.
	            if (!isCodecConfigFlag)
	                sessionVideo.setLastDecodeKeyFrame(isKeyframeFlag);
	            
	
	            byte[] packetData = amfPacket.getData();
	            int packetDataSize = amfPacket.getSize();
	            
	            // Byte 0 holds frame type and codec id and the payload starts at offset 5, so five
	            // bytes or fewer carry no payload.
	            if (packetDataSize <= 5)
	                return;
	
	            long packetTimecode = amfPacket.getAbsTimecode();
	            long timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
	            long frameType = FLVUtils.getFrameType(packetData[0]);
	            int codecId = FLVUtils.getVideoCodec(packetData[0]);
	            // Composition offset added to the absolute time, e.g. 1000 + 66 gives 1066.
	            long timecode = packetTimecode + timecodeOffset;
	            
	            if (isCodecConfigFlag)
	            {
	                int decoderWidth = 0;
	                int decoderHeight = 0;
	                
	                double frameRate = 0.0;
	                
	                Object codecConfigInfo = null;
	                // For H.264, MPEG-4 and MPEG-2 the config payload is parsed, stored on the
	                // session and published as codec info; an unknown codec or failed parse leaves
	                // size and rate at 0.
	                switch(codecId)
	                {
	                case IVHost.CODEC_VIDEO_H264:
	                	codecConfigInfo = H264Utils.decodeAVCC(packetData, 5);
	                	if (codecConfigInfo != null)
	                    {	
	                		H264CodecConfigInfo decoderConfigInfo = (H264CodecConfigInfo)codecConfigInfo;
	                		sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
	                		
		                    MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		                	
		                	// Keeps a copy of the payload after the five-byte header as the raw
		                	// codec config.
		                	byte[] codecConfig = new byte[packetData.length-5];
		                	System.arraycopy(packetData, 5, codecConfig, 0, codecConfig.length);
		                    
		                	codecInfo.setCodecId(codecId);
		                	codecInfo.setVideoLevel(decoderConfigInfo.levelIDC);
	                		codecInfo.setVideoProfile(decoderConfigInfo.profileIDC);		                	
	                		codecInfo.setVideoWidth(decoderConfigInfo.width);
	                		codecInfo.setVideoHeight(decoderConfigInfo.height);
	                		codecInfo.setDisplayWidth(decoderConfigInfo.displayWidth);
	                		codecInfo.setDisplayHeight(decoderConfigInfo.displayHeight);

	                		codecInfo.setFrameRate(decoderConfigInfo.frameRate);
		                	codecInfo.setCodecConfig(codecConfig);
	                		
		                	// Display size, not coded size, drives encoder buffer sizes and
		                	// encoder setup.
		                	decoderWidth = decoderConfigInfo.displayWidth;
		                	decoderHeight = decoderConfigInfo.displayHeight;
		                	frameRate = decoderConfigInfo.frameRate;
		                	
	                        sessionVideo.setCodecInfo(codecInfo);
	                        this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);

                    }
	                	break;
	                case IVHost.CODEC_VIDEO_MPEG4:
		            	codecConfigInfo = MPEG4Utils.decodeConfigBytes(packetData, 5, packetData.length-5);
                    	if (codecConfigInfo != null)
	                    {	
                    		System.out.println(FileChunk.getChars(24 - 4, "") + codecConfigInfo.toString());
                    		
                    		MPEG4CodecConfigInfo decoderConfigInfo = (MPEG4CodecConfigInfo)codecConfigInfo;
	                		sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
	                		
		                    MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		                	
		                	byte[] codecConfig = new byte[packetData.length-5];
		                	System.arraycopy(packetData, 5, codecConfig, 0, codecConfig.length);
		                    
		                	codecInfo.setCodecId(codecId);
		                	codecInfo.setVideoLevel(decoderConfigInfo.level);
	                		codecInfo.setVideoProfile(decoderConfigInfo.profile);		                	
	                		codecInfo.setVideoWidth(decoderConfigInfo.frameWidth);
	                		codecInfo.setVideoHeight(decoderConfigInfo.frameHeight);
	                		codecInfo.setDisplayWidth(decoderConfigInfo.displayWidth);
	                		codecInfo.setDisplayHeight(decoderConfigInfo.displayHeight);

	                		codecInfo.setFrameRate(decoderConfigInfo.frameRate);
		                	codecInfo.setCodecConfig(codecConfig);
	                		
		                	decoderWidth = decoderConfigInfo.displayWidth;
		                	decoderHeight = decoderConfigInfo.displayHeight;
		                	frameRate = decoderConfigInfo.frameRate;
		                	
	                        sessionVideo.setCodecInfo(codecInfo);
	                        this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
                    }
	                	break;
	                case IVHost.CODEC_VIDEO_MPEG2:
		            	codecConfigInfo = MPEG2Utils.decodeConfigBytes(packetData, 5, packetData.length-5);
                    	if (codecConfigInfo != null)
	                    {	
                    		MPEG2CodecConfigInfo decoderConfigInfo = (MPEG2CodecConfigInfo)codecConfigInfo;
	                		sessionVideo.setDecoderConfigInfo(decoderConfigInfo);
	                		
		                    MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		                	
		                	byte[] codecConfig = new byte[packetData.length-5];
		                	System.arraycopy(packetData, 5, codecConfig, 0, codecConfig.length);
		                    
		                	codecInfo.setCodecId(codecId);
		                	codecInfo.setVideoLevel(decoderConfigInfo.level);
	                		codecInfo.setVideoProfile(decoderConfigInfo.profile);		                	
	                		codecInfo.setVideoWidth(decoderConfigInfo.frameWidth);
	                		codecInfo.setVideoHeight(decoderConfigInfo.frameHeight);
	                		codecInfo.setDisplayWidth(decoderConfigInfo.displayWidth);
	                		codecInfo.setDisplayHeight(decoderConfigInfo.displayHeight);

	                		codecInfo.setFrameRate(decoderConfigInfo.frameRate);
		                	codecInfo.setCodecConfig(codecConfig);
	                		
		                	decoderWidth = decoderConfigInfo.displayWidth;
		                	decoderHeight = decoderConfigInfo.displayHeight;
		                	frameRate = decoderConfigInfo.frameRate;
		                	
	                        sessionVideo.setCodecInfo(codecInfo);
	                        this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
                    }
	                	
	                	break;
	                default:
	                	break;
	                }
	                
	                // Rate fallback order: parsed config, then the RTP track, then the stream's
	                // configured frame rate with a warning.
	                if (frameRate <= 0.0)
	                {
	                	// attempt to get frame rate from rtp stream, if rtp stream
	                	double rtpFrameRate = getRtpVideoFrameRate();
	                	if (rtpFrameRate > 0.0)
	                	{
	                		frameRate = rtpFrameRate;
	                	}
	                }

	                if (frameRate <= 0.0)
	                {
	                	frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 1282 / 222) + this.liveStreamTranscoder.getContextStr() + Base64.valueOf("", 95 - 94) + frameRate);
	                }

	                
	                double maxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
	                // With a positive maximum, e.g. 30, a parsed rate of 60 is replaced by the
	                // stream's configured frame rate and a warning is logged.
	                if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
	                {
	                	frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 30 + 104) + this.liveStreamTranscoder.getContextStr() + Base64.valueOf("", -39 - -40) + maxFrameRate + FileChunk.getChars(274 / 63, "") + frameRate);
	                }
	
	                
	                // Without encoders the decoder is never created, so decoderInitPending stays
	                // true and frame packets are never decoded. Buffers are allocated only when
	                // both display dimensions are positive.
	                if (sessionVideo.getEncoderCount() > 0)
	                {
		                if (decoderInitPending)
		                {
		                	createDecoder(codecId);
		                	// allocate the encoder buffers
		                	if (decoderWidth > 0 && decoderHeight > 0)
		                	{
			                	allocateEncoderBuffers(decoderWidth, decoderHeight);
		                	}
		                	decoderInitPending = false;
		                }

		                // Every config packet goes to the decoder; a nonzero status returns before
		                // encoder setup, leaving it pending.
		                decoderResult = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, packetData, 5, packetDataSize-5);
			            doNativeLogging();
			            if (decoderResult != 0)
			            {
			            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(51 * 31, "") + decoderResult);
			            	return;
			            }
	                }

	                if (encoderSetupPending)
	                {
	                	// Each encoder worker gets the source size and rate before setupEncoder,
	                	// once per session.
	                	List<TranscoderWorkerVideoEncoder> workerVideoEncoders = this.transcodingSession.getVideoEncoderWorkers();
	                	for(TranscoderWorkerVideoEncoder videoEncoderWorker : workerVideoEncoders)
	                	{
	                		videoEncoderWorker.setSourceVideoParams(decoderWidth, decoderHeight, frameRate);
	                		videoEncoderWorker.setupEncoder();
	                	}
	                	encoderSetupPending = false;
	                }
	                
	            }
	            
	            // Frames wait for both decoder creation and encoder setup; pass-through-only
	            // frames end here too.
	            if (!callDecoderDecode || isCodecConfigFlag || decoderInitPending || encoderSetupPending)
	            	return;

        		// The pending record is queued before the native add so it is present when the
        		// decoder signals the frame.
        		sessionVideo.notifyOnBeforeDecodeFrame(sourceVideo, this.frameCount);

            	TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
            	decodedFrame.timecode = timecode;
            	decodedFrame.frameType = frameType;
            	pendingFrames.add(decodedFrame);
            	
            	
	            nativeSession.videoDecoderAddFrame(nativeObj, packetData, 5, packetDataSize-5, timecode, frameType);
	            doNativeLogging();
	
            	// Holds run from popping the next packet until the decoder reports this one
            	// consumed.
            	sessionVideo.setPacketInProcess(true);

            	sessionVideo.notifyOnAfterDecodeFrame(sourceVideo, this.frameCount);
            	frameCount++;	            	
        	}
        	
        	TranscoderLongByReference decodedNativeFrameIndex = new TranscoderLongByReference();
        	
        	boolean decodeCompleted = false;
        	do
        	{
	            decodedNativeFrameIndex.value = 0;        	
	        	// Slot index wraps, e.g. next frame 17 with 8 decoder frames uses slot 1.
	        	nativeSession.videoDecoderDecode(nativeObj, (decoderNextFrame % decoderTotalFrames), decodedNativeFrameIndex);
	            doNativeLogging();
		        
	            // bit 1: the added packet has been consumed
	            if ((decodedNativeFrameIndex.value & 1L) == 1L)
	            {
	                // Bit 1 means the added packet was consumed, so run may pop the next one.
	                sessionVideo.setPacketInProcess(false);
	                decodeCompleted = true;
		        }
	            
	            // bits 2 and 4: a decoded frame is available
	            if ((decodedNativeFrameIndex.value & 2L) == 2L
	            		&& (decodedNativeFrameIndex.value & 4L) == 4L)
	            {
	            	TranscoderDecodedFrame decodedFrame = null;
	            	// With no pending record the decoded frame is neither counted nor forwarded,
	            	// but the loop still ends.
	            	if (pendingFrames.size() > 0)
	            	{
	            		decodedFrame = pendingFrames.remove(0);
	            	}

	            	boolean hasTimecode = false;
	            	if ((decodedNativeFrameIndex.value & 8L) == 8L)
	            	{
	            		hasTimecode = true;
	            	}

	            	// Counters and the scaler handoff change under the shared lock, as run and
	            	// isWorkWaiting read them there.
	            	synchronized(lock)
	            	{
		            	if (decodedFrame != null)
		            	{
		            		sessionVideo.incDecoderSentFrames();
		            		
		            		if (videoScalerWorker != null)
		            		{
		            			// Passes along the decoder frame number used for this decode call.
		            			decodedFrame.decoderNextFrame = decoderNextFrame;
		            			videoScalerWorker.addDecodedFrame(decodedFrame);
		            		}
		            	}
		            	decodeCompleted = true;
	            	}
			            
	            }
        	} while(!decodeCompleted);
        	
        }
        catch(Exception e)
        {
            // The packet-in-process flag keeps whatever value it had when the error happened.
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(58 + 14, "") + e.toString());
            e.printStackTrace();
        }

	}
}
