/*
 * Turns RTP packets carrying LATM-multiplexed AAC audio into single AAC frames written to the
 * track. On the first packet, handleRTPPacket calls parseCodecConfig, which reads a hex
 * StreamMuxConfig from the track info through readStreamMuxConfig, readAudioSpecificConfig,
 * readGASpecificConfig and readEscapedValue, and stores a two-byte AAC config on the track. If
 * that fails, an empty StreamMuxConfig is used instead. Frames are emitted only once the shared
 * rtcpHandler reports time sync, and the codec config is written once, just before the first
 * frame. The RTP timestamp and lastTimecode are shared with getAdjTimecode, which startup
 * registers as the timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * True until the first frame is emitted; the track's codec config is written at that moment,
	 * and the flag is cleared even when the track has no config to write.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence packetSequence = new RTPSequence();
	/**
	 * -1 until a packet has been processed, which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem supportItem)
	{
		super.init(rtpContext, supportItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 50 - 32));
		}
	}

	/**
	 * Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a null
	 * sample type or a non-audio track is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.valueOf("", 379 / 111)))
				return true;
		}
		return false;
	}

	/**
	 * Packets that fail the SSRC check are dropped; the rest reach rtcpHandler, whose time sync
	 * gates and converts the timecodes in handleRTPPacket.
	 */
	public void handleRTCPPacket(SocketAddress socketAddresss, RTPTrack track, byte data[], int offset, int length)
	{
		if (debugLog)
		{
			int nb = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 35 * 53) + track.getTrackId() + "" + length + FileChunk.getChars(38 + 6, "") + DebugUtils.formatBytesShort(data, offset, nb) + "");
		}

		if (!checkRTCPSSRC(socketAddresss, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddresss, track, data, offset, length);
	}

	/**
	 * A freshly built instance, used as the fallback when no config is parsed, has frameLengthType
	 * 0 and no AudioSpecificConfig, so packets are split by length bytes and getCodecConfig falls
	 * back to its defaults.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0; // 1 bit
		int audioMuxVersionA = 0; // 1 bit
		int taraBufferFullness = 0; // 32 bits
		boolean streamMuxSameTimeDurtaion = false; // 1 bit
		int numberSubFrames = 0; // 6 bits
		int numberProgram = 0; // 4 bits

		int frameLengthType = 0; // 3 bits
		int frameLength = 0; // 9 bits
		int cellValue = 0; // 8 bits

		AudioSpecificConfig audioSpecificConfig = null;

		public StreamMuxConfig()
		{
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.getChars(96 - 62, ""));
			sb.append(Base64.valueOf("", 872 / 145) + audioMuxVersion);
			sb.append(FileChunk.getChars(127 + 63, "") + audioMuxVersionA);
			sb.append(FileChunk.getChars(-41 - -4, "") + taraBufferFullness);
			sb.append(FileChunk.getChars(117 + 76, "") + streamMuxSameTimeDurtaion);
			sb.append(Base64.valueOf("", 44 - -45) + numberSubFrames);
			sb.append(Base64.valueOf("", 13 * 35) + numberProgram);
			sb.append(FileChunk.getChars(27 * 51, "") + frameLengthType);
			sb.append(FileChunk.getChars(48 + 8, "") + frameLength);
			sb.append(FileChunk.getChars(120 + 58, "") + cellValue);
			sb.append(Base64.valueOf("", 84 - 68) + (audioSpecificConfig == null ? FileChunk.getChars(51 * 55, "") : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numberSubFrames;
		}

		// pass back 2 bytes for the audio codec config for aac (audioObjectType, frequenceIndex, channels)
		public byte[] getCodecConfig()
		{
			// Byte 0 is 16 plus the upper three bits of the 4-bit frequency index, which puts
			// object type 2 in the top five bits whatever audioObjectType was parsed; byte 1 takes
			// the lowest index bit at bit 7 and the channels at bits 6..3. Example with the
			// defaults, index 5 and 2 channels: 16 + (5 >> 1) = 18 = 0x12, then (5 << 7) = 640
			// truncates to 0x80, plus (2 << 3) = 16 gives 0x90.
			byte codecConfig[] = new byte[2];

			int frequencyIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.frequencyIndex; // default frequency index
			int channels = audioSpecificConfig == null ? 2 : audioSpecificConfig.channels; // default 2 channels

			codecConfig[0] = (byte) (16 + (frequencyIndex >> 1));
			codecConfig[1] = (byte) 0;
			codecConfig[1] = (byte) (codecConfig[1] + (frequencyIndex << 7)); // frequencyIndex
			codecConfig[1] = (byte) (codecConfig[1] + (channels << 3)); // channels
			return codecConfig;
		}
	}

	/**
	 * When SBR is signalled (type 5), audioObjectTypeA keeps the 5 and audioObjectType is replaced
	 * by the underlying type read afterwards.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0; // 5 uimsbf or 5 bits
		int audioObjectTypeA = 0; // original audio object type when SBR is signalled

		int frequencyIndex = 0; //Lookup value
		int samplingFrequency = 0; // 24 uimsbf
		int channels = 0; // 4 bits

		int sbrPresentFlag = 0;

		int frequencyIndexExt = 0; // 4 uimsbf LookupValue
		int samplingFrequencyExt = 0; // 24 uimsbf
		int audioObjectTypeExt = 0;

		GASpecificConfig gaSpecificConfig = null;

		public AudioSpecificConfig()
		{
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.getChars(31 * 37, ""));
			sb.append(Base64.valueOf("", 83 - 10) + audioObjectType);
			sb.append(Base64.valueOf("", 5 - 50) + audioObjectTypeA);
			sb.append(FileChunk.getChars(120 - 100, "") + frequencyIndex);
			sb.append(Base64.valueOf("", 794 / 203) + samplingFrequency);
			sb.append(FileChunk.getChars(26 - 43, "") + frequencyIndexExt);
			sb.append(Base64.valueOf("", 69 - 6) + samplingFrequencyExt);
			sb.append(FileChunk.getChars(-40 - -34, "") + channels);
			sb.append(FileChunk.getChars(-64 - -1, "") + sbrPresentFlag);
			sb.append(FileChunk.getChars(-4 - -61, "") + audioObjectTypeExt);
			sb.append(Base64.valueOf("", 731 / 174) + (gaSpecificConfig == null ? Base64.valueOf("", 78 - 56) : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * These fields are only stored and printed; frame extraction does not read them.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0; // 1 bit
		int diPhase = 0; // 1 bit
		int corePathDelay = 0; // 14 bits
		int extentionFlag = 0; // 1 bit
		int layerNumber = 0; // 3 bits

		public GASpecificConfig()
		{
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.valueOf("", -3 - -56));
			sb.append(Base64.valueOf("", -38 - -19) + frameLengthFlag);
			sb.append(FileChunk.getChars(948 / 175, "") + diPhase);
			sb.append(Base64.valueOf("", 57 - 59) + corePathDelay);
			sb.append(Base64.valueOf("", 34 + 69) + extentionFlag);
			sb.append(FileChunk.getChars(-42 - 25, "") + layerNumber);
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Reads a 2-bit count n, then n+1 bytes, most significant first. Example: bits 01 followed by
	 * 0x01 0x2C give (0x01 << 8) + 0x2C = 300. Four bytes can reach the int's sign bit.
	 */
	private final int readEscapedValue(BitReader bitReader)
	{
		int result = 0;
		int nb = bitReader.getInt(2);
		for (int i = 0; i <= nb; i++)
		{
			result = (result << 8) + bitReader.getInt(8);
		}
		return result;
	}

	/**
	 * Only the leading fields are read: the 14-bit core delay only when diPhase is 1, and the
	 * layer number only for types 6 and 20. Zero channels or an extension flag of 1 only log a
	 * warning, and no further bits are read. A reader exception is logged and the partly filled
	 * object is returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitReader, AudioSpecificConfig asConfig)
	{
		GASpecificConfig result = new GASpecificConfig();

		try
		{
			result.frameLengthFlag = bitReader.getInt(1);
			result.diPhase = bitReader.getInt(1);
			if (result.diPhase == 1)
				result.corePathDelay = bitReader.getInt(14);

			result.extentionFlag = bitReader.getInt(1);

			if (asConfig.channels == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(1015 / 173, ""));
			}

			// AAC-SCALABLE and ER-AAC-SCALABLE
			if (asConfig.audioObjectType == 6 || asConfig.audioObjectType == 20)
			{
				result.layerNumber = bitReader.getInt(3);
			}

			if (result.extentionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 42 + 101));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 98 + 78) + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig asConfig = new AudioSpecificConfig();

		try
		{

			asConfig.audioObjectType = bitReader.getInt(5);
			// An escaped type adds 32 to the next 6 bits; for example 31 followed by 000010 gives
			// 34.
			if (asConfig.audioObjectType == 0x1F)
				asConfig.audioObjectType = 32 + bitReader.getInt(6);

			asConfig.frequencyIndex = bitReader.getInt(4);
			// Index 15 means an explicit 24-bit sampling rate follows; any other index is looked
			// up in AACUtils.AAC_SAMPLERATES.
			if (asConfig.frequencyIndex == 0x0f)
				asConfig.samplingFrequency = bitReader.getInt(24);
			else
				asConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[asConfig.frequencyIndex];

			asConfig.channels = bitReader.getInt(4);

			// For type 5 the extension sampling rate comes first, then the real object type, which
			// may itself be escaped.
			if (asConfig.audioObjectType == 5)
			{
				asConfig.audioObjectTypeA = asConfig.audioObjectType;
				asConfig.sbrPresentFlag = 1;

				asConfig.frequencyIndexExt = bitReader.getInt(4);
				if (asConfig.frequencyIndexExt == 0x0f)
					asConfig.samplingFrequencyExt = bitReader.getInt(24);
				else
					asConfig.samplingFrequencyExt = AACUtils.AAC_SAMPLERATES[asConfig.frequencyIndexExt];

				asConfig.audioObjectType = bitReader.getInt(5);
				if (asConfig.audioObjectType == 0x1F)
					asConfig.audioObjectType = 32 + bitReader.getInt(6);

			}

			// Only the listed types get a GASpecificConfig; any other type logs a warning and
			// leaves gaSpecificConfig null.
			switch (asConfig.audioObjectType)
			{
				case 1: // AAC MAIN
				case 2: // AAC LC
				case 3: // AAC SSR
				case 4: // AAC LTP
				case 6: // AAC scalable
				case 7: // Twin vq
				case 17: // ER AAC LC
				case 19: // ER AAC LTP
				case 20: // ER AAC SCA
				case 21: // ER Twin vq
				case 22: // ER BSAC
				case 23: // ER AAC LD
					asConfig.gaSpecificConfig = readGASpecificConfig(bitReader, asConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -17 - 4) + asConfig.audioObjectType);
					break;
			}

			// For types 17 to 27 only a warning is logged; their extra trailing fields are not
			// read.
			switch (asConfig.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 61 - -31));
					break;
				default:
					break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(3 + 11, "") + e.toString());
			e.printStackTrace();
		}

		return asConfig;
	}

	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();

		try
		{
			// With audioMuxVersion 1, another bit is read into audioMuxVersionA. The rest of the
			// config is parsed only when that bit is 0, and taraBufferFullness is read as an
			// escaped value in that case.
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);

			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);

			streamMuxConfig.taraBufferFullness = 0;

			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
				{
					streamMuxConfig.taraBufferFullness = readEscapedValue(bitReader);
				}

				streamMuxConfig.streamMuxSameTimeDurtaion = bitReader.getInt(1) == 1;

				if (!streamMuxConfig.streamMuxSameTimeDurtaion)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 56 - -27) + streamMuxConfig.streamMuxSameTimeDurtaion);
				}

				streamMuxConfig.numberSubFrames = bitReader.getInt(6);

				streamMuxConfig.numberProgram = bitReader.getInt(4);

				// Both loop bounds are inclusive, so a count of 0 means one program or one layer.
				for (int prog = 0; prog <= streamMuxConfig.numberProgram; prog++)
				{
					int numLayer = bitReader.getInt(3);

					for (int lay = 0; lay <= numLayer; lay++)
					{
						boolean sameAudioSpecificConfig = false;
						// The same-config bit exists only after the first program or layer; the
						// first layer always carries its own config.
						if (prog > 0 || lay > 0)
						{
							sameAudioSpecificConfig = bitReader.getInt(1) == 1;
						}

						if (!sameAudioSpecificConfig)
						{
							// Under audioMuxVersion 1 no AudioSpecificConfig is read, so
							// audioSpecificConfig stays null and getCodecConfig uses its defaults.
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(bitReader);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-42 - 6, ""));
							}
						}

						// Type 0 reads an 8-bit value into cellValue and type 1 a 9-bit fixed
						// frameLength. Other types set neither, and handleRTPPacket then emits no
						// frames.
						streamMuxConfig.frameLengthType = bitReader.getInt(3);
						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.cellValue = bitReader.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = bitReader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -49 - -53) + streamMuxConfig.frameLengthType);
						}

						// More than one layer or program only logs a warning and stops the loop
						// after the first, so later layers and programs are not read and the first
						// one's values are kept.
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(402 / 79, "") + numLayer);
							break;
						}
					}

					if (streamMuxConfig.numberProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 3 + 126) + streamMuxConfig.numberProgram);
						break;
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(105 + 66, "") + e.toString());
			e.printStackTrace();
		}

		return streamMuxConfig;
	}

	/**
	 * Set either from the track info or, on failure, to a default instance; configReady makes this
	 * happen only once for each instance.
	 */
	private StreamMuxConfig streamMuxConfig = null;
	private boolean configReady = false;
	/**
	 * Records that the default config was used; it is only written here.
	 */
	private boolean usingDefaultConfig = false;

	/**
	 * Returns false when the track info entry is missing or hex decoding gives null. The readers
	 * catch their own exceptions, so a malformed config still returns true with a partly filled
	 * object. As a side effect it sets the track's codec config.
	 */
	private final boolean parseCodecConfig(RTPTrack track)
	{
		boolean result = false;

		String configString = track.getTrackInfo(Base64.valueOf("", 35 * 63));
		if (configString != null)
		{
			byte bytes[] = BufferUtils.decodeHexString(configString);
			if (bytes != null)
			{
				BitReader bitReader = new BitReader(bytes);

				try
				{
					streamMuxConfig = readStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 79 - 9) + e.toString());
					return false;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 1595 / 232) + streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Uses the same packing as StreamMuxConfig.getCodecConfig, but takes the frequency index and
	 * channel count as arguments.
	 */
	public byte[] getFakeCodecConfig(int frequencyIndex, int channels)
	{
		byte codecConfig[] = new byte[2];
		codecConfig[0] = (byte) (16 + (frequencyIndex >> 1));
		codecConfig[1] = (byte) 0;
		codecConfig[1] = (byte) (codecConfig[1] + (frequencyIndex << 7)); // frequencyIndex
		codecConfig[1] = (byte) (codecConfig[1] + (channels << 3)); // channels
		return codecConfig;
	}

	/**
	 * Set from each packet's 32-bit RTP timestamp and then moved forward for each frame extracted,
	 * so frames in the same packet get increasing timecodes.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	public void handleRTPPacket(SocketAddress socketAddresss, RTPTrack track, byte[] data, int dataOffset, int length)
	{
		if (debugLog)
		{
			int nb = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 17 + 121) + track.getTrackId() + "" + length + Base64.valueOf("", 287 / 65) + DebugUtils.formatBytesShort(data, dataOffset, nb) + "");
		}

		// send receiver reports to the source
		receiverReportHandler.handleRTPPacket(socketAddresss, track, data, dataOffset, length);

		if (!checkRTPSSRC(socketAddresss, track, data, dataOffset, length))
			return;

		// Padding is stripped before sequencing, so the length used below covers only header and
		// payload.
		length = removeRTPPadding(data, dataOffset, length);
		packetSequence.handleRTPPacket(track, data, dataOffset, length);

		// Bytes 4 to 7 of the RTP header hold the media timestamp.
		long currentTimecode = BufferUtils.byteArrayToLong(data, dataOffset + 4, 4);
		timestamp.set(currentTimecode);

		setAudioCodecId(track, IVHost.CODEC_AUDIO_AAC);

		// Done once: if parsing fails, a default StreamMuxConfig is installed and marked ready, so
		// parsing is never retried.
		if (!configReady)
		{
			configReady = parseCodecConfig(track);
			if (!configReady)
			{
				streamMuxConfig = new StreamMuxConfig();
				configReady = true;
				usingDefaultConfig = true;
			}
		}

		try
		{
			boolean marker = (data[dataOffset + 1] >> 7 & 1) == 1;

			// The fixed RTP header is 12 bytes; skipRTPExtensions moves the offset past any header
			// extension.
			int payloadOffset = 12;

			// extension
			payloadOffset = skipRTPExtensions(data, dataOffset, length, payloadOffset);

			if (configReady)
			{
				int clockRate = track.getTimescale();
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, timestamp.get());
				// Until RTCP time sync is available, packets are only counted toward the
				// missing-RTCP warning and their payload is dropped.
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// && binds tighter than ||, so this means type 0, or type 1 with a positive
					// fixed frameLength.
					if (streamMuxConfig.frameLengthType == 0 || streamMuxConfig.frameLengthType == 1 && streamMuxConfig.frameLength > 0)
					{
						// index counts bytes from the payload start; nbRemain counts payload bytes
						// not yet consumed.
						int index = 0;
						int nbRemain = length - payloadOffset;
						do
						{
							int framePayloadLength = 0;
							if (streamMuxConfig.frameLengthType == 0)
							{
								// mux slot length: sum the length bytes until one is below 255
								int muxSlotLengthBytes = 0;
								boolean muxDone = false;
								// Each 0xFF adds 255 and continues the length. Example: FF FF 10
								// gives 255 + 255 + 16 = 526 and consumes three bytes. The loop
								// also stops once the sum exceeds the bytes left or no bytes
								// remain.
								do
								{
									int val = data[dataOffset + payloadOffset + index] & 0xFF;
									muxSlotLengthBytes += val;
									index++;
									nbRemain--;
									if (val != 0xFF || muxSlotLengthBytes > nbRemain || nbRemain <= 0)
										muxDone = true;
								}
								while (!muxDone);
								framePayloadLength = muxSlotLengthBytes;
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								framePayloadLength = streamMuxConfig.frameLength;
							}

							// A frame longer than the rest of the packet ends processing of that
							// packet; frames already written stay written.
							if (framePayloadLength > nbRemain)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 38 + 7) + framePayloadLength + "" + nbRemain);
								break;
							}

							// Converts the current RTP timestamp to the RTCP-synchronised timecode
							// at the track's clock rate; the codec config and the frame both use
							// this value.
							long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), clockRate);

							if (codecConfigPending)
							{
								byte codecConfig[] = track.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-54 - 3, "") + DebugUtils.formatBytesShort(codecConfig));

										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 30 + 39) + aacFrame.toString());
									}
									RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
								}
								codecConfigPending = false;
							}

							// Each frame is written as its own packet whose fragment points into
							// data after the length bytes; the raw RTP timestamp and the adjusted
							// timecode are passed separately.
							RTPPacket rtpPaket = new RTPPacket();
							rtpPaket.setType(IVHost.CONTENTTYPE_AUDIO);
							rtpPaket.setCodec(IVHost.CODEC_AUDIO_AAC);
							rtpPaket.setFrameType(15);
							rtpPaket.setTimecode(timestamp.get());
							rtpPaket.addFragment(new PacketFragment(data, dataOffset + payloadOffset + index, framePayloadLength));
							if (debugLog)
								rtpPaket.setDebugLog(true);
							rtpPaket.write(track, adjTimecode);

							// Example: with 1024 samples per frame and a timestamp of 90000, the
							// next frame in the same packet is stamped 91024. The next packet's
							// timestamp replaces this value.
							long newTimestamp = timestamp.get() + track.getSamplesPerFrame();
							timestamp.setAbs(newTimestamp);

							index += framePayloadLength;
							nbRemain -= framePayloadLength;
						}
						while (nbRemain > 0);
					}
				}

			}
			// Updated even when no frame was emitted. After a multi-frame packet it is one frame
			// beyond the last one written.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.valueOf("", 43 * 39) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Registers this depacketizer as the timecode provider and adds its event handler to
	 * rtcpHandler, so RTCP events can query getAdjTimecode.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 when no packet has been processed yet or when time sync is not ready for the last
	 * timestamp; otherwise it converts lastTimecode at the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long rtpTC = -1;
		if (lastTimecode != -1)
		{
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, lastTimecode);
			if (timeSyncReady)
				rtpTC = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}

		return rtpTC;
	}
}
