/*
 * Manages one output rendition of a transcoding session. It owns a Publisher that republishes
 * encoded media under a derived stream name, and it builds the metadata list sent on that output.
 * init creates the publisher and swaps it in. reset and close act on its stream but keep the
 * publisher, and shutdown unpublishes it and drops it. Codec info and incoming metadata arrive
 * through the update methods, which rebuild the metadata list and park it as pending;
 * sendOnMetadataUpdate later serializes it and hands it to the session's data encoder worker for
 * this name. The single lock object guards every mutable field.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance is keyed by its name. sendOnMetadataUpdate uses that name to look up the session's
 * data encoder worker, so renaming through setName redirects later metadata to a different worker.
 */
public class TranscoderSessionDestination 
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	/**
	 * Starts as the name part of the destination's stream name. After init it holds that name with
	 * variables expanded from the source stream name.
	 */
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Single monitor for every mutable field below. getLock hands it out so callers can group
	 * several calls into one atomic step.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the last packet passed to updateOnMetadata. They are reparsed on every update,
	 * so codec changes are merged into a fresh copy each time.
	 */
	private byte[] onMetadataBytes = null;
	/**
	 * Serialized pending list as it was before sendOnMetadataUpdate added any prefix item. An
	 * update whose output equals these bytes is not queued unless it is forced.
	 */
	private byte[] lastSentMetadataBytes = null;
	/**
	 * Metadata waiting for sendOnMetadataUpdate, or null when nothing is queued. Each qualifying
	 * update replaces it rather than merging into it.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode of the update that queued pendingMetadata; it is -1 until the first one.
	 */
	private long metadataTimecode = -1;
	/**
	 * A forced update sets this, and it stays set until the next send, even if later unforced
	 * updates replace the pending list.
	 */
	private boolean forceMetadataSend = false;
	/**
	 * reset and close set both codec-config flags back to true.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * One-shot flags read through the getAndClear methods, so only the first caller after arming
	 * sees true.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();
		// Splits the configured stream name into a name and an extension. init later uses them as
		// the publisher's stream name and file extension.
		String[] parts = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.valueOf("", 817 / 245));
		dstStreamName = parts[0];
		dstStreamExt = parts[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * The publisher is created outside the lock so a slow publish does not block other threads.
	 * Only the name expansion and the final swap hold the lock.
	 */
	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			// expand the stream name
			srcStreamName = stream.getName();
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(Base64.valueOf("", 412 / 62), srcStreamName);
			// The source stream name is supplied under one property key, so one destination
			// template yields a distinct output name per source. A second init expands the already
			// expanded name again.
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, properties);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.valueOf("", 95 + 83)+appInstance.getContextStr()+""+stream.getName()+Base64.valueOf("", 121 - 48)+dstStreamName);
		
		Publisher _publisher = null;

		try
		{
			// These steps must run in order. The extension and stream type are set before
			// createStream, and the stream must exist before its flags and tss are set and before
			// publish.
			_publisher = Publisher.createInstance(appInstance);
			_publisher.setFileExtension(dstStreamExt);
			_publisher.setStreamType(appInstance.getStreamType());
			_publisher.createStream();
			
			IMediaStream _stream = _publisher.getStream();
			_stream.setTranscodeResult(true);
			
			// derive the stream's tss value from a hash over the destination name and server info
			byte[] infoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] strBytes = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(infoBytes)+FileChunk.getChars(35 * 13, "")).getBytes();
			// Mixing starts from Integer.MAX_VALUE and wraps on int overflow. Because + binds
			// tighter than ^, each step is (hash + shifted sum) XOR the sign-extended byte. The
			// later mask clears the sign bit, so a hash of -5 becomes 2147483643.
			int hash = Integer.MAX_VALUE;
			for(int i=0;i<strBytes.length;i++)
				hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ strBytes[i];

			((MediaStream)_stream).setTss(hash & 0x7fffffff);
			
			// Publishing happens only after tss has been set on the stream.
			_publisher.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(_stream, 2);
		}
		catch (Exception e)
		{
			// Any failing step is only logged. If createInstance had already returned, _publisher
			// is still non-null, so the swap below still takes place.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1485 / 213, "")+appInstance.getContextStr()+""+stream.getName()+FileChunk.getChars(63 * 25, "")+dstStreamName+Base64.valueOf("", -23 - -32)+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			// If no publisher could be created at all, the existing publisher is kept untouched.
			if (_publisher != null)
			{
				// The old publisher is unpublished and closed before the field is replaced. A
				// failure there is only logged, and the new publisher is installed anyway.
				Publisher oldPublisher = publisher;
				if (oldPublisher != null)
				{
					try
					{
						oldPublisher.unpublish();
						oldPublisher.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(47 * 47, "")+dstStreamName+FileChunk.getChars(25 * 15, "")+e.toString());
						e.printStackTrace();
					}
				}
				
				
				publisher = _publisher;
			}
		}
	}
	
	/**
	 * Rewinds timecodes on the existing output stream without closing it, and sets both
	 * codec-config flags back to true.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			Publisher publisher = this.publisher;
			if (publisher != null)
			{
				try
				{
					IMediaStream _stream = publisher.getStream();
					// Only streams implementing IMediaStreamTimecodeControl are rewound; any other
					// stream is left as it is.
					if (_stream != null && _stream instanceof IMediaStreamTimecodeControl)
					{
						((IMediaStreamTimecodeControl)_stream).resetTimecodes();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 47 - 5)+dstStreamName+FileChunk.getChars(27 + 86, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unlike shutdown, this keeps the publisher. Its stream is closed and then flagged open again,
	 * so the same publisher and stream object stay in place.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			Publisher publisher = this.publisher;
			if (publisher != null)
			{
				try
				{
					IMediaStream _stream = publisher.getStream();
					if (_stream != null)
					{
						_stream.close();
						_stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 103 + 102)+dstStreamName+Base64.valueOf("", 3 * 3)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unpublishes and closes the publisher, then clears the field even if that failed. Afterwards
	 * getPublisher returns null until a later init.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			Publisher publisher = this.publisher;
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 116 + 64)+dstStreamName+Base64.valueOf("", 20 + 2)+e.toString());
					e.printStackTrace();
				}
			}
			
			this.publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	/**
	 * Renaming changes which data encoder worker receives later metadata, and the name shown in
	 * error logs.
	 */
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	
	/**
	 * Every metadata update reads the destination's pass-through flags, bitrates and settings, so
	 * a replacement takes effect on the next update.
	 */
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the encoder's video codec info and rebuilds the metadata at once without forcing. The
	 * result is queued only if its serialized form differs from the last send.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized(lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		updateWaitingOnMetadata(timecode, false);
	}
	
	/**
	 * Same as the video variant: an unforced rebuild that is queued only when the output changed.
	 */
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized(lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		updateWaitingOnMetadata(timecode, false);
	}
	
	/**
	 * Stores the raw packet bytes. Metadata marked as default is compared against the last send,
	 * while any other metadata is queued and forced even if unchanged.
	 */
	public void updateOnMetadata(AMFPacket amfPacket, long timecode, boolean isDefault)
	{
		boolean _isforceMetadataSend = false;
		synchronized(lock)
		{
			onMetadataBytes = amfPacket.getData();
			_isforceMetadataSend = !isDefault;
		}
		updateWaitingOnMetadata(timecode, _isforceMetadataSend);
	}
	
	/**
	 * Rebuilds the whole metadata list from the stored raw bytes, the current codec info and the
	 * destination settings, then queues it as pending. It runs entirely under the lock and sends
	 * nothing itself.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean _isforceMetadataSend)
	{
		synchronized(lock)
		{
			AMFDataList onMetadataList = null;
			IAMFDataObj onMetaDataObj = null;
			
			if (onMetadataBytes != null)
			{
				try
				{
					byte[] data = onMetadataBytes;
					if (data.length > 0)
					{
						int amfByteOffset = 0;
						// A single leading zero byte is skipped before decoding, so data with or
						// without that prefix parses the same way.
						if (data[0] == 0)
							amfByteOffset = 1;
						AMFDataList tempList = new AMFDataList(data, amfByteOffset, data.length-amfByteOffset);
						// The data is accepted only when the list has at least two elements and
						// starts with a string (type code 2). Anything else falls through to a
						// freshly built list.
						if (tempList.size() > 1)
						{
							if (tempList.get(0).getType() == 2)
							{
								String code = tempList.getString(0);
								int b = 0;

								// When the first string matches this code, every index shifts by
								// one. b becomes 1, the name is looked for at index 1 and the
								// properties object at index 2.
								if (code.equals(FileChunk.getChars(316 / 53, "")))
									b = 1;
								if (tempList.size() > b + 1 && tempList.get(b).getType() == 2 && tempList.getString(b).equalsIgnoreCase(Base64.valueOf("", 14 - 3)))
								{
									// The parsed list is reused only when the name at index b
									// matches; the element after it becomes the properties object.
									onMetadataList = tempList;
									
									if (onMetadataList.size() > 1)
										onMetaDataObj = (IAMFDataObj)onMetadataList.get(b + 1);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Parse failures are logged and the method carries on with a default list, so
					// bad stored bytes never block the update.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.valueOf("", 58 - 44)+name+FileChunk.getChars(63 - -29, "")+e.toString());
				}
			}
			
			// Without a usable object, an empty mixed array is created. If no list was accepted
			// either, a new two-element list of a name item and that array is built.
			if (onMetaDataObj == null)
				onMetaDataObj = new AMFDataMixedArray();
			
			if (onMetadataList == null)
			{
				onMetadataList = new AMFDataList();
				onMetadataList.add(new AMFDataItem(Base64.valueOf("", 116 - 67)));
				onMetadataList.add((AMFData)onMetaDataObj);
			}
	
			// Codec entries live in an array under one key of the properties object. The array is
			// created and attached when absent, so the additions below always have a target.
			AMFDataArray codecArray = null;
			
			if (onMetaDataObj != null)
				codecArray = (AMFDataArray)onMetaDataObj.get(FileChunk.getChars(609 / 203, ""));
			
			if (codecArray == null)
			{
				codecArray = new AMFDataArray();
				onMetaDataObj.put(Base64.valueOf("", 4 - -54), codecArray);
			}
			
			// For transcoded video, the inherited video properties are removed first, so the
			// values written below describe the encoder output rather than the input.
			boolean videoPassThru = destination.isVideoPassThru();
			if (!videoPassThru)
			{
				onMetaDataObj.remove(FileChunk.getChars(37 - 8, ""));
				onMetaDataObj.remove(Base64.valueOf("", 984 / 216));
				onMetaDataObj.remove(Base64.valueOf("", 89 + 85));
				onMetaDataObj.remove(FileChunk.getChars(25 * 61, ""));
				onMetaDataObj.remove(FileChunk.getChars(38 - 36, ""));
				onMetaDataObj.remove(FileChunk.getChars(913 / 247, ""));
				onMetaDataObj.remove(FileChunk.getChars(259 / 83, ""));
				onMetaDataObj.remove(Base64.valueOf("", 56 + 47));
				onMetaDataObj.remove(FileChunk.getChars(872 / 169, ""));
				
				// remove the existing video entry from the codecs array
				if (codecArray != null)
				{
					// Scans from the end and removes only the last video entry it finds; any
					// earlier duplicates stay.
					for(int c=codecArray.size()-1;c>=0;c--)
					{
						AMFDataObj obj = (AMFDataObj)codecArray.get(c);
						String cString = obj.getString(Base64.valueOf("", 9 - 51));
						if (cString != null && cString.equalsIgnoreCase(FileChunk.getChars(16 + 38, "")))
						{
							codecArray.remove(c);
							break;
						}
					}
				}
				
				// With no video codec info yet, the old video properties stay removed and no codec
				// entry is added.
				if (videoCodecInfo != null)
				{
					int frameWidth = videoCodecInfo.getVideoWidth();
					int frameHeight = videoCodecInfo.getVideoHeight();
					// Sizes start from the codec info. All six are replaced from the decoded H.264
					// config only when both frame sizes are zero or negative; for example, 0x0
					// from the encoder with 1280x720 in the config gives 1280x720 everywhere.
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double fps = 0.0;
					AMFDataObj codecObj = new AMFDataObj();
					codecObj.put(Base64.valueOf("", 45 * 21), "");
					
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						try
						{
							int codecId =  videoCodecInfo.getCodecId();
							switch(codecId)
							{
								// Only H.264 config is inspected. For any other codec id, the
								// entry gets no extra fields and no frame rate is known.
								case FLVUtils.CODEC_VIDEO_H264: 
									H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (h264Parts != null)
									{
										String profileLevelId = h264Parts.getProfileLevelIdStr();
										String spropParameterSets = h264Parts.getSpropParameterSetsStr();

										codecObj.put(Base64.valueOf("", 766 / 188), profileLevelId);
										codecObj.put(FileChunk.getChars(-37 - 7, ""), spropParameterSets);
									}
									H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(codecConfig);
									if (h264Info != null)
									{
										codecObj.put(FileChunk.getChars(110 + 55, ""), h264Info.toString());
										if (frameWidth <= 0 && frameHeight <= 0)
										{
											frameWidth = h264Info.displayWidth;
											frameHeight = h264Info.displayHeight;
											width = h264Info.width;
											height = h264Info.height;
											displayWidth = h264Info.displayWidth;
											displayHeight = h264Info.displayHeight;
										}
										// fps is taken from the decoded config even when the sizes
										// came from codec info. It stays 0.0, and is left out,
										// when nothing is decoded.
										fps = h264Info.frameRate;
									}
									break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.valueOf("", 31 * 55)+name+Base64.valueOf("", 37 * 51)+e.toString());
						}
					}
					
					onMetaDataObj.put(Base64.valueOf("", -50 - -5), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// Size properties are written only when both frame dimensions are positive.
					if (frameWidth > 0 && frameHeight > 0)
					{
						onMetaDataObj.put(FileChunk.getChars(795 / 152, ""), new AMFDataItem(frameWidth));
						onMetaDataObj.put(FileChunk.getChars(-59 - 20, ""), new AMFDataItem(frameHeight));
						onMetaDataObj.put(FileChunk.getChars(41 * 33, ""), new AMFDataItem(width));
						onMetaDataObj.put(Base64.valueOf("", 553 / 132), new AMFDataItem(height));
						onMetaDataObj.put(FileChunk.getChars(13 * 15, ""), new AMFDataItem(displayWidth));
						onMetaDataObj.put(FileChunk.getChars(59 * 29, ""), new AMFDataItem(displayHeight));
					}
					
					if (fps > 0)
						onMetaDataObj.put(FileChunk.getChars(1181 / 202, ""), new AMFDataItem(fps));

					TranscoderStreamDestinationVideo videoDest = destination.getVideo();
					if (videoDest != null)
					{
						int videoDataRate = videoDest.getBitrate();
						if (videoDataRate > 0)
						{
							// The bitrate is converted by integer division by 1024, so 800000
							// becomes 781. Zero or negative bitrates are left out.
							onMetaDataObj.put(Base64.valueOf("", 47 * 29), new AMFDataItem(videoDataRate/1024));
						}
					}

					// The codec entry is added even when the config could not be decoded.
					codecArray.add(codecObj);
				}
			}
			
			// Audio follows the same pattern as video. It strips the inherited properties, drops
			// the last audio codec entry and adds a fresh one.
			boolean audioPassThru = destination.isAudioPassThru();
			if (!audioPassThru)
			{
				onMetaDataObj.remove(FileChunk.getChars(53 - -1, ""));
				onMetaDataObj.remove(FileChunk.getChars(127 - 65, ""));
				onMetaDataObj.remove(FileChunk.getChars(1569 / 254, ""));
				onMetaDataObj.remove(FileChunk.getChars(51 - 8, ""));
	
				// remove the existing audio entry from the codecs array
				if (codecArray != null)
				{
					for(int c=codecArray.size()-1;c>=0;c--)
					{
						AMFDataObj obj = (AMFDataObj)codecArray.get(c);
						String cString = obj.getString(Base64.valueOf("", -19 - -46));
						if (cString != null && cString.equalsIgnoreCase(Base64.valueOf("", 514 / 115)))
						{
							codecArray.remove(c);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj codecObj = new AMFDataObj();
					codecObj.put(FileChunk.getChars(237 / 41, ""), "");

					int channels = audioCodecInfo.getAudioChannels();
					int samplesPerSecond = audioCodecInfo.getAudioSampleFrequency();
	
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// The raw codec config is stored as hex whatever the codec id.
						codecObj.put(FileChunk.getChars(-44 - -43, ""), BufferUtils.encodeHexString(codecConfig));
						int codecId =  audioCodecInfo.getCodecId();
						switch(codecId)
						{
							// For AAC, the channel count and sample rate from the decoded config
							// override those reported by the codec info.
							case FLVUtils.CODEC_AUDIO_AAC: 	
								try
								{
									AACFrame AACCodecInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (AACCodecInfo != null)
									{
										codecObj.put(FileChunk.getChars(412 / 73, ""), AACCodecInfo.toString());
										channels = AACCodecInfo.getChannels();
										samplesPerSecond = AACCodecInfo.getSampleRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(45 * 13, "")+name+Base64.valueOf("", -34 - 50)+e.toString());	
								}
	
								break;
						}
					}
	
					String audioCodecString = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					onMetaDataObj.put(FileChunk.getChars(19 * 55, ""), new AMFDataItem(channels));
					onMetaDataObj.put(Base64.valueOf("", 31 - 36), new AMFDataItem(samplesPerSecond));
					onMetaDataObj.put(FileChunk.getChars(109 - 85, ""), new AMFDataItem(audioCodecString));

					TranscoderStreamDestinationAudio audioDest = destination.getAudio();
					if (audioDest != null)
					{
						int audioDataRate = audioDest.getBitrate();
						if (audioDataRate > 0)
						{
							// The audio bitrate uses the same integer division by 1024 as video.
							onMetaDataObj.put(FileChunk.getChars(1248 / 201, ""), new AMFDataItem(audioDataRate / 1024));
						}
					}
					codecArray.add(codecObj);
				}
			}
			
			// The transcoder description is added only when the live stream transcoder enables it,
			// and only if at least one field was set.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderObj = new AMFDataObj();
				TranscoderStreamDestinationAudio audioDest = destination.getAudio();
				if (audioDest != null)
				{		
					if (audioDest.isPassThrough())
						transcoderObj.put(Base64.valueOf("", 189 / 43), "");
					else
						transcoderObj.put(FileChunk.getChars(52 - 16, ""), FLVUtils.audioCodecToString(audioDest.getCodec()));
					// A bitrate string is preferred when present; otherwise the numeric bitrate is
					// stored.
					if (audioDest.getBitrateStr() != null)
						transcoderObj.put(Base64.valueOf("", 49 * 35), audioDest.getBitrateStr());
					else
						transcoderObj.put(Base64.valueOf("", 13 * 17), audioDest.getBitrate());
					if (!audioDest.isPassThrough())
					{
						transcoderObj.put(Base64.valueOf("", 47 - 12), audioDest.getEncodingParameters().size()>0);
					}
				}
	
				TranscoderStreamDestinationVideo videoDest = destination.getVideo();
				if (videoDest != null)
				{	
					if (videoDest.isPassThrough())
						transcoderObj.put(FileChunk.getChars(11 * 47, ""), "");
					else
						transcoderObj.put(Base64.valueOf("", 47 * 19), FLVUtils.videoCodecToString(videoDest.getCodec()));
					if (videoDest.getBitrateStr() != null)
						transcoderObj.put(FileChunk.getChars(443 / 110, ""), videoDest.getBitrateStr());
					else
						transcoderObj.put(Base64.valueOf("", 18 - -30), videoDest.getBitrate());

					if (!videoDest.isPassThrough())
					{
						transcoderObj.put(FileChunk.getChars(-32 - 48, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoDest.getCodec(),videoDest.getImplementation()));
						transcoderObj.put(FileChunk.getChars(1155 / 188, ""), videoDest.getProfile().toUpperCase());
						transcoderObj.put(Base64.valueOf("", 49 * 49), TranscoderStreamUtils.frameSizeFitModeToString(videoDest.getFrameSizeFitMode()));
						transcoderObj.put(FileChunk.getChars(109 - 102, ""), videoDest.getFrameSizeWidth());
						transcoderObj.put(FileChunk.getChars(-27 - 58, ""), videoDest.getFrameSizeHeight());
						transcoderObj.put(FileChunk.getChars(106 + 123, ""), videoDest.isKeyFrameIntervalFollowSource());
						// The key-frame interval is written only when it does not follow the
						// source.
						if (!videoDest.isKeyFrameIntervalFollowSource())
							transcoderObj.put(FileChunk.getChars(-56 - -33, ""), videoDest.getKeyFrameIntervalInterval());
						transcoderObj.put(Base64.valueOf("", 1532 / 227), videoDest.getEncodingParameters().size()>0);
					}
				}
	
				if (transcoderObj.size() > 0)
				{
					onMetaDataObj.put(Base64.valueOf("", 45 - 35), transcoderObj);
				}
			}
			
			byte[] sendOnMetadata = null;

			try
			{
				// Serialization is needed for the comparison below. If it fails, nothing is
				// queued.
				sendOnMetadata = onMetadataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.valueOf("", 37 + 123)+name+FileChunk.getChars(14 + 64, "")+e.toString());
			}
			
			if (sendOnMetadata != null)
			{
				// Identical output is not queued again unless the update is forced. While
				// lastSentMetadataBytes is still null, any output counts as different.
				if (_isforceMetadataSend || !Arrays.equals(sendOnMetadata, lastSentMetadataBytes))
				{
					pendingMetadata = onMetadataList;
					metadataTimecode = timecode;
					if (_isforceMetadataSend)
						forceMetadataSend = true;
				}
			}
		}
	}
	
	/**
	 * Takes the pending list under the lock and delivers it after releasing the lock. A call with
	 * nothing pending does nothing.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] sendOnMetadata = null;
		
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					sendOnMetadata = pendingMetadata.serialize();
					// The bytes are recorded before the prefix is added. This matches the
					// unprefixed form that updateWaitingOnMetadata serializes for its comparison.
					lastSentMetadataBytes = sendOnMetadata;
					
					if (!forceMetadataSend)
					{
						// Unforced sends get one extra string item at index 0. This changes the
						// pending list itself, which is then cleared right after.
						pendingMetadata.add(0, new AMFDataItem(FileChunk.getChars(67 + 86, "")));
						sendOnMetadata = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(13 + 55, "")+name+Base64.valueOf("", 19 + 32)+e.toString());
				}
				
				// The pending state is cleared even when serialization failed, so a bad list is
				// dropped rather than retried.
				pendingMetadata = null;
				forceMetadataSend = false;
			}
		}
				
		if (sendOnMetadata != null)
		{
			// Builds a data packet sized to the serialized bytes and stamped with the timecode of
			// the update that queued it.
			AMFPacket onMetadaPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, 0, sendOnMetadata.length);
			onMetadaPacket.setAbsTimecode(metadataTimecode);
			onMetadaPacket.addData(sendOnMetadata, 0, sendOnMetadata.length);
			
			// If no data encoder worker is registered under this name, the packet is dropped.
			TranscoderWorkerDataEncoder encodeWorker =  session.getDataEncoderWorker(name);
			if (encodeWorker != null)
				encodeWorker.addPassThroughOnMetadataUpdate(onMetadaPacket);
		}		
	}
	
	/**
	 * Callers set the codec-config flags, and reset and close set them back to true.
	 */
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}
	
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Reads and clears the flag in one locked step, so of several racing callers only one gets
	 * true until setLogEncoderStartAudio sets it again.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean value = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return value;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * Same one-shot read as the audio variant: only the first caller gets true until
	 * setLogEncoderStartVideo sets it again.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean value = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return value;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
