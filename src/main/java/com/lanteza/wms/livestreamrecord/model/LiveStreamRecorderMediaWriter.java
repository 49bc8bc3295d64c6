/*
 * Records a live stream by having a background worker repeatedly pull the stream's buffered play
 * packets, pick a starting packet, rebase timecodes and batch packets into a media writer. Start
 * and stop calls create and stop a LiveStreamRecorderWorker, while publish and unpublish events
 * close, reset and reopen the writer. All packet state is shared between the worker and those
 * event calls under writeLock. WriterContext queues audio, video and data buffers with their
 * timecodes and hands them to the writer in one call per work pass.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private final static Class<LiveStreamRecorderMediaWriter> loggerClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Output timecode carried over from the previous publish session, so the next session
	 * continues the same timeline.
	 */
	private long timecodeBase = 0;
	/**
	 * -1 means no starting packet has been chosen yet; work() stays in its search phase until it
	 * is set.
	 */
	private long startTimecode = -1;
	private boolean waitForKeyFrame = true;
	/**
	 * Sequence number of the last packet consumed; work() resumes from the packet after it.
	 */
	private long lastSeq = -1;
	private long outputTimecode = -1;
	private int videoPacketCount = 0;
	private int mediaPacketCount = 0;
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	/**
	 * Passed to the writer on the next flush and cleared after every flush, so only the first
	 * batch after a start or reset is marked.
	 */
	boolean firstWrite = true;

	class WriterContext
	{
		LiveStreamRecorderMediaWriter recorder = LiveStreamRecorderMediaWriter.this;
		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();
		int pendingCount;

		public void addAudio(ByteBuffer buffer, long timecode)
		{
			audioBuffers.add(buffer);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addVideo(ByteBuffer buffer, long timecode)
		{
			videoBuffers.add(buffer);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addData(ByteBuffer buffer, long timecode)
		{
			dataBuffers.add(buffer);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		/**
		 * Writes only when a writer exists and something is queued or a final flush is forced; the
		 * lists and firstWrite are cleared even when nothing was written.
		 */
		final void flush(boolean flushPackets)
		{
			if (recorder.mediaWriter != null && (pendingCount > 0 || flushPackets))
				recorder.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, recorder.firstWrite, flushPackets);

			recorder.firstWrite = false;
			pendingCount = 0;
			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();
			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}

	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;

	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType = mediaWriterType;
	}
	
	/**
	 * Forces a final flush so queued packets reach the writer before it is dropped.
	 */
	private final void closeWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}

	private final void openWriter(boolean append)
	{
		// Append mode is set on the stream before the factory builds the writer for that stream.
		stream.setAppend(append);
		
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForKeyFrame);		
	}
	
	private final void stopWorker(boolean waitForStop)
	{
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		// The wait loop runs outside writeLock so the worker can take the lock, see the quit
		// request and finish.
		if (worker != null && waitForStop)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.valueOf("", 631 / 122) + e.toString());
				}
			}
		}		
	}
		
	@Override
	public void startRecording(IMediaStream stream, boolean isAppend)
	{
		startRecording(stream, null, isAppend, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String instanceName, boolean isAppend)
	{
		startRecording(stream, instanceName, isAppend, null);
	}

	/**
	 * This segmenting variant, like the ones below and the typed startRecording, only logs a
	 * warning and starts nothing.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String instanceName, Map<String, Object> args, long maxBytes)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.valueOf("", 11 * 53));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String instanceName, Map<String, Object> args, long maxDuration)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.valueOf("", 389 / 61));
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String instanceName, Map<String, Object> args, String schedule)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.valueOf("", 25 + 107));
	}	

	@Override
	public void startRecording(IMediaStream stream, String instanceName, boolean append, Map<String, Object> args, int recordingType)
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + FileChunk.getChars(513 / 154, ""));
	}

	@Override
	public void startRecording(IMediaStream stream, String filePath, boolean appendFile, Map<String, Object> args)
	{
		try
		{
			// The old worker is not waited for, and the old writer is flushed and dropped before
			// the new session's state is set.
			stopWorker(false);
			worker = null;

			closeWriter();

			this.stream = stream;
			this.appendFile = appendFile;
			if (filePath == null)
				this.filePath = stream.getStreamFileForWrite().getAbsolutePath();
			else
				this.filePath = filePath;
			currentOutputFile = this.filePath;
			
			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			timecodeBase = 0;
			videoPacketCount = 0;
			mediaPacketCount = 0;
			firstWrite = true;
			
			openWriter(appendFile);

			worker = new LiveStreamRecorderWorker(this);
			// A daemon thread does not keep the JVM alive if recording is never stopped.
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + FileChunk.getChars(148 / 34, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
    public void stopRecording()
	{
		try
		{
			if (segmentScheduler != null)
				segmentScheduler.stop();

			// Blocks until the worker's loop ends; the worker calls workStop, which closes the
			// writer and removes the listener.
			stopWorker(true);

			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.valueOf("", 43 - -32) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.valueOf("", 9 * 13));
	}
	
	private final void resetState()
	{
		synchronized (writeLock)
		{
			// Example: a session that last wrote at output 5000 ms makes the next session's first
			// packet start at 5000.
			if (outputTimecode != -1)
				timecodeBase = outputTimecode;
			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			outputTimecode = -1;
			videoPacketCount = 0;
			mediaPacketCount = 0;
			needAudioConfig = true;
			needVideoConfig = true;
			firstWrite = true;
		}		
	}
	
	@Override
	public void onPublish()
	{
		synchronized (writeLock)
		{
			resetState();
			// Reopened in append mode so a republish continues the same file.
			openWriter(true);
		}		
	}

	@Override
	public void onUnPublish()
	{
		synchronized (writeLock)
		{
			// Closing before the reset flushes pending packets while the old session's state is
			// still in place.
			closeWriter();
			resetState();
		}
	}

	/** called by the worker thread when it stops */
	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			closeWriter();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}
	
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}
	
	@Override
	/** called periodically by the worker thread */
    public void work()
	{
		synchronized (writeLock)
		{
			// mediaWriter is null between unpublish and the next publish, so nothing is consumed
			// then.
			if (stream == null || mediaWriter == null)
				return;

			List<AMFPacket> playPackets = getPlayPackets();
			if (playPackets == null)
				return;

			int len = playPackets.size();
			if (len == 0)
				return;

			AMFPacket amfPacket = null;
			
			long firstseq = playPackets.get(0).getSeq();

			// Example: lastSeq 104 and first buffered seq 100 give index 5; if the buffer has
			// moved past lastSeq the index goes negative and is clamped to 0, and an index at or
			// beyond len means no new packets.
			int firstPacket = lastSeq == -1 ? 0 : (int) (lastSeq - firstseq + 1);
			if (firstPacket < 0)
				firstPacket = 0;
			if (firstPacket >= len)
				return;

			if (startTimecode == -1)
			{
				// Scans from newest to oldest and starts at the latest media packet when key
				// frames are not required, otherwise at the latest video key frame.
				// mediaPacketCount and videoPacketCount keep counting across passes until reset.
				for (int i = len - 1; i >= 0; i--)
				{
					amfPacket = playPackets.get(i);
					
					int type = amfPacket.getType();
					
					if(type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
						continue;
					
					mediaPacketCount++;
					
					if(!isStartOnKeyFrame())
					{
						firstPacket = i;
						startTimecode = amfPacket.getAbsTimecode();
						break;
					}

					if(type == IVHost.CONTENTTYPE_VIDEO)
						videoPacketCount++;
					
					if (type == IVHost.CONTENTTYPE_VIDEO && FLVUtils.isVideoKeyFrame(amfPacket))
					{
						firstPacket = i;
						startTimecode = amfPacket.getAbsTimecode();
						break;
					}

					/**
					 * This is here for audio only streams or a case where publishing started video then turned
					 * it off. Here we start once more than 20 media packets have been seen without video.
					 */
					if(type == IVHost.CONTENTTYPE_VIDEO == false && videoPacketCount == 0 && mediaPacketCount > 20)
					{
						firstPacket = i;
						startTimecode = amfPacket.getAbsTimecode();
						break;
					}
				}
			}

			// a negative start timecode means we are still waiting for a video key frame
			if (startTimecode >= 0)
			{
				for (int i = firstPacket; i < len; i++)
				{
					amfPacket = playPackets.get(i);
					int type = amfPacket.getType();

					// Updated before any skip so filtered packets are not revisited on the next
					// pass.
					lastSeq = amfPacket.getSeq();

					int packetSize = amfPacket.getSize();
					// Data packets are dropped unless data recording is enabled.
					if (!isRecordData() && type != IVHost.CONTENTTYPE_VIDEO && type != IVHost.CONTENTTYPE_AUDIO)
						continue;

					boolean rawDataOk = true;
					if (type == IVHost.CONTENTTYPE_VIDEO && packetSize >= 2)
					{
						int firstByte = amfPacket.getFirstByte();
						int secondByte = amfPacket.getSecondByte();
						// Example: a two-byte packet 0x52 0x00 has 0x52 & 0x50 == 0x50 and second
						// byte 0, so it is skipped.
						if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0x00 || secondByte == 0x01))
							rawDataOk = false;
					}

					// don't record two-byte video command packets
					if (!rawDataOk)
						continue;

					// Example: absolute 10500 ms with start 10000 and base 3000 writes at 3500;
					// packets before the start give negative values and are skipped.
					long currTimecode = amfPacket.getAbsTimecode() - startTimecode;
					if (currTimecode < 0)
						continue;

					outputTimecode = currTimecode + timecodeBase;

					if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						// On the first audio packet of a session, an AAC stream's codec config
						// packet is queued ahead of it at the same timecode. The flag is cleared
						// even for other codecs or on failure, so this is not retried.
						if (needAudioConfig)
						{
							int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
							if (audioCodecId == IVHost.CODEC_AUDIO_AAC)
							{
								try
								{
									AMFPacket audioCodecInfoPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
									if (audioCodecInfoPacket != null)
									{
										writerContext.addAudio(audioCodecInfoPacket.getDataBuffer(), outputTimecode);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.valueOf("", 59 - 31) + e.toString());
								}
							}
							needAudioConfig = false;
						}
					}
					else if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						// Same once-per-session handling as audio, inserting the H.264 codec
						// config packet before the first video packet.
						if (needVideoConfig)
						{
							int videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
							if (videoCodecId == IVHost.CODEC_VIDEO_H264)
							{
								try
								{
									AMFPacket videoCodecInfoPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
									if (videoCodecInfoPacket != null)
									{
										writerContext.addVideo(videoCodecInfoPacket.getDataBuffer(), outputTimecode);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.valueOf("", 72 + 106) + e.toString());
								}
							}
							needVideoConfig = false;
						}

					}

					if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
					{
						// Cue point data gets its timecode rewritten to the output timeline, and
						// the returned packet replaces the original when one is given.
						AMFPacket latestOnCuePointPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, outputTimecode);
						if (latestOnCuePointPacket != null)
							amfPacket = latestOnCuePointPacket;
					}

					switch (type)
					{
						case IVHost.CONTENTTYPE_AUDIO:
						{
							writerContext.addAudio(amfPacket.getDataBuffer(), outputTimecode);
							break;
						}
						case IVHost.CONTENTTYPE_VIDEO:
						{
							writerContext.addVideo(amfPacket.getDataBuffer(), outputTimecode);
							break;
						}
						// Reached only by data packets, since other types were filtered out when
						// data recording is off.
						default:
						{
							writerContext.addData(amfPacket.getDataBuffer(), outputTimecode);
						}
					}
				}
			}

			// Writes only when this pass queued something.
			writerContext.flush(false);
		}
	}

}
