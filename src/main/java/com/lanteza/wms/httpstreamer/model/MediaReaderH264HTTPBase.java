/*
 * Reads audio, video and timed-data samples from an MP4-style container through the shared
 * `cursor` and wraps each sample in an `AMFPacket` with a FLV-style header, appending the results
 * to a `MediaReaderH264Chunk` for HTTP streaming. `fillChunk` handles interleaved or audio-only
 * chunks, while `fillChunkAudio` and `fillChunkVideo` fill single-track fragments. Each one
 * repositions the cursor and then loops over samples. Sample bytes are read either directly under
 * a lock on `videoFileStream` or through a batched read optimizer that is flushed after the loop.
 * Afterwards PlayReady samples may be decrypted in place, and AAC or MP3 packets get 90 kHz
 * timecodes recomputed from sample counts so that rounding to milliseconds does not drift.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> selfClass = MediaReaderH264HTTPBase.class;
	private static final Object sentinel = FileChunk.getChars(29 * 57, "");
	
	/**
	 * Which tracks hold PlayReady-encrypted samples; these decide whether `decryptPlayReady2` runs
	 * after a chunk is filled.
	 */
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Set to false after the first missing-key warning, so the warning is logged once per reader
	 * instead of once per chunk.
	 */
	protected boolean playReadyReportKeyMissing = true;

	protected boolean optimizeFileReads = false;
	/**
	 * Buffer size handed to each read optimizer, 48 * 1024 = 49152 bytes.
	 */
	protected int optimizeFileReadsBufferSize = 48 * 1024;

	protected boolean debugAACTimecodes = false;
	/**
	 * Sample rate and samples per frame decoded from the AAC codec config; -1 until a config has
	 * been decoded.
	 */
	protected int aacAudioSampleRate = -1;
	protected int aacAudioSampleCount = -1;
	
	protected boolean debugMP3Timecodes = false;
	/**
	 * MP3 frame parameters parsed once from the first usable MP3 packet; -1 means no header has
	 * been decoded yet. `mp3HeaderBuf` and `mp3HeaderData` are allocated lazily and reused for
	 * that parse.
	 */
	protected int mp3AudioSampleRate = -1;
	protected int mp3AudioSampleCount = -1;
	protected int mp3AudioObjectType = -1;
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	/**
	 * Running state for the AAC and MP3 timecode correction: the sample rate in use and the last
	 * position counted in audio samples, not milliseconds. A value of -1 means no run has started
	 * yet.
	 */
	protected long lastAACSampleRate = -1L;
	protected long lastAACTimecode = -1L;
	protected long lastMP3SampleRate = -1L;
	protected long lastMP3Timecode = -1L;

	/**
	 * The AVCC length-field size is decoded from the first video codec config only; until then
	 * `nalUnitLen` keeps the common default of 4 bytes.
	 */
	private boolean nalUnitLenKnown = false;
	protected int nalUnitLen = 4;
	static long staticTimecode = -1L;

	/**
	 * Decrypts packet payloads in place, from each packet's data offset to the end of its buffer.
	 * It needs enc method 1 and a PlayReady key; otherwise it returns without changing anything.
	 * Each sample is decrypted with its own IV and subsample map, looked up by sample index in the
	 * matching track. Packets with a negative sample index or no `AMFPacket` are skipped.
	 */
	protected void decryptPlayReady2(List<MediaReaderH264Packet> packets)
	{
		int packetType;
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);

		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo pdi = encInfo.getPlayReadyDecryptorKey();
		if (encInfo.getEncMethod() != 1 || pdi == null)
		{
			if (playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", 112 + 62) + super.stream.getContextStr() + FileChunk.getChars(9 * 7, ""));
			playReadyReportKeyMissing = false;
			return;
		}

		// One decryptor is initialized with the key and then reused for every sample; only the IV
		// changes between `startDecrypt` and `stopDecrypt`.
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();							
		encryptor.initDecrypt(pdi);

		for(MediaReaderH264Packet packet : packets)
		{
			packetType = packet.getPacketType();
			long sample = packet.getSample();
			if (sample < 0)
				continue;
			
			AMFPacket amfPacket = packet.getPacket();
			if (amfPacket == null)
				continue;

			byte buff[] = amfPacket.getData();
			int startPos = packet.getDataOffset();
			int len = buff.length - startPos;
			
			QTAtomtrak sampleTrak = null;
			boolean isValid = false;

			// 8 = audio, 9 = video
			if(packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				// A packet is decrypted only if its track type is flagged as encrypted and that
				// track exists in the moov atom.
				if (isPlayReadyEncryptedAudio && audioTrak != null)
				{
					sampleTrak = audioTrak;
					isValid = true;
				}
			}
			else if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				if (isPlayReadyEncryptedVideo && videoTrak != null)
				{
					sampleTrak = videoTrak;
					isValid = true;
				}
			}

			if (isValid)
			{
				PlayReadySampleInfo sampleInfo = sampleTrak.getPlayReadySampleInfo(metaFileStream, sample);
				// Samples without sample info or an IV are left untouched, for example unencrypted
				// samples in a partly encrypted track.
				if (sampleInfo == null || sampleInfo.iv == null)
					continue;
	
				encryptor.startDecrypt(sampleInfo.iv);
				encryptor.decryptChunk(buff, startPos, len, sampleInfo.subSample);
				encryptor.stopDecrypt();
			}
		}
	}

	/**
	 * Stamps the session with the current time so it stays active while a long chunk is read; this
	 * is called once per sample, and a null session is ignored.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}
	
	/**
	 * Rewrites the 90 kHz timecodes of MP3 packets once the chunk has been filled. It uses the
	 * same frame-counting scheme as the AAC path in `fillChunk`, but takes the rate and frame size
	 * from the first MP3 frame header instead of a codec config. The scheme is applied only when
	 * the track timescale differs from the MP3 sample rate.
	 */
	protected void updateMP3Timecodes2(List<MediaReaderH264Packet> packets, long audioTimescale)
	{		
		for(MediaReaderH264Packet packet : packets)
		{
			AMFPacket refPacket = packet.getPacket();
			if (refPacket.getType() != IVHost.CONTENTTYPE_AUDIO)
				continue;
			
			// codec 2 = MP3
			int codecId = packet.getCodec();
			if (codecId != IVHost.CODEC_AUDIO_MP3)
				continue;

			// Five bytes is the minimum for the one-byte tag header plus a four-byte MP3 frame
			// header; the header is copied from offset 1.
			if (refPacket.getSize() < 5)
				continue;
			
			// The header is parsed only until a sample rate is found; a failed sync leaves the
			// rate at -1 so the next packet is tried.
			if(mp3AudioSampleRate < 0)
			{
				if (mp3HeaderBuf == null)
				{					
					mp3HeaderBuf = new byte[4];
					mp3HeaderData = new MP3HeaderData();
				}
				
				System.arraycopy(refPacket.getData(), 1, mp3HeaderBuf, 0, 4);
				int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
				if (mp3HeaderInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3HeaderData);
					mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
					mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
					mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
				}
			}
			
			long refTimecode = packet.getTimecode();
			long refTimecodeAlt = packet.getTimecodeAlt();

			if(mp3AudioSampleRate > 0 && audioTimescale != mp3AudioSampleRate)
			{
				// For example, at 44100 Hz and 1152 samples per frame, a frame that follows sample
				// position 44100 lands at 45252, which is about 1026 ms. If the packet's
				// millisecond timecode is within 1 ms of that, the counted position is trusted and
				// converted to 90 kHz. Otherwise the counter is resynced from the millisecond
				// timecode.
				if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3AudioSampleRate)
				{
					long actTimecode = lastMP3Timecode + mp3AudioSampleCount;
					long estTimecode = Math.round((double) actTimecode * 1000 / lastMP3SampleRate);
					
					int delta = (int)Math.abs(estTimecode - refTimecode);
					if (debugMP3Timecodes)
						System.out.println(FileChunk.getChars(106 + 110, "") + delta + FileChunk.getChars(3 * 47, "") + estTimecode + "" + refTimecode + "" + lastMP3SampleRate + "" + audioTimescale);
					if (delta <= 1)
					{
						refTimecodeAlt = Math.round((double) (actTimecode * 90000L) / lastMP3SampleRate);
						lastMP3Timecode = actTimecode;
					}
					else
					{
						lastMP3Timecode = Math.round(refTimecode * lastMP3SampleRate / 1000.0);
						if (debugMP3Timecodes)
							System.out.println(FileChunk.getChars(-26 - 53, "") + lastMP3Timecode);
					}
					
				}
				else
				{
					lastMP3SampleRate = mp3AudioSampleRate;
					lastMP3Timecode = Math.round(refTimecode * lastMP3SampleRate / 1000.0);
				}
				
			}
			
			// Always written back; when no correction applies, it is the value the packet already
			// had.
			packet.setTimecodeAlt(refTimecodeAlt);					
			
		}
	}
	
	/**
	 * Fills a chunk with packets. When the chunk is not audio-only and has a start video sample,
	 * the cursor walks interleaved audio, video and data samples from that video sample up to the
	 * chunk's stop condition. Otherwise an audio-only pass collects audio and data samples until
	 * `endTimecode`. Exceptions are logged, and any packets added before the failure stay in the
	 * chunk.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		IRandomAccessReadOptimizer optimizer = null;
		// With the optimizer, reads are queued per packet and only filled in by `flushReads`.
		// Packet buffers therefore hold no sample bytes until the loop ends, and decryption must
		// come after the flush.
		if (optimizeFileReads)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			optimizer.setBufferSize(optimizeFileReadsBufferSize);
			optimizer.setContextStr(Base64.valueOf("", 58 - 8) + stream.getContextStr());
		}
		
		List<MediaReaderH264Packet> packets = chunk.packets;

		try
		{
			long startTimecode = chunk.timecodeStart;
			long endTimecode = chunk.timecodeStart + chunk.timecodeDuration;
			long sampleVideoStart = chunk.sampleVideoStart;
			long sampleVideoStop = chunk.sampleVideoStop;
			
			boolean onMP3Audio = false;
			
			long lastAudioConfigDesc = -1;
			long lastVideoConfigDesc = -1;

			if (!chunk.audioOnly && sampleVideoStart >= 0)
			{
				// When the cursor is not already on the requested video sample (for example after
				// a seek), audio and data start samples are derived by converting the video start
				// time through each track's timescale.
				if (cursor.getVideoSample() != sampleVideoStart)
				{
					long expectedStartVideoTimecode = cursor.videoSampleToTimecode(sampleVideoStart);
					long expectedStartVideoTimeMillis = cursor.videoTimecodeToTimeMillis(expectedStartVideoTimecode);
					long expectedStartAudioTimecode = cursor.audioTimeMillisToTimecode(expectedStartVideoTimeMillis);
					long expectedStartAudioSample = cursor.audioTimecodeToSample(expectedStartAudioTimecode);
					long expectedStartDataTimecode = cursor.dataTimeMillisToTimecode(expectedStartVideoTimeMillis);
					long expectedStartDataSample = cursor.dataTimecodeToSample(expectedStartDataTimecode);

					if (expectedStartDataSample >= 0)
					{
						long dataStartTimeMillis;
						// Moves the data sample forward at most 10 times until its time reaches
						// the video start. If the track ends first, -1 is used so that no data
						// sample is selected.
						for(int i=0; i<10; i++)
						{
							dataStartTimeMillis = cursor.dataTimecodeToTimeMillis(cursor.dataSampleToTimecode(expectedStartDataSample));
							if (dataStartTimeMillis >= expectedStartVideoTimeMillis)
								break;
							
							if (!cursor.getDataSampleValid(expectedStartDataSample+1))
							{
								expectedStartDataSample = -1;
								break;
							}
							expectedStartDataSample++;
						}
					}

					touch(httpSession);

					long firstAudioTimeMillis = cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(expectedStartAudioSample));
					// For example, with video starting at 2000 ms and the nearest audio sample at
					// 1990 ms, the next audio sample is used, provided it exists, so audio does
					// not start before video.
					if (firstAudioTimeMillis <= expectedStartVideoTimeMillis && cursor.getAudioSampleValid(expectedStartAudioSample + 1))
					{
						expectedStartAudioSample += 1;
						cursor.audioSampleToTimecode(expectedStartAudioSample);
					}

					H264StreamPosition streamPosition = new H264StreamPosition(expectedStartAudioSample, sampleVideoStart, expectedStartDataSample);
					setStreamPosition(streamPosition);
					// The end flags are cleared after repositioning, because a cursor left at the
					// end by the previous chunk would otherwise stop the loop at once.
					cursor.resetVideoAtEnd();
					cursor.resetAudioAtEnd();
				}
			
				cursor.getAudioSample();			
				int packetType;
				long sample;
				int infoSize;
	
				long audioTimescale = cursor.getAudioTimescale();
	
				do
				{
					packetType = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					long timecodeAlt = cursor.getTimeScaled(90000);
					long sampleDesc = cursor.getSampleDesc();
					sample = cursor.getSample();	

					AMFPacket packet = null;
					// `infoSize` is the tag header length in front of the sample bytes: 1 for
					// plain audio, 2 for AAC (one extra packet-type byte), and 5 for video (packet
					// type plus a 24-bit composition offset).
					infoSize = 1;
					int cttsMillis = 0;
					int codec = -1;

					touch(httpSession);

					switch(packetType)
					{
					case IVHost.CONTENTTYPE_AUDIO:
					{
						codec = audioCodec;
						// codec 10 = AAC
						if (audioCodec == IVHost.CODEC_AUDIO_AAC)
						{
							// A codec config packet is emitted before the first sample and again
							// whenever the sample description changes mid-track. 0xAF is the AAC
							// header byte, and the config starts at offset 2.
							if (lastAudioConfigDesc != sampleDesc)
							{
								byte[] audioCodecConfig = this.getAudioCodecConfig(sampleDesc);
								if (audioCodecConfig != null)
								{
									packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, audioCodecConfig.length+2);
									packet.setAbsTimecode(timecode);
									packets.add(new MediaReaderH264Packet(packet, timecodeAlt, audioCodec, 2, true));
									byte[] tmp = packet.getData();
									tmp[0] = (byte) 0xAF;
									System.arraycopy(audioCodecConfig, 0, tmp, 2, audioCodecConfig.length);

									AACFrame frame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
									if (frame != null)
									{
										aacAudioSampleRate = frame.getSampleRate();
										aacAudioSampleCount = frame.getSampleCount();
									}
								}

								lastAudioConfigDesc = sampleDesc;
							}
						}

						if (audioCodec == IVHost.CODEC_AUDIO_AAC)
						{
							infoSize += 1;
							
							// Sample-count timing applies only when the track timescale is not the
							// AAC sample rate. For example, at 1000 ms and 44100 Hz the counter
							// starts at 44100. The next 1024-sample frame gives 45124, which is
							// about 1023 ms. If the cursor also says 1023 ms, `timecodeAlt`
							// becomes round(45124 * 90000 / 44100) = 92090.
							if(aacAudioSampleRate > 0 && audioTimescale != aacAudioSampleRate)
							{
								if (lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
								{
									long actTimecode = lastAACTimecode + aacAudioSampleCount;
									long estTimecode = Math.round((double) actTimecode * 1000 / lastAACSampleRate);
									
									int delta = (int)Math.abs(estTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.valueOf("", 23 * 11) + delta + Base64.valueOf("", -2 - 28) + estTimecode + "" + timecode + "" + lastAACSampleRate);
									if (delta <= 1)
									{
										timecodeAlt = Math.round((double) (actTimecode * 90000L) / lastAACSampleRate);
										lastAACTimecode = actTimecode;
									}
									else
									{
										lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.valueOf("", 17 + 27) + lastAACTimecode);
									}
								}
								else
								{
									lastAACSampleRate = aacAudioSampleRate;
									lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
								}
							}
						}

						break;
					}
					case IVHost.CONTENTTYPE_VIDEO:
					{
						codec = videoCodec;

						// 0x17 is the key-frame AVC config header byte. The AVCC record starts at
						// offset 5, and bytes 1–4 are not written here.
						if (lastVideoConfigDesc != sampleDesc)
						{
							byte[] videoCodecConfig = this.getVideoCodecConfig(sampleDesc);
							if (videoCodecConfig != null)
							{
								packet = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, videoCodecConfig.length+5);
								packet.setAbsTimecode(timecode);

								packets.add(new MediaReaderH264Packet(packet, timecodeAlt, videoCodec, 5, true));
								byte[] tmp = packet.getData();
								tmp[0] = 0x17;
								System.arraycopy(videoCodecConfig, 0, tmp, 5, videoCodecConfig.length);
								
								if (nalUnitLenKnown == false)
								{
									// A malformed AVCC is ignored on purpose: `nalUnitLen` keeps
									// its default, and the flag stays false so a later config can
									// try again.
									try
									{
										H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
										if (codecConfigInfo != null)
										{
											nalUnitLen = codecConfigInfo.nalUnitLen;
											nalUnitLenKnown = true;
										}
									}
									catch (Exception e)
									{
									}
								}
							}

							lastVideoConfigDesc = sampleDesc;
						}
	
						infoSize += 4;
						cttsMillis = cursor.getCTTSMillis();
	
						break;
					}
					}		
	
					long location = cursor.getFileLoc();
					int size = (int) cursor.getSize();

					if (size > 0)
					{
						boolean isValid = false;
						
						// 18 and 15 are data packet types
						if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
						{
							byte[] data = new byte[size];
							int dataSize = 0;
							// The file stream is shared, so the seek and the read are done under
							// one lock; otherwise another thread could move the position in
							// between. Data samples are read in full and converted by
							// `dataDataToAMFHandler`, and the original bytes are kept when it
							// returns null.
							synchronized(videoFileStream)
							{
								videoFileStream.seek(location);
								dataSize = videoFileStream.read(data, 0, size);
							}
							
							if (size == dataSize)
							{
								QTAtomtrak trak = container.getMoovAtom().getDataTrack(trackIndexData);
								byte buff[] = this.dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), trak, data, 0, data.length);
								if (buff != null)
									data = buff;
								packet = new AMFPacket(packetType, 0, data.length);	
								packet.setAbsTimecode(timecode);
								packet.setDataBuffer(data);
								isValid = true;
							}
						}
						else
						{
							packet = new AMFPacket(packetType, 0, size + infoSize);
							packet.setAbsTimecode(timecode);
							
							byte data[] = packet.getData();
							
							data[0] = this.getFirstByte(cursor);
							if (infoSize > 1)
								data[1] = 1;	// NALU packet type
							if (infoSize > 2)
							{
								// The composition time offset is stored big-endian in 24 bits. For
								// example, 40 ms gives 0x00 0x00 0x28. Only the low 24 bits of the
								// value are kept.
								data[2] = (byte) ((cttsMillis >> 16) & 0xff);
								data[3] = (byte) ((cttsMillis >> 8) & 0xff);
								data[4] = (byte) ((cttsMillis >> 0) & 0xff);
							}

							if (optimizer != null)
							{
								optimizer.addRequest(location, size, data, infoSize);
								isValid = true;						
							}
							else
							{
								synchronized(videoFileStream)
								{
									videoFileStream.seek(location);
									// A short read drops the packet rather than sending a partly
									// filled sample.
									if (size == videoFileStream.read(data, infoSize, size))
										isValid = true;
								}
							}
						}
						
						if (isValid)
						{
							if (packetType == IVHost.CONTENTTYPE_AUDIO && audioCodec == IVHost.CODEC_AUDIO_MP3)
								onMP3Audio = true;
							packets.add(new MediaReaderH264Packet(packet, timecodeAlt, codec, infoSize, sample, sampleDesc));
						}
					}
					
					cursor.moveNextSample();	
					
					if (cursor.isAtEnd())
						break;
					
					// `timecode2` holds the video sample index, not a time, and is compared with
					// `sampleVideoStop`.
					long timecode2 = cursor.getVideoSample();
					int packetType2 = cursor.getCurrentType();
					// A stop value of -2 ends the chunk by time, once a sample passes
					// `endTimecode`. A value of 0 or more ends it before the first video sample at
					// or past that index. Any other value runs until the cursor ends.
					if (sampleVideoStop == -2)
					{
						if (cursor.getTimeMillis() > endTimecode)
							break;
					}
					else if (sampleVideoStop >= 0)
					{
						if (packetType2 == IVHost.CONTENTTYPE_VIDEO && timecode2 >= sampleVideoStop)
							break;
					}					
				}
				while(true);					
				
				if (optimizer != null)
					optimizer.flushReads();
				
				// The steps after the loop run in order: the flush first fills the buffers, then
				// decryption works on real bytes, then captions are inserted, and the MP3
				// timecodes are recomputed last.
				if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
					decryptPlayReady2(packets);
				
				if (captionsEnabled)
					insertCaptions(packets, chunk);

				if (onMP3Audio)
					updateMP3Timecodes2(packets, audioTimescale);
			}
			else
			{
				// In an audio-only chunk, a cursor at the end of the file is rewound to sample 0
				// on every track before the start check.
				if (cursor.isAtEnd())
				{
					cursor.setDataSample(0);
					cursor.setAudioSample(0);
					cursor.setVideoSample(0);
				}
				long checkTimecode = cursor.isAtEnd()?0:cursor.getTimeMillis();
				long checkTimecodeAlt = cursor.isAtEnd()?0:cursor.getTimeScaled(90000);

				// check timecodes
				if (checkTimecode < startTimecode || checkTimecode >= (startTimecode + (chunk.chunkDurationTarget/2)))
				{
					long startAudioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
					long startAudioSample = cursor.audioTimecodeToSample(startAudioTimecode);
					cursor.setAudioSample(startAudioSample);
				}
	
				touch(httpSession);

				long lastAudioConfigDes = -1;

				do
				{
					int packetType = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					long timecodeAlt = cursor.getTimeScaled(90000);
					long sampleDesc = cursor.getSampleDesc();
					long sample = cursor.getSample();	

					AMFPacket packet = null;
					int infoSize = 1;
					int cttsMillis = 0;
					int codec = -1;
					
					boolean writePacket = true;
					
					touch(httpSession);
					
					if (packetType == IVHost.CONTENTTYPE_AUDIO)
					{
						codec = audioCodec;
						if (audioCodec == IVHost.CODEC_AUDIO_AAC)
						{
							if (lastAudioConfigDes != sampleDesc)
							{
								byte[] audioCodecConfig = this.getAudioCodecConfig(sampleDesc);
								if (audioCodecConfig != null)
								{
									packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, audioCodecConfig.length+2);
									packet.setAbsTimecode(timecode);
									packets.add(new MediaReaderH264Packet(packet, timecodeAlt, audioCodec, 2, true));
									byte[] tmp = packet.getData();
									tmp[0] = (byte) 0xAF;
									System.arraycopy(audioCodecConfig, 0, tmp, 2, audioCodecConfig.length);
								}

								lastAudioConfigDes = sampleDesc;
							}				
						}

						if (audioCodec == IVHost.CODEC_AUDIO_AAC)
							infoSize += 1;
					}					
					else if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
					{
						// The data sample already used as onMetadata is not emitted again. Video
						// samples fall into the final else and are skipped, but the cursor still
						// moves past them.
						if (onMetadataSample >= 0)
						{
							if (sample == this.onMetadataSample)
								writePacket = false;
						}
					}
					else
						writePacket = false;

					if (writePacket)
					{
						long location = cursor.getFileLoc();
						int size = (int) cursor.getSize();
	
						if (size > 0)
						{
							boolean isValid = false;
							if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
							{
								byte[] data = new byte[size];
								int dataBytes = 0;
								synchronized(videoFileStream)
								{
									videoFileStream.seek(location);
									dataBytes = videoFileStream.read(data, 0, size);
								}
								
								if (size == dataBytes)
								{
									QTAtomtrak trak = container.getMoovAtom().getDataTrack(trackIndexData);
									byte buff[] = this.dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), trak, data, 0, data.length);
									if (buff != null)
										data = buff;		
									packet = new AMFPacket(packetType, 0, data.length);	
									packet.setAbsTimecode(timecode);
									packet.setDataBuffer(data);
									isValid = true;
								}
							}
							else
							{
								packet = new AMFPacket(packetType, 0, size + infoSize);
								packet.setAbsTimecode(timecode);
								
								byte data[] = packet.getData();
								
								data[0] = this.getFirstByte(cursor);
								if (infoSize > 1)
									data[1] = 1;	// NALU packet type
								if (infoSize > 2)
								{
									data[2] = (byte) ((cttsMillis >> 16) & 0xff);
									data[3] = (byte) ((cttsMillis >> 8) & 0xff);
									data[4] = (byte) ((cttsMillis >> 0) & 0xff);
								}

								if (optimizer != null)
								{
									optimizer.addRequest(location, size, data, infoSize);
									isValid = true;
								}
								else
								{
									synchronized(videoFileStream)
									{
										videoFileStream.seek(location);
										if (size == videoFileStream.read(data, infoSize, size))
											isValid = true;
									}
								}
							}
							
							if (isValid)
								packets.add(new MediaReaderH264Packet(packet, timecodeAlt, codec, infoSize, sample, sampleDesc));
						}
					}

					cursor.moveNextSample();	
				
					if (cursor.isAtEnd())
						break;	
						
					// This pass ends at the first sample at or after `endTimecode`, so the chunk
					// covers the half-open interval [start, end).
					if (cursor.getTimeMillis() >= endTimecode)
						break;
				}
				while (true);
				
				if (optimizer != null)
					optimizer.flushReads();

				if (isPlayReadyEncryptedAudio)
					decryptPlayReady2(packets);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.getChars(53 + 86, "") + e.toString());
			e.printStackTrace();
		}				
	}
	
	/**
	 * Fills an audio-only fragment between `chunk.startSample` (inclusive) and `chunk.endSample`
	 * (exclusive; -1 means open-ended). It stops early when a sample's SL time exceeds
	 * `chunk.endTimecode`, if that is positive. The video position is aligned to the same start
	 * time so the shared cursor stays consistent. Non-audio samples are stepped over without
	 * creating packets.
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		IRandomAccessReadOptimizer optimizer = null;
		if (optimizeFileReads)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			optimizer.setBufferSize(optimizeFileReadsBufferSize);
			optimizer.setContextStr(FileChunk.getChars(-46 - -29, "") + stream.getContextStr());
		}

		List<MediaReaderH264Packet> packets = chunk.packets;

		try
		{
			H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
			streamPosition.setAudioSample(chunk.startSample);
			
			long expectedStartAudioTimecode = cursor.audioSampleToTimecode(chunk.startSample);
			long expectedStartAudioTimeMillis = cursor.audioTimecodeToTimeMillis(expectedStartAudioTimecode);
			long expectedStartVideoTimecode = cursor.videoTimeMillisToTimecode(expectedStartAudioTimeMillis);
			long expectedStartVideoSample = cursor.videoTimecodeToSample(expectedStartVideoTimecode);
			streamPosition.setVideoSample(expectedStartVideoSample);

			setStreamPosition(streamPosition);

			do
			{
				int packetType = cursor.getCurrentType();
				// Reaching the end of the audio track ends the fragment even if other tracks still
				// have samples.
				long sample = cursor.isAtAudioEnd()?-1:cursor.getSample();
				if (sample < 0)
					break;
				if (packetType == IVHost.CONTENTTYPE_AUDIO && chunk.endSample != -1 && sample >= chunk.endSample)
					break;

				long timecode = cursor.getTimeMillis();
				long sampleDesc = cursor.getSampleDesc();
				
				touch(httpSession);

				int codec = -1;
				int infoSize = 1;
				if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					codec = audioCodec;
					if (audioCodec == IVHost.CODEC_AUDIO_AAC)
						infoSize += 1;
					
					long sampleTimecode = cursor.audioSampleToTimecode(sample);
					long sampleTimecodeMillis = cursor.audioTimecodeToTimeSL(sampleTimecode);

					if (chunk.endTimecode > 0 && sampleTimecodeMillis > chunk.endTimecode)
						break;
					
					boolean isValid = false;

					long location = cursor.getFileLoc();
					int size = (int) cursor.getSize();

					AMFPacket packet = null;
					byte[] data = null;

					if (size > 0)
					{
						packet = new AMFPacket(packetType,  0, size + infoSize);
						packet.setAbsTimecode(timecode);
						
						data = packet.getData();
						
						data[0] = this.getFirstByte(cursor);
						if (infoSize > 1)
							data[1] = 1;	// NALU packet type

						if (optimizer != null)
							optimizer.addRequest(location, size, data, infoSize);
						else
						{
							int bytesRead = 0;
							
							synchronized(videoFileStream)
							{
								videoFileStream.seek(location);
								bytesRead = videoFileStream.read(data, infoSize, size);
							}

							if (bytesRead != size)
								data = null;
						}
					}
					
					if (data != null)
						packets.add(new MediaReaderH264Packet(packet, sampleTimecodeMillis, codec, infoSize, sample, sampleDesc));
				}		
	
				cursor.moveNextSample();	
			}	
			while (!cursor.isAtEnd());
			
			if (optimizer != null)
				optimizer.flushReads();
						
			if (isPlayReadyEncryptedAudio)
				decryptPlayReady2(packets);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.valueOf("", 96 + 78) + e.toString());
		}				
	}

	/**
	 * Fills a video-only fragment in the same way as `fillChunkAudio`, bounded by video sample
	 * index and SL time. The five-byte header is added only for H.264; other codecs get the single
	 * header byte.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		IRandomAccessReadOptimizer optimizer = null;
		if (optimizeFileReads)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			optimizer.setBufferSize(optimizeFileReadsBufferSize);
			optimizer.setContextStr(Base64.valueOf("", 39 + 11) + stream.getContextStr());
		}

		List<MediaReaderH264Packet> packets = chunk.packets;

		try
		{
			H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
			streamPosition.setVideoSample(chunk.startSample);
			
			long expectedStartVideoTimecode = cursor.videoSampleToTimecode(chunk.startSample);
			long expectedStartVideoTimeMillis = cursor.videoTimecodeToTimeMillis(expectedStartVideoTimecode);
			long expectedStartAudioTimecode = cursor.audioTimeMillisToTimecode(expectedStartVideoTimeMillis);
			long expectedStartAudioSample = cursor.audioTimecodeToSample(expectedStartAudioTimecode);
			streamPosition.setAudioSample(expectedStartAudioSample);

			setStreamPosition(streamPosition);

			int codec = -1;

			do
			{
				int packetType = cursor.getCurrentType();
				long sample = cursor.isAtVideoEnd()?-1:cursor.getSample();
				if (sample < 0)
					break;
				
				touch(httpSession);

				long sampleDesc = cursor.getSampleDesc();
				if (packetType == IVHost.CONTENTTYPE_VIDEO && chunk.endSample != -1 && sample >= chunk.endSample)
					break;

				long timecode = cursor.getTimeMillis();
				
				int infoSize = 1;
				if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					codec = videoCodec;
					// codec 7 = H.264
					if (videoCodec == IVHost.CODEC_VIDEO_H264)
						infoSize += 4;

					long sampleTimecode = cursor.videoSampleToTimecode(sample);
					long sampleTimecodeMillis = cursor.videoTimecodeToTimeMillis(sampleTimecode);
					long sampleTimecodeSL = cursor.videoTimecodeToTimeSL(sampleTimecode);

					boolean isIDFrame = cursor.isKeyFrame();	
					int cttsMillis = cursor.getCTTSMillis();
					
					if (chunk.endTimecode > 0 && sampleTimecodeSL > chunk.endTimecode)
						break;
					
					boolean isValid = false;

					long location = cursor.getFileLoc();
					int size = (int) cursor.getSize();

					AMFPacket packet = null;
					byte[] data = null;
					
					if (size > 0)
					{
						packet = new AMFPacket(packetType,  0, size + infoSize);
						packet.setAbsTimecode(timecode);
						
						data = packet.getData();
						
						// The header bytes are written after the read is queued or done. This is
						// safe because sample bytes go only to offset `infoSize` and beyond.
						if (optimizer != null)
							optimizer.addRequest(location, size, data, infoSize);
						else
						{
							int bytesRead = 0;
							
							synchronized(videoFileStream)
							{
								videoFileStream.seek(location);
								bytesRead = videoFileStream.read(data, infoSize, size);
							}

							if (bytesRead != size)
								data = null;
						}
					}
					
					if (data != null)
					{
						data[0] = this.getFirstByte(cursor);
						if (infoSize > 1)
							data[1] = 1;	// NALU packet type
						if (infoSize > 2)
						{
							data[2] = (byte) ((cttsMillis >> 16) & 0xff);
							data[3] = (byte) ((cttsMillis >> 8) & 0xff);
							data[4] = (byte) ((cttsMillis >> 0) & 0xff);
						}

						packets.add(new MediaReaderH264Packet(packet, sampleTimecodeSL, codec, infoSize, sample, sampleDesc));
					}
				}

				cursor.moveNextSample();	
			}	
			while (!cursor.isAtEnd());
			
			if (optimizer != null)
				optimizer.flushReads();
				
			if (isPlayReadyEncryptedVideo)
				decryptPlayReady2(packets);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.getChars(66 + 75, "") + e.toString());
		}				
	}
	
	/**
	 * Called from `fillChunk` when `captionsEnabled` is set; here it adds nothing, so subclasses
	 * supply the caption packets.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
	}
	
	/**
	 * Empty in this class; subclasses may override it to prepare timed text when the file is
	 * opened.
	 */
	protected void initTimedTextOnOpen()
	{
	}
}
