/*
 * Transcodes the H.264 video of one media-list rendition by driving a native transcoder session
 * through a handle held in this object. transcode() is the batch path: it parses the JSON in
 * transcoderData into settings, converts the video packets into TranscoderPackets, and runs one
 * native VOD call bracketed by init() and shutdown(). transcode2() is a frame-by-frame path: it
 * calls init() once, creates the decoder and encoder on the first codec config, and polls decode
 * and encode for each frame. Both paths write their results back into the caller's AMFPacket
 * objects as FLV video tag bodies with a 5-byte header. doNativeLogging() runs after most native
 * calls to forward native log lines.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TranscoderVODDestination
{
	/**
	 * Appended to the session's context string by getContextStr(), so every log line names this
	 * destination.
	 */
	private String										name						= FileChunk.getChars(51 * 31, "");
	private TranscoderVODSession						session						= null;
	private String										transcoderData				= null;
	private MediaListRendition							rendition					= null;

	/**
	 * One-shot flags used only by transcode2(): each stage is created at most once per object, on
	 * first need, and is never reset.
	 */
	private boolean										initPending					= true;
	private boolean										decoderPending				= true;
	private boolean										encoderPending				= true;

	//native video params
	private TranscoderSessionNative						nativeSession				= null;
	/**
	 * Native instance handle; 0 means no instance exists. init() sets it, shutdown() clears it,
	 * and every native call passes it.
	 */
	private long										instanceHandle				= 0;
	/**
	 * Written by videoEncoderBufferAdd in allocateEncoderBuffers(); reset to -1 before each add.
	 */
	private TranscoderLongByReference					bufferSetRef				= new TranscoderLongByReference();
	private TranscoderLongByReference					outputRef					= new TranscoderLongByReference();

	/**
	 * Input stream properties taken from the last decodable codec config packet in transcode2().
	 * setupEncoder() reads its frame rate, so a config packet must have been decoded before the
	 * encoder is set up.
	 */
	private MediaCodecInfoVideo							codecInfo					= null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * Requires session to be set; a null session throws here, which reaches every logging path
	 * that uses it.
	 */
	public String getContextStr()
	{
		return session.getContextStr() + "" + name;
	}

	/**
	 * Drains log statements queued by the native instance and re-emits them through the server
	 * logger. When a statement's contextType is 0 or more, a placeholder token in its text is
	 * replaced by getContextStr(); otherwise it is replaced by a fixed string. Levels 5 down to 1
	 * map to fatal, error, warn, info and debug. Any other level is dropped without output.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> stmts = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle, stmts);
		if (stmts.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement stmt : stmts)
			{
				String contextStr = FileChunk.getChars(222 / 35, "");
				if (stmt.contextType >= 0)
					contextStr = getContextStr();
				stmt.statement = Base64.valueOf("", -10 + 71) + stmt.statement.replace(FileChunk.getChars(13 + 85, ""), contextStr);
				switch (stmt.level)
				{
					case 5:
						logger.fatal(stmt.statement);
						break;
					case 4:
						logger.error(stmt.statement);
						break;
					case 3:
						logger.warn(stmt.statement);
						break;
					case 2:
						logger.info(stmt.statement);
						break;
					case 1:
						logger.debug(stmt.statement);
						break;
				}
			}
		}
	}

	public void shutdown()
	{
		try
		{
			if (instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			// Runs only if destroyInstance returns normally; if it throws, the handle keeps its
			// old value.
			instanceHandle = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.getChars(1197 / 204, "") + getContextStr() + Base64.valueOf("", 53 * 59) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh native instance in a fixed order: create, forward logs, run an optional
	 * license challenge and response, set the native library path, then initialize. If creation
	 * returns handle 0, the method logs and returns before any later step. transcode() calls this
	 * once per batch, while transcode2() calls it once per object.
	 */
	public void init()
	{
		try
		{
			nativeSession = new TranscoderSessionNative();
			if (nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 49 * 23) + getContextStr() + Base64.valueOf("", 335 / 95));
				return;
			}

			// Logs are forwarded before the handle is checked, so native messages explaining a
			// failed creation are still emitted.
			instanceHandle = nativeSession.createInstance();
			doNativeLogging();
			if (instanceHandle == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-4 - -50, "") + getContextStr() + FileChunk.getChars(29 - 6, ""));
				return;
			}

			String magic = (String) MediaStreamBase.sinfo.get("");
			String rtpStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), magic);
			String rtpOldStr = rtpStr;
			String rtpKey = "" + ((String) MediaStreamBase.sinfo.get(FileChunk.getChars(44 - -48, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147));
			// The challenge and response exchange runs only when rtpKey occurs inside rtpOldStr.
			// Otherwise the native library gets no response before initInstance.
			if (rtpOldStr.indexOf(rtpKey) >= 0)
			{
				TranscoderLongByReference outRef = new TranscoderLongByReference();
				nativeSession.getLicenseChallenge(instanceHandle, outRef);
				byte[] keyBuf = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				byte[] valBuf = BufferUtils.longToByteArray(outRef.value);
				// Both offsets are read before the XOR loop changes valBuf, so they come from the
				// original challenge bytes.
				int v1 = valBuf[3] & 0xff;
				int v2 = valBuf[5] & 0xff;
				// Sixteen passes over an 8-byte value hit each position twice. For example, with
				// v1 = 2 and v2 = 0, valBuf[2] is XORed with keyBuf[0] at i = 0 and with keyBuf[8]
				// at i = 8.
				for (int i = 0; i < 16; i++)
				{
					valBuf[(v1 + i) % 8] ^= keyBuf[(v2 + i) % 16];
				}
				nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(valBuf));
			}

			// Set after the license step and before initInstance, so it is in place when the
			// instance initializes.
			nativeSession.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());

			nativeSession.initInstance(instanceHandle);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.getChars(373 / 114, "") + getContextStr() + Base64.valueOf("", -53 - 16) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Creates the native decoder in four steps: create, set the GPU ID, initialize, and create
	 * buffers. A nonzero return code is only logged, and later steps still run. Exceptions are
	 * caught and logged here, so the caller cannot tell whether the decoder was created.
	 */
	private final void createDecoder(int videoCodecID)
	{
		try
		{
			long rc = 0;

			// The last argument is the same FourCC value that allocateEncoderBuffers() passes for
			// its buffers.
			rc = nativeSession.videoDecoderCreate(instanceHandle, videoCodecID, 0, 842094169L);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 644 / 141) + rc);
			}

			// A GPU ID of -1 is passed here and to the encoder in setupEncoder().
			long gpuID = -1;
			rc = nativeSession.videoDecoderSetGPUID(instanceHandle, gpuID);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 574 / 163) + rc);
			}

			rc = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(392 / 61, "") + rc);
			}

			// The native side gets room for only one decoder buffer.
			long inMaxBuffers = 1;
			rc = nativeSession.videoDecoderBuffersCreate(instanceHandle, inMaxBuffers);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 15 * 23) + rc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(1312 / 218, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Prepares the encoder's frame buffers and must run before setupEncoder(), which transcode2()
	 * calls right after it. The buffer add is skipped when creating the buffer set fails. An
	 * exception in that first step leaves rc at 0, so the add is still attempted.
	 */
	public void allocateEncoderBuffers()
	{
		// 1. create buffer set
		long rc = 0;
		try
		{
			long numBufferSets = 1;
			rc = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, numBufferSets);
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(94 + 25, "") + e.toString());
		}
		if (rc != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(62 + 124, ""));
			return;
		}

		// 2. add the encoder buffers
		try
		{
			bufferSetRef.value = -1;
			int allocOutWidth = 800;
			int allocOutHeight = 600;
			// The five buffers use 800x600, the same frame size that setupEncoder() gives the
			// encoder.
			int allocBufferCount = 5;
			int allocFourCC = 842094169;
			try
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, allocOutWidth, allocOutHeight, allocBufferCount, allocFourCC, bufferSetRef);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 62 + 107) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 43 * 11) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Configures one encoder in a fixed order: add, defaults, frame rate, bitrate, frame size, key
	 * frame follow, GPU ID, initialize. The first nonzero return code is logged and ends the
	 * setup, leaving the later steps undone. Output settings are fixed here at 800000 bit/s and
	 * 800x600, not read from transcoderData.
	 */
	public void setupEncoder(int videoCodecID)
	{

		long rc = 0;

		try
		{
			// configure encoder
			TranscoderLongByReference encoderRef = new TranscoderLongByReference();
			// The encoder ID written to encoderRef is used by every later configuration call.
			rc = nativeSession.videoEncoderAdd(instanceHandle, videoCodecID, 0, encoderRef);
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 535 / 163) + name + FileChunk.getChars(29 + 82, "") + FLVUtils.videoCodecToString(videoCodecID));
				return;
			}
			long encoderID = encoderRef.value;
			doNativeLogging();

			// set encoder defaults
			rc = nativeSession.videoEncoderSetDefaults(instanceHandle, encoderID, 0L, 0L);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1077 / 174, "") + name + Base64.valueOf("", 1187 / 203) + FLVUtils.videoCodecToString(videoCodecID) + FileChunk.getChars(294 / 73, "") + rc);
				return;
			}

			// set frame rate
			rc = nativeSession.videoEncoderSetFrameRate(instanceHandle, encoderID, codecInfo.getFrameRate());
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 59 * 43) + name + FileChunk.getChars(4 + 61, "") + FLVUtils.videoCodecToString(videoCodecID) + FileChunk.getChars(968 / 216, "") + rc);
				return;
			}

			// set bitrate
			rc = nativeSession.videoEncoderSetBitrate(instanceHandle, encoderID, 800000);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 93 + 92) + name + Base64.valueOf("", 9 * 35) + FLVUtils.videoCodecToString(videoCodecID) + FileChunk.getChars(49 - 8, "") + rc);
				return;
			}

			int allocOutWidth = 800;
			int allocOutHeight = 600;

			// set frame size
			rc = nativeSession.videoEncoderSetFrameSize(instanceHandle, encoderID, allocOutWidth, allocOutHeight);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1068 / 254, "") + name + FileChunk.getChars(176 / 38, "") + FLVUtils.videoCodecToString(videoCodecID) + FileChunk.getChars(708 / 140, "") + rc);
				return;
			}

			// Passed to the native call as 1 for true and 0 for false.
			boolean keyFrameFollow = true;

			// set key frame follow
			rc = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encoderID, keyFrameFollow ? 1L : 0L);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(117 - 105, "") + name + FileChunk.getChars(1240 / 191, "") + FLVUtils.videoCodecToString(videoCodecID) + Base64.valueOf("", 30 + 44) + rc);
				return;
			}

			long clientHandle = -1;
			rc = nativeSession.videoEncoderSetGPUID(instanceHandle, encoderID, clientHandle);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-16 - 24, "") + name + Base64.valueOf("", 31 - -5) + FLVUtils.videoCodecToString(videoCodecID) + Base64.valueOf("", 101 + 73) + rc);
				return;
			}

			rc = nativeSession.videoEncoderInitialize(instanceHandle, encoderID);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-54 - 55, "") + name + Base64.valueOf("", 1162 / 204) + FLVUtils.videoCodecToString(videoCodecID) + Base64.valueOf("", 859 / 249) + rc);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 59 * 43) + name + FileChunk.getChars(9 * 51, "") + rc);
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Frame-by-frame transcoding of one batch; only video packets are handled. Each call opens a
	 * new output file whose name includes the incremented fileCounter. Every video frame is
	 * written to that file in Annex B form, and is also decoded and re-encoded. When encoded
	 * frames come back, they replace the data of the oldest pending input packets in arrival
	 * order. Any exception ends processing for the rest of the batch. The file is still closed,
	 * and a summary line goes to standard output.
	 */
	public void transcode2(List<AMFPacket> packets)
	{
		AMFPacket vidCodecPkt = null;

		String localPath = Base64.valueOf("", 730 / 133);

		int videoCodecID = IVHost.CODEC_VIDEO_H264;
		List<AMFPacket> inputPackets = new ArrayList<AMFPacket>();
		String testRootDir = localPath;
		// Incremented before the file is opened, so the first call uses 1 in the file name.
		fileCounter++;
		long startTime = System.currentTimeMillis();

		byte[] h264Prefix = null;

		RandomAccessFile testVideoFile = null;
		try
		{
			testVideoFile = new RandomAccessFile(testRootDir + FileChunk.getChars(27 * 29, "") + fileCounter + FileChunk.getChars(359 / 93, ""), Base64.valueOf("", 50 - 21));

			// Only the first call creates a native instance; later calls reuse it until
			// shutdown().
			if (initPending)
			{
				init();
				initPending = false;
			}

			for (AMFPacket pkt : packets)
			{
				int packetType = pkt.getType();
				long timecode = pkt.getAbsTimecode();
				int packetLen = pkt.getSize();
				byte[] packetData = pkt.getData();

				switch (packetType)
				{
					case IVHost.CONTENTTYPE_VIDEO:
						// A codec config packet sets up the decoder and encoder and is passed to
						// the decoder. It is not sent through the frame path and is not added to
						// inputPackets.
						if (FLVUtils.isVideoCodecConfig(pkt))
						{
							vidCodecPkt = pkt;

							if (testVideoFile != null)
							{
								// FLV AVC video tags carry a 5-byte header, so the AVCC record
								// starts at offset 5; the same offset is used for every data slice
								// in this class.
								H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(packetData, 5, packetLen - 5);
								if (h264ConfigParts != null)
								{
									byte[] spsBuf = h264ConfigParts.sps;
									byte[] ppsBuf = h264ConfigParts.ppss.get(0);
									{
										// The prefix is laid out as start code, a 2-byte NAL unit
										// of type 9 (access unit delimiter in H.264), start code
										// plus SPS, and start code plus the first PPS. With a
										// 20-byte SPS and a 4-byte PPS that gives 4+2+4+20+4+4 =
										// 38 bytes. Only byte 3 of each start code is set; new
										// arrays start zeroed, so each code reads 0,0,0,1.
										h264Prefix = new byte[4 + 2 + 4 + spsBuf.length + 4 + ppsBuf.length];
										int i = 0;
										h264Prefix[i + 3] = 1;
										i += 4;
										h264Prefix[i++] = 9;
										h264Prefix[i++] = (byte) 0x00;
										// Only the first PPS is kept; any others in the record are
										// not written.
										h264Prefix[i + 3] = 1;
										i += 4;
										System.arraycopy(spsBuf, 0, h264Prefix, i, spsBuf.length);
										i += spsBuf.length;
										h264Prefix[i + 3] = 1;
										i += 4;
										System.arraycopy(ppsBuf, 0, h264Prefix, i, ppsBuf.length);
										i += ppsBuf.length;
									}
								}
							}

							// If the record cannot be decoded, codecInfo keeps the value from an
							// earlier config, or stays null.
							H264CodecConfigInfo info = H264Utils.decodeAVCC(packetData, 5);
							if (info != null)
							{
								codecInfo = new MediaCodecInfoVideo();

								// Takes the whole array length, not packetLen, so this copy may be
								// a different length from the slice given to the decoder below.
								byte[] codecCfgData = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, codecCfgData, 0, codecCfgData.length);
								codecInfo.setCodecId(videoCodecID);
								codecInfo.setVideoLevel(info.levelIDC);
								codecInfo.setVideoProfile(info.profileIDC);
								codecInfo.setVideoWidth(info.width);
								codecInfo.setVideoHeight(info.height);
								codecInfo.setDisplayWidth(info.displayWidth);
								codecInfo.setDisplayHeight(info.displayHeight);
								codecInfo.setFrameRate(info.frameRate);
								codecInfo.setCodecConfig(codecCfgData);
							}

							// Decoder and encoder are created lazily, using the codec of the first
							// config packet.
							if (decoderPending)
							{
								createDecoder(videoCodecID);
								decoderPending = false;
							}

							// Buffers are allocated before the encoder is added and configured,
							// matching the order that setupEncoder() expects.
							if (encoderPending)
							{
								allocateEncoderBuffers();
								setupEncoder(videoCodecID);

								encoderPending = false;
							}

							// Passed on every config packet, not only the first, so a later config
							// updates the decoder.
							long rc = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, packetData, 5, packetLen - 5);
							doNativeLogging();
							if (rc != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(47 * 9, "") + getContextStr() + Base64.valueOf("", 33 * 33) + rc);
							}
						}
						else
						{
							boolean isKeyFrame = FLVUtils.isVideoKeyFrame(pkt);

							int naluTypeFLV2TC = FLVUtils.getVideoFrameType(pkt);

							if (h264Prefix != null && testVideoFile != null)
							{
								// rewrite h264 prefix to reflect our frame type
								switch (naluTypeFLV2TC)
								{
									// The new value goes into the second byte of the access unit
									// delimiter NAL. FLV frame types 1, 2 and 3 become 0x10, 0x30
									// and 0x50, whose top three bits are 0, 1 and 2. Any other
									// type keeps the previous value.
									case 1:
										h264Prefix[5] = 0x10;
										break;
									case 2:
										h264Prefix[5] = 0x30;
										break;
									case 3:
										h264Prefix[5] = 0x50;
								}

								// The whole prefix goes out before each frame, so every frame in
								// the file carries its own SPS and PPS.
								testVideoFile.write(h264Prefix);

								// Converts length-prefixed NAL units into start-code form. For
								// packetLen 19 with one 10-byte NAL: readOfs 5 reads length 10 and
								// moves to 9. Since 9+10 is not more than 19, the NAL is written,
								// readOfs becomes 19, and the loop ends.
								int readOfs = 5;
								do
								{
									// Both guards stop at the first length field or payload that
									// would run past packetLen. NALs already written are kept and
									// the rest of the packet is dropped.
									if ((readOfs + 4) > packetLen)
										break;
									int nalLen = BufferUtils.byteArrayToInt(packetData, readOfs, 4);
									readOfs += 4;
									if ((readOfs + nalLen) > packetLen)
										break;
									testVideoFile.write(h264Prefix, 0, 4);
									testVideoFile.write(packetData, readOfs, nalLen);
									readOfs += nalLen;

								}
								while (readOfs < packetLen);
							}

							long rc = 0;
							long encoderIndex = 0;
							long clientHandle = 0;
							long timecodeOut = 0;
							List<TranscoderPacket> outputFrames = new ArrayList<TranscoderPacket>();

							// The FLV frame type is passed as the frame type argument, next to the
							// absolute timecode.
							rc = nativeSession.videoDecoderAddFrame(instanceHandle, packetData, 5, packetLen - 5, timecode, naluTypeFLV2TC);
							doNativeLogging();

							// Queued in arrival order; encoded frames are later paired with these
							// packets from the front.
							inputPackets.add(pkt);

							TranscoderLongByReference decoderFlagsRef = new TranscoderLongByReference();

							boolean decode = false;
							boolean decoded = false;

							// poll the decoder until it reports flag bit 1
							do
							{
								decoderFlagsRef.value = 0;
								nativeSession.videoDecoderDecode(instanceHandle, clientHandle, decoderFlagsRef);
								doNativeLogging();

								TranscoderPacket dstPic = null;

								// Bit 1 ends the polling once the current pass has finished.
								if ((decoderFlagsRef.value & 1) == 1)
								{
									decoded = true;
									decode = true;
								}

								// Bits 2 and 4 together trigger one decoder-to-encoder hand-off on
								// this pass. Bit 8 is read here but does not change what happens.
								if (((decoderFlagsRef.value & 2) == 2) && ((decoderFlagsRef.value & 4) == 4))
								{
									boolean keyFrame = (decoderFlagsRef.value & 8) == 8;

									AMFPacket inPkt = inputPackets.get(0);
									boolean output_is_key_frame = FLVUtils.isVideoKeyFrame(inPkt);

									// The encoder's frame type follows the input packet's key
									// flag: 1 for a key frame, 2 for anything else.
									int encodeFrameType = isKeyFrame ? 1 : 2;

									// hand the decoded frame over to the encoder
									try
									{
										// clientHandle is 0 here, and the same value is passed as
										// both the source and destination arguments.
										rc = nativeSession.videoDecoderTransferFrame(instanceHandle, clientHandle, clientHandle);
										doNativeLogging();
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(562 / 135, "") + e.toString());
									}

									rc = nativeSession.videoEncoderAddFrame(instanceHandle, encoderIndex, clientHandle, timecodeOut, encodeFrameType);
									doNativeLogging();
									if (rc != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.valueOf("", -63 - 31) + name + FileChunk.getChars(328 / 100, "") + rc);
									}

									// Encoded frames are appended to outputFrames, which collects
									// results from every polling pass for this input frame.
									rc = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, encoderIndex, outputFrames);
									doNativeLogging();
									if (rc != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.valueOf("", 398 / 74) + name + FileChunk.getChars(41 * 61, "") + rc);
									}
									decoded = true;
								}

								// decode is set only by flag bit 1, so the loop keeps polling
								// until the decoder reports that bit.
								if (decoded == true && decode == true)
									break;
							}
							while (true);

							for (TranscoderPacket outputFrame : outputFrames)
							{
								// The first output frame is used to rebuild the stored config
								// packet. After that the reference is cleared, whether or not a
								// config could be extracted, so later frames leave it alone.
								if (vidCodecPkt != null)
								{
									if (outputFrame.buffer != null && outputFrame.len > 0)
									{
										RTPPacketCodecConfigInfo rtpConfig = H264Utils.extractCodecConfigFromFrame(outputFrame.buffer, 0, (int) outputFrame.len);
										if (rtpConfig != null)
										{
											byte[] h264Config = H264Utils.codecConfigInfoToAVCC(rtpConfig);
											if (h264Config != null)
											{
												H264CodecConfigInfo inInfo = H264Utils.decodeAVCC(h264Config, 0);
												if (inInfo != null)
												{
													MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
													codecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
													codecInfo.setVideoLevel(inInfo.levelIDC);
													codecInfo.setVideoProfile(inInfo.profileIDC);
													codecInfo.setVideoWidth(inInfo.width);
													codecInfo.setVideoHeight(inInfo.height);
													codecInfo.setDisplayWidth(inInfo.displayWidth);
													codecInfo.setDisplayHeight(inInfo.displayHeight);
													codecInfo.setFrameRate(inInfo.frameRate);
													codecInfo.setCodecConfig(h264Config);

													byte[] codecCfgBuf = new byte[5 + h264Config.length];
													int compositionTime = 0;
													int ofs = 0;
													// FLV video tag header: upper nibble 1 (key frame)
													// over the codec ID, packet type 0 (sequence
													// header), then three bytes of zero composition
													// time.
													codecCfgBuf[ofs++] = (byte) (videoCodecID + 16);
													codecCfgBuf[ofs++] = (byte) 0;
													codecCfgBuf[ofs++] = (byte) ((compositionTime >> 16) & 0xff);
													codecCfgBuf[ofs++] = (byte) ((compositionTime >> 8) & 0xff);
													codecCfgBuf[ofs++] = (byte) ((compositionTime) & 0xff);
													System.arraycopy(h264Config, 0, codecCfgBuf, ofs, h264Config.length);
													vidCodecPkt.setDataBuffer(codecCfgBuf);
												}
											}
										}
									}
									vidCodecPkt = null;
								}

								// Each output frame takes over the oldest queued input packet.
								// Frames with no queued packet left are dropped, and packets with
								// no output frame keep their original data.
								if (outputFrame.buffer != null && outputFrame.len > 0 && inputPackets.size() > 0)
								{
									byte[] frameBuf = new byte[5 + outputFrame.buffer.length];
									AMFPacket pkt12 = inputPackets.remove(0);
									int compositionTime = 0;
									int ofs = 0;
									// Unlike transcode(), the 5 header bytes are prepended to a
									// new array, and the whole native buffer is copied after them.
									frameBuf[ofs++] = (byte) (videoCodecID + (outputFrame.frameType << 4));
									frameBuf[ofs++] = (byte) 1;
									frameBuf[ofs++] = (byte) ((compositionTime >> 16) & 0xff);
									frameBuf[ofs++] = (byte) ((compositionTime >> 8) & 0xff);
									frameBuf[ofs++] = (byte) ((compositionTime) & 0xff);

									System.arraycopy(outputFrame.buffer, 0, frameBuf, 5, outputFrame.buffer.length);
									pkt12.setDataBuffer(frameBuf);
								}
							}

						}
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.valueOf("", 318 / 81) + getContextStr() + Base64.valueOf("", -39 + 98) + e.toString());
		}
		// Runs even after an exception, because the catch above does not rethrow.
		if (testVideoFile != null)
		{
			try
			{
				testVideoFile.close();
			}
			catch (Exception e)
			{
			}
			testVideoFile = null;
		}

		long endTime = System.currentTimeMillis();

		// inputPackets.size() here counts input frames that received no encoded output.
		System.out.println(Base64.valueOf("", 77 - 10) + getContextStr() + Base64.valueOf("", 108 - 50) + inputPackets.size() + FileChunk.getChars(934 / 152, "") + (endTime - startTime));
	}

	/**
	 * Per-object counter used only for the output file name in transcode2().
	 */
	int fileCounter = 0;

	/**
	 * Returns null instead of throwing when the lookup fails, whether the key is missing or the
	 * value has the wrong type, so optional JSON sections can be probed one after another.
	 */
	public JSONObject safeGetJSONObject(JSONObject data, String name)
	{
		JSONObject ret = null;
		try
		{
			ret = data.getJSONObject(name);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Same pattern for string values: null when the lookup throws.
	 */
	public String safeGetJSONString(JSONObject data, String name)
	{
		String ret = null;
		try
		{
			ret = data.getString(name);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	/**
	 * Fills settings from the JSON text held in the transcoderData field. Each value found and
	 * accepted overwrites a default set by the caller. Values that are absent, unparseable or out
	 * of range are logged (or just skipped when absent), and the default stays. Any exception
	 * while reading the JSON text is caught and logged, leaving settings as they were.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings settings, String rawTranscoderData)
	{
		try
		{
			String transcoderDataStr = transcoderData;
			if (!transcoderDataStr.startsWith(""))
				transcoderDataStr = "" + transcoderDataStr + "";
			transcoderDataStr = transcoderDataStr.replace("", "");

			JSONObject jsonData = new JSONObject(transcoderDataStr);
			System.out.println(FileChunk.getChars(-11 - -29, "") + jsonData.toString());

			JSONObject jsonSettings = null;
			JSONObject jsonSettingsExtra = null;
			JSONObject jsonVideo = null;
			JSONObject jsonVideoExtra = null;
			JSONObject jsonVideoSize = null;

			// Nested lookup: the top-level section holds the video section, which holds the size
			// section. A missing level disables everything below it.
			jsonSettings = safeGetJSONObject(jsonData, Base64.valueOf("", 77 + 29));
			if (jsonSettings != null)
			{
				jsonSettingsExtra = safeGetJSONObject(jsonSettings, FileChunk.getChars(57 * 3, ""));
				jsonVideo = safeGetJSONObject(jsonSettings, FileChunk.getChars(347 / 64, ""));
				if (jsonVideo != null)
				{
					jsonVideoExtra = safeGetJSONObject(jsonVideo, FileChunk.getChars(338 / 49, ""));
					jsonVideoSize = safeGetJSONObject(jsonVideo, Base64.valueOf("", 45 + 126));
				}
			}

			// Each video field is looked up on its own, so one bad value does not block the
			// others.
			if (jsonVideo != null)
			{
				String videoCodecStr = safeGetJSONString(jsonVideo, Base64.valueOf("", 728 / 126));
				if (videoCodecStr != null)
				{
					// Two reserved prefixes map to -1 and -2 before the general codec name lookup.
					// transcode() treats -1 as no transcoding.
					if (videoCodecStr.toLowerCase().startsWith(Base64.valueOf("", 116 + 64)))
					{
						settings.videoCodec = -1;
					}
					else if (videoCodecStr.toLowerCase().startsWith(FileChunk.getChars(630 / 164, "")))
					{
						settings.videoCodec = -2;
					}
					else
					{
						// An unknown codec name leaves the caller's default in place.
						int videoCodecID = FLVUtils.videoCodecStringToId(videoCodecStr);
						if (videoCodecID == IVHost.CODEC_VIDEO_UNKNOWN)
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.valueOf("", 51 * 59) + getContextStr() + Base64.valueOf("", 57 * 15) + videoCodecStr);
						}
						else
						{
							settings.videoCodec = videoCodecID;
						}
					}
				}

				String videoProfileStr = safeGetJSONString(jsonVideo, FileChunk.getChars(54 + 20, ""));
				if (videoProfileStr != null)
				{
					videoProfileStr = videoProfileStr.toLowerCase();
					// Only two profile prefixes are recognized, giving 2 and 0; any other text is
					// logged and ignored.
					if (videoProfileStr.startsWith(Base64.valueOf("", 61 * 43)))
					{
						settings.videoProfile = 2;
					}
					else if (videoProfileStr.startsWith(FileChunk.getChars(51 - 63, "")))
					{
						settings.videoProfile = 0;
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 51 * 45) + getContextStr() + Base64.valueOf("", 59 - -28) + videoProfileStr);
					}
				}

				String videoBitrateStr = safeGetJSONString(jsonVideo, FileChunk.getChars(-11 + 74, ""));
				if (videoBitrateStr != null)
				{
					int videoBitrate = 0;
					// A bitrate whose trimmed text starts with the reserved prefix is skipped
					// without a log. Otherwise it must parse to a value above 0 to be applied.
					if (!videoBitrateStr.trim().startsWith(FileChunk.getChars(20 - 28, "")))
					{
						try
						{
							videoBitrate = Integer.parseInt(videoBitrateStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -53 - -34) + getContextStr() + Base64.valueOf("", 68 + 83) + videoBitrateStr);
						}
						// A parse failure leaves videoBitrate at 0, so this branch also logs text
						// that is not a number.
						if (videoBitrate > 0)
						{
							settings.videoBitrate = videoBitrate;
						}
						else
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(45 * 61, "") + getContextStr() + Base64.valueOf("", 157 / 33) + videoBitrateStr);
						}
					}
				}

				// Width and height are parsed separately. A missing or bad value becomes 0.
				if (jsonVideoSize != null)
				{
					String videoWidthStr = safeGetJSONString(jsonVideoSize, Base64.valueOf("", 1384 / 215));
					String videoHeightStr = safeGetJSONString(jsonVideoSize, Base64.valueOf("", 63 * 61));
					String videoFitModeStr = safeGetJSONString(jsonVideoSize, FileChunk.getChars(79 - 10, ""));

					int videoWidth = 0;
					if (videoWidthStr != null)
					{
						try
						{
							videoWidth = Integer.parseInt(videoWidthStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1181 / 179, "") + getContextStr() + Base64.valueOf("", 55 * 35) + videoWidthStr);
						}
					}

					int videoHeight = 0;
					if (videoHeightStr != null)
					{
						try
						{
							videoHeight = Integer.parseInt(videoHeightStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(27 * 59, "") + getContextStr() + Base64.valueOf("", 1126 / 162) + videoHeightStr);
						}
					}

					if (videoFitModeStr != null)
					{
						// The fit mode is applied only when it maps to a positive ID.
						int videoFitModeID = TranscoderStreamUtils.frameSizeFitModeToId(videoFitModeStr);
						if (videoFitModeID <= 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(850 / 161, "") + getContextStr() + Base64.valueOf("", -28 - -14) + videoFitModeStr);
						}
						if (videoFitModeID > 0)
							settings.videoFitMode = videoFitModeID;
					}

					// Both sizes must be positive together. For example, width "640" with height
					// "abc" gives height 0, so neither is applied.
					if (videoWidth > 0 && videoHeight > 0)
					{
						settings.videoWidth = videoWidth;
						settings.videoHeight = videoHeight;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", -7 - 53) + getContextStr() + Base64.valueOf("", 102 + 42) + e.toString());
		}

	}

	/**
	 * Batch transcode of one packet list through a single native VOD call. Settings are parsed
	 * first. Only H.264 output with positive width, height and bitrate starts the native path;
	 * otherwise the packets are left unchanged. Each non-config video packet becomes a
	 * TranscoderPacket, and its AMFPacket is recorded at the same index. Output frames are written
	 * back by that index only when the native call returns exactly one frame per input.
	 */
	public void transcode(List<AMFPacket> packets)
	{
		long startTime = System.currentTimeMillis();

		AMFPacket vidCodecPkt = null;

		List<TranscoderPacket> inputPackets = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> outputPackets = new ArrayList<TranscoderPacket>();
		List<AMFPacket> outputAMFPackets = new ArrayList<AMFPacket>();
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();

		// Defaults before parsing. A codec of -1 means no transcoding, and zero width, height or
		// bitrate also block the native path below.
		settings.videoCodec = -1;
		settings.videoImplementation = 0;
		settings.videoGPUID = -1;
		settings.videoProfile = 0;
		settings.videoFitMode = 5;
		settings.videoWidth = 0;
		settings.videoHeight = 0;
		settings.videoBitrate = 0;
		settings.videoHeader = null;

		// get transcoder settings
		if (transcoderData != null)
		{
			parseTranscoderData(settings, transcoderData);
		}

		// log transcoding parameters
		if (settings.videoCodec != -1)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.valueOf("", 33 * 47) + getContextStr() + FileChunk.getChars(7 * 3, "") + FLVUtils.videoCodecToString(settings.videoCodec) + Base64.valueOf("", 1214 / 200) + settings.videoWidth + "" + settings.videoHeight + Base64.valueOf("", 941 / 181) + settings.videoBitrate);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.valueOf("", 33 - 6) + getContextStr() + FileChunk.getChars(71 - 43, "") + Base64.valueOf("", 53 - -23));
		}

		// Exceptions in each of the three stages are caught separately, so a failed input scan
		// still goes on to the native call with whatever was collected.
		if (settings.videoCodec == IVHost.CODEC_VIDEO_H264 && settings.videoWidth > 0 && settings.videoHeight > 0 && settings.videoBitrate > 0)
		{
			try
			{
				// generate input packet sequence vector from packets
				for (AMFPacket pkt : packets)
				{
					int packetType = pkt.getType();
					if (packetType != IVHost.CONTENTTYPE_VIDEO)
						continue;

					// Adds the packet's composition offset to its absolute timecode, so frames
					// carry presentation times.
					long timecode = pkt.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(pkt);
					int packetLen = pkt.getSize();
					byte[] packetData = pkt.getData();

					// Config packets are kept aside and turned into settings.videoHeader; they are
					// never sent as frames. If there are several, the last one wins.
					if (FLVUtils.isVideoCodecConfig(pkt))
					{
						vidCodecPkt = pkt;

						// prepare video codec config
						H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(packetData, 5, packetLen - 5);
						if (h264ConfigParts != null)
						{
							if (h264ConfigParts.ppss.size() > 0)
							{
								byte[] spsBuf = h264ConfigParts.sps;
								byte[] ppsBuf = h264ConfigParts.ppss.get(0);

								// Annex B header: start code plus SPS, then start code plus the
								// first PPS. It is built only when at least one PPS is present.
								settings.videoHeader = new byte[4 + spsBuf.length + 4 + ppsBuf.length];
								int i = 0;
								settings.videoHeader[i + 3] = 1;
								i += 4;
								System.arraycopy(spsBuf, 0, settings.videoHeader, i, spsBuf.length);
								i += spsBuf.length;
								settings.videoHeader[i + 3] = 1;
								i += 4;
								System.arraycopy(ppsBuf, 0, settings.videoHeader, i, ppsBuf.length);
								i += ppsBuf.length;
							}
						}
						continue;
					}

					// The frame points at the packet's own array with offset 5, so the FLV tag
					// header is skipped without copying.
					TranscoderPacket tcPkt = new TranscoderPacket();
					tcPkt.buffer = packetData;
					tcPkt.offset = 5;
					tcPkt.len = packetLen - 5;
					tcPkt.timecode = timecode;
					tcPkt.frameType = FLVUtils.getVideoFrameType(pkt);
					inputPackets.add(tcPkt);
					outputAMFPackets.add(pkt);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 25 * 57) + getContextStr() + FileChunk.getChars(13 * 57, "") + e.toString());
			}

			try
			{
				// A new instance is created and destroyed for each batch, so no native state
				// carries over between calls.
				init();
				nativeSession.vodTranscodeFrames(instanceHandle, settings, inputPackets.toArray(new TranscoderPacket[inputPackets.size()]), outputPackets);
				doNativeLogging();
				shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 44 + 50) + getContextStr() + Base64.valueOf("", 57 * 59) + e.toString());
			}

			try
			{
				// Write-back requires exactly one output frame per input frame. On a mismatch, a
				// warning is logged and all packets keep their original data.
				if (outputPackets.size() > 0)
				{
					// validate the output packet count
					if (outputPackets.size() != outputAMFPackets.size())
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", -50 - -19) + getContextStr() + FileChunk.getChars(45 * 53, "") + outputAMFPackets.size() + Base64.valueOf("", 55 * 35) + outputPackets.size());
					}
					else
					{

						int videoCodecID = IVHost.CODEC_VIDEO_H264;

						// generate codec config packet if there was one on input
						if (vidCodecPkt != null)
						{
							// get codec config data from output frames
							TranscoderPacket tcPkt = outputPackets.get(0);
							if (tcPkt != null)
							{
								// Output buffers are read from offset 5, so the native side leaves
								// 5 leading bytes free in each frame. The loop below writes the
								// FLV header into them.
								RTPPacketCodecConfigInfo rtpConfig = H264Utils.extractCodecConfigFromFrame(tcPkt.buffer, 5, tcPkt.buffer.length - 5);
								if (rtpConfig != null)
								{
									byte[] h264Config = H264Utils.codecConfigInfoToAVCC(rtpConfig);
									if (h264Config != null)
									{
										byte[] codecCfgBuf = new byte[5 + h264Config.length];
										int compositionTime = 0;
										int ofs = 0;
										// Same sequence header layout as transcode2(): key frame
										// nibble, packet type 0, zero composition time.
										codecCfgBuf[ofs++] = (byte) (videoCodecID + 16);
										codecCfgBuf[ofs++] = (byte) 0;
										codecCfgBuf[ofs++] = (byte) ((compositionTime >> 16) & 0xff);
										codecCfgBuf[ofs++] = (byte) ((compositionTime >> 8) & 0xff);
										codecCfgBuf[ofs++] = (byte) ((compositionTime) & 0xff);
										System.arraycopy(h264Config, 0, codecCfgBuf, ofs, h264Config.length);
										vidCodecPkt.setDataBuffer(codecCfgBuf);
									}
								}
							}
						}

						// set output frames up for return
						int outputCount = outputPackets.size();
						// Index i pairs the i-th output frame with the i-th non-config input video
						// packet, relying on the native call keeping input order.
						for (int i = 0; i < outputCount; i++)
						{
							AMFPacket pkt = outputAMFPackets.get(i);
							TranscoderPacket outPkt = outputPackets.get(i);

							// write the FLV video tag header over the first bytes of the output frame
							int compositionTime = 0;
							// Header bytes are written straight into the native buffer. The frame
							// type nibble comes from the output frame, so key frames reflect the
							// encoder's choice, and packet type 1 marks NAL unit data.
							outPkt.buffer[0] = (byte) (videoCodecID + (outPkt.frameType << 4));
							outPkt.buffer[1] = 1;
							outPkt.buffer[2] = (byte) ((compositionTime >> 16) & 0xff);
							outPkt.buffer[3] = (byte) ((compositionTime >> 8) & 0xff);
							outPkt.buffer[4] = (byte) ((compositionTime) & 0xff);

							// Each AMFPacket takes the output buffer itself, not a copy.
							pkt.setDataBuffer(outPkt.buffer);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 1099 / 220) + getContextStr() + FileChunk.getChars(639 / 112, "") + e.toString());
			}
		}

		long endTime = System.currentTimeMillis();

		// Input and output counts are both 0 when the native path was skipped.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(777 / 180, "") + getContextStr() + FileChunk.getChars(45 * 55, "") + inputPackets.size() + FileChunk.getChars(41 - -48, "") + outputPackets.size() + FileChunk.getChars(-49 - 51, "") + (endTime - startTime));
	}
}
