/*
 * Records a live stream's audio, video and optional data packets into an MP4-style file, driven by
 * a background worker that repeatedly calls work() under writeLock. startRecording stops any
 * earlier worker, chooses the output path (append, versioned or overwritten), opens it through
 * openFile and starts a new worker only when both files opened. work() reads the stream's play
 * packets from just after the last sequence handled, fixes a start timecode, filters packets and
 * adds them to the audio, video or data track of a QTWriterContext that also holds a temporary
 * companion file. closeOutput flushes through that context, writes the moov atom, closes both
 * files and deletes the temporary one. Segments split by size, duration, schedule or timecode
 * discontinuity; each split closes the current file and opens one named by the file-version
 * delegate.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;
	
	/**
	 * Output file that receives the header and track samples; together with tmpRaf it decides
	 * isOpen().
	 */
	private RandomAccessFile dataFile = null;
	/**
	 * Temporary file handed to the writer context; its path is the output path plus a fixed
	 * suffix, and it is deleted when a file is opened and when it is closed.
	 */
	private RandomAccessFile tmpRaf = null;
	private File tmpFile = null;
	/**
	 * Absolute timecode chosen as time zero by work() or splitSegment; -1 means not chosen yet,
	 * and every written timecode is relative to it.
	 */
	private long startTimecode = -1;
	/**
	 * Stays true until the first video key frame is written, so a file never begins with non-key
	 * video.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet visited; work() resumes right after it in the next packet
	 * list, and -1 means start from the list's beginning.
	 */
	private long lastSeq = -1;
	/**
	 * Counts video packets seen while searching for a start; with packetCount it allows an audio
	 * start once more than 20 packets passed with no video.
	 */
	private int videoPacketCount = 0;
	private int packetCount = 0;
	
	/**
	 * Writer state for the open file, recreated by openFile and nulled by resetState; the three
	 * tracks below are fetched from it lazily.
	 */
	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	
	/**
	 * One-shot flags, reset per file: codec info, first-sample timing and the time-coordinate
	 * packet are each handled once.
	 */
	private boolean needAudioInfo = true;
	private boolean needVideoInfo = true;
	private boolean needDataInfo = true;
	private boolean needAudioStart = true;
	private boolean needVideoStart = true;
	private boolean needOnTimeCoordInfo = true;
	
	/**
	 * Set by any video packet and not cleared by resetState, so once video has been seen, audio
	 * packets never trigger a split.
	 */
	private boolean sawVideo = false;
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	/**
	 * Bytes of FLV tag header skipped before each sample's payload: 2 for AAC and 5 for H.264.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	/**
	 * Duration already in a file opened for append; added to cue point timecodes so they stay
	 * relative to the whole file.
	 */
	private long appendDurationMillis = 0;
	/**
	 * True while an opened segment still has to be reported as complete by closeOutput.
	 */
	private boolean segmentStarted = true;
	
	private boolean recordOnMetaData = false;
	
	/**
	 * Type of the packet that fixed startTimecode; when audio, the first audio sample is placed at
	 * zero.
	 */
	private int firstPacketType;
	
	/**
	 * Last accepted absolute timecode per packet type; packets going backwards are dropped, -1
	 * meaning no packet yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Counts of backward timecode packets; over 10 in either triggers the discontinuity handling
	 * at the end of work().
	 */
	private int audioDiscardCount = 0;
	private int videoDiscardCount = 0;
	/**
	 * Each backward-timecode warning is logged once until the discontinuity handling re-enables
	 * it.
	 */
	private boolean warnAudioTimecode = true;
	private boolean warnVideoTimecode = true;
	
	/**
	 * Requires both files, so a partly failed openFile reads as closed and work() writes nothing.
	 */
	private final boolean isOpen()
	{
		return dataFile != null && tmpRaf != null;
	}
	
	/**
	 * Finishes the current file under writeLock; the flush and moov atom are written only when the
	 * context and both files exist, close and delete errors are ignored, and fields are nulled so
	 * a second call does no file work and sends no second notification.
	 */
	private final void closeOutput()
	{
		synchronized(writeLock)
		{
			if(writerContext != null && dataFile != null && tmpRaf != null)
			{
				QTWriterUtils.flush(dataFile, tmpRaf, writerContext);
				QTWriterUtils.writeMOOVAtom(dataFile, writerContext);
			}
			
			if(dataFile != null)
			{
				try
				{
					dataFile.close();
				}
				catch (Exception e)
				{
				}
			}
			dataFile = null;
			
			if(tmpRaf != null)
			{
				try
				{
					tmpRaf.close();
				}
				catch (Exception e)
				{
				}
			}
			tmpRaf = null;
			
			if(tmpFile != null && tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			tmpFile = null;
			
			// Reported once per opened segment: the application instance hears of the completed
			// write at filePath, then segment-end listeners fire.
			if(stream != null && segmentStarted)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(filePath));
				notifySegmentEnd(this);
				segmentStarted = false;
			}
		}
	}
	
	/**
	 * Opens a file for writing with a fresh writer context, deleting any stale temporary file
	 * first; exceptions are only logged and may leave some fields set, so callers check isOpen()
	 * afterwards.
	 */
	private final void openFile(File file, boolean isAppend)
	{
		try
		{
			if (isAppend)
			{
				// Append is asked for but only kept when the file exists; otherwise a new file is
				// written.
				isAppend = file.exists();
			}
			
			segmentStarted = true;
			writerContext = new QTWriterContext();
			writerContext.setOutPath(file.getAbsolutePath());

			tmpFile = new File(file.getAbsolutePath() + Base64.valueOf("", 59+109));
			if (tmpFile.exists())
			{
				try
				{
					tmpFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			dataFile = new WowzaRandomAccessFile(file, FileChunk.getChars(17+30, ""));
			tmpRaf = new WowzaRandomAccessFile(tmpFile, Base64.valueOf("", 9+78));
			writerContext.setTmpOut(tmpRaf);

			// Segment-start is signalled before the append load or header write, even though those
			// steps may still fail.
			notifySegmentStart(this);

			if (dataFile != null && tmpRaf != null)
			{
				if (isAppend)
				{
					// When the existing file cannot be loaded for append it is truncated to zero
					// length, and a new header is written whenever the context does not report
					// append mode.
					if(!QTWriterUtils.loadForAppend(dataFile, tmpRaf, writerContext))
					{
						int moovLength = 0;
						try
						{
							dataFile.setLength(moovLength);
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						appendDurationMillis = writerContext.getAppendDurationMillis();
					}
				}

				if(!writerContext.isAppend())
				{
					QTWriterUtils.writeNewFileHeader(dataFile, writerContext);
				}
				
				// Both files are positioned at their ends so new data follows the header or the
				// existing content.
				dataFile.seek(dataFile.length());
				tmpRaf.seek(tmpRaf.length());
			} 
			
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(59*27, "") + contextStr + FileChunk.getChars(-64+60, "") + file + Base64.valueOf("", -37-56) + e.toString());
		}
	}
	
	/**
	 * A publish resets per-file state and reopens baseFilePath in append mode, so an existing
	 * first file of the recording is continued rather than replaced.
	 */
	@Override
	public void onPublish()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("", 16+55) + contextStr + "");
		synchronized (writeLock)
		{
			resetState();
			openFile(new File(baseFilePath), true);
		}
	}
	
	/**
	 * The worker is left running; its work() returns at once because isOpen() is false after the
	 * close.
	 */
	@Override
	public void onUnPublish()
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(53*5, "") + contextStr + "");
		synchronized (writeLock)
		{
			closeOutput();
			resetState();
		}
	}
	
	/**
	 * Quit is requested under writeLock, but the 1 ms polling of running() happens outside it, so
	 * work() and workStop(), which both take that lock, are not blocked by this wait.
	 */
	private final void stopWorker(boolean wait)
	{
		synchronized(writeLock)
		{
			if (worker != null)
			{
				worker.quit();
			}
		}
		if (worker != null && wait)
		{
			boolean canExit = true;
			while (canExit)
			{
				canExit = worker.running();
				try
				{
					if (canExit)
						Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -54+31) + contextStr + Base64.valueOf("", -41-22) + e.toString());
				}
			}
		}
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean isAppend)
	{
		// Convenience forms pass scType 0, which leaves splitOnTcDiscontinuity as it was.
		startRecording(stream, null, isAppend, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean isAppend)
	{
		startRecording(stream, filePath, isAppend, null);
	}

	/**
	 * segmentSize is compared in work() against the file length plus the next packet size; scType
	 * 1 also enables splitting on timecode discontinuity, and append is always off.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> recordParams, long segmentSize)
	{
		this.segmentSize = segmentSize;
		// split by size
		splitType = 2;
		startRecording(stream, filePath, false, recordParams, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> recordParams, long segmentDuration)
	{
		// Compared against the relative timecode in milliseconds, so segmentDuration is in
		// milliseconds.
		this.segmentDuration = segmentDuration;
		// split by duration
		splitType = 3;
		startRecording(stream, filePath, false, recordParams, 1);
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> recordParams, String segmentSchedule)
	{
		// The crontab scheduler gets this recorder as its event handler; work() does not set
		// splitNow for type 1, it only acts on splitNow once set.
		segmentScheduler = CrontabParser.parseString(segmentSchedule, debugLog);
		segmentScheduler.setEventHandler(this);
		segmentScheduler.setLastRun();
		segmentScheduler.start();
		
		// split by schedule
		splitType = 1;
		startRecording(stream, filePath, false, recordParams, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean isAppend, Map<String, Object> recordParams)
	{
		startRecording(stream, filePath, isAppend, recordParams, 0);
	}

	/**
	 * Stops the previous worker without waiting, closes its output, records the stream and path,
	 * registers the action notifier and resets start counters before choosing and opening the
	 * file.
	 */
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean isAppend, Map<String, Object> recordParams, int scType)
	{
		try
		{
			stopWorker(false);
			worker = null;
			closeOutput();

			this.stream = stream;
			this.appendFile = isAppend;
			if (filePath == null)
			{
				// With no path given, the stream supplies a write path from its name and query
				// string.
				this.filePath = stream.getStreamFileForWrite(stream.getName(), FileChunk.getChars(-30-12, ""), stream.getQueryStr()).getAbsolutePath();
			}
			else
				this.filePath = filePath;
			// baseFilePath keeps the unversioned path; onPublish reopens it.
			this.baseFilePath = this.filePath;
			this.recordStartTime = DateTime.now();
			this.segmentNumber = 0;

			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			this.startTimecode = -1;
			this.waitingForKeyFrame = true;
			this.lastSeq = -1;
			this.videoPacketCount = 0;
			this.packetCount = 0;

			if (scType == 1)
				splitOnTcDiscontinuity = true;
			else if (scType == 2)
				splitOnTcDiscontinuity = false;
			
			boolean recordAppend = false;
			File file = new File(this.filePath);
			// Append happens only without splitting: isAppend true with splitType 2 still writes a
			// fresh file.
			if (isAppend && file.exists() && splitType == 0)
			{
				recordAppend = true;
			}

			if (!recordAppend)
			{
				// Without versioning the existing file is deleted; with versioning the delegate
				// names a new file when splitting or when the path already exists, else the path
				// is used unchanged.
				if (!versionFile)
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					if ((versionFile && splitType != 0) || (splitType == 0 && file.exists()))
					{
						if (this.fileVersionDelegate == null)
							this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();  

						file = new File(this.fileVersionDelegate.getFilename(this));
						this.filePath = file.getAbsolutePath();
					}
				}
			}
				
			openFile(file, recordAppend);
			this.file = file;

			// A failed open leaves no worker, so nothing is recorded until a later start.
			if (isOpen())
			{
				worker = new LiveStreamRecorderWorker(this);

				// Daemon thread, so the worker does not keep the JVM running.
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 3*17) + contextStr + FileChunk.getChars(550/115, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stops the scheduler and waits for the worker to finish; no output is closed here itself.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			if (segmentScheduler != null)
				segmentScheduler.stop();
			
			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 59+113) + contextStr + FileChunk.getChars(97+80, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears per-file packet and writer state but not sawVideo, splitNow, segment numbering or the
	 * files; every caller either closes output first or opens a file right after.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			this.startTimecode = -1;
			this.waitingForKeyFrame = true;
			this.lastSeq = -1;
			this.videoPacketCount = 0;
			this.packetCount = 0;

			this.needAudioInfo = true;
			this.needVideoInfo = true;
			this.needDataInfo = true;
			this.needAudioStart = true;
			this.needVideoStart = true;
			this.needOnTimeCoordInfo = true;
			
			this.writerContext = null;
			this.audioTrack = null;
			this.videoTrack = null;
			this.dataTrack = null;

			this.warnAudioCodec = true;
			this.warnVideoCodec = true;
			this.appendDurationMillis = 0;
			
			this.audioDiscardCount = 0;
			this.videoDiscardCount = 0;
			this.warnAudioTimecode = true;
			this.warnVideoTimecode = true;
			
			this.lastAudioTimecode = -1;
			this.lastVideoTimecode = -1;
			this.lastDataTimecode = -1;
		}
	}

	/**
	 * Closes the output and unregisters the notifier under writeLock.
	 */
	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeOutput();
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}
	
	/**
	 * Hook for the packet source; work() reads the returned list while holding writeLock.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			AMFPacket amfPacket = null;

			if (stream == null || !isOpen())
				return;

			List<AMFPacket> packets = getPlayPackets();
			if (packets == null)
				return;

			int count = packets.size();

			if (count == 0)
				return;

			amfPacket = packets.get(0);

			long seq = amfPacket.getSeq();
			int i = 0;
			
			// Resume index: for a list starting at seq 100 with lastSeq 104, i = 104 - 100 + 1 =
			// 5, skipping five packets already visited; a negative value means the list moved past
			// lastSeq, so reading starts at 0.
			if (lastSeq == -1)
				i = 0;
			else
				i = (int) (lastSeq - seq + 1);

			if (i < 0)
				i = 0;
			
			if (i < count)
			{
				// The start is searched from the newest packet backwards: without
				// start-on-key-frame the newest audio or video packet is used; otherwise the
				// newest video key frame, or the newest audio packet once more than 20 packets
				// were counted with no video. Counters persist across calls until a start is
				// found.
				if (startTimecode == -1)
				{
					for (int j = count - 1; j >= 0; j--)
					{
						amfPacket = packets.get(j);
						int type = amfPacket.getType();

						// 9 = video, 8 = audio
						if (type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_AUDIO)
						{
							packetCount++;
							if (!isStartOnKeyFrame())
							{
								i = j;
								startTimecode = amfPacket.getAbsTimecode();
								firstPacketType = amfPacket.getType();

								break;
							}
							else
							{
								if (type == IVHost.CONTENTTYPE_VIDEO)
								{
									videoPacketCount++;
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										i = j;
										startTimecode = amfPacket.getAbsTimecode();

										firstPacketType = amfPacket.getType();
										break;
									}
								}
								else
								{
									if (videoPacketCount == 0 && packetCount > 20)
									{
										i = j;
										startTimecode = amfPacket.getAbsTimecode();
										firstPacketType = amfPacket.getType();

										break;
									}
								}
							}
						}
					}
				}

				if (startTimecode >= 0)
				{
					for (; i < count; i++)
					{
						amfPacket = packets.get(i);

						int type = amfPacket.getType();
						// lastSeq advances before filtering, so skipped and dropped packets are
						// not visited again.
						lastSeq = amfPacket.getSeq();

						byte[] pktdata = amfPacket.getData();
						boolean write = true;
						int size = amfPacket.getSize();
						
						if (type == IVHost.CONTENTTYPE_VIDEO)
							sawVideo = true;

						// 18 and 15 are data packets
						boolean createTrack = false;
						// Data packets become samples only when data recording is on and, unless
						// recordOnMetaData is set, they are not onMetaData; audio and video always
						// pass the next check.
						if ((type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3) && recordData && (recordOnMetaData || !FLVUtils.isOnMetadataPacket(amfPacket)))
						{
							createTrack = true;
						}
						
						if (createTrack || ((type != IVHost.CONTENTTYPE_DATA) && (type != IVHost.CONTENTTYPE_DATA3)))
						{
							if(size > 0)
							{
								int firstByte = amfPacket.getFirstByte();
								
								write = true;
	
								if (waitingForKeyFrame && type == IVHost.CONTENTTYPE_VIDEO)
								{
									write = false;
	
									if (FLVUtils.isVideoKeyFrame(amfPacket))
									{
										write = true;
										waitingForKeyFrame = false;
									}
								}
								
								if (type == IVHost.CONTENTTYPE_VIDEO && size >= 2)
								{
									int firstFrameType = amfPacket.getSecondByte();
									if (size == 2 && (firstByte & 0x50) == 0x50 && (firstFrameType == 0 || firstFrameType == 1))
										write = false;
									// 7 = H.264
									if (FLVUtils.getVideoCodec(firstByte) == IVHost.CODEC_VIDEO_H264 && firstFrameType != 1)
										write = false;
								}
	
								if (type == IVHost.CONTENTTYPE_AUDIO && size >= 2)
								{
									int firstFrameType = amfPacket.getSecondByte();
									// 10 = AAC
									if (FLVUtils.getAudioCodec(firstByte) == IVHost.CODEC_AUDIO_AAC && firstFrameType != 1)
										write = false;
								}
	
								if (write)
								{
									long timecode = amfPacket.getAbsTimecode() - startTimecode;
	
									if (!this.splitNow)
									{
										// Only sets the split flag; the split happens later on an
										// audio packet when no video was seen, or on a video key
										// frame. Size example: file 9,999,000 bytes plus a
										// 2,000-byte packet exceeds a 10,000,000 limit.
										switch(splitType)
										{
											case 2:
												if (this.file.length() + amfPacket.getSize() > this.segmentSize)
												{
													this.splitNow = true;
												}
												break;
											case 3:
												if (timecode >= this.segmentDuration)
												{
													this.splitNow = true;
												}
												break;
										}
									}
	
									// audio
									if (type == IVHost.CONTENTTYPE_AUDIO)
									{
										// A backward audio timecode ends the whole batch through
										// break, not just this packet; lastSeq already points past
										// it, so the next call resumes after it.
										if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
										{
											if (warnAudioTimecode)
												WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.valueOf("", 1083/213) + contextStr + FileChunk.getChars(23*11, "") + amfPacket.getAbsTimecode() + "" + lastAudioTimecode);
											warnAudioTimecode = false;
											audioDiscardCount++;
											break;
										}
										lastAudioTimecode = amfPacket.getAbsTimecode();
										audioDiscardCount = 0;
										
										int audioCodec = FLVUtils.getAudioCodec(firstByte);
										
										// 10 = AAC, 2 = MP3
										if ((audioCodec == IVHost.CODEC_AUDIO_AAC) || (audioCodec == IVHost.CODEC_AUDIO_MP3))
										{
											// Audio-only streams split on the next supported audio
											// packet after the flag is set.
											if (this.splitNow && !this.sawVideo)
											{
												debug(logClass, FileChunk.getChars(-38-10, "") + timecode + FileChunk.getChars(289/61, "") + this.file.getName() + FileChunk.getChars(813/228, "") + this.file.length() + FileChunk.getChars(-63+1, "") + size);
												splitSegment(amfPacket);
											}
	
											if(needAudioInfo)
											{
												if(audioCodec == IVHost.CODEC_AUDIO_AAC)
												{
													// AAC payload follows the sound-format byte and the
													// AAC packet type byte.
													audioHeaderLength = 2;
													if(audioTrack == null)
														audioTrack = writerContext.getAudioTrack();
													QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, amfPacket.getAbsTimecode());
												}
												else if (audioCodec == IVHost.CODEC_AUDIO_MP3)
												{
													if(audioTrack == null)
														audioTrack = writerContext.getAudioTrack();
													QTWriterUtils.extractMP3CodecInfoFromPacket(pktdata, audioTrack);
												}
												needAudioInfo = false;
											}
											
											if(needAudioStart)
											{
												if(firstPacketType == IVHost.CONTENTTYPE_AUDIO)
													timecode = 0;
												needAudioStart = false;
											}
	
											long timecodeMillis = timecode;
											// millisToTimecode converts the relative millisecond
											// time into the track's own units.
											audioTrack.addPacket(dataFile, pktdata, audioHeaderLength, size - audioHeaderLength, false, audioTrack.millisToTimecode(timecodeMillis));
	
										}
										else
										{
											if(warnAudioCodec)
											{
												String sheaderType = MediaUtils.audioCodecTypeToString(audioCodec);
												WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 80+4) + contextStr + Base64.valueOf("", 581/134) + sheaderType);
												warnAudioCodec = false;
											}
											// Unsupported audio codecs are skipped with one
											// warning per file.
											continue;
										}
									}
	
									// video
									else if (type == IVHost.CONTENTTYPE_VIDEO)
									{
										if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
										{
											if (warnVideoTimecode)
												WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.valueOf("", 495/156) + contextStr + Base64.valueOf("", 17+61) + amfPacket.getAbsTimecode() + "" + lastVideoTimecode);
											warnVideoTimecode = false;
											videoDiscardCount++;
											// As with audio, a backward video timecode stops the
											// rest of this batch.
											break;
										}
										lastVideoTimecode = amfPacket.getAbsTimecode();
										videoDiscardCount = 0;
										
										int videoCodec = FLVUtils.getVideoCodec(firstByte);
	
										if (videoCodec != IVHost.CODEC_VIDEO_H264)
										{
											if(warnVideoCodec)
											{
												String sheaderType = MediaUtils.videoCodecTypeToString(videoCodec);
												WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 13+5) + contextStr + FileChunk.getChars(1038/217, "") + sheaderType);
												warnVideoCodec = false;
											}
											continue;
										}
	
										boolean keyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
	
										// Splitting waits for a key frame so each new segment
										// starts on one; splitSegment sets startTimecode to this
										// packet, making its recomputed timecode 0.
										if (keyFrame && this.splitNow)
										{
											debug(logClass, Base64.valueOf("", 52-10) + timecode + Base64.valueOf("", 30+13) + this.file.getName() + FileChunk.getChars(92-43, "") + this.file.length() + Base64.valueOf("", -5+61) + size);
											splitSegment(amfPacket);
											timecode = amfPacket.getAbsTimecode() - startTimecode;
										}
	
										if(needVideoInfo)
										{
											if(videoCodec == IVHost.CODEC_VIDEO_H264)
											{
												// H.264 payload follows the codec byte, AVC packet
												// type and 3-byte composition offset.
												videoHeaderLength = 5;
												
												if(videoTrack == null)
													videoTrack = writerContext.getVideoTrack();
												QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, amfPacket.getAbsTimecode());
											}
											
	
											needVideoInfo = false;
										}
	
										if(needVideoStart)
										{
											if(moveFirstVideoFrameToZero)
												timecode = 0;

											needVideoStart = false;
										}
	
										long timeOffset = 0;
										
										// The composition offset is converted by difference: at
										// timecode 1000 with offset 40 and a 90000-per-second
										// track, 93,600,000 - 90,000,000 = 3600 units.
										if(videoCodec == IVHost.CODEC_VIDEO_H264 && size > 5)
										{
											long ct = FLVUtils.getVideoTimecodeOffset(pktdata);
											
											if(ct != 0)
											{
												timeOffset = videoTrack.millisToTimecode(timecode + ct) - videoTrack.millisToTimecode(timecode);
											}
										}
	
										long timecodeMillis = timecode;
										videoTrack.addPacket(dataFile, pktdata, videoHeaderLength, size - videoHeaderLength, keyFrame, videoTrack.millisToTimecode(timecodeMillis), timeOffset);
	
									}
									
									else if ((type == IVHost.CONTENTTYPE_DATA) || (type == IVHost.CONTENTTYPE_DATA3))
									{
										// Backward data packets are skipped one by one and are not
										// counted as discards.
										if (lastDataTimecode >= 0 && amfPacket.getAbsTimecode() < lastDataTimecode)
										{
											continue;
										}
										lastDataTimecode = amfPacket.getAbsTimecode();
										
										// The data track is configured once with two data types,
										// sample type 3 and a 1000 timescale, so its units are
										// milliseconds; if the context returns no track, this is
										// retried on the next data packet.
										if (needDataInfo)
										{
											if(dataTrack == null)
												dataTrack = writerContext.getDataTrack();
	
											if(dataTrack != null)
											{
												QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
												codecConfig.addDataType(FileChunk.getChars(829/172, ""));
												codecConfig.addDataType(FileChunk.getChars(-5+31, ""));
												dataTrack.addCodecConfig(codecConfig);
	
												dataTrack.setSampleType(3);
												dataTrack.setTimescale(1000);
												
												needDataInfo = false;
											}
										}
	
										// One time-coordinate packet is written at time zero per
										// file, before any data sample.
										if (this.needOnTimeCoordInfo)
										{
											byte[] onTimeCoordinfoPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
											if (onTimeCoordinfoPacket != null)
												dataTrack.addPacket(dataFile, onTimeCoordinfoPacket, 0, onTimeCoordinfoPacket.length, false, dataTrack.millisToTimecode(0));
											this.needOnTimeCoordInfo = false;
										}
	
										// update timestamp data
										AMFPacket updatedAMFPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode+appendDurationMillis);
										if(updatedAMFPacket != null)
										{
											amfPacket = updatedAMFPacket;
											pktdata = amfPacket.getData();
											size = amfPacket.getSize();
										}
												
										dataTrack.addPacket(dataFile, pktdata, 0, size, false, dataTrack.millisToTimecode(timecode));
	
									}
								}
							}
						}
					}
				}
				// After more than 10 discards the per-type timecode history is cleared so
				// following packets are accepted again, and with splitOnTcDiscontinuity a new
				// segment starts at the last packet visited.
				if (audioDiscardCount > 10 || videoDiscardCount > 10)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", -24+53) + contextStr + FileChunk.getChars(36+47, "") + audioDiscardCount + "" + videoDiscardCount + FileChunk.getChars(39-44, ""));
					audioDiscardCount = 0;
					videoDiscardCount = 0;
					audioDiscardCount = 0;
                    videoDiscardCount = 0;
                    warnAudioTimecode = true;
                    warnVideoTimecode = true;
                    lastAudioTimecode = -1;
                    lastVideoTimecode = -1;
                    lastDataTimecode = -1;
                    
                    if (splitOnTcDiscontinuity)
                    {
                    	WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("", 2+69) + contextStr + FileChunk.getChars(97+104, ""));
						splitSegment(amfPacket);
                    }
				}
			}
		}
	}

	/**
	 * Read by work() when filtering data packets; a change applies from the next batch.
	 */
	public boolean isRecordOnMetaData()
	{
		return this.recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

	
	/**
	 * Starts a new segment at the given packet: the current file is closed and state reset, the
	 * packet-list position is kept, the next versioned name is opened as a new file, and the
	 * packet becomes time zero.
	 */
	private final void splitSegment(final AMFPacket amfPacket)
	{
		// resetState sets lastSeq to -1; restoring it keeps work() from re-reading packets already
		// written.
		long ri = lastSeq;

		closeOutput();
		resetState();

		lastSeq = ri;

		this.segmentNumber++;

		if(fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		this.file = new File(fileVersionDelegate.getFilename(this));
		this.filePath = file.getAbsolutePath();

		debug(logClass, FileChunk.getChars(45-39, "") + this.filePath);
		
		// A leftover file with the new name is deleted so the segment starts empty; a failed
		// delete is only logged.
		if(this.file.exists())
		{
			try
			{
				this.file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", -21+54) + contextStr + Base64.valueOf("", 17-36) + e);
			}
		}

		openFile(this.file, false);

		this.startTimecode = amfPacket.getAbsTimecode();
		this.splitNow = false;
	}
}
