/*
 * Records a live stream into FLV files by repeatedly scanning the stream's buffered packet list
 * and appending new audio, video and, optionally, data packets as FLV chunks. A startRecording
 * variant picks the split mode (0 none, 1 schedule, 2 size, 3 duration), resolves or versions the
 * output file, writes the FLV header and starts a LiveStreamRecorderWorker built on this recorder.
 * Each work() pass resumes after lastPacketSeq, finds a start packet, rebases timestamps on
 * segmentStartTimecode plus timecodeOffset, writes codec config ahead of the first AAC or H.264
 * frame and calls splitSegment when a threshold is reached. closeSegment, resetState and
 * splitSegment share that per-segment state under writeLock, and closing a file patches its final
 * duration into the header.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{

	private static final Class<LiveStreamRecorderMP4> loggerClass = LiveStreamRecorderMP4.class;

	private FileOutputStream outputStream = null;
	
	/**
	 * Milliseconds added to every written timestamp: the last timecode of a file being appended
	 * to, or the duration carried over by resetState when a publish resumes into the same file;
	 * splitSegment sets it back to zero.
	 */
	private long timecodeOffset = 0;

	/**
	 * Absolute timecode of the packet the current file starts at; -1 means work() still has to
	 * search for a start packet.
	 */
	private long segmentStartTimecode = -1;
	
	/**
	 * While true, video is dropped until a keyframe, so the file never opens on frames that depend
	 * on earlier ones.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, so the next pass resumes right after it instead
	 * of rewriting buffered packets.
	 */
	private long lastPacketSeq = -1;	
	
	/**
	 * Timestamp of the last written packet relative to the file start plus timecodeOffset; -1
	 * until a packet is written.
	 */
	private long currentDuration = -1;
	
	/**
	 * Counted only while searching for a start packet, and kept across passes until one is found.
	 */
	private int videoFrameCount = 0;
	private int mediaPacketCount = 0;
	
	/**
	 * Cleared after the first frame of each kind, so a stream config packet is written once per
	 * file, before that first frame.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	/**
	 * Set by any video packet that gets past the data filter, and left set by resetState, so size
	 * or duration splits on audio apply only to streams that have carried no video.
	 */
	private boolean videoWritten = false;
	/**
	 * Limits the write-complete and segment-end notifications to one per opened file.
	 */
	private boolean segmentOpen = true;

	/**
	 * Kept so each split file gets the same header metadata as the first one.
	 */
	private Map<String, Object> metadata = null;

	/**
	 * Last written timecode of each kind; -1 means there is no reference yet for spotting a
	 * timecode that goes backwards.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	
    /**
     * Count consecutive backward audio or video packets; the warning flags log only the first one
     * until the counters are reset.
     */
    private int outOfOrderAudioCount = 0;
    private int outOfOrderVideoCount = 0;
    private boolean warnAudioOrder = true;
    private boolean warnVideoOrder = true;

	
	/**
	 * Closes the file under writeLock. Only when the close succeeds does it patch the header
	 * duration and send the notifications. For example, currentDuration 90500 ms becomes a header
	 * duration of 90.5 s.
	 */
	private final void closeSegment()
	{
		boolean closed = false;
		synchronized(this.writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					closed = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr+"" +FileChunk.getChars(-42 - -30,"")+"" +e.toString());
				}
			}
			// Cleared even when close throws, so work() stops writing to a stream that may be
			// broken.
			outputStream = null;
		}

		if (closed)
		{
			// Update header with final duration information
			File file = new File(filePath);
			if (this.currentDuration != -1)
			{
				double duration = this.currentDuration / 1000.0;
				if(file.exists())
					FLVUtils.writeDuration(file, duration);
			}
			if (this.stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream, file);
				notifySegmentEnd(this);
				this.segmentOpen = false;
			}
		}
	}	

	/**
	 * Opens the segment file, appending when asked. If the open fails, the error is logged and
	 * outputStream is not assigned, which is why callers test it for null.
	 */
	private final void openSegmentFile(File file, boolean append)
	{
		try
		{
			outputStream = new FileOutputStream(file, append);
			notifySegmentStart(this);
			this.segmentOpen = true;
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+""+FileChunk.getChars(23*35,"")+""+file+""+Base64.valueOf("",51*47)+""+e.toString());
		}
	}
	
	/**
	 * Asks the worker to quit, then optionally polls every 1 ms until it stops. The wait happens
	 * outside writeLock, so a worker blocked on that lock inside work() can finish its pass.
	 */
	private final void stopWorker(boolean wait)
	{
		synchronized(this.writeLock)
		{
			if (this.worker != null)
				this.worker.quit();
		}

		if (this.worker != null && wait)
		{
			while (this.worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr+""+FileChunk.getChars(608/165,"")+""+e.toString());
				}
			}
		}
	}

	/**
	 * A null path makes the main overload use the stream's own write file for its name and query
	 * string.
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean appendFile)
	{
		startRecording(stream, null, appendFile, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile)
	{
		startRecording(stream, filePath, appendFile, null);
	}

	
	/**
	 * Split modes pass tcDiscontinuityMode 1, which also splits the file when timecodes jump
	 * backwards.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> metaData,  long segmentSize)
	{
		this.segmentSize = segmentSize;
		splitType = 2;		
		startRecording(stream, filePath, false, metaData, 1); 
	}	
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> metaData,  long segmentDuration)
	{
		this.segmentDuration = segmentDuration;
		splitType = 3;		
		startRecording(stream, filePath, false, metaData, 1);
	}	

	/**
	 * splitType 1 sets no threshold in work(), so scheduled splits arrive only through splitNow or
	 * a timecode discontinuity.
	 */
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metaData,  String segmentSchedule)
	{
		segmentScheduler = CrontabParser.parseString(segmentSchedule, debugLog);
		segmentScheduler.setEventHandler(this);
		segmentScheduler.setLastRun();
		segmentScheduler.start();
		splitType = 1;
		startRecording(stream, filePath, false, metaData, 1);
	}	
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile, Map<String, Object> metadata)
	{
		startRecording(stream, filePath, appendFile, metadata, 0);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile, Map<String, Object> metadata, int tcDiscontinuityMode)
	{
		try
		{
			// Any earlier worker is told to quit without waiting, and its file is closed before
			// the fields are reused for the new recording.
			stopWorker(false);
			this.worker = null;
			
			closeSegment();
		
			this.stream = stream;
			this.appendFile = appendFile;
			
			if (filePath == null)
				this.filePath = stream.getStreamFileForWrite(stream.getName(), FileChunk.getChars(591/92,""), stream.getQueryStr()).getAbsolutePath();
			else
				this.filePath = filePath;
			
			this.baseFilePath = this.filePath;
			
			this.recordStartTime = DateTime.now();
			segmentNumber = 0;
			
			this.streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			this.segmentStartTimecode = -1;
			this.awaitingVideoKeyFrame = true;
			this.lastPacketSeq = -1;	
			this.currentDuration = -1;
			this.timecodeOffset = 0;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			
			// 1 turns splitting on timecode discontinuity on, 2 turns it off, anything else leaves it unchanged
			if(tcDiscontinuityMode == 1)
			{
				splitOnTcDiscontinuity = true;
			}
			else if(tcDiscontinuityMode == 2)
			{
				splitOnTcDiscontinuity = false;
			}

			boolean writeHeader = true;
			
			File file = new File(this.filePath);
	        // Appending applies only to an unsplit recording of an existing file: its timestamps
	        // continue from that file's last timecode and no new header is written.
	        if (appendFile && file.exists() && splitType == 0)
	        {
				timecodeOffset = FLVUtils.getLastTC(file);
	            
	        	writeHeader = false;
	        }
	        if (writeHeader)
	        {
		        if (this.versionFile)
		        {
		        	// With versioning on, a split recording always gets a versioned name, and an
		        	// unsplit one only when the target file already exists.
		        	if((this.versionFile && splitType != 0) || (splitType == 0 && file.exists()))
		        	{
		        		if (this.fileVersionDelegate == null)
		        			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		        		file = new File(this.fileVersionDelegate.getFilename(this));
		        		this.filePath = file.getAbsolutePath();
		        	}
		        }
		        else
		        {
		        	if (!this.versionFile)
			        {
		        		// Without versioning, an existing file is removed before being rewritten
		        		// with a new header.
		        		try { file.delete(); } catch (Exception e) {}
			        }
		        }
	        }
	        
			openSegmentFile(file, !writeHeader);

			this.file = file;
			
			// If the file could not be opened, no header is written and no worker starts, so
			// nothing is recorded.
			if (outputStream != null)
			{
				if (writeHeader)
				{
					if (this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
					
					this.metadata = metadata;
					// The duration starts at 0.0; closeSegment writes the real value once the file
					// is closed.
					FLVUtils.writeHeader(outputStream, 0.0, metadata);
					
				}
				
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();				
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+""+Base64.valueOf("",118+28)+""+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void stopRecording()
	{
		try
		{
			if (this.segmentScheduler != null)
			{
				this.segmentScheduler.stop();
			}
			
			stopWorker(true);
			this.worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr+""+FileChunk.getChars(61+57,"")+""+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears per-segment state. A nonzero currentDuration is first moved into timecodeOffset, so a
	 * stream that republishes into the same file keeps counting: 60000 ms written before means new
	 * packets start at 60000.
	 */
	private final void resetState()
	{
		synchronized(this.writeLock)
		{
			if (currentDuration != -1)
				this.timecodeOffset = currentDuration;
 
			this.segmentStartTimecode = -1;
			this.awaitingVideoKeyFrame = true;
			this.lastPacketSeq = -1;	
			this.currentDuration = -1;
			this.videoFrameCount = 0;
			this.mediaPacketCount = 0;
			
			this.audioConfigPending = true;
			this.videoConfigPending = true;
			
			this.outOfOrderAudioCount = 0;
			this.outOfOrderVideoCount = 0;
			this.warnAudioOrder = true;
			this.warnVideoOrder = true;

			this.lastAudioTimecode = -1;
			this.lastVideoTimecode = -1;
			this.lastCuePointTimecode = -1;
		}
	}
	
	/**
	 * After the reset, the same path is reopened in append mode, so the resumed publish continues
	 * the current file.
	 */
	@Override
	public void onPublish()
	{
		synchronized(this.writeLock)
		{
			resetState();
			openSegmentFile(new File(this.filePath), true);			
		}
	}

	@Override
	public void onUnPublish()
	{
		// The file is closed before the reset, because closeSegment still needs currentDuration,
		// which resetState moves into timecodeOffset and clears.
		synchronized(this.writeLock)
		{
			closeSegment();
			resetState();
		}
	}
	
	@Override
	public void workStop()
	{
		synchronized(this.writeLock)
		{
			closeSegment();
		}
		
		// Detaches the listener added in startRecording, so stream events stop reaching this
		// recorder.
		if (this.streamNotifier != null)
		{
			this.stream.removeClientListener(this.streamNotifier);
			this.streamNotifier = null;
		}
	}
	
	protected List<AMFPacket> getPlayPackets() 
	{
		return stream.getPlayPackets();
	}
	
	/**
	 * One polling pass over the stream's buffered packets. Everything runs under writeLock, so the
	 * file cannot be closed or split by another thread partway through.
	 */
	@Override
	public void work()
	{
		synchronized(this.writeLock)
		{
			if (stream != null && outputStream != null)
			{
				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets != null)
				{
					int count = playPackets.size();
					if (count != 0)
					{
						AMFPacket commandPacket = null;
						AMFPacket packet = playPackets.get(0);
						long baseSeq = packet.getSeq();
						
						int i = 0;
						// The resume index is the offset from the first buffered packet. With base
						// sequence 100 and lastPacketSeq 104, i is 5. If the buffer has dropped
						// past lastPacketSeq, the negative result is clamped to 0.
						if (lastPacketSeq != -1)
							i = (int)(lastPacketSeq-baseSeq+1);
						if (i < 0)
							i = 0;
						
						if (i < count)
						{
							if (segmentStartTimecode == -1)
							{
								// Scans from newest to oldest, so recording starts at the most
								// recent usable packet rather than the oldest one in the buffer.
								for(int j=count-1; j>=0; j--)
								{
									packet = playPackets.get(j);

									int type = packet.getType();
									if (type != IVHost.CONTENTTYPE_VIDEO && type != IVHost.CONTENTTYPE_AUDIO)
										continue;
									
									mediaPacketCount++;
									
									if (!isStartOnKeyFrame())
									{
										i = j;
										segmentStartTimecode = packet.getAbsTimecode();
										break;
									}
									else if (type == IVHost.CONTENTTYPE_VIDEO)
									{
										videoFrameCount++;
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											i = j;
											segmentStartTimecode = packet.getAbsTimecode();
											break;
										}
									}
									else
									{
										// audio-only stream: start after enough audio packets without any video
										if (videoFrameCount == 0 && mediaPacketCount > 20)
										{
											i = j;
											segmentStartTimecode = packet.getAbsTimecode();
											break;
										}
									}
								}
							}								
								
							// If no start was found, lastPacketSeq stays unchanged and the next
							// pass scans again.
							if (segmentStartTimecode >= 0)
							{
								for(int j=i; j<count; j++)
								{
									packet = playPackets.get(j);

									int type = packet.getType();
									// Updated before any filter, so skipped packets are not looked
									// at again.
									lastPacketSeq = packet.getSeq();
									int packetLength = packet.getSize();
									
									if (!isRecordData() && type != IVHost.CONTENTTYPE_VIDEO && type != IVHost.CONTENTTYPE_AUDIO)
										continue;

									boolean append = true;

									if (type == IVHost.CONTENTTYPE_VIDEO)
										videoWritten = true;

									
									if (this.awaitingVideoKeyFrame && type == IVHost.CONTENTTYPE_VIDEO)
									{
										append = false;
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											append = true;
											this.awaitingVideoKeyFrame = false;
										}	
									} 
									
									// In FLV tag data, the second byte of an H.264 or AAC packet
									// is its packet type, and 1 marks coded frames. Other types
									// are skipped because each new file gets the stream's config
									// packets instead. Two-byte video packets matching the 0x50
									// mask with a second byte of 0 or 1 are also dropped.
									if (type == IVHost.CONTENTTYPE_VIDEO && packetLength >= 2)
									{
										int firstByte = packet.getFirstByte();
										int secondByte = packet.getSecondByte();
										if (packetLength == 2 && ((firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
										{
											append = false;
										}
										if (FLVUtils.getVideoCodec(firstByte) == IVHost.CODEC_VIDEO_H264  && secondByte != 1)
										{
											append = false;
										}
									}
									if (type == IVHost.CONTENTTYPE_AUDIO && packetLength >= 2)
									{
										int firstByte = packet.getFirstByte();
										int secondByte = packet.getSecondByte();
										if (FLVUtils.getAudioCodec(firstByte) == IVHost.CODEC_AUDIO_AAC  && secondByte != 1)
										{
											append = false;
										}
									}

									if (append)
									{
										// The timestamp is rebased on the file start: a start of
										// 10000 and a packet at 10040 with offset 0 give 40.
										// Packets from before the start are skipped.
										long duration = packet.getAbsTimecode() - segmentStartTimecode;
										
										if(duration < 0)
											continue;
										
										currentDuration = duration + timecodeOffset;
										
										boolean splitSegment = false;
										
										switch(splitType)
										{
											// Splits when this packet would push the file on disk
											// past segmentSize, for example 9,999,000 bytes plus
											// 2,000 against a limit of 10,000,000.
											case 2:
												File f = this.file;
												long length = f.length();
												if ((length+packet.getSize()) > segmentSize)
													splitSegment = true;
												break;

											case 3:

												// Compared without timecodeOffset, so only the time
												// since this file's start counts.
												if (duration >= segmentDuration)
													splitSegment = true;
												
												break;
											case 1:
												
												break;
										}

										if (this.splitNow)
										{
											splitSegment = true;
										}
										
										if (type == IVHost.CONTENTTYPE_AUDIO)
										{
											// A backward audio timecode is logged once and
											// counted, and break ends this pass. Because
											// lastPacketSeq already points at this packet, the
											// next pass resumes after it.
											if (this.lastAudioTimecode>=0 && packet.getAbsTimecode() < this.lastAudioTimecode)
											{
												if (this.warnAudioOrder)
												{
													WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(223/48,"")+""+contextStr+""+FileChunk.getChars(45-1,"")+""+packet.getAbsTimecode()+""+this.lastAudioTimecode);
													warnAudioOrder = false;
												}
												this.outOfOrderAudioCount++;
												break;
											}
											
											this.lastAudioTimecode = packet.getAbsTimecode(); 
											this.outOfOrderAudioCount = 0;
											
											// Audio triggers a split only while no video has been
											// written; otherwise splits wait for a video keyframe.
											if (splitSegment && !this.videoWritten)
											{
												debug(loggerClass, FileChunk.getChars(514/159,"")+""+duration+""+Base64.valueOf("",-59-28)+""+this.file.getName()+""+Base64.valueOf("",28-(-26))+""+this.file.length()+""+FileChunk.getChars(125-65,"")+""+packetLength);
												splitSegment(packet);
											}
											
											// This check comes after any split, so the config
											// lands in the new file, since resetState set the flag
											// again. The config packet gets the same timestamp as
											// the frame that follows it.
											if (this.audioConfigPending)
											{
												// Send Audio Config
												if (FLVUtils.getAudioCodec(packet.getFirstByte()) == IVHost.CODEC_AUDIO_AAC)
												{
													try
													{
														AMFPacket audioCodecConfigPacket = this.stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
														if (audioCodecConfigPacket != null)
															FLVUtils.writeChunk(outputStream, audioCodecConfigPacket.getDataBuffer(), audioCodecConfigPacket.getSize(), this.currentDuration, (byte)audioCodecConfigPacket.getType());
													}
													catch (Exception e)
													{
														WMSLoggerFactory.getLogger(loggerClass).error(contextStr+""+Base64.valueOf("",45*37)+""+e.toString());
													}
												}
												this.audioConfigPending  = false;
											}		
										}
										else if (type == IVHost.CONTENTTYPE_VIDEO)
										{
											if (this.lastVideoTimecode>=0 && packet.getAbsTimecode() < this.lastVideoTimecode)
											{
												if (this.warnVideoOrder)
												{
													WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(539/121,"")+""+contextStr+""+Base64.valueOf("",27*47)+""+packet.getAbsTimecode()+""+this.lastVideoTimecode);
													warnVideoOrder = false;
												}
												this.outOfOrderVideoCount++;
												break;
											}

											this.lastVideoTimecode = packet.getAbsTimecode(); 
											this.outOfOrderVideoCount = 0;												

											// Video splits happen only on keyframes, so every new
											// file starts with one.
											if (FLVUtils.isVideoKeyFrame(packet))
											{
												if (splitSegment)
												{
													debug(loggerClass, FileChunk.getChars(50-9,"")+""+duration+""+Base64.valueOf("",11*43)+""+this.file.getName()+""+Base64.valueOf("",31+70)+""+this.file.length()+""+Base64.valueOf("",-1-30)+""+packetLength);
													splitSegment(packet);
												}
											}
											
											if (this.videoConfigPending)
											{
												// Send Video Config
												if (FLVUtils.getVideoCodec(packet.getFirstByte()) == IVHost.CODEC_VIDEO_H264)
												{
													try
													{
														AMFPacket videoCodecConfigPacket = this.stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
														if (videoCodecConfigPacket != null)
															FLVUtils.writeChunk(outputStream, videoCodecConfigPacket.getDataBuffer(), videoCodecConfigPacket.getSize(), this.currentDuration, (byte)videoCodecConfigPacket.getType());
													}
													catch (Exception e)
													{
														WMSLoggerFactory.getLogger(loggerClass).error(contextStr+""+FileChunk.getChars(19*15,"")+""+e.toString());
													}
												}
												this.videoConfigPending = false;
											}
										}
										
                                        if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
                                        {
											// Backward cue points end the pass the same way.
											// Written ones have their embedded timecode rewritten
											// to currentDuration.
											if (this.lastCuePointTimecode>=0 && packet.getAbsTimecode() < this.lastCuePointTimecode)
												break;
											this.lastCuePointTimecode = packet.getAbsTimecode();
                                        	
											AMFPacket cuePointPacket = FLVUtils.updateOnCuePointTimecode(packet, this.currentDuration);
											if (cuePointPacket != null)
												packet = cuePointPacket;
                                        }

										// After a split, currentDuration is 0, so the packet that
										// triggered the split opens the new file at timestamp 0.
										FLVUtils.writeChunk(outputStream, packet.getDataBuffer(), packet.getSize(), this.currentDuration, (byte)packet.getType());
									}
								}
								
							}
							
							
							// Handle case of out of order timestamps on audio/video segments
							if (this.outOfOrderAudioCount>10 || this.outOfOrderVideoCount>10)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(104+82,"")+""+contextStr+""+Base64.valueOf("",32+20)+""+this.outOfOrderAudioCount+""+this.outOfOrderVideoCount+""+FileChunk.getChars(288/74,""));
								this.outOfOrderAudioCount = 0;
								this.outOfOrderVideoCount = 0;
								this.outOfOrderAudioCount = 0;
								this.outOfOrderVideoCount = 0;
								this.warnAudioOrder = true;
								this.warnVideoOrder = true;
								this.lastAudioTimecode = -1;
								this.lastVideoTimecode = -1;
								this.lastCuePointTimecode = -1;
								
								
								if (this.splitOnTcDiscontinuity)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("",54+95)+""+contextStr+""+Base64.valueOf("",871/125));
									splitSegment(packet);
								}
							}
						}
					}
				}
			}
		}
	}
	

	/**
	 * Ends the current file and starts the next numbered one at the given packet.
	 */
	private final void splitSegment(AMFPacket packet)
	{
		// Saved because resetState clears lastPacketSeq, and the pass must resume after the
		// triggering packet.
		long packetSeq = this.lastPacketSeq;
		
		closeSegment();
		resetState();		

		// Zeroed after resetState has copied the duration into it, so the new file's timestamps
		// start from 0 rather than continuing.
		this.timecodeOffset = 0;
		// Splits happen on a video keyframe or on audio, so there is no need to wait for a
		// keyframe again.
		this.awaitingVideoKeyFrame = false;
		this.lastPacketSeq = packetSeq;	

		// Advanced before the version delegate builds the name of the next file.
		segmentNumber++;
		
		if (this.fileVersionDelegate == null)
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		file = new File(this.fileVersionDelegate.getFilename(this));
		this.filePath = file.getAbsolutePath();
		debug(loggerClass, Base64.valueOf("",355/56)+""+filePath);
		
		// An existing file with that name is removed before being opened for writing without
		// append.
		if(file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+""+Base64.valueOf("",1248/198)+""+e);
			}
		}
		
		openSegmentFile(file, false);
		
		if (outputStream != null)
		{
			if (this.stream != null)
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);

			FLVUtils.writeHeader(outputStream, 0.0, metadata);
		}
		
		// The triggering packet becomes the new start, so its rebased duration is 0.
		segmentStartTimecode = packet.getAbsTimecode();
		currentDuration = 0;
		splitNow = false;
	}
}
