/*
 * Moves each decoded video frame from a native decoder buffer slot into the next free encoder
 * buffer slot, then hands it to the encoder workers. Producers call addDecodedFrame, and encoders
 * report progress through markEncoderFrameDone. Both update sessionVideo under its lock and
 * recheck for work. For each frame, run first pushes pending source overlays and each
 * destination's rectangle, padding and overlay changes to the native session. It then transfers
 * the frame and serves any queued frame grabs. Finally it advances the decoder and encoder
 * counters and queues the frame to every encoder that is not pass-through, recording how many of
 * them must finish it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;

	/**
	 * Its decoder current-frame counter is advanced once for each frame this worker transfers.
	 */
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;  
	
	public TranscoderWorkerVideoScaler()
	{
		
	}
	
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(transcoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		
		this.videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
		
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}
	
	/**
	 * Encoder progress is recorded in sessionVideo and work is rechecked, since run stops whenever
	 * getEncoderNextFrame returns a negative value.
	 */
	public void markEncoderFrameDone(long encodedFrameNum)
	{		
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encodedFrameNum);
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	@Override
	public void run()
	{
		// Same per-run limit as the data worker: up to maxCycleCount + 1 frames before the worker
		// stops.
		int cycleCount = 0;
		while(true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderNextFrame = -1;

				boolean doStop = false;
				
				synchronized(lock)
				{
					if(!active || cycleCount > maxCycleCount)
						doStop = true;
											
					if(!doStop)
					{
						encoderNextFrame = sessionVideo.getEncoderNextFrame();

						// No encoder slot is available, so run stops before popping a decoded
						// frame and the frame stays queued for a later run.
						if (encoderNextFrame < 0)
							doStop = true;
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame == null)
								doStop = true;
							else
							{
								cycleCount++;
							}
						}
					}

					if (doStop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}						
				}

				// allow sub-class to perform image adjustments
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);

				// getAndClearPendingOverlays means each overlay change is applied once. A null
				// entry clears that overlay index, disabled entries or those failing a() are
				// skipped, and a transparent frame is passed as null.
				if (sourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlayFrames = sourceVideo.getAndClearPendingOverlays();
					for (int overlayIdx : pendingOverlayFrames.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = pendingOverlayFrames.get(overlayIdx);
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIdx, (TranscoderNativeVideoFrame)null);
							continue;
						}
						if (!overlayFrame.isEnabled())
							continue;
						overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());

						TranscoderNativeVideoFrame overlayImageFrame = overlayFrame.getVideoFrame();
						if (!overlayImageFrame.a())
							continue;

						boolean isFrameTransparent = overlayFrame.isTransparent();
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIdx, (isFrameTransparent)?null:overlayImageFrame);						
					}
				}
				
				// send overlay information
				List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for (TranscoderStreamDestination destination : destinations)
				{
					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();

					// Destinations with a negative frameSizeIndex receive no rectangle, padding or
					// overlay updates.
					long frameSizeIndex = destinationVideo.getFrameSizeIndex();
					
			        if (frameSizeIndex < 0)
			            continue;
			        
			        // The check clears the change flag, so the rectangle is sent only once per
			        // change. The int rectangle is widened to long[4], copying only the first four
			        // values, and a null rectangle is passed as null.
			        if (destinationVideo.checkAndClearDidDstRectChange())
			        {
			            int[] dstRect = destinationVideo.getDstRect();
			            
			            long[] dstRectLong = null;
			            if (dstRect != null)
			            {
			            	dstRectLong = new long[4];
			                for (int i=0; i<4; i++)
			                {
			                	dstRectLong[i] = dstRect[i];
			                }
			            }

		                nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, dstRectLong);
			        }			        
								
			        // Padding follows the same rule as the rectangle: sent once per change,
			        // widened to long[4], with null passed through.
			        if (destinationVideo.checkAndClearDidPaddingChange())
			        {
            			int[] padding = destinationVideo.getPadding();

            			long[] paddingLong = null;
            			if (padding != null)
            			{
            				paddingLong = new long[4];
	            			for (int i=0; i<4; i++)
	            			{
	            				paddingLong[i] = padding[i];
	            			}
            			}
            			
		                nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, paddingLong);
			        }
			        
			        if (destinationVideo.isOverlayAvailable())
                    {
                        Map<Integer, TranscoderVideoOverlayFrame> pendingOverlayFrames = destinationVideo.getAndClearPendingOverlays();
                        for (int overlayIdx : pendingOverlayFrames.keySet())
                        {
                            TranscoderVideoOverlayFrame overlayFrame = pendingOverlayFrames.get(overlayIdx);
                            if (overlayFrame == null)
                            {
                                nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIdx, (TranscoderNativeVideoFrame)null);
                                continue;
                            }
                            if (!overlayFrame.isEnabled())
                                continue;
                            overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());

                            TranscoderNativeVideoFrame overlayImageFrame = overlayFrame.getVideoFrame();                            
                            if (!overlayImageFrame.a())
                                continue;

                            boolean isFrameTransparent = overlayFrame.isTransparent();
                            
                            nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, overlayIdx, (isFrameTransparent)?null:overlayImageFrame);                         
                        }
                    }
				}
				
				try
				{
					// Both counters grow without bound and are mapped onto ring-buffer slots. For
					// example, decoderNextFrame 10 with 4 decoder frames gives slot 2, and
					// encoderNextFrame 7 with 3 encoder frames gives slot 1. A failed transfer is
					// only logged, and the counters below still advance.
					long frameIdx = (decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames());
					long encoderFrameIdx = (encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					nativeSession.videoDecoderTransferFrame(nativeObj, frameIdx, encoderFrameIdx);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(49 * 23, "") + e.toString());		
				}
				
				// if we have frame grab listener attached, queue the grab
				if (sourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = sourceVideo.getAndClearPendingFrameGrabs();
					for (TranscoderFrameGrabHolder frameGrabHolder : pendingFrameGrabs)
					{
						TranscoderNativeVideoFrame grabFrame = new TranscoderNativeVideoFrame();
						grabFrame.setWidth(frameGrabHolder.width);
						grabFrame.setHeight(frameGrabHolder.height);
						// Each grab reads the same decoder slot that was just transferred, at the
						// requested width and height. Only grabs that returned bytes are run on
						// the vhost handler thread pool, outside this loop.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, (decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames()), grabFrame);
						if (grabFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, grabFrame);
							this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}
				
				
				// allow sub-class to perform image adjustments post scale
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);

				frameCount++;

				// One decodedFrame object is stamped with encoderNextFrame and given to every
				// non-pass-through encoder. The frame counter is set to their number, for example
				// 2 when one of three encoders is pass-through, and it is skipped when there are
				// none.
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					
					int encoderCount = 0;
					for(TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
					{
						if(videoEncoderWorker.isPassThrough())
							continue;
						
						encoderCount++;
						decodedFrame.encoderNextFrame = encoderNextFrame;
						videoEncoderWorker.addEncoderFrame(decodedFrame);
					}
				
					if(encoderCount > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderCount);				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(98 + 68, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
