/*
 * Runs the video encode stage for one transcoder destination. init reads the destination settings
 * and registers the output frame size with the shared video session. setupEncoder then creates and
 * configures a native encoder handle. Producers queue decoded frames or pass-through packets under
 * the session video lock, and run drains that queue: it applies the skip-frame rules, feeds the
 * native encoder and collects the encoded packets. Each destination gets a codec config packet
 * before its first frame, followed by frames with a small header, sent either to the packet sorter
 * or straight to the publisher.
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationVideo videoDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * Created only when the destination is neither pass-through nor disabled, so it stays null
	 * otherwise. setupEncoder and sendVP8CodecConfig look up the encoder frame size holder by this
	 * object.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Stays -1 until setupEncoder resolves the frame size holder. After that it selects this
	 * size's slot in every native buffer and add-frame call.
	 */
	private long frameIndex = -1;
	/**
	 * Native encoder handle, written from the by-reference result of videoEncoderAdd. It stays -1
	 * if setup fails before that call succeeds.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed to videoEncoderSetDefaults; nothing in this class changes it from 0.
	 */
	private long encoderFlags = 0;
	private long profileId = 0;
	/**
	 * FIFO of pending work shared by producer threads and run. Every access in this class happens
	 * while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = IVHost.CODEC_VIDEO_UNKNOWN;
	/**
	 * Per-destination frame decimation. The output rate is the decoder rate divided by
	 * skipFrameCount + 1, so 30 fps with a value of 2 gives 10 fps.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	
	private long lastTimecode = -1;
	/**
	 * When false, run forces key frames itself every keyFrameInterval frames instead of following
	 * the source key frames.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	/**
	 * Must run before setupEncoder or any queueing. super.init is called first, and every later
	 * line reads fields such as transcodingSession from the base class.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo videoDestination)
	{
		super.init(liveStreamTranscoder);
		name = videoDestination.getDestination().getName();
		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = this.transcodingSession.getSessionDestination(name);
		sorterSender = this.transcodingSession.getSortAdderWorker(name);
		// Borrowing the session video lock puts the queue, isWorkWaiting and run under the same
		// monitor as other users of sessionVideo.
		lock = sessionVideo.getLock();
		passThrough = videoDestination.isPassThrough();
		disabled = videoDestination.isDisable();
		
		if(!passThrough && !disabled)
		{
			// H.263 destinations register their frame size with a different required-format value
			// than every other codec.
			int requiredFormat = 2;
			if (videoDestination.getCodec() == IVHost.CODEC_VIDEO_H263)
				requiredFormat = 4;
			
			frameSize = new TranscoderVideoFrameSize(videoDestination.getFrameSizeWidth(), videoDestination.getFrameSizeHeight(), videoDestination.getFrameSizeFitMode(), videoDestination.getCrop(), videoDestination.getSrcRect(), videoDestination.getFourcc(), requiredFormat);
			// Registered with the session so that setupEncoder can later find the matching holder
			// through getEncoderFrameSize(frameSize).
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.videoDestination = videoDestination;
		
		videoScaler = this.transcodingSession.getVideoScalerWorker();
		
		// The destination profile is mapped to the numeric id that videoEncoderSetDefaults
		// receives.
		profileId = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());
		codec = videoDestination.getCodec();
		skipFrameCount = videoDestination.getSkipFrameCount();
		// Per-destination encode record. run reads its skip and key-frame-only settings, and
		// setupEncoder marks it as set up.
		sessionVideoEncode = sessionVideo.getEncode(name);
		
		this.keyFrameFollowSource = videoDestination.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = videoDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * setupEncoder and sendVP8CodecConfig read the decoder frame rate stored here. It has to be
	 * set before they run, or the encoder is configured from whatever rate the session already
	 * holds.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}

	}
	
	/**
	 * Native setup runs in a fixed order: add, defaults, frame rate, bitrate, frame size,
	 * key-frame follow, GPU id, optional parameters, optional parameter dump, and finally
	 * initialize. A nonzero rc from any step except the parameter set and get logs a warning and
	 * abandons the rest through the labeled break.
	 */
	public void setupEncoder()
	{
		long rc = 0;
		try
		{
			// on failure leave this block; the encode session is still marked as set up below
			encoderSetup:
			if(!videoDestination.isPassThrough() && !videoDestination.isDisable())
			{
				// Returns null when no holder matches the frame size registered in init. A warning
				// is logged and no encoder is created.
				TranscoderVideoFrameSizeHolder videoFrameSize = sessionVideo.getEncoderFrameSize(frameSize);
				if (videoFrameSize == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-16 - -41, "")+name+FileChunk.getChars(14 - -23, "")+frameSize.toString());
					break encoderSetup;
				}
				
				// The index is also stored on the destination, so other components can address the
				// same buffer slot.
				frameIndex = videoFrameSize.getFrameIndex();
	
				videoDestination.setFrameSizeIndex(frameIndex);
		
				int[] crop = videoDestination.getCrop();
				int[] srcRect = videoDestination.getSrcRect();
		
				// Example: a 29.97 fps decoder with skipFrameCount 1 configures the encoder at
				// 14.985 fps.
				double frameRate = sessionVideo.getDecoderFrameRate();
				if (skipFrameCount > 0)
					frameRate = frameRate / (skipFrameCount + 1);
		
				// Crop takes precedence, so srcRect is applied only when crop is null. Each array
				// is copied into a long[4], which requires at least four entries; fewer would
				// throw into the catch below.
				if (crop != null)
				{
					long[] cropArray = new long[4];
					for (int i = 0; i < 4; i++)
						cropArray[i] = (long)crop[i];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameIndex, cropArray);
				}
				else if(srcRect != null)
				{
					long[] srcRectArray = new long[4];
					for (int i = 0; i < 4; i++)
						srcRectArray[i] = (long)srcRect[i];
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameIndex, srcRectArray);
				}
				
				// The native call writes the new encoder handle into this holder. Any nonzero rc
				// means no handle was created.
				TranscoderLongByReference intByRef = new TranscoderLongByReference();
				rc = nativeSession.videoEncoderAdd(nativeObj, videoDestination.getCodec(), videoDestination.getImplementation(), intByRef);
				if(rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -2 - -4)+name+Base64.valueOf("", 301 / 81)+FLVUtils.videoCodecToString(videoDestination.getCodec()));
					break encoderSetup;
				}
									
				encoderHandle = intByRef.value;
				// Links the native handle to this destination name in the session's log context.
				transcodingSession.addLogContextMap(FileChunk.getChars(814 / 154, "")+encoderHandle, name);
				
				// set default profile and flags
				doNativeLogging();
				// doNativeLogging is called around each native call, before the return code is
				// checked.
				rc = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, encoderFlags);
				doNativeLogging();
				if(rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(69 + 45, "")+name+Base64.valueOf("", 17 * 33)+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.valueOf("", 7 - -21)+rc);
					break encoderSetup;
				}
	
				// set the frame rate
				rc = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, frameRate);
				doNativeLogging();
				if(rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 582 / 151)+name+Base64.valueOf("", 1064 / 209)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.getChars(-28 - 53, "")+rc);
					break encoderSetup;
				}
	
				// set the bitrate
				rc = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, videoDestination.getBitrate());
				doNativeLogging();
				if(rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 3 - 58)+name+Base64.valueOf("", 1127 / 242)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.getChars(379 / 93, "")+rc);
					break encoderSetup;
				}
	
				// set the frame size
				rc = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, videoFrameSize.getActualWidth(), videoFrameSize.getActualHeight());
				doNativeLogging();
				if(rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -66 - 47)+name+FileChunk.getChars(59 * 13, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.getChars(55 - 51, "")+rc);
					break encoderSetup;
				}
	
				// set key frame follow mode
				rc = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, videoDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
				doNativeLogging();
				if(rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(31 - 45, "")+name+Base64.valueOf("", 38 - -2)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.getChars(37 * 27, "")+rc);
					break encoderSetup;
				}
				
				// set GPU ID
				rc = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, videoDestination.getGPUID());
				doNativeLogging();
				if(rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(11 * 31, "")+name+Base64.valueOf("", 28 + 43)+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.getChars(-57 - -37, "")+rc);
					break encoderSetup;
				}
				
				// resolve parameters as name,value MAP
				Map parametersMap = videoDestination.getEncodingParameters();
				
				// Unlike the steps above, a failure to apply the custom parameters only logs a
				// warning; setup continues to initialize.
				if (parametersMap != null && parametersMap.size() > 0 )
				{
					List<TranscoderNativeParameterValue> parameterListByName = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(parametersMap, videoDestination.getCodec(), videoDestination.getImplementation());
					if (parameterListByName != null && parameterListByName.size() > 0 )
					{
						TranscoderNativeParameterValue[] parameterValueArray = parameterListByName.toArray(new TranscoderNativeParameterValue[parameterListByName.size()]);
						rc = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, parameterValueArray);
						doNativeLogging();
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 25 + 67)+name+FileChunk.getChars(33 * 13, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+FileChunk.getChars(49 * 51, "")+rc);
						}
					}
				}
				
				// Reads the current parameter values back from the encoder and logs each one. The
				// cast below requires every returned entry to be a
				// TranscoderNativeParameterHolder.
				if (videoDestination.isLogEncodingParameters())
				{
					List<? extends TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(videoDestination.getCodec(), videoDestination.getImplementation(), true);
					if (parameterList != null && parameterList.size() > 0)
					{
						TranscoderNativeParameterValue[] parameterValueArray = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
						rc = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, parameterValueArray);
						doNativeLogging();
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(58 - 31, "")+name+FileChunk.getChars(29 * 13, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.valueOf("", 17 * 41)+rc);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(FileChunk.getChars(942 / 170, "")+name+Base64.valueOf("", 31 * 39));
							TranscoderNativeParameterHolder parameter;
							for (int pi=0;pi<parameterValueArray.length;pi++)
							{
								parameter = (TranscoderNativeParameterHolder)parameterValueArray[pi];
								logger.info(Base64.valueOf("", 55 * 35)+parameter.dataTypeToString()+FileChunk.getChars(108 - 95, "")+parameter.getDescription());
								logger.info(parameter.getGroupName()+""+parameter.getVariableName()+Base64.valueOf("", 560 / 142)+parameter.valueToString());
							}
						}
					}
					
				}
					
				// Initialize comes last so that every setting above is in place before the encoder
				// starts.
				rc = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
				doNativeLogging();
				if(rc != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 76 + 7)+name+FileChunk.getChars(68 + 9, "")+FLVUtils.videoCodecToString(videoDestination.getCodec())+Base64.valueOf("", 31 * 49)+rc);
					break encoderSetup;
				}
	
				// Locks are taken session video first, then the encode record. Taking them in the
				// opposite order elsewhere could deadlock.
				synchronized(lock)
				{
					// update the encode session info
					TranscoderSessionVideoEncode encode = this.sessionVideo.getEncode(name);
					if (encode != null)
					{
						synchronized(encode.getLock())
						{
							encode.setEncoderWidth((int)videoFrameSize.getActualWidth());
							encode.setEncoderHeight((int)videoFrameSize.getActualHeight());
							encode.setEncoderFrameRate(frameRate);
						}
					}
					
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged together with the last native return code. Execution then
			// falls through to the setup flag just like a failed step does.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 5 * 55)+name+FileChunk.getChars(472 / 102, "")+rc);
		}

		// Reached on success and on every failure path, so listeners are always notified. Callers
		// learn of failure only through the logs and the handle state.
		sessionVideoEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	
	
	/**
	 * Builds a one-line summary that always includes the bitrate. When codec info exists, it adds
	 * codec, profile, level, coded and display size and frame rate; H.264 profile and level are
	 * printed by name, other codecs as raw numbers.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo mediaCodecInfo = sessionVideoEncode.getCodecInfo();
		
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.valueOf("", 76 + 96)+name+FileChunk.getChars(1435 / 249, ""));
		sb.append(Base64.valueOf("", 35 * 33)+videoDestination.getBitrate());
		sb.append(Base64.valueOf("", 334 / 111));
		if (mediaCodecInfo != null)
		{
			sb.append(Base64.valueOf("", 6 + 14)+FLVUtils.videoCodecToString(mediaCodecInfo.getCodecId())+Base64.valueOf("", 15 * 13));
			
			sb.append(FileChunk.getChars(55 - -29, "") + (mediaCodecInfo.getCodecId() == IVHost.CODEC_VIDEO_H264 ? H264Utils.profileIDCToString(mediaCodecInfo.getVideoProfile()) : mediaCodecInfo.getVideoProfile()+"")+Base64.valueOf("", 51 * 31));
			sb.append(FileChunk.getChars(323 / 87, "") + (mediaCodecInfo.getCodecId() == IVHost.CODEC_VIDEO_H264 ? H264Utils.levelIDCToString(mediaCodecInfo.getVideoLevel()) : mediaCodecInfo.getVideoLevel()+"")+FileChunk.getChars(460 / 71, ""));
			
			sb.append(FileChunk.getChars(-47 - -33, "") + mediaCodecInfo.getVideoWidth()+""+mediaCodecInfo.getVideoHeight()+FileChunk.getChars(14 - -63, ""));
			sb.append(Base64.valueOf("", 72 + 80) + mediaCodecInfo.getDisplayWidth()+""+mediaCodecInfo.getDisplayHeight()+FileChunk.getChars(17 * 49, ""));
			sb.append(Base64.valueOf("", 3 * 27) + mediaCodecInfo.getFrameRate());
		}
		
		// The summary is written only when getAndSetLogStop returns false.
		if (!videoDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, Base64.valueOf("", -62 - 19), "", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Queues an unmodified source packet behind any frames already waiting, so output stays in
	 * arrival order. runIfNeeded asks the base worker to schedule run.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame reference under the same lock that run uses to dequeue.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports work only while the worker is active and the queue is non-empty.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			if (frameQueue.size() > 0)
				return true;
			else
				return false;
		}
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Wraps one encoded H.264 frame in a 5-byte header and forwards it. It returns false only for
	 * an empty buffer or an exception outside the inner try; send errors are logged and still
	 * return true.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean isOk = false;
		try
		{
			
			if (packet.buffer != null && packet.len > 0)
			{
				long compositionTime = packet.timecodeOffset;
				byte[] videoPayload = new byte[5];
				// The frame type goes in the high nibble and the codec id in the low nibble; for
				// example, frame type 2 gives 0x20 plus the codec id.
				videoPayload[0] = (byte)((packet.frameType<<4) + codec);
				// Byte 1 set to 1 marks a coded frame, unlike the 0 used for the codec config
				// header.
				videoPayload[1] = 1; 
				// Bytes 2 to 4 hold the composition offset as a 24-bit big-endian value. An offset
				// of 66 becomes 0x00 0x00 0x42, and bits above 24 are masked off.
				videoPayload[2] = (byte)((compositionTime >> 16) & 0xff); 
				videoPayload[3] = (byte)((compositionTime >> 8) & 0xff); 
				videoPayload[4] = (byte)(compositionTime & 0xff); 
				
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					// With a packet sorter, header and payload go in as two fragments of one
					// sorter entry stamped with the packet timecode. Without one, they are written
					// straight to the publisher.
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder pspq = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
						pspq.addFragment(videoPayload, 0, videoPayload.length);
						pspq.addFragment(packet.buffer, 0, (int)packet.len);
						
						packetSorter.addVideoPacket(name, pspq);						
						
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							// If the destination has no publisher, the frame is dropped and the
							// method still reports success.
							if (publisher != null)
							{
								publisher.startVideoData(videoPayload.length+(int)packet.len, packet.timecode);
								publisher.addVideoDataInc(videoPayload, 0, videoPayload.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception de)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(457 / 67, "") + this.name + Base64.valueOf("", 108 + 120) + de.toString()); 
				}
				
				isOk = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", -41 - -52) + this.name + Base64.valueOf("", 79 + 126) + e.toString());
		}
		
		return isOk;
	}
	
	/**
	 * Uses the same routing as sendH264Frame. The header keeps the packet type byte at 1 and the
	 * composition bytes at zero.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean isOk = false;
		try
		{

			if (packet.buffer != null && packet.len > 0)
			{
				byte[] videoPayload = new byte[5];
				videoPayload[0] = (byte)((packet.frameType<<4) + codec);
				videoPayload[1] = 1; 
				videoPayload[2] = (byte)0; 
				videoPayload[3] = (byte)0; 
				videoPayload[4] = (byte)0; 
				
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder pspq = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
						pspq.addFragment(videoPayload, 0, videoPayload.length);
						pspq.addFragment(packet.buffer, 0, (int)packet.len);
						
						packetSorter.addVideoPacket(name, pspq);						
						
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData(videoPayload.length+(int)packet.len, packet.timecode);
								publisher.addVideoDataInc(videoPayload, 0, videoPayload.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception de)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(25 + 46, "") + this.name + Base64.valueOf("", 1076 / 181) + de.toString());
				}
				
				isOk = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 19 * 35) + this.name + FileChunk.getChars(723 / 104, "") + e.toString());
		}

		return isOk;
	}

	/**
	 * H.263 frames carry only the one-byte frame type and codec header before the payload.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean isOk = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] videoPayload = new byte[1];
				videoPayload[0] = (byte)((packet.frameType<<4) + codec);
				
				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder pspq = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
						pspq.addFragment(videoPayload, 0, videoPayload.length);
						pspq.addFragment(packet.buffer, 0, (int)packet.len);
						
						packetSorter.addVideoPacket(name, pspq);						
						
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData(videoPayload.length+(int)packet.len, packet.timecode);
								publisher.addVideoDataInc(videoPayload, 0, videoPayload.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception de)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 509 / 130) + this.name + Base64.valueOf("", -46 - 46) + de.toString());
				}
				
				isOk = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(26 - 5, "") + this.name + Base64.valueOf("", 1039 / 232) + e.toString());
		}
		
		return isOk;
	}

	/**
	 * Forwards the source packet bytes unchanged, using the packet's absolute timecode. The
	 * publisher receives them in a single addVideoData call rather than the start-then-append
	 * sequence.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean isOk = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder pspq = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.getAbsTimecode());
				pspq.addFragment(packet.getData(), 0, packet.getSize());
				
				packetSorter.addVideoPacket(name, pspq);						
				
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			isOk = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 5 * 29) + this.name + Base64.valueOf("", 854 / 245) + e.toString());
		}
		
		return isOk;
	}

	/**
	 * Sends nothing and reports success, so for H.263 run clears the codec config flag on the
	 * first encoded packet.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		return true;
	}

	/**
	 * Builds VP8 codec info from the encoder frame size, using the actual width and height for
	 * both coded and display size. It publishes that info to the encode record, the destination
	 * and listeners, then sends a WebM track config packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean isOk = false;
		
		try
		{
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder videoFrameSize = sessionVideo.getEncoderFrameSize(frameSize);
			videoCodecInfo.setCodecId(IVHost.CODEC_VIDEO_VP8);
			videoCodecInfo.setVideoWidth((int)videoFrameSize.getActualWidth());
			videoCodecInfo.setVideoHeight((int)videoFrameSize.getActualHeight());
			videoCodecInfo.setDisplayWidth((int)videoFrameSize.getActualWidth());
			videoCodecInfo.setDisplayHeight((int)videoFrameSize.getActualHeight());
			
			// The frame rate is reduced by the skip count the same way as in setupEncoder. It is
			// recorded only when positive, so an unknown decoder rate leaves the field unset.
			double frameRate = this.sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				frameRate = frameRate / (skipFrameCount + 1);
			
			if (frameRate > 0)
				videoCodecInfo.setFrameRate(frameRate);
			
			sessionVideoEncode.setCodecInfo(videoCodecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
			
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
			
			logCodecInfo();
			
			byte[] videoData = WebMUtils.videoCodecConfigToWebMTrack(videoCodecInfo, 0, 5);
			// Bytes 0 to 4 of the WebM track data are overwritten with a fixed header before the
			// packet is sent.
			videoData[0] = 0x18;
			videoData[1] = 0;
			videoData[2] = 0;
			videoData[3] = 0;
			videoData[4] = 0;
			
			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder pspq = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
					pspq.addFragment(videoData, 0, videoData.length);
					
					packetSorter.addVideoPacket(name, pspq);						
					
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(videoData.length, packet.timecode);
							publisher.addVideoDataInc(videoData, 0, videoData.length);
						}
					}
				}
			}
			catch (Exception de)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 29 * 3) + this.name + FileChunk.getChars(83 + 4, "") + de.toString());
			}
			
			isOk = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-62 - -1, "") + this.name + Base64.valueOf("", 26 + 126) + e.toString());
		}
		
		return isOk;
	}

	/**
	 * Pulls the parameter sets out of the first encoded frame, turns them into an AVCC record and
	 * decodes it to fill in size, profile, level and frame rate. If any of these steps yields
	 * null, the method returns false; run then keeps the config flag set and withholds frames
	 * until a later packet succeeds.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean isOk = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (codecConfigInfo != null)
				{
					byte[] spsData = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
					if (spsData != null)
					{
						H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(spsData, 0);
						if (codecInfo != null)
						{
							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
							videoCodecInfo.setVideoLevel(codecInfo.levelIDC);
							videoCodecInfo.setVideoProfile(codecInfo.profileIDC);
							videoCodecInfo.setVideoWidth(codecInfo.width);
							videoCodecInfo.setVideoHeight(codecInfo.height);
							videoCodecInfo.setDisplayWidth(codecInfo.displayWidth);
							videoCodecInfo.setDisplayHeight(codecInfo.displayHeight);
							videoCodecInfo.setFrameRate(codecInfo.frameRate);
							videoCodecInfo.setCodecConfig(spsData);
							
							sessionVideoEncode.setCodecInfo(videoCodecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);
							
							logCodecInfo();
							
							int compositionTime = 0;
							byte[] videoPayload = new byte[5];
							// Byte 1 is 0 and the frame type is fixed at 1, so this header marks a
							// sequence header rather than a coded frame.
							videoPayload[0] = (byte)((1<<4) + codec);
							videoPayload[1] = 0; // avc packet type
							videoPayload[2] = (byte)((compositionTime >> 16) & 0xff); 
							videoPayload[3] = (byte)((compositionTime >> 8) & 0xff); 
							videoPayload[4] = (byte)(compositionTime & 0xff); 
							
							try
							{
								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder pspq = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_VIDEO, packet.timecode);
									pspq.addFragment(videoPayload, 0, videoPayload.length);
									pspq.addFragment(spsData, 0, spsData.length);
									
									packetSorter.addVideoPacket(name, pspq);						
									
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(videoPayload.length+spsData.length, packet.timecode);
											publisher.addVideoDataInc(videoPayload, 0, videoPayload.length);
											publisher.addVideoDataInc(spsData, 0, spsData.length);
										}
									}
								}
							}
							catch (Exception de)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1177 / 200, "") + this.name + FileChunk.getChars(61 * 59, "") + de.toString());
							}

							isOk = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 47 - 42) + this.name + Base64.valueOf("", 77 + 10) + e.toString());
		}


		return isOk;
	}


	/**
	 * Sets the codec id on the publisher's stream under the destination lock. Nothing happens when
	 * no publisher exists.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codec);
		}
	}
	
	@Override
	public void run() 
	{	
		// Counts items handled in this invocation. Once it passes maxCycleCount, run returns so
		// other workers can share the thread.
		int currentCycle = 0;
		// restart processing after an unexpected error
		while(true)
		{
			try
			{
				while(true)
				{
					boolean endLoop = false;
					TranscoderEncodeFrameHolder encodeFrameHolder = null;
					
					synchronized (lock)
					{
						if (!active)
							endLoop = true;
						else if (currentCycle > maxCycleCount)
							endLoop = true;
						else if (frameQueue.size() > 0)
						{
							encodeFrameHolder = frameQueue.remove(0);
							currentCycle++;
						}
						else
							endLoop = true;

						// isRunning is cleared before runIfNeeded. Work queued after the last
						// dequeue, or left over after a cycle-limit exit, can then start a fresh
						// runner.
						if (endLoop)
						{
							isRunning = false;
			
							// spawns additional runners
							runIfNeeded();
			
							return;
						}
					}
					
					if (encodeFrameHolder.encoderNextFrame != null)
					{
						boolean encode = true;
						
						synchronized(lock)
						{
							// determine skip frame handling here
							int totalSkipFrameCount = skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();
							boolean keyFramesOnly = this.sessionVideoEncode.isKeyFramesOnly();
							int framesSkipped = this.sessionVideoEncode.getFramesSkipped();
							
							// In key-frame-only mode, only frames of type 1 are encoded, and the
							// skip counter is held at 0.
							if (keyFramesOnly)
							{
								if (encodeFrameHolder.encoderNextFrame.frameType == 1)
									encode = true;
								else
									encode = false;
								
								framesSkipped = 0;
							}
							else if (totalSkipFrameCount > 0)
							{
								if (encodeFrameHolder.encoderNextFrame.frameType == 1 || framesSkipped >= totalSkipFrameCount)
								{
									encode = true;
									framesSkipped = 0;
								}
								else
								{
									encode = false;
									framesSkipped++;
								}
							}
							else
								framesSkipped = 0;
							
							// A disabled destination never encodes. The skip counter is still
							// stored, so the session bookkeeping stays consistent.
							if (disabled)
								encode = false;
							
							this.sessionVideoEncode.setFramesSkipped(framesSkipped);
						}
						
						
						if (encode)
						{
							try
							{
								List<TranscoderPacket> packetsEncoded = new ArrayList<TranscoderPacket>();
								
								long keyFrame = 0;
								long frameCount = incFrameCount();
								
								// 0 tells the encoder to follow the source. Otherwise frame counts
								// divisible by the interval get 1, a forced key frame, and the
								// rest get 2; with an interval of 60, counts 60 and 120 are
								// forced. An interval of 0 would make the modulo throw into the
								// catch below, and the frame would not be sent.
								if (!keyFrameFollowSource)
									keyFrame = (frameCount % keyFrameInterval == 0) ? 1 : 2;
		
								sessionVideoEncode.notifyOnBeforeEncodeFrame(videoDestination, frameCount);
		
								TranscoderNativeVideoFrame videoFrame = null;
								// The decoded frame number is mapped into the ring of encoder
								// buffers by modulo. With 8 buffers, frame 10 uses slot 2, at this
								// destination's frame size index.
								long rc = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, encodeFrameHolder.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(), frameIndex, keyFrame);
								doNativeLogging();
								if (rc != 0)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(9 * 31, "") + name + FileChunk.getChars(830 / 123, "") + rc);
		
								// Collects whatever packets the encoder has finished. There can be
								// none when the encoder buffers input.
								rc = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, packetsEncoded);
								doNativeLogging();
								if (rc != 0)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(18 + 1, "") + name + Base64.valueOf("", 7 * 25) + rc);
		
								
								// Pending frame grabs read the same buffer slot at their requested
								// size. Each capture that returns bytes is handed to the vhost
								// handler pool, so the encode loop does not wait for it.
								if (videoDestination.isFrameGrabAvailable())
								{
									List<TranscoderFrameGrabHolder> pendingFrameCaptures = videoDestination.getAndClearPendingFrameGrabs();
									for(TranscoderFrameGrabHolder frameCapture : pendingFrameCaptures)
									{
										videoFrame = new TranscoderNativeVideoFrame();
										videoFrame.setWidth(frameCapture.width);
										videoFrame.setHeight(frameCapture.height);
										nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrameHolder.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames(), frameIndex, videoFrame);
										if(videoFrame.bytes != null)
										{									
											TranscoderFrameGrabRunner fcr = new TranscoderFrameGrabRunner(frameCapture, videoFrame);
											this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(fcr);
										}
									}
								}
								
								sessionVideoEncode.notifyOnAfterEncodeFrame(videoDestination, frameCount);
								
								for(TranscoderPacket packet : packetsEncoded)
								{
									
									// While the destination still needs codec config, each encoded
									// packet is used to build it first. When that succeeds, the
									// flag is cleared and the same packet is then sent as a frame;
									// when it fails, the packet is dropped.
									boolean sendPublisherCodecConfigVideo = this.sessionDestination.isSendPublisherCodecConfigVideo();
									if (sendPublisherCodecConfigVideo)
									{
										setPublishCodec(codec);
										
										switch(codec)
										{
										case IVHost.CODEC_VIDEO_H264:
											if (sendH264CodecConfig(packet))
												sendPublisherCodecConfigVideo = false;
											break;
										case IVHost.CODEC_VIDEO_VP8:
											if (sendVP8CodecConfig(packet))
												sendPublisherCodecConfigVideo = false;
											break;
										case IVHost.CODEC_VIDEO_H263:
											if (sendH263CodecConfig(packet))
												sendPublisherCodecConfigVideo = false;
											break;
										// Codecs without a config sender clear the flag right
										// away. The send switch below has no case for them, so
										// their packets are not forwarded.
										default:
											sendPublisherCodecConfigVideo = false;
											break;
										}
										
										this.sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfigVideo);
									}
										
									if (!sendPublisherCodecConfigVideo)
									{
										// send packet
										switch(codec)
										{
										case IVHost.CODEC_VIDEO_H264:sendH264Frame(packet);break;
										case IVHost.CODEC_VIDEO_VP8: sendVP8Frame(packet);break;
										case IVHost.CODEC_VIDEO_H263: sendH263Frame(packet);break;
										}
									}
									
								}
								
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.valueOf("", 37 * 51) + name + FileChunk.getChars(118 + 36, "") + e.toString());
							}
						}
						
						// The scaler is told the frame is finished whether it was encoded, skipped
						// or failed.
						videoScaler.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.encoderNextFrame);
						
					}
					
					// A queue entry can carry a pass-through packet instead of a decoded frame.
					// Such packets bypass the encoder entirely.
					if (encodeFrameHolder.packet != null)
						sendPassThroughPacket(encodeFrameHolder.packet);
						
					// Runs after every dequeued item, encoded or passed through.
					sessionDestination.sendOnMetadataUpdate();
				}
			}
			catch(Exception e)
			{
				// Logs the error and returns to the outer loop, which resumes draining the queue.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(55 * 33, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
