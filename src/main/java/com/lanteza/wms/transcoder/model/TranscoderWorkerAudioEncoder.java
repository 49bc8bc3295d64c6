/*
 * Runs one audio output of a live transcoder, fed either with decoded frames to encode or with
 * packets to forward unchanged. init binds the worker to the session's shared audio lock,
 * destination state and decoder worker. setupEncoder then obtains a native encoder handle, and
 * initializeEncoder configures and starts it and builds codec private data from its header
 * packets. Producers queue frame holders under the lock, and run drains them in batches outside
 * it. Each encoded packet goes out through the packet sorter when one exists, or else straight to
 * the destination publisher, with a codec config packet sent first whenever the destination asks
 * for one.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	// destination state
	private String							destinationName						= null;
	private TranscoderStreamDestinationAudio			streamDestination					= null;
	private TranscoderSessionAudio					sessionAudio						= null;
	private TranscoderSessionDestination				sessionDestination					= null;
	private TranscoderVideoFrameSize							videoFrameSize						= null;
	private TranscoderWorkerAudioDecoder				audioDecoderWorker					= null;

	/**
	 * Stays -1 until setupEncoder gets a handle back from the native audioEncoderAdd call;
	 * passthrough or disabled destinations never get one.
	 */
	private long									encoderHandle						= -1;

	/**
	 * Work queue shared by the add methods and run; it is only touched while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder>			encodeFrameHolders					= new LinkedList<TranscoderEncodeFrameHolder>();

	// media state
	private boolean									passThrough							= false;
	private boolean									disabled							= false;
	private int 									codec								= IVHost.CODEC_AUDIO_UNKNOWN;
	/**
	 * Header bytes assembled by initializeEncoder; sendVorbisCodecConfig attaches them to the
	 * codec info when present.
	 */
	private byte[] 									privateData							= null;
	private int										channels							= 0;
	/**
	 * Set by initializeEncoder and replaced by sendAACCodecConfig with the rate read from the ADTS
	 * header; every timecode conversion divides by it.
	 */
	private int										sampleRate							= 0;
	private TranscoderSessionAudioEncode				sessionAudioEncode					= null;

	/**
	 * Cleared after the first forwarded passthrough packet that is not a codec config, so the MP3
	 * layer check runs once.
	 */
	private boolean 								firstPacketPending 					= true;
	
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerAudioEncoder()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		
		this.sorterSender = transcodingSession.getSortAdderWorker(this.destinationName);
		
		// Uses the session audio lock rather than a private one, so this queue and the session
		// audio encode state share a single monitor.
		this.lock = this.sessionAudio.getLock();

		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();

		this.streamDestination = streamDestination;
		
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		
		codec = this.streamDestination.getCodec();
		
		this.sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}

	@SuppressWarnings("unused")
	public void initializeEncoder(int channels, int sampleRate)
	{
		long nativeResult = 0;
		
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			// Passthrough and disabled destinations skip native configuration entirely; only the
			// channel and rate fields are stored.
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				// Each setter runs only if the previous one returned 0: sample rate, channels,
				// quality 1.0, then bitrate. The first nonzero result is logged and the encoder is
				// never initialized.
				long sampleRateResult = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();
				if (sampleRateResult != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							FileChunk.getChars(42 - -11, "") + destinationName
							+ Base64.valueOf("", 513 / 82) + sampleRateResult);
				}
				else
				{
					long channelsResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
					doNativeLogging();
					if (channelsResult != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								FileChunk.getChars(357 / 60, "") + destinationName
								+ FileChunk.getChars(57 * 23, "") + channelsResult);
					}
					else
					{
						long qualityResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
						doNativeLogging();
						if (qualityResult != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
									FileChunk.getChars(-36 - 24, "") + destinationName
									+ Base64.valueOf("", 40 - -63) + qualityResult);
						}
						else
						{
							long bitrateResult = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
							doNativeLogging();
							if (bitrateResult != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
										Base64.valueOf("", -41 - 37) + destinationName
										+ FileChunk.getChars(881 / 242, "") + bitrateResult);
							}
							else
							{
							
								// Failures from here on, while applying or reading extra
								// parameters, are only logged and do not stop initialization.
								Map encodingParameters = streamDestination.getEncodingParameters();
								if (encodingParameters != null && encodingParameters.size() > 0)
								{
									List parameterValueList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters,
											streamDestination.getCodec(), streamDestination.getImplementation());
									if (parameterValueList != null && parameterValueList.size() > 0)
									{
										TranscoderNativeParameterValue parameterValues[] = (TranscoderNativeParameterValue[]) parameterValueList
												.toArray(new TranscoderNativeParameterValue[parameterValueList.size()]);
										nativeResult = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValues);
										doNativeLogging();
	
										if (nativeResult != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
													Base64.valueOf("", 3 + 5) + destinationName + FileChunk.getChars(89 + 43, "")
													+ FLVUtils.audioCodecToString(streamDestination.getCodec())
													+ Base64.valueOf("", 96 + 124) + nativeResult);
										}
									}
								}
	
								// Reads back every parameter for the codec and implementation and
								// logs each one's type, description, group, name and value.
								if (streamDestination.isLogEncodingParameters())
								{
									List parameterValueList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(
											streamDestination.getCodec(), streamDestination.getImplementation(), true);
									if (parameterValueList != null && parameterValueList.size() > 0)
									{
										TranscoderNativeParameterValue parameterValues[] = (TranscoderNativeParameterValue[]) parameterValueList
												.toArray(new TranscoderNativeParameterValue[parameterValueList.size()]);
										nativeResult = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, parameterValues);
										doNativeLogging();
	
										if (nativeResult != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
													FileChunk.getChars(15 * 35, "") + destinationName
													+ Base64.valueOf("", 739 / 112) + FLVUtils.audioCodecToString(streamDestination.getCodec())
													+ Base64.valueOf("", 5 * 47) + nativeResult);
										}
										else
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
											logger.info(Base64.valueOf("", -66 - -50) + destinationName
													+ Base64.valueOf("", 37 + 73));
											for (int i = 0; i < parameterValues.length; i++)
											{
												TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder) parameterValues[i];
												logger.info(Base64.valueOf("", 319 / 67) + holder.dataTypeToString()
														+ FileChunk.getChars(118 - 84, "") + holder.getDescription());
												logger.info(holder.getGroupName() + "" + holder.getVariableName()
														+ Base64.valueOf("", 41 + 59) + holder.valueToString());
											}
										}
									}
								}
								
								// Headers are requested only after a successful initialize, and
								// the private data is built only when the headers hold at least
								// one byte.
								long initResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
								doNativeLogging();
								if (initResult != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
											Base64.valueOf("", 110 + 83) + destinationName
											+ FileChunk.getChars(29 + 20, "") + initResult);
								}
								else
								{
									List<TranscoderPacket> headerPackets = new ArrayList<TranscoderPacket>();
									nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headerPackets);
									doNativeLogging();
									
									// build the private data from the header packets
									int len = 0;
									int packetCount = 0;
									for(TranscoderPacket packet : headerPackets)
									{
										len += packet.len;
										packetCount++;
									}
									
									if (len > 0)
									{
										// For headers of 30, 3000 and 4000 bytes, len becomes 7033
										// and the packets are copied from offset 3. Byte 1 is 30
										// and byte 2 is 3000 & 0xFF = 184. With fewer than two
										// header packets, get(1) throws and the outer catch logs
										// it.
										len += 3;	// 3 leading bytes: a fixed marker and the lengths of the first two header packets
										privateData = new byte[len];
										
										int offset = 3;
										for(TranscoderPacket packet : headerPackets)
										{
											System.arraycopy(packet.buffer, 0, privateData, offset, (int)packet.len);
											offset += packet.len;
										}
										
										// calculate the lengths
										privateData[0] = 2;
										privateData[1] = (byte)(headerPackets.get(0).len & 0xFF);
										privateData[2] = (byte)(headerPackets.get(1).len & 0xFF);
										
										// Stored under the shared lock and written into the encode
										// entry fetched again from sessionAudio, not the cached
										// field.
										synchronized(lock)
										{
											TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(destinationName);
											if (sessionAudioEncode != null)
											{
												sessionAudioEncode.setAudioPrivateData(privateData);
												sessionAudioEncode.setEncoderAudioInfo(channels, sampleRate);
											}
										}
									}
								}
							}							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Reports nativeResult as last assigned, which is 0 unless a parameter call had
			// already failed.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
					Base64.valueOf("", 61 * 15) + destinationName
					+ FileChunk.getChars(21 * 39, "") + nativeResult);
		}
	}

	/**
	 * Must run before initializeEncoder, since every native setter there uses the handle obtained
	 * here.
	 */
	public void setupEncoder()
	{
		long nativeResult = 0;
		
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference encoderHandleByRef = new TranscoderLongByReference();
				nativeResult = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleByRef);
				if (nativeResult != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
							FileChunk.getChars(22 + 47, "") + nativeResult);
				}
				else
				{
					encoderHandle = encoderHandleByRef.value;
					transcodingSession.addLogContextMap(FileChunk.getChars(5 + 113, "")+encoderHandle, destinationName);
					
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
					FileChunk.getChars(637 / 194, "") + destinationName
					+ FileChunk.getChars(729 / 134, "") + nativeResult);
		}

		// Marked as set up and announced even for passthrough, disabled or failed destinations, so
		// listeners are notified in every case.
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds a one-line summary of bitrate and, when codec info is set, codec, profile, sample
	 * rate and channels. It is written only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo() {
		MediaCodecInfoAudio ai = sessionAudioEncode.getCodecInfo();
		StringBuffer codecImfoStr = new StringBuffer();
		codecImfoStr.append(FileChunk.getChars(39 * 35, "") + destinationName + FileChunk.getChars(84 + 9, ""));
		codecImfoStr.append(Base64.valueOf("", 1454 / 242) + streamDestination.getBitrate() + FileChunk.getChars(-21 - -51, ""));

		if (ai != null) {
			codecImfoStr.append(Base64.valueOf("", 18 - -55) + FLVUtils.audioCodecToString(ai.getCodecId())
					+ Base64.valueOf("", 57 * 43));
			
			String codecStr = "";
			// AAC and MP3 report the object type as a profile string; any other codec shows the
			// raw number.
			switch(ai.getCodecId()) {
			case IVHost.CODEC_AUDIO_AAC:
			case IVHost.CODEC_AUDIO_MP3:
				codecStr = AACUtils.profileObjectTypeToString(ai.getAudioObjectType());
				break;
			default:
				codecStr = ai.getAudioObjectType()+"";
				break;
			}
			codecImfoStr.append(FileChunk.getChars(11 * 63, "") + codecStr + FileChunk.getChars(22 + 45, ""));
			
			codecImfoStr.append(Base64.valueOf("", -3 - 51) + ai.getAudioSampleFrequency()
					+ Base64.valueOf("", 419 / 117));
			codecImfoStr.append(FileChunk.getChars(413 / 70, "") + ai.getAudioChannels());
		}
		
		if(!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+codecImfoStr.toString()+"",
				null,
				Base64.valueOf("", 950 / 182),
				"",
				200,
				this.liveStreamTranscoder.getStreamName());
	}

	/**
	 * Both add methods queue under the lock and call runIfNeeded while still holding it.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			encodeFrameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			encodeFrameHolders.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work, even with holders queued.
			if (!active) return false;

			return encodeFrameHolders.size() > 0;
		}
	}

	public String getName()
	{
		return this.destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	
	/**
	 * Returns true once the packet is handed to the sorter or publisher lock block, even when no
	 * publisher is attached.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean rc = false;
		try
		{
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if(packetSorterSession != null)
			{
				// sorted
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_AUDIO, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addAudioPacket(this.destinationName, sorterHolder);
			}
			else
			{
				// not sorted
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}

			rc = true;

			// On the first non-config packet, an MP3 stream whose layer is below 3 is reported
			// with a warning; other codecs only clear the flag.
			if(firstPacketPending && !FLVUtils.isAudioCodecConfig(packet))
			{
				if(FLVUtils.getAudioCodec(packet) == IVHost.CODEC_AUDIO_MP3)
				{
					int layer = FLVUtils.getAudioMP3Layer(packet);
					if(layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								Base64.valueOf("", -48 - -29) + destinationName + FileChunk.getChars(-6 - 18, "")
								+ layer + Base64.valueOf("", 30 - 50));
					}
				}
				firstPacketPending = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
					Base64.valueOf("", 19 * 5) + this.destinationName + FileChunk.getChars(1328 / 250, "") + e.toString());
		}

		return rc;
	}
	
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}
		
	/**
	 * With codecData null, the packet is a raw ADTS frame, sent without its 7-byte header behind
	 * an 0xAF 0x01 prefix. With codecData, those bytes are sent as is. The packet length check
	 * still applies in both cases.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte codecData[])
	{
		boolean rc = false;
		
		try
		{
			// A packet of 7 bytes or fewer is only an ADTS header with no payload, so it is
			// skipped and false is returned.
			if (packet.buffer != null && packet.len > 0 && packet.len > 7)
			{
				int offset = 0;
				int len = 0;
				byte prefix[] = null;
				
				byte data[] = codecData;
				if (codecData == null)
				{
					// skip the 7 byte ADTS header and add the FLV AAC raw frame prefix
					data = packet.buffer;
					offset = 7;
					len = (int)(packet.len - offset);
					prefix = new byte[2];
					prefix[0] = (byte) 0xAF;
					prefix[1] = (byte) 0x01;
				}
				else len = codecData.length;

				// get the timecode in sample rate milliseconds  
				long timecode = (packet.timecode*10000l+5) / (sampleRate*10); 
				
				try
				{
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if(packetSorterSession != null)
					{
						// sorted
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_AUDIO, timecode);
						if(prefix != null)
							sorterHolder.addFragment(prefix, 0, prefix.length);

						sorterHolder.addFragment(data, offset, len);
						packetSorterSession.addAudioPacket(this.destinationName, sorterHolder);
					}
					else
					{
						// not sorted
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								// startAudioData is given the total of prefix plus payload before
								// the incremental adds, so the two fragments form one publisher
								// packet.
								publisher.startAudioData(len+(prefix == null ? 0 : prefix.length),timecode);
								if(prefix != null)
									publisher.addAudioDataInc(prefix, 0, prefix.length);
	
								publisher.addAudioDataInc(data, offset, len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(
							Base64.valueOf("", 23 * 37) + this.destinationName + FileChunk.getChars(435 / 120, "") + e.toString());
				}

				// Set whenever the length check passes, even if the inner catch logged a delivery
				// failure.
				rc = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
				Base64.valueOf("", 76 + 28) + this.destinationName + Base64.valueOf("", 1128 / 194) + e.toString());
			e.printStackTrace();
		}

		return rc;
	}
	
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}
		
	/**
	 * Mirrors sendAACFrame but keeps the whole buffer with no header skipped, using a 0x90 0x01
	 * prefix when no codecData is given.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte codecData[])
	{
		boolean rc = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte data[] = codecData;
				byte prefix[] = null;

				if (codecData == null)
				{
					data = packet.buffer;
					prefix = new byte[2];
					prefix[0] = (byte) 0x90;
					prefix[1] = (byte) 0x01;
				}
				
				// get the timecode in sample rate milliseconds  
				long timecode = (packet.timecode*10000l+5) / (sampleRate*10); 

				try
				{
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if(packetSorterSession != null)
					{
						// sorted
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_AUDIO, timecode);
						if(prefix != null)
							sorterHolder.addFragment(prefix, 0, prefix.length);

						// Uses data.length, the full array, not packet.len.
						sorterHolder.addFragment(data, 0, data.length);
						packetSorterSession.addAudioPacket(this.destinationName, sorterHolder);
					}
					else
					{
						// not sorted
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(data.length+(prefix == null ? 0 : prefix.length),timecode);
								if(prefix != null)
									publisher.addAudioDataInc(prefix, 0, prefix.length);

								publisher.addAudioDataInc(data, 0, data.length);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(
							Base64.valueOf("", 70 + 42) + this.destinationName + FileChunk.getChars(43 * 11, "") + e.toString());
				}

				rc = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
				FileChunk.getChars(796 / 212, "") + this.destinationName + FileChunk.getChars(-56 - 47, "") + e.toString());
		}

		return rc;
	}

	/**
	 * Publishes Vorbis codec info built from the stored channels, rate and private data, logs it,
	 * then sends a WebM track config as a frame whose first two bytes are replaced by 0x9F and 0.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean rc = false;

		try
		{
			MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
			audioInfo.setCodecId(IVHost.CODEC_AUDIO_VORBIS);
			audioInfo.setAudioChannels(this.channels);
			audioInfo.setAudioSampleFrequency(this.sampleRate);
			if (privateData != null)
				audioInfo.setCodecConfig(privateData);
			
			// get the timecode in sample rate milliseconds  
			long timecode = (packet.timecode*10000l+5) / (sampleRate*10); 

			sessionAudioEncode.setCodecInfo(audioInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, audioInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, audioInfo);
			
			logCodecInfo();

			byte[] codecData = WebMUtils.audioCodecConfigToWebMTrack(audioInfo, 0, 2);

			codecData[0]=(byte)0x9F;
			codecData[1]=0;
			
			// The return value of sendVorbisFrame is ignored, so rc becomes true once the codec
			// info has been published.
			sendVorbisFrame(packet, codecData);
			
			rc = true;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
				Base64.valueOf("", 47 * 13) + this.destinationName + FileChunk.getChars(13 - 44, "") + e.toString());
		}
		
		return rc;

	}
	
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean rc = false;
		
		try
		{
			if (packet.buffer != null)
			{
				// Reads the ADTS header at the start of the first encoded packet; a null frame
				// leaves rc false so the config stays pending.
				AACFrame frame = AACUtils.decodeFrame(packet.buffer, 0);
				if (frame != null)
				{
					// Replaced before the timecode division below, so the config timecode uses the
					// rate the encoder actually reports.
					sampleRate = frame.getSampleRate();
					
					byte codecData[] = new byte[2];
					
					AACUtils.encodeAACCodecConfig(frame, codecData, 0);
					
					MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
					audioInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
					audioInfo.setAudioChannels(this.channels);
					audioInfo.setAudioSampleFrequency(frame.getSampleRate());
					audioInfo.setAudioObjectType(frame.getProfileObjectType());
					audioInfo.setCodecConfig(codecData);
					
					// get the timecode in sample rate milliseconds  
					long timecode = (packet.timecode*10000l+5) / (sampleRate*10); 

					sessionAudioEncode.setCodecInfo(audioInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, audioInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, audioInfo);

					logCodecInfo();
					
					// The 2-byte config goes behind an 0xAF 0x00 prefix, the FLV AAC
					// sequence-header form, in contrast to the 0x01 raw-frame prefix.
					byte frameData[] = new byte[2+codecData.length];
					
					frameData[0]=(byte)0xAF;
					frameData[1]=0;
					
					System.arraycopy(codecData, 0, frameData, 2, codecData.length);
					sendAACFrame(packet, frameData);
					
					rc = true;
				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
				Base64.valueOf("", -65 + 66) + this.destinationName + Base64.valueOf("", 364 / 56) + e.toString());
			e.printStackTrace();
		}
		
		return rc;
		
	}

	/**
	 * Sets the audio codec id on the publisher's stream under the destination lock; nothing
	 * happens without a publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
		
	}
	
	@Override
	public void run()
	{
		// Counts holders taken in this call; because the test is l > maxCycleCount, up to
		// maxCycleCount+1 holders are handled before returning.
		int l = 0;

		// Captured once per call and used as the modulus for decoder frame indexes.
		long streamCodecTotalFrames = this.sessionAudio.getDecoderTotalFrames();

		while(true)
		{
			TranscoderEncodeFrameHolder encodeFrameHolder = null;
			synchronized(lock)
			{
				// Exiting clears isRunning and calls runIfNeeded in the same locked block as the
				// empty-queue check.
				if (!active || l > maxCycleCount || encodeFrameHolders.size() <= 0)
				{
					// done
					this.isRunning = false;
					runIfNeeded();
					return;
				}
				
				// The holder is removed under the lock but processed outside it, so producers can
				// keep queueing during native encoding.
				encodeFrameHolder = encodeFrameHolders.remove(0);
				l++;
			}
			
			try
			{
				if (encodeFrameHolder.encoderNextFrame != null)
				{
					boolean doEncode = true;
					// A disabled destination still consumes decoded frames and marks them done,
					// but encodes nothing.
					if (disabled) {
						doEncode = false;
					}

					if (doEncode)
					{
						try
						{
							this.incFrameCount();

							List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
							
							// The decoder frame number is reduced modulo the captured total, for
							// example frame 19 of 8 becomes 3. A total of 0 throws and the inner
							// catch logs it.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, (encodeFrameHolder.encoderNextFrame.decoderNextFrame % streamCodecTotalFrames), packets);
							doNativeLogging();
							
							for(TranscoderPacket packet : packets)
							{
								
								boolean codecConfigPending = this.sessionDestination.isSendPublisherCodecConfigAudio();
								// While the destination flags a pending config, the publish codec
								// is set and a config is sent built from this packet. If that
								// fails, the flag stays set and the packet itself is not sent.
								if (codecConfigPending) {
									setPublishCodec(this.codec);
									
									switch(this.codec)
									{
										case IVHost.CODEC_AUDIO_VORBIS:
											if (sendVorbisCodecConfig(packet))
												codecConfigPending = false;
											break;									
										case IVHost.CODEC_AUDIO_AAC:
											if (sendAACCodecConfig(packet))
												codecConfigPending = false;
											break;
										default:		// no codec config required
											codecConfigPending = false;
											break;
									}
									
									this.sessionDestination.setSendPublisherCodecConfigAudio(codecConfigPending);
								}
								
								// After a config succeeds, the same packet is also sent as a
								// normal frame; codecs other than AAC and Vorbis send nothing
								// here.
								if(!codecConfigPending)
								{
									switch(this.codec)
									{
										case IVHost.CODEC_AUDIO_AAC:
											sendAACFrame(packet);
											break;
										case IVHost.CODEC_AUDIO_VORBIS:
											sendVorbisFrame(packet);
											break;
										}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(
									Base64.valueOf("", 33 - -51) + destinationName + Base64.valueOf("", 484 / 85) + e.toString());
						}
					}

					// Reported to the decoder worker even when encoding was skipped or threw.
					audioDecoderWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.decoderNextFrame);
				}
				
				if (encodeFrameHolder.packet != null)
				{
					sendPassThroughPacket(encodeFrameHolder.packet);
				}
				
				// Called after every holder, whether it carried a frame, a passthrough packet or
				// both.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(
						Base64.valueOf("", 39 * 55) + e.toString());

				e.printStackTrace();
			}			
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
