/*
 * Sends each AAC audio packet at once as its own RTP packet, with the payload preceded by a length
 * prefix of 0xff bytes and a final byte. handleAMFPacket sends RTCP through the inherited
 * rtcpSender, learns the sample rate from the stream's codec config, smooths the RTP timestamp,
 * then queues the packet with addPendingBlock and sends it with writePendingBlocks, so
 * flushPackets has nothing left to send. getDescribeInfo builds the describe info from the
 * stream's RTP audio track info and the config packet, and builds a 6-byte config when the track
 * supplies none. The timescale, channels and sampleCount it sets are used by handleAMFPacket
 * afterwards.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    /**
     * Stays -1 until a codec config is decoded or getDescribeInfo sets it; packets are dropped
     * while it is not positive.
     */
    protected int timescale = -1;
    protected int channels = -1;
    /**
     * RTP ticks per frame; getDescribeInfo can double it.
     */
    protected int sampleCount = 1024;

    /**
     * Previous frame's sample rate and RTP timestamp, used to keep frame timestamps sampleCount
     * apart.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long timecode)
	{
		int totalReserved = 0;
		
		// send rtcp message
		totalReserved += rtcpSender.sendRTCP(os, this, stream, rtpTrack, audioPacket, timecode);

		try
		{
			// send data
			if (audioPacket.getSize() >= 4)
			{
				int firstByte = audioPacket.getFirstByte();
				int secondByte = audioPacket.getSecondByte();
				// Non-AAC packets also pass the test below and get the same handling.
				int audioCodecId = FLVUtils.getAudioCodec(firstByte);
				
				// AAC (codec id 10) only when the second byte is 1
				if (audioCodecId != IVHost.CODEC_AUDIO_AAC || secondByte == 1)
				{
					// get audio settings
					if (this.timescale < 0)
					{
						// Decoding skips the 2-byte FLV audio header; if it yields nothing, this
						// packet is dropped and the next one tries again.
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(timecode);
						if (configPacket != null && configPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (aacFrame != null)
							{
								this.timescale = aacFrame.getSampleRate();
								this.channels = aacFrame.getChannels();
								this.sampleCount = aacFrame.getSampleCount();
							}
						}
					}

					if (this.timescale > 0)
					{
						long rtpTimecode = 0;

						// e.g. 1023 ms at 44100 Hz gives round(45114.3) = 45114.
						rtpTimecode = Math.round((timecode * this.timescale) / 1000d);

						// A predicted timestamp within 1 ms of the real time is used instead: e.g.
						// 44100 + 1024 = 45124 maps back to 1023 ms and replaces 45114; a bigger
						// gap re-anchors at the real time.
						if (lastAACSampleRate != -1 && lastAACSampleRate == this.timescale)
						{
							long calcRtpTimecode = (lastAACTimecode + this.sampleCount);
							long calcTimecode = Math.round((calcRtpTimecode * 1000.0) / lastAACSampleRate);

							int timecodeDelta = (int) Math.abs(calcTimecode - timecode);

							if (timecodeDelta <= 1)
							{
								rtpTimecode = calcRtpTimecode;
								lastAACTimecode = rtpTimecode;
							}
							else
							{
								lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000d);

							}
						}
						else
						{
							// The first frame or a changed sample rate starts a new anchor.
							lastAACSampleRate = this.timescale;
							lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000d);
						}

						byte[] audioData = audioPacket.getData(); // get buffer
						int audioDataStart = 2; // start offset of AAC data (skip the 2 byte FLV audio header)

						int audioPayloadSize = audioPacket.getSize() - audioDataStart;

						int mediaSize = 0;
						// Six bytes fit payloads up to 1529 bytes (five 0xff plus 254); a longer
						// payload runs past the array, and the handler below drops the packet.
						byte[] mediaHeader = new byte[6];

						// e.g. 600 bytes gives 0xff, 0xff, 90; exactly 510 gives 0xff, 0xff, 0, so
						// a final 255 is followed by a 0 that ends the run.
						int remainingSize = audioPayloadSize;

						// payload length as a run of 0xff bytes plus a remainder byte
						while (remainingSize > 255)
						{
							mediaHeader[mediaSize] = (byte) 0xff;
							mediaSize++;
							remainingSize -= 255;
						}

						if (remainingSize == 255)
						{
							mediaHeader[mediaSize] = (byte) 0xff;
							mediaSize++;
							mediaHeader[mediaSize] = 0;
							mediaSize++;
						}
						else
						{
							mediaHeader[mediaSize] = (byte) remainingSize;
							mediaSize++;
						}

						// allocate necessary memory
						int packetSize = RTPHEADERSIZE + mediaSize + audioPayloadSize; 
						byte[] packetBuffer = new byte[packetSize];
						// Queued with the smoothed timestamp; the first 12 bytes are left for the
						// header writePendingBlocks fills.
						addPendingBlock(new PendingBlock(packetBuffer, packetSize, rtpTimecode));

						// set AAC header
						System.arraycopy(mediaHeader, 0, packetBuffer, RTPHEADERSIZE, mediaSize);
						int offset = RTPHEADERSIZE + mediaSize;
						
						// set AAC data
						System.arraycopy(audioData, audioDataStart, packetBuffer, offset, audioPayloadSize);

						// As the only pending block, this packet gets the marker bit.
						totalReserved += writePendingBlocks(os, rtpTrack, sdpTypeId);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On an exception the packet is logged and dropped; bytes already counted, RTCP
			// included, are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(58- -63, "")+e.toString());
			e.printStackTrace();
		}

		return totalReserved;
	}

	/**
	 * Packets are never held back, so nothing is sent and 0 is returned.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		int totalReserved = 0;

		return totalReserved;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket cachedPacket, AMFPacket cachedConfigPacket, int instanceID, int defaultTimescale)
	{
		StringBuffer sb = new StringBuffer();

		// Resets channels and timescale; the track branch below can replace both.
		this.channels = 0;
		this.timescale = defaultTimescale;

		try
		{
			long audioTimecode = (cachedPacket == null) ? 0 : cachedPacket.getAbsTimecode();

			// Optional parameters from the track info: a missing key sets a number to -1 so it is
			// left out, while an unparsable value keeps the default set here.
			int thirdParam = 0;
			String aacConfigStr = null;
			int lastParam = -1;
			int firstParam = 15;
			int secondParam = 2;
			int channels = -1;
			int timescale = -1;
			
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioRTPTrack = rtpStream.getAudioTrack();
					if (audioRTPTrack != null)
					{
						// Track info is read only when the value under a stored key equals a
						// stored value, ignoring case.
						String trackInfo = audioRTPTrack.getTrackInfo(FileChunk.getChars(12- -19, ""));
						if (trackInfo != null && trackInfo.equalsIgnoreCase(Base64.valueOf("", -46- -37)))
						{
							String infoStr = null;
							
							infoStr = audioRTPTrack.getTrackInfo(Base64.valueOf("", 91+51));
							if (infoStr != null)
							{
								try
								{
									thirdParam = Integer.parseInt(infoStr);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								thirdParam = -1;
							}
							
							infoStr = audioRTPTrack.getTrackInfo(Base64.valueOf("", 85+101));
							if (infoStr != null)
							{
								aacConfigStr = infoStr;
							}
							
							infoStr = audioRTPTrack.getTrackInfo(FileChunk.getChars(317/70, ""));
							if (infoStr != null)
							{
								try
								{
									lastParam = Integer.parseInt(infoStr);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								lastParam = -1;
							}
	
							infoStr = audioRTPTrack.getTrackInfo(FileChunk.getChars(57*49, ""));
							if (infoStr != null)
							{
								try
								{
									firstParam = Integer.parseInt(infoStr);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								firstParam = -1;
							}
							
							infoStr = audioRTPTrack.getTrackInfo(FileChunk.getChars(27- -60, ""));
							if (infoStr != null)
							{
								try
								{
									secondParam = Integer.parseInt(infoStr);
								}
								catch (Exception e)
								{
								}
							}
							else
							{
								secondParam = -1;
							}
							
							// Track rate and channel count, applied further down only when the
							// rate is positive.
							timescale = audioRTPTrack.getTimescale();
							channels = audioRTPTrack.getChannelCount();
						}
					}
				}
			}

			// Settings for building a config when the track gives none; a decoded config packet
			// replaces the first three.
			int objectType = 2;
			int frequencyIndex = 4;
			int channelConfig = 2;
			int bitsPerSample = 0;
			int numberOfBufferedFrames = 255;
			
			// config content
			byte[] cfgBytes = new byte[1];

			// Skips the 2-byte FLV header before decoding; a positive default timescale keeps
			// priority over the sample rate.
			if (cachedConfigPacket != null && cachedConfigPacket.getSize() >= 4)
			{
				// extract config data bytes and get audio sample rate
				cfgBytes = new byte[cachedConfigPacket.getSize() - 2];
				System.arraycopy(cachedConfigPacket.getData(), 2, cfgBytes, 0, cfgBytes.length);
				AACFrame configContainer = AACUtils.decodeAACCodecConfig(cfgBytes, 0);
				if (configContainer != null)
				{
					if (this.timescale <= 0)
						this.timescale = configContainer.getSampleRate();

					this.channels = configContainer.getChannels();
					
					objectType = configContainer.getProfileObjectType();
					frequencyIndex = configContainer.getRateIndex();
					channelConfig = configContainer.getChannelIndex();
				}
			}

			if (aacConfigStr == null)
			{
				// no config from the track: build one from the AAC settings
				byte[] audioSpecificConfig = new byte[6];
				// Field widths add up to 48 bits, filling the 6 bytes exactly: zero and one-bit
				// flags and counts, then object type, frequency index, channel config,
				// bitsPerSample, three zero bits, 255 buffered frames and six zero bits; the
				// result is hex-encoded.
				BitWriter bw = new BitWriter(audioSpecificConfig);
				
				bw.putInt(1, 0);
				bw.putInt(1, 1);
				bw.putInt(6, 0);
				bw.putInt(4, 0);
				
				bw.putInt(3, 0);
				bw.putInt(5, objectType);
				bw.putInt(4, frequencyIndex);
				bw.putInt(4, channelConfig);
				bw.putInt(3, bitsPerSample);

				bw.putInt(1, 0);
				bw.putInt(1, 0);
				bw.putInt(1, 0);

				bw.putInt(8, numberOfBufferedFrames);
				
				bw.putInt(6, 0);
				aacConfigStr = BufferUtils.encodeHexString(audioSpecificConfig);
			}

			// e.g. config rate 24000 and track rate 48000 double sampleCount from 1024 to 2048,
			// and each later call meeting this case doubles it again.
			if(timescale > 0)
			{
				// a higher track rate doubles the samples per frame
				if (timescale > this.timescale)
	        	{
					sampleCount = sampleCount << 1;        		
	        	}
	        	
	        	// Track values replace the config's, and handleAMFPacket uses them without reading
	        	// the stream config.
	        	this.timescale = timescale; 
	        	this.channels = channels; 
			}
				
			// The first describe line joins stored text with the payload type, timescale and
			// channels.
			sb.append(FileChunk.getChars(6- -3, "")+sdpTypeId+FileChunk.getChars(-66- -63, "")+(this.timescale)+""+this.channels+Base64.valueOf("", 1367/222));
			
			// Each present parameter adds a stored prefix and its value in a fixed order; the
			// config string is upper-cased.
			String paramStr = "";
			if (firstParam >= 0)
				paramStr += Base64.valueOf("", 59*59) + firstParam;
			
			if (secondParam >= 0)
				paramStr += Base64.valueOf("", 205/40) + secondParam;
			
			if (thirdParam >= 0)
				paramStr += Base64.valueOf("", 104-53) + thirdParam;
			
			if (aacConfigStr != null)
				paramStr += Base64.valueOf("", 845/239) + aacConfigStr.toUpperCase();
			
			if (lastParam >= 0)
				paramStr += FileChunk.getChars(345/63, "") + lastParam;

			// drop the first character
			if (paramStr.length() > 0)
				paramStr = paramStr.substring(1);

			sb.append(Base64.valueOf("", 497/113)+sdpTypeId+" "+paramStr+FileChunk.getChars(49-13, ""));

		}
		catch (Exception e)
		{
			// On failure the describe info still carries whatever text was built.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(19*35, "")+e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sb.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(this.channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}
}
