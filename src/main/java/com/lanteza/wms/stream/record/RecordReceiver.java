/*
 * Reassembles a published stream's audio, video and data packets from fragments and hands them, in
 * time-based chunks, to a MediaStreamRecordWriter that runs on a single-thread executor. Each
 * add*Data method fills a per-type ByteBuffer until the declared packet size is reached. The
 * matching flush method then stores the packet in parallel buffer and time lists, keeping the
 * absolute timestamp for the first packet and a delta for each later one. processTimestamps tracks
 * per-type end times and, once a chunk window has elapsed, passes the older packets to the writer
 * and keeps the newer ones. publish sends the remainder as the final chunk, waits for the writer,
 * shuts the executor down and resets all state; nothing is handed off until startPublishing has
 * set publishing.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	IMediaStream stream = null;

	/**
	 * Partial packet being assembled for each type; null between packets.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;

	/**
	 * Parallel lists: buffers.get(i) goes with times.get(i), and dataTypes also runs parallel to
	 * dataBuffers, so entries must always be added and removed together.
	 */
	private List audioBuffers = new ArrayList();
	private List videoBuffers = new ArrayList();
	private List dataBuffers = new ArrayList();
	private List audioTimes = new ArrayList();
	private List videoTimes = new ArrayList();
	private List dataTimes = new ArrayList();
	private List dataTypes = new ArrayList();

	/**
	 * Last absolute timestamp seen per type; -1 means no packet yet, so the next one is stored
	 * with its absolute time.
	 */
	private long prevAudioTs = -1;
	private long prevVideoTs = -1;
	private long prevDataTs = -1;
	/**
	 * End times add the stored deltas to the first timestamp, giving the latest packet's absolute
	 * time: packets at 1000, 1040 and 1080 store 1000, 40, 40, and videoEndTs becomes 1080.
	 */
	private long videoEndTs = -1;
	private long firstVideoTs = -1;
	private long audioEndTs = -1;
	private long dataEndTs = -1;
	private long firstAudioTs = -1;
	private long firstDataTs = -1;
	private int videoCount = 0;
	private int audioCount = 0;
	private int dataCount = 0;
	/**
	 * Start of the current chunk window; -1 until chosen, then advanced by one record time per
	 * handed-off chunk.
	 */
	private long chunkStartTs = -1;
	private long firstTs = -1;
	private boolean firstChunk = true;
	
	/**
	 * Whether the first stored time of each type has already had tsOffset applied, so the offset
	 * is applied only once.
	 */
	private boolean audioFirstDone = false;
	private boolean videoFirstDone = false;
	private boolean dataFirstDone = false;
	private long tsOffset = 0;
	private long duration = 0;
	
	private ThreadPoolExecutor executor = null;
	
	/**
	 * Minimum chunk length in milliseconds; processTimestamps uses the stream buffer time instead
	 * when it is larger.
	 */
	public static final int RECORD_CHUNKTIME =  5000;
	
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	// publish conditions
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards both codec ids, which are written while packets are added and may be read from other
	 * threads.
	 */
	private Object codecLock = new Object();
	private int    videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int    audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN; 
	
	public RecordReceiver(IMediaStream stream) {
		this.stream = stream;
	}
		
	/**
	 * Single worker with an unbounded queue, so chunk writes run one at a time in submission
	 * order; created lazily and rebuilt after shutdownExecutor clears the field.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

		return executor;
	}

	/**
	 * shutdown lets queued work finish; the field is cleared so the next getExecutor call builds a
	 * new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(104 + 26, "") + e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * The writer is chosen by the lowercase stream extension; the version-file and key-frame flags
	 * are copied at creation time, so later setter calls do not reach an open writer.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String ext = stream.getExt().toLowerCase();

		IMediaWriter recordFileWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		recordFileWriter.setVersionFile(versionFile);
		recordFileWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		
		return recordFileWriter;
	}
	
	public void init()
	{
		recording = true;
	}
	
	
	/**
	 * If a previous publish turned recording off, state is reset first so the new session starts
	 * with empty lists and fresh timestamps.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * New lists are allocated instead of clearing the old ones, so lists already handed to the
	 * record writer by publish are left untouched. Dropping both writer references makes the next
	 * openRecordWriter create new ones. Duration, codec ids and flags are kept.
	 */
	public void resetRecord()
	{
		audioBuffers = new ArrayList();
		videoBuffers = new ArrayList();
		dataBuffers = new ArrayList();
		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();
		dataTypes = new ArrayList();		
		
		prevAudioTs = -1;
		prevVideoTs = -1;
		prevDataTs = -1;

		videoEndTs = -1;
		firstVideoTs = -1;

		audioEndTs = -1;
		dataEndTs = -1;
		firstAudioTs = -1;
		firstDataTs = -1;
		
		videoCount = 0;
		audioCount = 0;
		dataCount = 0;
		
		chunkStartTs = -1;
		firstTs = -1;
		firstChunk = true;
		audioFirstDone = false;
		videoFirstDone = false;
		dataFirstDone = false;
		tsOffset = 0;

		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Returns at once when a writer exists. When createMediaWriter throws, the error is logged and
	 * mediaWriter stays null, so the next call tries again.
	 */
	private final void openRecordWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(-45 - -41, "") + e.toString());
			e.printStackTrace();
		}
	}

	// Video
	public void startVideoPacket()
	{
		// A buffer left over here means the previous packet never reached its declared size; it is
		// dropped with a warning.
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 816 / 181));
			videoBuffer = null;
		}
	}

	/**
	 * size is this fragment's length and videoDataSize the whole packet's length. The buffer is
	 * allocated at the first fragment; if fragments exceed the total, put throws and the exception
	 * is logged.
	 */
	public void addVideoData(byte[] data, int offset, int size, int videoDataSize, long ts)
	{
		openRecordWriter();
		
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(videoDataSize);

			videoBuffer.put(data, offset, size);
			if (videoBuffer.position() == videoDataSize)
			{
				// The size check avoids reading the header of an empty packet. The low nibble of
				// the first byte is the codec id: a header byte of 0x17 gives 7.
				if (videoDataSize > 0)
				{
					int videoHeader = (int)videoBuffer.get(0) & 0xFF;
					int videoCodecId = videoHeader & 0x0F;					
					synchronized (codecLock) 
					{
						this.videoCodecId = videoCodecId;
					}					
				}
				
				flushVideoBuffer(ts);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("", 401 / 107) + e.toString());
			e.printStackTrace();
		}
	}

	// data
	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(67 - 38, ""));
			dataBuffer = null;
		}
	}
	
	/**
	 * Assembles a data packet like addVideoData, then checks whether it is a metadata message
	 * before deciding whether to queue it.
	 */
	public void addDataData(byte[] data, int offset, int size, int dataDataSize, long ts)
	{
		openRecordWriter();
		
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(dataDataSize);

			dataBuffer.put(data, offset, size);
			if (dataBuffer.position() == dataDataSize)
			{
				boolean dataDone = true;

				// metadata
				try
				{
					// array() returns the whole backing array; it is exactly dataDataSize long
					// because the buffer was allocated at that size and is full.
					dataBuffer.flip();
					
					byte[] amfData = dataBuffer.array();				
					if (amfData != null && amfData.length > 0)
					{
						int start = 0;
						// A leading zero byte is skipped before AMF parsing.
						if (amfData[0] == 0x00)
							start = 1;						

						AMFDataList dataList = new AMFDataList(amfData, start, amfData.length - start);
						// In AMF0, type 2 is a string, 3 an object and 8 an ECMA (mixed) array;
						// the message must start with two strings followed by a payload.
						if (dataList.size() >= 3 && dataList.get(0).getType() == 2 && dataList.get(1).getType() == 2)
						{
				            String method = dataList.getString(0);
				            String handler = dataList.getString(1);
				            
				            // On a match, each metadata entry is copied to the media writer, and
				            // the packet is not queued as data. A failure before this point leaves
				            // dataDone true, so the packet is recorded as ordinary data.
				            if (method.equals(Base64.valueOf("", 59 - 41)) && handler.equals(FileChunk.getChars(54 - -12, "")))
				            {
				            	dataDone = false;
				            	
				            	if (dataList.get(2).getType() == 3)
				            	{
					            	AMFDataObj metaDataObj = (AMFDataObj)dataList.get(2);
					            	Iterator i = metaDataObj.getKeys().iterator();
					            	while (i.hasNext())
					            	{
					            		String key = (String)i.next();
					            		AMFData dataItem = metaDataObj.get(key);
					            		
					            		if (mediaWriter != null)
					            			mediaWriter.putMetaData(key, dataItem);	            					            			
					            	}
				            	}
				            	else if (dataList.get(2).getType() == 8)
				            	{
				            		AMFDataMixedArray metaDataObj = (AMFDataMixedArray)dataList.get(2);
					            	Iterator i = metaDataObj.getKeys().iterator();
					            	while (i.hasNext())
					            	{
					            		String key = (String)i.next();
					            		AMFData dataItem = metaDataObj.get(key);	            		
					            		
					            		if (mediaWriter != null)
					            			mediaWriter.putMetaData(key, dataItem);	            					            			
					            	}				            		
				            	}				            	
				            }
						}
					}
				}
				catch (Exception eMetaData)
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.valueOf("", 87 + 96) + eMetaData.toString());
				}
				
				// The data type is read from the stream when the packet is flushed, not when its
				// first fragment arrived.
				if (dataDone)
					flushDataBuffer(ts, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(8 + 87, "") + e.toString());
			e.printStackTrace();
		}		
	}

	
	// Audio
	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 463 / 143));
			audioBuffer = null;
		}
	}
	
	/**
	 * Same assembly as video, except that zero-length fragments are skipped and the codec id sits
	 * in the high nibble: a header byte of 0xAF gives 10.
	 */
	public void addAudioData(byte[] data, int offset, int size, int audioDataSize, long ts)
	{
		openRecordWriter();
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(audioDataSize);
			
			if (size > 0)
	        	audioBuffer.put(data, offset, size);
	
	        if (audioBuffer.position() == audioDataSize)
	        {
	        	if (audioDataSize > 0)
				{
					int audioHeader = (int)audioBuffer.get(0) & 0xFF;
					int audioCodecId = (audioHeader >> 4) & 0x0F;
					synchronized (codecLock) 
					{
						this.audioCodecId = audioCodecId;
					}					
				}
	        	
				flushAudioBuffer(ts);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("", 500 / 80) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The first packet keeps its absolute time and later ones store the gap: ts 1000 then 1033
	 * stores 1000 then 33. prevVideoTs is updated even when not recording, and the buffer is
	 * always cleared, so a packet that arrives while not recording is dropped.
	 */
	private final void flushVideoBuffer(long ts)
	{
		boolean isFirst = (prevVideoTs == -1);
		long videoDuration = (prevVideoTs == -1) ?  0 : (ts - prevVideoTs);
		long videoTs = (isFirst) ? ts : videoDuration;
		prevVideoTs = ts;

		if (recording)
		{
			// Rewound so the writer reads the packet from its first byte.
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimes.add(new Long(videoTs));
			processTimestamps(-1, videoTs, -1);
		}

		videoBuffer = null;
	}

	/**
	 * Same delta scheme as flushVideoBuffer, with the data type stored alongside each packet.
	 */
	private final void flushDataBuffer(long ts, int dataType)
	{
		boolean isFirst = (prevDataTs == -1);
		long dataDuration = (prevDataTs == -1) ?  0 : (ts - prevDataTs);
		long dataTs = (isFirst) ? ts : dataDuration;
		prevDataTs = ts;

		if (recording)
		{
			dataBuffer.rewind();
			dataBuffers.add(dataBuffer);
			dataTimes.add(new Long(dataTs));
			dataTypes.add(new Integer(dataType));
			processTimestamps(-1, -1, dataTs);
		}

		dataBuffer = null;
	}

	/**
	 * Same delta scheme as flushVideoBuffer, for audio.
	 */
	private final void flushAudioBuffer(long ts)
	{
		boolean isFirst = (prevAudioTs == -1);
		long audioDuration = (prevAudioTs == -1) ? 0 : (ts - prevAudioTs);
		long audioTs = (isFirst) ? ts : audioDuration;
		prevAudioTs = ts;

		if (recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimes.add(new Long(audioTs));
			processTimestamps(audioTs, -1, -1);
		}

		audioBuffer = null;
	}

	/**
	 * Each call passes one timestamp that is zero or more and -1 for the other two; the if-chain
	 * checks video, then audio, then data. With a buffer time of 8000, recordTime becomes 8000;
	 * with 3000 it stays 5000.
	 */
	private final void processTimestamps(long audioTs, long videoTs, long dataTs)
	{		
		openRecordWriter();
		
		int recordTime = RECORD_CHUNKTIME;
		recordTime = Math.max(recordTime, stream.getBufferTime());
		
		if (videoTs >= 0)
		{
			videoCount++;
			if (firstVideoTs == -1)
			{
				firstVideoTs = videoTs;
				videoEndTs = videoTs;
			}
			else
			{
				videoEndTs += videoTs;
			}
		}
		else if (audioTs >= 0)
		{
			audioCount++;
			if (firstAudioTs == -1)
			{
				firstAudioTs = audioTs;
				audioEndTs = audioTs;
			}
			else
			{
				audioEndTs += audioTs;
			}
		}		
		else if (dataTs >= 0)
		{
			dataCount++;
			if (firstDataTs == -1)
			{
				firstDataTs = dataTs;
				dataEndTs = dataTs;
			}
			else
			{
				dataEndTs += dataTs;
			}
		}
		
		// When all three types have arrived, the chunk starts at the earliest of their first
		// timestamps.
		if (chunkStartTs == -1
		&&  videoCount > 0 	
		&&  audioCount > 0
		&&  dataCount > 0
		)
		{
			chunkStartTs = Math.min(Math.min(firstVideoTs, firstAudioTs), firstDataTs);
		}
		
		// otherwise start the chunk from the first stream present, once it spans recordTime
		if (chunkStartTs == -1)
		{
			// Only the first present type in the order audio, video, data is checked. With audio
			// starting at 0 and recordTime 5000, an audio end of 5020 sets chunkStartTs to 0.
			if (audioCount > 0)
			{
				if (audioEndTs > (firstAudioTs + recordTime))
					chunkStartTs = firstAudioTs;
			}
			else if (videoCount > 0)
			{
				if (videoEndTs > (firstVideoTs + recordTime))
					chunkStartTs = firstVideoTs;
			}
			else if (dataCount > 0)
			{
				if (dataEndTs > (firstDataTs + recordTime))
					chunkStartTs = firstDataTs;
			}
		}
		
		// should we record this chunk of data?  (chunk sized based on recordTime variable)
		if (publishing && chunkStartTs >= 0)
		{			
			// An absent type counts as Long.MAX_VALUE, so the check below depends only on the
			// types that are present.
			long recAudioTs = (audioCount > 0) ? audioEndTs : Long.MAX_VALUE;			
			long recVideoTs = (videoCount > 0) ? videoEndTs : Long.MAX_VALUE;
			long recDataTs = (dataCount > 0) ? dataEndTs : Long.MAX_VALUE;
			// Example: with chunkStartTs 0 and recordTime 5000, audio ending at 5010 and video at
			// 4990 waits; once video reaches 5000 the chunk is handed off.
			if (Math.min(recAudioTs, recVideoTs) >= (chunkStartTs + recordTime))
			{
				int audioSize = audioTimes.size();
				int videoSize = videoTimes.size();
				int dataSize = dataTimes.size();
				// On the first chunk, firstTs becomes the earliest first timestamp among present
				// types, and FLVUtils computes tsOffset while adjusting the first entries of the
				// lists. Types already present are marked as adjusted.
				if(firstChunk)
				{
					firstTs = Math.min((audioCount > 0) ? firstAudioTs : Long.MAX_VALUE, Math.min((videoCount > 0) ? firstVideoTs : Long.MAX_VALUE, (dataCount > 0) ? firstDataTs : Long.MAX_VALUE));
					tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
					
					audioFirstDone = audioSize > 0 ? true : false;
					videoFirstDone = videoSize > 0 ? true : false;
					dataFirstDone = dataSize > 0 ? true : false;
				}				
				// A type that first appears in a later chunk still has its absolute time at index
				// 0; tsOffset is subtracted from it once.
				if(!audioFirstDone && audioSize > 0)
				{
					long ats = (Long)audioTimes.get(0);
					audioTimes.set(0, new Long(ats - tsOffset));
					audioFirstDone = true;
				}				
				if(!videoFirstDone && videoSize > 0)
				{
					long ats = (Long)videoTimes.get(0);
					videoTimes.set(0, new Long(ats - tsOffset));
					videoFirstDone = true;
				}				
				if(!dataFirstDone && dataSize > 0)
				{
					long ats = (Long)dataTimes.get(0);
					dataTimes.set(0, new Long(ats - tsOffset));
					dataFirstDone = true;
				}
				// The full lists go to the writer and fresh lists take their place; the loops
				// below then move the newest packets back into the fresh lists.
				List oldAudioBuffers = audioBuffers;
				List oldVideoBuffers = videoBuffers;
				List oldDataBuffers = dataBuffers;
				List oldAudioTimes = audioTimes;
				List oldVideoTimes = videoTimes;
				List oldDataTimes = dataTimes;
				List oldDataTypes = dataTypes;
				
				audioBuffers = new ArrayList();
				videoBuffers = new ArrayList();
				dataBuffers = new ArrayList();
				audioTimes = new ArrayList();
				videoTimes = new ArrayList();
				dataTimes = new ArrayList();
				dataTypes = new ArrayList();
				
				Object vts = null;
				Object vt = null;
				// Walks backwards from the newest packet, moving each one whose stored time plus
				// firstTs is at least the chunk end to the front of the new lists, and stops at
				// the first that is below it. Removing entries through both iterators keeps the
				// old lists parallel.
				ListIterator timecodeIterator = oldAudioTimes.listIterator(oldAudioTimes.size());
				ListIterator bufferIterator = oldAudioBuffers.listIterator(oldAudioBuffers.size());
				while (timecodeIterator.hasPrevious() && bufferIterator.hasPrevious())
				{
					vt = timecodeIterator.previous();
					vts = bufferIterator.previous();

					if ((firstTs + (Long)vt) < (chunkStartTs + recordTime))
						break;
					
					audioTimes.add(0, vt);
					audioBuffers.add(0, vts);

					timecodeIterator.remove();
					bufferIterator.remove();
				}
				
				timecodeIterator = oldVideoTimes.listIterator(oldVideoTimes.size());
				bufferIterator = oldVideoBuffers.listIterator(oldVideoBuffers.size());
				while (timecodeIterator.hasPrevious() && bufferIterator.hasPrevious())
				{
					vt = timecodeIterator.previous();
					vts = bufferIterator.previous();

					if ((firstTs + (Long)vt) < (chunkStartTs + recordTime))
						break;

					videoTimes.add(0, vt);
					videoBuffers.add(0, vts);
					
					timecodeIterator.remove();
					bufferIterator.remove();					
				}

				Object dt = null;				
				timecodeIterator = oldDataTimes.listIterator(oldDataTimes.size());
				ListIterator typeIterator = oldDataTypes.listIterator(oldDataTypes.size());
				bufferIterator = oldDataBuffers.listIterator(oldDataBuffers.size());
				// Data uses three iterators moved in step so that times, types and buffers stay
				// aligned.
				while (timecodeIterator.hasPrevious() && bufferIterator.hasPrevious() && typeIterator.hasPrevious())
				{
					vt = timecodeIterator.previous();
					dt = typeIterator.previous();
					vts = bufferIterator.previous();

					if ((firstTs + (Long)vt) < (chunkStartTs + recordTime))
						break;
					
					dataTimes.add(0, vt);
					dataTypes.add(0, dt);
					dataBuffers.add(0, vts);

					timecodeIterator.remove();
					typeIterator.remove();
					bufferIterator.remove();
				}
				
				if (recordWriter != null)
				{
					// Chunks are added under the writer's monitor, and the writer is submitted to
					// the executor only when it is not already running.
					synchronized(recordWriter)
					{					
						recordWriter.add(oldAudioBuffers, oldVideoBuffers, oldDataBuffers, oldAudioTimes, oldVideoTimes, oldDataTimes, oldDataTypes, firstChunk, false);
						
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
				}

				firstChunk = false;
				// The window advances by exactly recordTime, so with 5000 the chunk ends are 5000,
				// 10000, 15000 past the first start, wherever the split actually fell.
				chunkStartTs += recordTime;
			}
		}
	}

	/**
	 * Bytes still needed to complete the current packet; with no buffer in progress, this is the
	 * full size. A 500-byte packet with 320 bytes buffered returns 180.
	 */
	public int getAudioMissing(int audioDataSize)
	{
		int audioMissing = audioDataSize;
		if (audioBuffer != null)
			audioMissing = audioDataSize - audioBuffer.position();

		return audioMissing;
	}

	public int getVideoMissing(int videoDataSize)
	{
		int videoMissing = videoDataSize;
		if (videoBuffer != null)
			videoMissing = videoDataSize - videoBuffer.position();

		return videoMissing;
	}
	
	public int getDataMissing(int dataSize)
	{
		int dataMissing = dataSize;
		if (dataBuffer != null)
			dataMissing = dataSize - dataBuffer.position();

		return dataMissing;
	}

	/**
	 * Ends the recording: whatever is still queued is sent as the final chunk, even if it is
	 * shorter than a window. Nothing is written unless at least one packet was counted.
	 */
	public void publish()
	{
		try
		{
			if (recording && videoCount + audioCount + dataCount > 0)
			{
				openRecordWriter();
				
				if (recordWriter != null)
				{				
					synchronized(recordWriter)
					{						
						// process any remaining packets
						int audioSize = audioTimes.size();
						int videoSize = videoTimes.size();
						int dataSize = dataTimes.size();
						
						// If no chunk was ever handed off, the first-chunk offset setup from
						// processTimestamps runs here instead.
						if (firstChunk && audioSize + videoSize + dataSize > 0)
						{
							firstTs = Math.min((audioCount > 0) ? firstAudioTs : Long.MAX_VALUE, Math.min((videoCount > 0) ? firstVideoTs : Long.MAX_VALUE, (dataCount > 0) ? firstDataTs : Long.MAX_VALUE));
							tsOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
							
							audioFirstDone = audioSize > 0 ? true : false;
							videoFirstDone = videoSize > 0 ? true : false;
							dataFirstDone = dataSize > 0 ? true : false;
						}
						
						if (!audioFirstDone && audioSize > 0)
						{
							long ats = (Long)audioTimes.get(0);
							audioTimes.set(0, new Long(ats - tsOffset));
							audioFirstDone = true;
						}				
						if (!videoFirstDone && videoSize > 0)
						{
							long ats = (Long)videoTimes.get(0);
							videoTimes.set(0, new Long(ats - tsOffset));
							videoFirstDone = true;
						}				
						if (!dataFirstDone && dataSize > 0)
						{
							long ats = (Long)dataTimes.get(0);
							dataTimes.set(0, new Long(ats - tsOffset));
							dataFirstDone = true;
						}
						
						// The last argument marks this as the final chunk.
						recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataTypes, firstChunk, true);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
					
					// wait for recordWriter to finish
					synchronized(recordWriter)
					{
						// wait releases the monitor, so publish blocks until something notifies on
						// recordWriter.
						if (recordWriter.isRunning())
							recordWriter.wait();
					}
					
					// The executor is shut down before the duration is read from the writer.
					shutdownExecutor();
					
					duration = recordWriter.getDuration();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(1488 / 244, "") + e.toString());
			e.printStackTrace();
		}	
		finally
		{
			// This runs on success or failure: it turns recording off and resets all buffers,
			// which also makes the next startPublishing reset again.
			recording = false;
			publishing = false;		
			
			resetRecord();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void updateLoggingValues() 
	{
		// Reads a global log value; on a particular status it publishes the file path, name, size
		// and duration, otherwise it zeroes size and duration.
		String currentStatus = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(-26 - 29, ""));
		if (currentStatus != null)
		{		
			if (currentStatus.equals(FileChunk.getChars(25 * 63, "")))
			{
				File streamFile = stream.getStreamFileForRead();
				String streamFilePath = streamFile.getPath();
				String streamFileName = "";			
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1523 / 241, ""), streamFilePath);
		
				String tmpStreamFilePath = streamFilePath;
				// String.split treats its argument as a regular expression; the last segment is
				// taken as the file name.
				String[] fileSegments = tmpStreamFilePath.split(Base64.valueOf("", 428 / 130));
				if (fileSegments.length > 0)
					streamFileName = fileSegments[fileSegments.length -1];
				if (streamFileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1465 / 213, ""), streamFileName);
	
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 23 - -25), new Long(streamFile.exists() ? streamFile.length() : 0));	
				// Duration is stored in milliseconds and published in seconds: 12500 becomes 12.5.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(63 - -51, ""), new Double((double)duration/(double)1000));			
			}		
			else
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(5 * 7, ""), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 71 - 65), new Double(0));	
			}
		}
	}
	
	/**
	 * Recorded length in seconds, taken from the duration that publish obtained from the writer.
	 */
	public double length()
	{	    
		double streamFileLength = (double)duration/(double)1000;
		return streamFileLength;
	}
	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size()
	{	    		
		long streamFileSize = 0;
		File streamFile = stream.getStreamFileForRead();
		if(streamFile != null)
			streamFileSize = streamFile.exists() ? streamFile.length() : 0;
		
		return streamFileSize;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Takes effect only for media writers created after this call.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	/**
	 * Takes effect only for media writers created after this call.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Last codec id detected from a complete video packet, or set through setVideoCodecId.
	 */
	public int getVideoCodecId()
	{
		synchronized (codecLock)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized (codecLock)
		{
			return audioCodecId;
		}
	}
	
	/**
	 * The next complete video packet of nonzero size overwrites this value.
	 */
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (codecLock)
		{
			this.videoCodecId = videoCodecId;
		}	
	}

	/**
	 * The next complete audio packet of nonzero size overwrites this value.
	 */
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
