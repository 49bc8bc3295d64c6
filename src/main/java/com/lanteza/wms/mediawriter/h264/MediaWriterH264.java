/*
 * Records a live stream's audio, video and data packets into a QuickTime-style output file through
 * a temporary side file, handling one batch per writePackets call. A call with start set prepares
 * the output: it deletes a leftover temp file, then either loads the existing file for appending
 * or versions or deletes it, and writes a new header when not appending. Each call configures any
 * still-unconfigured track from its batch, merges the batch into packets through
 * FLVUtils.interleavePackets, rebases their times and adds them to the audio, video or data track
 * of the shared QTWriterContext. A call with init set flushes the temp file into the output,
 * writes the moov atom, deletes the temp file and notifies the application once. Track setup,
 * flags, base timecode and context persist across calls, so start must come before the batches and
 * init after them.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Parent stream; supplies the output file, the append flag, properties and the client used in
	 * log text.
	 */
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;

	/**
	 * Only stored and handed back here; putMetaData adds entries and setExtraMetadata replaces the
	 * whole map.
	 */
	private Map extraMetadata = new HashMap();

	/**
	 * When true, a start that does not append renames the existing output through
	 * FileUtils.versionFile instead of deleting it.
	 */
	private boolean versionFile = false;

	/**
	 * Each need flag stays true until a batch configures that track, after which that setup is not
	 * repeated for this writer.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;
	/**
	 * Force the first written audio sample and the first written video sample each to time zero,
	 * even if the other type set the base timecode earlier.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	/**
	 * A time-zero coordinate packet is written to the data track before its first real sample.
	 */
	private boolean needCuePointInit = true;

	private int audioCodecType = IVHost.CODEC_AUDIO_UNKNOWN;
	private int videoCodecType = IVHost.CODEC_VIDEO_UNKNOWN;
	/**
	 * Bytes skipped at the start of each FLV payload before the rest goes to a track: 5 for H.264
	 * covers the codec byte, the AVC packet type and the three composition-time bytes; audio uses
	 * 2 for AAC (codec byte plus AAC packet type) and keeps 1 for MP3.
	 */
	private int videoNalLengthSize = 1;
	private int audioHeaderSize = 1;
	private int spareCounter = 1;

	/**
	 * Shared output state: holds the tracks, the output path and the temp stream, and is passed to
	 * every QTWriterUtils call.
	 */
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Carried across calls so FLVUtils.interleavePackets can continue from the state left by the
	 * previous batch.
	 */
	private long[] interleaveState = new long[3];

	/**
	 * True means the unsupported-codec warning has not been logged yet; it is cleared after the
	 * first warning so each kind is logged once per writer.
	 */
	private boolean warnedAudioCodec = true;
	private boolean warnedVideoCodec = true;

	/**
	 * With this set, video is dropped until the first key frame, and skipNonKeyFrames may also
	 * hold back audio during that wait.
	 */
	private boolean waitForVideoKeyFrame = false;

	private boolean skipNonKeyFrames = false;
	private boolean keyFrameFound = false;
	/**
	 * Absolute timecode of the first written packet; later packet times are measured from it and
	 * clamped at zero.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet = false;

	private double spareScale = 0.0;

	/**
	 * Largest rebased packet time, in milliseconds, written so far to any track; returned by
	 * getDuration.
	 */
	private long duration = 0;

	private boolean debugLogging = false;

	/**
	 * Length of the existing recording reported by loadForAppend, added to cue point times so they
	 * count from the start of the whole file.
	 */
	private long appendDuration = 0;

	/**
	 * Overwritten from stream properties on the first call; onMetaData packets are kept only when
	 * recordOnMetaData is also set.
	 */
	private boolean recordData = true;
	private boolean recordOnMetaData = false;

	/**
	 * Set back to true on every start so the next init notifies the application once.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * True means properties have not been read yet; the first writePacketsInternal call reads them
	 * and clears it.
	 */
	private boolean propertiesLoaded = true;

	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(85 - 26, ""));
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 84 + 99) + this.describeClient() + Base64.valueOf("", 61 * 7) + writerItem);

		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 78 + 8) + this.describeClient() + Base64.valueOf("", 5 * 7) + stream);
	}

	/**
	 * Writes a batch, then empties every input list so the caller can refill the same lists;
	 * packets may be null.
	 */
	@SuppressWarnings("rawtypes")
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packets, boolean start, boolean init)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 57 - 39) + this.describeClient() + Base64.valueOf("", 762 / 193) + start + FileChunk.getChars(89 + 80, "") + start);

		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, packets, start, init);

		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();

		if (packets != null)
			packets.clear();
	}

	/**
	 * Returns the client id of the parent stream's client for log lines, or a fixed text when
	 * there is no stream or client.
	 */
	private final String describeClient()
	{
		String clientName = FileChunk.getChars(31 * 9, "");
		if (this.stream != null)
		{
			IClient client = this.stream.getClient();
			if (client != null)
			{
				clientName = client.getClientId() + "";
			}
		}
		return clientName;
	}

	/**
	 * Buffer lists are read in parallel with their timecode lists, so each timecode list must be
	 * at least as long as its buffer list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraBuffers, boolean start, boolean init)
	{

		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 123 - 77) + this.describeClient() + Base64.valueOf("", 5 * 47) + start + FileChunk.getChars(53 + 99, "") + start + FileChunk.getChars(53 * 45, "") + this.stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.valueOf("", 48 - -47) + start + Base64.valueOf("", -36 - 57) + init + Base64.valueOf("", 61 * 5) + audioBuffers.size() + Base64.valueOf("", 7 + 4) + videoBuffers.size() + Base64.valueOf("", 757 / 136) + dataBuffers.size());

		File outFile = this.stream.getStreamFileForWrite();

		// The temp file sits beside the output under the same path plus a suffix and holds data
		// that the final flush merges into the output.
		File tmpFile = new File(outFile.getAbsolutePath() + FileChunk.getChars(58 + 23, ""));

		// Property defaults are the current field values, so values set through the setters
		// survive when a property is absent.
		if (this.propertiesLoaded)
		{
			if (this.stream != null)
			{
				WMSProperties props = this.stream.getProperties();
				this.recordData = props.getPropertyBoolean(Base64.valueOf("", 235 / 34), this.recordData);
				this.recordOnMetaData = props.getPropertyBoolean(Base64.valueOf("", 1560 / 247), this.recordOnMetaData);
			}
			propertiesLoaded = false;
		}

		boolean append = false;

		if (start)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(115 + 11, "") + outFile.getAbsolutePath() + Base64.valueOf("", 557 / 81) + tmpFile.getAbsolutePath());

			boolean wasVersionFile = this.versionFile;

			append = this.stream.isAppend();
			this.notifyWriteComplete = true;

			this.context.setOutPath(outFile.getAbsolutePath());

			// A leftover temp file would otherwise be added to, since it is opened and positioned
			// at its end further down.
			if (tmpFile.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(1040 / 175, "") + this.describeClient() + FileChunk.getChars(-59 - 20, ""));
				try
				{
					tmpFile.delete();
				} catch (Exception re)
				{
				}
			}

			if (outFile.exists())
			{
				if (append)
				{
					RandomAccessFile inputFile = null;
					RandomAccessFile tmpInFile = null;
					try
					{
						inputFile = new WowzaRandomAccessFile(outFile, Base64.valueOf("", 248 / 50));
					} catch (Exception e)
					{
					}

					if (inputFile != null)
					{
						try
						{
							tmpInFile = new WowzaRandomAccessFile(tmpFile, Base64.valueOf("", 256 / 48));
						} catch (Exception e)
						{
						}

						if (tmpInFile != null)
						{
							// When the existing file cannot be loaded for appending, the writer
							// falls back to a new file and forces versioning so the old recording
							// is renamed rather than deleted.
							if (QTWriterUtils.loadForAppend(inputFile, tmpInFile, this.context) == false)
							{
								append = false;
								wasVersionFile = true;
							}
							appendDuration = this.context.getAppendDurationMillis();
						}
					}

					// Both files are closed whether loading succeeded or not, temp first, and
					// close errors are ignored.
					if (tmpInFile != null)
					{
						try
						{
							tmpInFile.close();
						} catch (Exception e)
						{
						}
						tmpInFile = null;
					}

					if (inputFile != null)
					{
						try
						{
							inputFile.close();
						} catch (Exception e)
						{
						}
						inputFile = null;
					}
				}

				// Covers both a plain start and a failed append load; the output is later opened
				// at its end, so old data left in place would precede the new header.
				if (!append)
				{
					if (wasVersionFile)
					{
						FileUtils.versionFile(outFile);
					} else
					{
						try
						{
							outFile.delete();
						} catch (Exception e)
						{
						}
					}
				}
			} else
				append = false;
		}

		// Configuration waits for a batch whose first audio buffer is non-empty; an empty first
		// buffer leaves needAudioConfig set so the next call tries again.
		if (this.needAudioConfig && audioBuffers.size() > 0)
		{
			AMFPacket infoPkt = null;

			// scan for aac config to use in audio track config
			int n = audioBuffers.size();
			for (int i = 0; i < n; i++)
			{
				ByteBuffer buf = audioBuffers.get(i);
				// Buffers shorter than two bytes cannot hold both the codec byte and the AAC
				// packet type.
				if (buf.limit() < 2)
					continue;
				byte b0 = buf.get(0);
				byte b1 = buf.get(1);
				// aac (10) sequence header
				if (FLVUtils.getAudioCodec(b0) == IVHost.CODEC_AUDIO_AAC && b1 == 0)
				{
					infoPkt = new AMFPacket(); // create a packet for temp storage of the info
					infoPkt.setType(IVHost.CONTENTTYPE_AUDIO);
					infoPkt.setTimecode(0);
					infoPkt.setAbsTimecode(0);

					infoPkt.setDataBuffer(buf);
					break;
				}
			}

			// use audio info previously gathered to configure audio track if found
			long audioTimecode = audioTimecodes.get(0);
			// The codec type comes from the batch's first buffer, not from the sequence header
			// found above; infoPkt stays null when the batch holds no AAC sequence header.
			ByteBuffer buf = audioBuffers.get(0);

			if (buf.limit() > 0)
			{
				// The FLV audio tag keeps the codec id in the upper four bits of its first byte;
				// the mask removes sign bits carried in by the shift.
				audioCodecType = (buf.get(0) >> 4) & 0xf;
				String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.valueOf("", 48 - -8) + audioTimecode + Base64.valueOf("", -10 - 32) + Integer.toHexString(this.audioCodecType) + Base64.valueOf("", 626 / 103) + codecName + Base64.valueOf("", -30 - -63) + this.audioHeaderSize);

				if (audioCodecType == IVHost.CODEC_AUDIO_AAC)
				{
					audioHeaderSize = 2;
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, audioTimecode, infoPkt);
				} else if (audioCodecType == IVHost.CODEC_AUDIO_MP3)
				{
					// MP3 info is read from the backing array of the first buffer, so that buffer
					// must be array-backed.
					byte[] buffer = audioBuffers.get(0).array();
					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(buffer, audioTrack);
				} else
				{
					if (warnedAudioCodec)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.valueOf("", 25 - 10) + codecName);
						warnedAudioCodec = false;
					}
				}

				this.needAudioConfig = false;
			}
		}

		// Same pattern as audio: the first non-empty video buffer sets the codec, and an H.264
		// sequence header found anywhere in the batch is passed along for the track config.
		if (this.needVideoConfig && videoBuffers.size() > 0)
		{
			AMFPacket infoPkt = null;

			// scan for avcc to use in video track config
			int n = videoBuffers.size();
			for (int i = 0; i < n; i++)
			{
				ByteBuffer buf = videoBuffers.get(i);
				if (buf.limit() < 2)
					continue;
				byte b0 = buf.get(0);
				byte b1 = buf.get(1);
				// h264 (7) sequence header
				if (FLVUtils.getVideoCodec(b0) == IVHost.CODEC_VIDEO_H264 && b1 == 0)
				{
					infoPkt = new AMFPacket(); // create a packet for temp storage of the info
					infoPkt.setType(IVHost.CONTENTTYPE_VIDEO);
					infoPkt.setTimecode(0);
					infoPkt.setAbsTimecode(0);

					infoPkt.setDataBuffer(buf);
					break;
				}
			}

			// use video info previously gathered to configure video track if found
			long videoTimecode = videoTimecodes.get(0);
			ByteBuffer buf = videoBuffers.get(0);

			if (buf.limit() > 0)
			{
				// The FLV video tag keeps the codec id in the lower four bits of its first byte
				// and the frame type in the upper four.
				videoCodecType = (buf.get(0) & 0x0F);
				String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(219 / 46, "") + videoTimecode + Base64.valueOf("", 41 * 27) + Integer.toHexString(this.videoCodecType) + Base64.valueOf("", 29 - 40) + codecName + FileChunk.getChars(117 + 22, "") + this.videoNalLengthSize);

				if (videoCodecType == IVHost.CODEC_VIDEO_H264)
				{
					videoNalLengthSize = 5;
					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, videoTimecode, infoPkt);
				} else
				{
					if (warnedVideoCodec)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(19 - -26, "") + codecName);
						warnedVideoCodec = false;
					}
				}

				this.needVideoConfig = false;
			}
		}

		// The data track gets a fixed codec config, sample type 3 and a timescale of 1000.
		if (this.needDataConfig && dataBuffers.size() > 0)
		{
			if (this.dataTrack == null)
				this.dataTrack = this.context.getDataTrack();
			if (this.dataTrack != null)
			{
				QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
				config.addDataType(FileChunk.getChars(63 * 5, ""));
				config.addDataType(FileChunk.getChars(51 - 62, ""));
				this.dataTrack.addCodecConfig(config);
				this.dataTrack.setSampleType(3);
				this.dataTrack.setTimescale(1000L);
				this.needDataConfig = false;
			}
		}

		// Decided only at start: with more than two video buffers in that batch, audio is dropped
		// until the first video key frame; with two or fewer, audio is written while video still
		// waits.
		if (start && waitForVideoKeyFrame)
		{
			skipNonKeyFrames = videoBuffers.size() > 2;
		}

		RandomAccessFile outFile2 = null;
		RandomAccessFile tmpOutFile = null;

		try
		{
			// Both files are opened and positioned at their end so each call adds to what earlier
			// calls wrote; the temp stream is handed to the context for track writes.
			outFile2 = new WowzaRandomAccessFile(outFile, FileChunk.getChars(54 - 44, ""));
			outFile2.seek(outFile2.length());

			tmpOutFile = new WowzaRandomAccessFile(tmpFile, FileChunk.getChars(7 * 5, ""));
			tmpOutFile.seek(tmpOutFile.length());

			this.context.setTmpOut(tmpOutFile);

			// An appended file already has its header, so only a non-append start writes one.
			if (start)
			{
				if (!append)
				{
					QTWriterUtils.writeNewFileHeader(outFile2, context);
				}
			}

			List packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraBuffers, interleaveState);

			Iterator iter = packets.iterator();

			while (iter.hasNext())
			{
				AMFPacket packet = (AMFPacket) iter.next();

				// Rebased time in milliseconds; this local shadows the duration field. Example:
				// base 5000 and absolute 5320 give 320, while absolute 4990 clamps to 0.
				long duration = packet.getAbsTimecode();

				duration = duration - baseTimecode;
				if (duration < 0)
					duration = 0;

				int packetType = packet.getType();

				// 18: AMF0 data, 15: AMF3 data
				if ((packetType == IVHost.CONTENTTYPE_DATA) || (packetType == IVHost.CONTENTTYPE_DATA3))
				{
					// Data packets pass only when data recording is on, and onMetaData packets
					// pass only when recordOnMetaData is also set.
					if (recordData && (recordOnMetaData || !FLVUtils.isOnMetadataPacket(packet)))
					{
						byte[] buffer = packet.getData();
						int bufferLen = packet.getSize();

						if (bufferLen <= 0)
							continue;

						int frameType = packet.getFirstByte();

						if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
						{
							// Whichever packet type is written first fixes the base, and that
							// packet lands at time zero.
							if (!this.baseTimecodeSet)
							{
								baseTimecode = duration;
								duration = 0;
								this.baseTimecodeSet = true;
							}

							if (this.needCuePointInit)
							{
								// init cue point marker track to zero
								byte[] data = this.dataTrack.getOnTimeCoordInfoPacket(0.0);
								if (data != null)
									this.dataTrack.addPacket(outFile2, data, 0, data.length, false, this.dataTrack.millisToTimecode(0L));
								this.needCuePointInit = false;
							}

							// fix the packets so the times are from the beginning of the file
							AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, duration + appendDuration);
							// A null result leaves the packet as it was; otherwise the rewritten
							// packet replaces it, its cue point time being duration plus
							// appendDuration, e.g. 1500 + 60000 = 61500.
							if (newPacket != null)
							{
								packet = newPacket;
								buffer = packet.getData();
								bufferLen = packet.getSize();
							}

							// The track sample itself is placed at duration, without
							// appendDuration.
							dataTrack.addPacket(outFile2, buffer, 0, bufferLen, false, dataTrack.millisToTimecode(duration));
						}

						if (duration > this.duration)
							this.duration = duration;
					}
				} else if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					byte[] buffer = packet.getData();
					int bufferLen = packet.getSize();

					if (bufferLen <= 0)
						continue;

					int frameTypeInfo = packet.getFirstByte();

					// Read per packet, so a codec other than AAC or MP3 is caught here even though
					// track config looked only at the first buffer.
					int audioCodecType = FLVUtils.getAudioCodec(frameTypeInfo);

					// only aac (10) and mp3 (2) are written
					if ((audioCodecType != IVHost.CODEC_AUDIO_AAC) && (audioCodecType != IVHost.CODEC_AUDIO_MP3))
					{
						if (warnedAudioCodec)
						{
							String codecName = MediaUtils.audioCodecTypeToString(audioCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.valueOf("", 162 / 43) + codecName);
							warnedAudioCodec = false;
						}
						continue;
					}

					if (bufferLen >= 2)
					{
						// AAC packet type 0 is the sequence header already used for track config;
						// only type 1 raw frames become samples.
						int aacPacketType = packet.getSecondByte();

						if ((audioCodecType == IVHost.CODEC_AUDIO_AAC) && (aacPacketType != 1))
							continue;
					}

					// While waiting for the first video key frame, audio is dropped until a key
					// frame clears this flag.
					if (skipNonKeyFrames)
						continue;

					if (!this.baseTimecodeSet)
					{
						baseTimecode = duration;
						duration = 0;
						this.baseTimecodeSet = true;
					}

					// Example: audio sets the base at absolute 5000; the first video packet at
					// 5040 would be 40 but is forced to 0, and the next at 5080 is written at 80.
					if (this.firstAudioPacket)
					{
						duration = 0;
						this.firstAudioPacket = false;
					}

					// The FLV header bytes are skipped, so only the raw audio payload is stored.
					audioTrack.addPacket(outFile2, buffer, audioHeaderSize, bufferLen - audioHeaderSize, false, audioTrack.millisToTimecode(duration));

					if (duration > this.duration)
						this.duration = duration;
				} else if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					byte[] buffer = packet.getData();
					int bufferLen = packet.getSize();

					if (bufferLen <= 0)
						continue;

					int frameTypeInfo = packet.getFirstByte();
					int videoCodecType = FLVUtils.getVideoCodec(frameTypeInfo);

					// only h264 (7) is written
					if ((videoCodecType != IVHost.CODEC_VIDEO_H264))
					{
						if (warnedVideoCodec)
						{
							String codecName = MediaUtils.videoCodecTypeToString(videoCodecType);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.valueOf("", 126 - 63) + codecName);
							warnedVideoCodec = false;
						}
						continue;
					}

					if (bufferLen >= 2)
					{
						int frameType = packet.getSecondByte();

						// Drops two-byte packets whose first byte has both 0x50 bits set and whose
						// second byte is 0 or 1, and every H.264 packet whose AVC packet type is
						// not 1, so sequence headers and end-of-sequence markers are not written
						// as samples.
						if (((bufferLen == 2) && ((frameTypeInfo & 0x50) == 0x50) && ((frameType == 0) || (frameType == 1)))
								|| ((videoCodecType == IVHost.CODEC_VIDEO_H264) && (frameType != 1)))
							continue;
					}

					int videoFrameType = FLVUtils.getFrameType(frameTypeInfo);
					// FLV frame type 1 marks a key frame, passed to the track as the sync flag.
					boolean isKeyFrame = (videoFrameType == 1);

					// If the waitForVideoKeyFrame property is set, drop packets until the first key frame
					if (this.waitForVideoKeyFrame && !this.keyFrameFound)
					{
						if (!isKeyFrame)
							continue;

						// The first key frame ends the wait for the rest of this writer's life and
						// releases audio again.
						this.keyFrameFound = true;
						this.skipNonKeyFrames = false;
					}

					if (!this.baseTimecodeSet)
					{
						baseTimecode = duration;
						duration = 0;
						this.baseTimecodeSet = true;
					}

					if (this.firstVideoPacket)
					{
						duration = 0;
						this.firstVideoPacket = false;
					}

					long timeOffset = 0;

					// More than five bytes are needed so the three composition-time bytes after
					// the packet type are present.
					if ((videoCodecType == IVHost.CODEC_VIDEO_H264) && (bufferLen > 5))
					{
						long ctsOffsetSample = FLVUtils.getVideoTimecodeOffset(buffer);
						if (ctsOffsetSample != 0)
						{
							// The composition offset is taken as the difference of two
							// millisToTimecode results, so it matches the conversion used for the
							// sample's own timecode.
							timeOffset = videoTrack.millisToTimecode(duration + ctsOffsetSample) - videoTrack.millisToTimecode(duration);
						}
					}

					// The five FLV header bytes are skipped, and the key-frame flag and
					// composition offset go with the sample.
					videoTrack.addPacket(outFile2, buffer, videoNalLengthSize, bufferLen - videoNalLengthSize, isKeyFrame, videoTrack.millisToTimecode(duration), timeOffset);

					if (duration > this.duration)
						this.duration = duration;
				}
			}

			// Only the final call merges the temp data into the output and then writes the moov
			// atom; both use the context state built by every earlier batch.
			if (init)
			{
				QTWriterUtils.flush(outFile2, tmpOutFile, context);
				QTWriterUtils.writeMOOVAtom(outFile2, context);
			}

		} catch (Exception e)
		{
			// A failure while writing is logged with the output path; the files are still closed
			// and the init steps below still run.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.getChars(437 / 86, "") + outFile.getPath() + Base64.valueOf("", 5 - 47) + e.toString());
			e.printStackTrace();
		}

		// Closed outside the try so a failed write does not leave the file handles open.
		if (outFile2 != null)
		{
			try
			{
				outFile2.close();
			} catch (Exception e)
			{
			}
			outFile2 = null;
		}

		if (tmpOutFile != null)
		{
			try
			{
				tmpOutFile.close();
			} catch (Exception e)
			{
			}
			tmpOutFile = null;
		}

		// After the final call the temp file is no longer needed, and the application is told once
		// that the output is complete.
		if (init)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			} catch (Exception e)
			{
			}

			if (this.stream != null)
			{
				if (this.notifyWriteComplete)
				{
					this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream, outFile);
					this.notifyWriteComplete = false;
				}
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 53 - 15) + this.describeClient() + "");
		return versionFile;
	}

	/**
	 * Takes effect at the next start whose existing output is not appended.
	 */
	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 55 - 53) + this.describeClient() + FileChunk.getChars(38 - 57, "") + versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Adds or replaces one entry in the extra metadata map.
	 */
	public void putMetaData(String key, AMFData value)
	{
		this.extraMetadata.put(key, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Read at start and while writing video; a change only matters before the first key frame has
	 * been found.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Milliseconds from the base timecode to the latest written sample; appendDuration is not
	 * included.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
