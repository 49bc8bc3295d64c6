/*
 * Reassembles the chunked audio, video and data messages of one live published stream into whole
 * AMFPackets and publishes them to readers through a sliding packet window. Each add*Data call
 * appends a chunk to the packet in progress for its type. When addData returns 0 the packet is
 * complete: it gets its timecodes and sequence number, its codec configs and keyframes are
 * recorded, it is handed to packetizers, transcoders and DVR recorders through newPacket, and it
 * is placed in packetBuffer or the sorter. flushPackets decides, by media time or wall clock, when
 * doFlush copies the published list, appends the new packets, trims by latency and swaps in the
 * new list, which getPlayPackets and the other getters read. The side outputs start lazily once
 * the stream has a name; until then, work for them is queued in delayedHolders.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Acts as both the live receiver for one stream and a metadata provider for it. init must run
 * before any other method, because almost every path dereferences the stream it stores.
 */
@SuppressWarnings("rawtypes")
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Stream this receiver belongs to. It supplies the name, properties, thread pools, license
	 * calls and listener notifications used throughout.
	 */
	private IMediaStream stream = null;

	/**
	 * Completed packets waiting for the next flush; used only when the sorter is disabled. doFlush
	 * appends them to the published list and then empties this buffer.
	 */
	private List packetBuffer = new ArrayList();
	/**
	 * Newest video keyframe accepted since the last flush. doFlush promotes it to lastKeyFrameRef,
	 * so readers only see keyframes that are already in the published list.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Packet being assembled from chunks for each type. It is null between packets and is set back
	 * to null after every completion, whether processing succeeded or failed.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;

	/**
	 * Counts accepted audio, video and data packets. On the non-sorter path it becomes each
	 * packet's seq. flushSeq numbers packets separately when the sorter releases them.
	 */
	private long packetSeq = 0;
	private long flushSeq = 0;

	/**
	 * Window in milliseconds that trim keeps behind the newest packet. With the default of 8000
	 * and a newest packet at 20000, packets before 12000 are dropped.
	 */
	private int maxLatency = 8000;
	/**
	 * Used together with maxLatency to cap the packet count when trimming stalls: 200 * 8000 /
	 * 1000 gives at most 1600 packets.
	 */
	private int maxPacketsPerSecond = 200;		// max packets that will be play to client

	/**
	 * Source id passed into each AMFPacket this receiver creates.
	 */
	private int src = 0;
	/**
	 * Milliseconds added to every incoming audio or video timecode before any other use, so config
	 * map keys, deltas and flush timing all see shifted values.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;

	/**
	 * Timecode of the last accepted packet of each type, or -1 if none yet. It is used to compute
	 * each packet's delta timecode.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;
		
	/**
	 * Flush marks copied here by getPlayPackets, so they reflect what the last reader was offered.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * Per-type last-received timecodes captured at each doFlush, i.e. the newest timecode
	 * contained in the published list.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Vhost pool that runs ThreadedNotify when threaded notification is enabled.
	 */
	private ThreadPool threadPool = null;

	/**
	 * When true, every doFlush queues a notify pass that idles play clients and RTP sessions for
	 * this stream.
	 */
	private boolean threadedNotifyEnabled = false;
	
	/**
	 * When sorterEnabled is set, packets go to packetSorter instead of packetBuffer, and each
	 * flush releases only packets older than sorterDelay milliseconds of wall time.
	 */
	private boolean sorterEnabled = false;
	private int sorterDelay = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	
	/**
	 * Minimum step in milliseconds, in either media time or wall time, between non-forced flushes.
	 * The fields below hold the running maximum timecode and the media and wall marks of the last
	 * flush.
	 */
	private int flushInterval = 50;
	private long maxTimecode = -1;
	private long lastFlushTimecode = -1;
	private long lastRTTimecode = -1;
	private long lastFlushRTTimecode = -1;

	/**
	 * Cached once in init from the logger level; guards the debug log lines.
	 */
	private boolean debugEnabled = false;
	
	/**
	 * Wall time and maximum media timecode at the first flush. They anchor the drift computation
	 * in doFlush.
	 */
	private long baseTimecode = -1;
	private long baseRTTime = -1;

	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;

	private boolean timecodeDebugEnabled = false;
	/**
	 * Milliseconds by which wall clock has run ahead of media time since the first flush, as
	 * computed in doFlush.
	 */
	private long timecodeOffset = 0;

	/**
	 * Consecutive trims that removed nothing from the front. Reaching 3 triggers the harder trim
	 * pass.
	 */
	private int stalledTrims = 0;
	private boolean trimmedOnce = false;

	/**
	 * Updated on each accepted audio or video packet whose timecode is higher, or when more than
	 * 10 packets have passed since the last update.
	 */
	private AtomicLong maxTimecodeRef = new AtomicLong(-1);					// initialize to -1 so that when checking timecodes udner 10 work the first time
	private AtomicLong maxSeqRef = new AtomicLong(-1);					// initialize to -1 so that when checking timecodes udner 10 work the first time
	/**
	 * List that readers see. doFlush always builds a fresh list and swaps it in, so a list
	 * obtained by a reader is never changed by a later flush.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> secondaryPacketList = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest keyframe and latest merged metadata packet. Both are read by other threads, hence the
	 * atomic references.
	 */
	private AtomicReference<AMFPacket> lastKeyFrameRef = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataPacketRef = new AtomicReference<AMFPacket>(null);

	/**
	 * Gate on video. After a 2-byte sequence-start info frame, video packets are not queued until
	 * a 2-byte NALU info frame has been seen.
	 */
	private boolean ignoreVideoFrames = false;
	private boolean seenInterframe = false;
	
	/**
	 * Audio codec config packets keyed by timecode. A null value marks a switch to a codec that
	 * has no config. The map's monitor also guards audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Mirrors audioCodecConfigs.size() so trim can test for more than 10 entries without taking
	 * the lock.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * Makes codec info for config-less codecs be announced only once, on their first packet.
	 */
	private boolean firstAudioConfigPending = true;
	private boolean firstVideoConfigPending = true;

	/**
	 * Most recent audio config, or null after a switch to a config-less codec. It decides whether
	 * a null marker must be stored.
	 */
	private AtomicReference<AMFPacket> lastAudioConfigRef = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Video counterpart of audioCodecConfigs. Its monitor also guards videoCodecId.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;

	private AtomicReference<AMFPacket> lastVideoConfigRef = new AtomicReference<AMFPacket>(null);

	/**
	 * Created by the start methods only when at least one entry qualifies; each stays null
	 * otherwise, and callers check for null.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;

	/**
	 * Each start method runs at most once; initPacketizers clears the flag after calling it.
	 */
	private boolean packetizersPending = true;
	private boolean dvrPending = true;
	private boolean transcoderPending = true;

	/**
	 * Work queued while the stream has no name. Once delayEnabled turns false it never turns true
	 * again in this class.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayEnabled = true;
	
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	
	/**
	 * When set, each keyframe logs its timecode and, for H.264, its composition-adjusted timecode.
	 */
	private boolean logAbsTimecode = false;

	private ThreadedNotify threadedNotify = null;

	/**
	 * Switches read in init. They enable repairs of H.264 payloads in addVideoData, and nalFixMode
	 * is passed through to the start-code repair helper.
	 */
	private boolean fixFrameType = false;
	
	private boolean fixNalStartCodes = false;
	private int nalFixMode = 3;
	
	private boolean rebuildParameterSets = false;
	
	/**
	 * The license holder is obtained on the first add*Data call. licenseChecked is true until that
	 * call claims the check under licenseLock.
	 */
	private LicenseHolder licenseHolder = null;
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();

	/**
	 * Serialises flushPackets and doFlush across the audio, video and data calling threads.
	 */
	private Object timecodeLock = new Object();

	/**
	 * Non-null only when timecode debugging is active; holds the per-type anchors used by the
	 * timing log lines.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * keepMetaName keeps sending the original metadata-wrapper packet; keepDataBuffer replaces its
	 * payload with the merged metadata; logPackets logs data packets.
	 */
	private boolean keepMetaName = false;
	private boolean keepDataBuffer = false;
	private boolean logPackets = false;

	/**
	 * Splits the stream's transcoder list and, for each name the application allows and that has a
	 * definition, creates a transcoder instance. An instance is stored on the stream and in the
	 * runner map only when the transcoder is available, the factory returns an instance, and that
	 * instance has a license holder.
	 */
	private final void startTranscoders() 
	{
	    @SuppressWarnings("unchecked")
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		
		int tcount = 0;
		
		IVHost vhost = null;
		
		String transcodeList = stream.getLiveStreamTranscoderList();
		if (transcodeList != null && transcodeList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance == null)
				return;
			
			String streamName = stream.getName();
			vhost = appInstance.getVHost();
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			// Names are trimmed below, so blanks around separators don't matter; empty entries are
			// skipped.
			String[] transcoderNames = transcodeList.replace("", "").replace("", "").split(Base64.valueOf("", 22 + 17));
			for(int i=0;i<transcoderNames.length;i++)
            {
				transcoderNames[i] = transcoderNames[i].trim();
				if (transcoderNames[i].length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderNames[i], stream))
				{
					LiveStreamTranscoderItem liveStreamTranscoder = liveStreamTranscoderList.getLiveStreamTranscoderDef(transcoderNames[i]);
					if (liveStreamTranscoder != null)
					{
						if (LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder liveStreamTranscoderInstance = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoder);
							if (liveStreamTranscoderInstance == null)
								continue;
							
							LicenseHolder transcodeLicenseHolder = liveStreamTranscoderInstance.getLicenseHolder();
							if (transcodeLicenseHolder != null)
							{
								// With a loaded template, the transcoder's connection is checked
								// against the application's license counter. Validation and the
								// accept or reject call happen while holding the server-wide
								// counter's lock, so concurrent checks of the same type don't
								// interleave.
								if (liveStreamTranscoderInstance.isTemplateLoaded())
								{
									try
									{
										int licCounterType = 1;
										boolean success = false;

										BigInteger mv = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(46 + 49, ""));
										BigInteger mv2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 1096 / 158));
										
                    					byte b1[] = mv.toByteArray();
                    					byte b2[] = mv2.toByteArray();
						        		
                    					// Both arrays start as copies of ModuleConnect.lc. key is
                    					// then XORed with bytes of the first BigInteger, cycling
                    					// through them from index 11.
                    					byte[] licConnect = new byte[ModuleConnect.lc.length];
                    					byte[] key = new byte[ModuleConnect.lc.length];
                    					
                    					System.arraycopy(ModuleConnect.lc, 0, licConnect, 0, ModuleConnect.lc.length);
                    					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
                    					
						    			for(int z=0;z<key.length;z++)
						    			{
						    				key[z] ^= b1[(z + 11) % b1.length];
						    			}
						    			
						    			LicenseCounter liveCounter = Server.getInstance().getLicenseCounter(licCounterType);
						    			LicenseCounter incomingCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licCounterType);
						    			
						    			synchronized(liveCounter)
						    			{
						    				success = incomingCounter.validateNewConnection(transcodeLicenseHolder, licConnect);
						    				
						    				if (success)
						    					incomingCounter.acceptConnection(transcodeLicenseHolder, key);
						    				else
						    					incomingCounter.rejectConnection(transcodeLicenseHolder, 0, key);
						    			}
						    			
						    			// Rebuilds a byte array from the same inputs and compares
						    			// it byte by byte with licConnect; any mismatch logs an
						    			// error and ends the process.
						    			if (licConnect != null)
						    			{
			    	    	    			byte[] ksig = new byte[ModuleConnect.lc.length];
		    	    	    				System.arraycopy(ModuleConnect.lc, 0, ksig, 0, ModuleConnect.lc.length);
			
				    	    	    		for(int z=0;z<ModuleConnect.lc.length;z++)
				    	    	    		{
				    	    	    			ksig[z] ^= b2[(z + 3) % b2.length];
				    	    	    			ksig[z] ^= b1[(z + 8) % b1.length];
				    	    	    			ksig[z] ^= b2[(z + 2) % b2.length];
				    	    	    			ksig[z] ^= b1[(z + 1) % b1.length];
				    	    	    			
				    	    	    			if (ksig[z] != licConnect[z])
				    	    	    			{
				    	    	    				WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(85 + 12, "") + licConnect[z] + "" + ksig[z]);
				    	    	    				System.exit(1);
				    	    	    			}
				    	    	    		}
						    			}
						    			
						    			if (key != null)
						    			{
			    	    	    			byte[] kt = new byte[ModuleConnect.lc.length];
		    	    	    				System.arraycopy(ModuleConnect.lc, 0, kt, 0, ModuleConnect.lc.length);

				    	    	    		for(int z=0;z<ModuleConnect.lc.length;z++)
				    	    	    		{
				    	    	    			byte k = kt[z];
				    	    	    			
				    	    	    			kt[z] ^= b1[(z + 11) % b1.length];
				    	    	    			byte v = kt[z];
				    	    	    			
				    	    	    			kt[z] ^= b2[(z + 8) % b2.length];
				    	    	    			byte v2 = kt[z];
				    	    	    			
		    	    	    					if (key[z] != kt[z])
		    	    	    					{
		    	    	    						WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 41 * 29) + z + Base64.valueOf("", 11 * 5) + key[z] + FileChunk.getChars(17 * 3, "") + kt[z] + Base64.valueOf("", 42 - -27) + k + "" + v + "" + v2 + "" + Base64.valueOf("", -82 + 123) + b1.length + "" + b2.length + FileChunk.getChars(-15 - -8, "") + key.length + "" + ModuleConnect.lc.length + "" + kt.length + "");
		    	    	    						System.exit(1);
		    	    	    					}
				    	    	    		}
						    			}
					    				
						    			// A failed validation only logs a warning here; the
						    			// transcoder is still registered and stored below.
						    			if (!success)
						    				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.getChars(43 * 23, ""), appInstance.getContextStr() + "" + stream.getName()));
									}
									catch(Exception e)
									{
									}
								}
								
								try
								{
									// Derives a key the same way and passes it to the server-wide
									// transcoder registration, then compares a rebuilt array
									// against it; a mismatch ends the process.
									BigInteger mv = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(49 * 35, ""));
									BigInteger mv2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(85 - 35, ""));
									
									byte b1[] = mv.toByteArray();
									byte b2[] = mv2.toByteArray();

									byte[] key = new byte[ModuleConnect.lc.length];
									
									System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
						    			
									for(int z=0;z<key.length;z++)
									{
										key[z] ^= b1[(z + 11) % b1.length];
									}

									Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoderInstance, key);
									
			    	    			if (key != null)
			    	    			{
										byte[] kt = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, kt, 0, ModuleConnect.lc.length);

			    	    				for(int z=0;z<ModuleConnect.lc.length;z++)
			    	    				{
			    	    					kt[z] ^= b1[(z + 11) % b1.length];
			    	    					kt[z] ^= b2[(z + 13) % b2.length];

			    	    					if (kt[z] != key[z])
			    	    					{
			    	    						WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.valueOf("", -54 - -44) + key[z] + "" + kt[z]);
			    	    						System.exit(1);
			    	    					}
			    	    				}
			    	    			}
								}
								catch(Exception e)
								{
								}
							
								// The instance becomes visible on the stream and is counted, so a
								// runner is created after the loop.
								stream.putLiveStreamTranscoder(transcoderNames[i], liveStreamTranscoderInstance);
								transcoders.put(transcoderNames[i], liveStreamTranscoderInstance);
								tcount++;
							}
						}
					}
				}
			}
		}
		
		// tcount is positive only when the loop ran, so vhost has been assigned by then.
		if (tcount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}

	/**
	 * Collects the names of packetizers that the application allows and that have a definition,
	 * skipping repeater definitions and any whose definition sets a certain boolean property.
	 * Names map to null; the runner receives only the names and resolves the packetizers itself.
	 */
	private final void startPacketizers() 
	{
	    @SuppressWarnings("unchecked")
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
	
		int packetizerCount = 0;
		
		IVHost vhost = null;
		
		String packetizerList = stream.getLiveStreamPacketizerList();
		if (packetizerList != null && packetizerList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance == null)
				return;
			
			String streamName = stream.getName();
			vhost = appInstance.getVHost();
			LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
			String[] packetizerNames = packetizerList.replace("", "").replace("", "").split(Base64.valueOf("", 1501 / 245));
			for(int i=0;i<packetizerNames.length;i++)
            {
				packetizerNames[i] = packetizerNames[i].trim();
				if (packetizerNames[i].length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerNames[i], stream))
				{
					LiveStreamPacketizerItem liveStreamPacketizer = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerNames[i]);
					if (liveStreamPacketizer != null)
					{
						// Skipped definitions are not counted, so a list that contains only such
						// names creates no runner.
						if (liveStreamPacketizer.isRepeater() || liveStreamPacketizer.getProperties().getPropertyBoolean(FileChunk.getChars(-27 - 19, ""), false))
							continue;
						
						packetizers.put(packetizerNames[i], null);
						packetizerCount++;
					}
				}
			}
		}
		
		if (packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Creates a DVR recorder for each listed name the application allows and that has a
	 * definition. The recorder is created through the stream set if needed, and it is stored and
	 * counted only when it carries a license holder.
	 */
	private final void startDvrRecorders() 
	{
	    @SuppressWarnings("unchecked")
		Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
		int dvrCount = 0;
		
		IVHost vhost = null;
		
		// exit if the DVR support class is not available
		try
		{
			Class.forName(Base64.valueOf("", -9 - 59));
		}
		catch (ClassNotFoundException e) 
		{
			return;
		}
		
		String dvrList = stream.getDvrRecorderList();
		if (dvrList != null && dvrList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance == null)
				return;
			
			vhost = appInstance.getVHost();
			DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();
			String[] dvrNames = dvrList.replace("", "").replace("", "").split(Base64.valueOf("", 373 / 120));
			for(int i=0;i<dvrNames.length;i++)
            {
				dvrNames[i] = dvrNames[i].trim();
				if (dvrNames[i].length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrNames[i], stream))
				{
					if (dvrRecorderList.getDvrRecorderDef(dvrNames[i]) != null)
					{
						// The final true lets getDvrRecorder create the recorder; a null result
						// skips the name.
						ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrNames[i], true);
						if (dvrRecorder == null)
							continue;
						
						LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
						if (licenseHolder != null)
						{
							int licCounterType = 3;
							boolean success = false;

							// Same license sequence as in startTranscoders, using counter type 3.
							// A failed validation only logs; the recorder is still stored below.
							BigInteger mv = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(5 * 41, ""));
							BigInteger mv2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(733 / 150, ""));
							
        					byte b1[] = mv.toByteArray();
        					byte b2[] = mv2.toByteArray();
			        		
        					byte[] licConnect = new byte[ModuleConnect.lc.length];
        					byte[] key = new byte[ModuleConnect.lc.length];
        					
        					System.arraycopy(ModuleConnect.lc, 0, licConnect, 0, ModuleConnect.lc.length);
        					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
        					
			    			for(int z=0;z<key.length;z++)
			    			{
			    				key[z] ^= b1[(z + 11) % b1.length];
			    			}
			    			
			    			LicenseCounter liveCounter = Server.getInstance().getLicenseCounter(licCounterType);
			    			LicenseCounter incomingCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licCounterType);
			    			
			    			synchronized(liveCounter)
			    			{
			    				success = incomingCounter.validateNewConnection(licenseHolder, licConnect);
			    				
			    				if (success)
			    					incomingCounter.acceptConnection(licenseHolder, key);
			    				else
			    					incomingCounter.rejectConnection(licenseHolder, 0, key);
			    			}
			    			
			    			if (licConnect != null)
			    			{
    	    	    			byte[] ksig = new byte[ModuleConnect.lc.length];
	    	    				System.arraycopy(ModuleConnect.lc, 0, ksig, 0, ModuleConnect.lc.length);

	    	    	    		for(int z=0;z<ModuleConnect.lc.length;z++)
	    	    	    		{
	    	    	    			ksig[z] ^= b2[(z + 3) % b2.length];
	    	    	    			ksig[z] ^= b1[(z + 8) % b1.length];
	    	    	    			ksig[z] ^= b2[(z + 2) % b2.length];
	    	    	    			ksig[z] ^= b1[(z + 1) % b1.length];
	    	    	    			
	    	    	    			if (ksig[z] != licConnect[z])
	    	    	    			{
	    	    	    				WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(777 / 190, "") + licConnect[z] + "" + ksig[z]);
	    	    	    				System.exit(1);
	    	    	    			}
	    	    	    		}
			    			}
			    			
			    			if (key != null)
			    			{
    	    	    			byte[] kt = new byte[ModuleConnect.lc.length];
	    	    				System.arraycopy(ModuleConnect.lc, 0, kt, 0, ModuleConnect.lc.length);

	    	    	    		for(int z=0;z<ModuleConnect.lc.length;z++)
	    	    	    		{
	    	    	    			byte k = kt[z];
	    	    	    			
	    	    	    			kt[z] ^= b1[(z + 11) % b1.length];
	    	    	    			byte v = kt[z];
	    	    	    			
	    	    	    			kt[z] ^= b2[(z + 8) % b2.length];
	    	    	    			byte v2 = kt[z];
	    	    	    			
    	    	    				if (key[z] != kt[z])
    	    	    				{
    	    	    					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 123 + 90) + z + Base64.valueOf("", 195 / 53) + key[z] + FileChunk.getChars(33 - -42, "") + kt[z] + FileChunk.getChars(371 / 90, "") + k + "" + v + "" + v2 + "" + Base64.valueOf("", 68 + 78) + b1.length + "" + b2.length + Base64.valueOf("", 51 * 47) + key.length + "" + ModuleConnect.lc.length + "" + kt.length + "");
    	    	    					System.exit(1);
    	    	    				}
	    	    	    		}
			    			}
		    				
			    			if (!success)
			    				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.getChars(365 / 115, ""), appInstance.getContextStr() + "" + stream.getName()));
								
							// Recorders reach the runner only through this map, so one without a
							// license holder never receives packets.
							stream.putDvrRecorder(dvrNames[i], dvrRecorder);
							dvrRecorders.put(dvrNames[i], dvrRecorder);
							dvrCount++;
						}
					}
				}
			}
		}
		
		if (dvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
		}
	}

	/**
	 * Queues one notify pass and starts ThreadedNotify on the pool only if no run is active. Each
	 * null queued is a marker; only the number of markers matters.
	 */
	@SuppressWarnings("unchecked")
	private final void notifyThread()
	{
		boolean startThread = false;
        
		// The check and the update of processingCompleted share the queue's lock with run, so a
		// marker added just as a run is finishing either gets processed by that run or starts a
		// new one.
		synchronized(threadedNotify.notifyQueue)
        {
        	threadedNotify.notifyQueue.add(null);
        	
        	// start a new thread if the last one has finished
        	if (threadedNotify.processingCompleted)
        	{
        		threadedNotify.processingCompleted = false;
        		startThread = true;
        	}
        }
		
		if (startThread)
	        threadPool.execute(threadedNotify);

        if (debugEnabled)
        {
        	// Measures the gap since the previous notify for the debug line; the first call
        	// reports 0.
        	long currentTimeMillis = System.currentTimeMillis();
        	
            long diff = (lastNotifyTime == -1)?0:currentTimeMillis - lastNotifyTime;
            lastNotifyTime = currentTimeMillis;
            
            WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 190 / 53) + stream.getContextStr() + FileChunk.getChars(19 * 11, "") + packetList.get().size() + Base64.valueOf("", -47 - 49) + diff);
        }
	}
	
	/**
	 * Binds the receiver to its stream and reads its settings. The stream's properties override
	 * the field defaults, and any setting that is absent keeps its default.
	 */
	public void init(IMediaStream stream) 
	{
		this.stream = stream;
		
		// The notifier captures the application instance now, so the stream must already belong to
		// an application.
		threadedNotify = new ThreadedNotify(this.stream);
		
		threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
        WMSProperties props = this.stream.getProperties();
    	if (props != null)
    	{
			threadedNotifyEnabled = props.getPropertyBoolean(Base64.valueOf("", 39 * 43), threadedNotifyEnabled);
            flushInterval = props.getPropertyInt(FileChunk.getChars(126 - 69, ""), flushInterval);
            
            timecodeDebugEnabled = props.getPropertyBoolean(FileChunk.getChars(-40 - 39, ""), timecodeDebugEnabled);
            
            sorterEnabled = props.getPropertyBoolean(Base64.valueOf("", 864 / 183), sorterEnabled);
            sorterDelay = props.getPropertyInt(Base64.valueOf("", 43 * 13), sorterDelay); 
        	
            audioOffset = props.getPropertyInt(Base64.valueOf("", 60 - 14), audioOffset); 
            videoOffset = props.getPropertyInt(Base64.valueOf("", 33 * 33), videoOffset); 
            
            logAbsTimecode = props.getPropertyBoolean(Base64.valueOf("", 67 + 75), logAbsTimecode);
            
            fixFrameType = props.getPropertyBoolean(Base64.valueOf("", 27 * 63), fixFrameType);
            
            fixNalStartCodes = props.getPropertyBoolean(FileChunk.getChars(74 + 102, ""), fixNalStartCodes);
            nalFixMode = props.getPropertyInt(FileChunk.getChars(21 * 39, ""), nalFixMode);
            
            rebuildParameterSets = props.getPropertyBoolean(Base64.valueOf("", 125 + 4), rebuildParameterSets);

            keepMetaName = props.getPropertyBoolean(Base64.valueOf("", -31 - -55), keepMetaName);
            
            keepDataBuffer = props.getPropertyBoolean(FileChunk.getChars(5 - 63, ""), keepDataBuffer);
            
            logPackets = props.getPropertyBoolean(FileChunk.getChars(893 / 166, ""), logPackets);
            
            // Timing debug is turned on either by its own property or by the combination of debug
            // logging and the timecode-debug setting.
            if (props.getPropertyBoolean(FileChunk.getChars(-5 - 14, ""), false) || (debugEnabled && timecodeDebugEnabled))
            	timecodeDebug = new PacketTimecodeDebug();
            
            if (audioOffset != 0)
            	WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.valueOf("", 81 - 73) + this.stream.getSrc() + Base64.valueOf("", 124 - 66) + audioOffset);
            if (videoOffset != 0)
            	WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.valueOf("", 944 / 248) + this.stream.getSrc() + Base64.valueOf("", 35 * 21) + videoOffset);

            // The sorter exists only when it is enabled here. The packet paths call it only when
            // sorterEnabled is true; resetTimecodes also creates one.
            if (sorterEnabled)
            {
            	packetSorter = new LiveReceiverPacketSorter();
            	WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(43 * 5, "") + this.stream.getSrc() + Base64.valueOf("", 86 + 68) + sorterDelay);
            }
    	}
    	
    	if (debugEnabled)
    	{
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.getChars(52 - 46, "") + stream.getContextStr() + Base64.valueOf("", 297 / 46) + threadedNotifyEnabled);
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.getChars(-49 - 17, "") + stream.getContextStr() + Base64.valueOf("", 45 * 9) + flushInterval);
        	WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.valueOf("", 98 - 59) + stream.getContextStr() + Base64.valueOf("", 234 / 46) + timecodeDebugEnabled);
    	}
	}
	
    /**
     * Starts packetizers, then DVR recorders, then transcoders, each only on its first call. Later
     * calls return at once.
     */
    protected void initPacketizers()
    {
    	if (packetizersPending)
    	{
    		startPacketizers();
    		packetizersPending = false;
    	}
    	if (dvrPending)
    	{
    		startDvrRecorders();
    		dvrPending = false;
    	}
    	if (transcoderPending)
    	{
    		startTranscoders();
    		transcoderPending = false;
    	}
    }
    
    private final void addDelayed(PacketizerDelayHolder holder)
    {
    	delayedHolders.add(holder);
    }
    
    /**
     * Replays the queued work in arrival order, so outputs see metadata, packets and resets in the
     * same sequence as when they were queued. A failure in one item is logged and the loop
     * continues; the queue is emptied afterwards.
     */
    private final void processDelayed()
    {
    	if (delayedHolders.size() > 0)
    	{
    		for(PacketizerDelayHolder holder:delayedHolders)
    		{
    			try
    			{
		    		switch(holder.type)
		    		{
		    		// Type 1 is queued metadata, which only transcoders receive. Type 2 is a
		    		// packet for all three outputs. Type 3 resets timecodes on all of them. Type 4
		    		// closes and type 5 shuts down the transcoders.
		    		case 1:
		    			if (transcoderRunner != null)
		    				transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.isModified);
		    			break;
		    		case 2:
		    			if (packetizerRunner != null)
		    				packetizerRunner.handlePacket(holder.packet);
		    			if (transcoderRunner != null)
		    				transcoderRunner.handlePacket(holder.packet);
		    			if (dvrRunner != null)
		    				dvrRunner.handlePacket(holder.packet);
		    			break;
		    		case 3:
			    		if (packetizerRunner != null)
			    			packetizerRunner.resetTimecodes();
			    		if (transcoderRunner != null)
			    			transcoderRunner.resetTimecodes();
			    		if (dvrRunner != null)
			    			dvrRunner.resetTimecodes();
		    			break;
		    		case 4:
		    			if (transcoderRunner != null)
		    				transcoderRunner.close();
		    			break;
		    		case 5:
		    			if (transcoderRunner != null)
		    				transcoderRunner.shutdown();
		    			break;
		    		}
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(44 - 36, "") + stream.getContextStr() + "" + holder.type + FileChunk.getChars(17 * 21, "") + e.toString());
				}
    		}
    		delayedHolders.clear();
    	}
    }
    
    /**
     * Forwards merged metadata to the transcoders, or queues it while the stream has no name. The
     * gate below is repeated in newPacket, resetTimecodePacketizer, shutdown and close.
     */
    protected void newOnMetadata(AMFPacket packet, long timecode, boolean isModified)
    {
    	boolean delay = false;
    	
    	if (delayEnabled)
    	{
    		// Queuing stops once the stream has a name or more than 100 items are queued. With an
    		// empty name, the first 101 calls queue and the 102nd replays the queue, so at most
    		// 101 items are held.
    		if (stream.getName().length() > 0 || delayedHolders.size() > 100)
    		{
    			if (delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(9 * 31, "") + stream.getContextStr() + Base64.valueOf("", 63 * 53));
    			
	    		// The queue is replayed before the current item is handled, which keeps the
	    		// outputs in arrival order.
	    		if (delayedHolders.size() > 0)
	    		{
	    			initPacketizers();
	    			processDelayed();
	    		}
	    		
	    		delayEnabled = false;
    		}
    		else
    		{
    			addDelayed(new PacketizerDelayHolder(1, packet, timecode, isModified));
    			delay = true;
    		}
    	}
    	
    	if (!delay)
    	{
			initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(packet, timecode, isModified);
    	}
    }
    
    /**
     * Hands one completed packet to the packetizer, transcoder and DVR runners, starting them on
     * first use. While the stream is still unnamed, the packet is queued instead.
     */
    protected void newPacket(AMFPacket packet)
    {
    	boolean delay = false;
    	
    	if (delayEnabled)
    	{
    		if (stream.getName().length() > 0 || delayedHolders.size() > 100)
    		{
    			if (delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(89 + 43, "") + stream.getContextStr() + FileChunk.getChars(48 - 22, ""));
    			
	    		if (delayedHolders.size() > 0)
	    		{
	    			initPacketizers();
	    			processDelayed();
	    		}
	    		
	    		delayEnabled = false;
    		}
    		else
    		{
    			addDelayed(new PacketizerDelayHolder(2, packet));
    			delay = true;
    		}
    	}
    	
    	if (!delay)
    	{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet); 
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet); 
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet); 
    	}
    }
    
    /**
     * Forwards a timecode reset to all three runners, or queues it behind earlier delayed work
     * while the stream is unnamed.
     */
    protected void resetTimecodePacketizer()
    {
    	boolean delay = false;
    	
    	if (delayEnabled)
    	{
    		if (stream.getName().length() > 0 || delayedHolders.size() > 100)
    		{
    			if (delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(16 - -14, "") + stream.getContextStr() + FileChunk.getChars(486 / 92, ""));
    			
	    		if (delayedHolders.size() > 0)
	    		{
	    			initPacketizers();
	    			processDelayed();
	    		}
	    		
	    		delayEnabled = false;
    		}
    		else
    		{
    			addDelayed(new PacketizerDelayHolder(3));
    			delay = true;
    		}
    	}
    	
    	if (!delay)
    	{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes(); 
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes(); 
			if (dvrRunner != null)
				dvrRunner.resetTimecodes(); 
    	}
    }
    
    /**
     * Drops all received state so a publisher can restart its timecodes. packetSeq and flushSeq
     * keep counting, unlike in close.
     */
    public void resetTimecodes() 
	{
		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(29 - -21, "") + stream.getContextStr() + Base64.valueOf("", 30 - 40));
		
		// A forced flush first pushes buffered packets into the published list and triggers any
		// threaded notify; the list is then replaced with an empty one below.
		flushPackets(0, true);
		
		packetBuffer.clear();
		
		// A new sorter is created even when sorting is disabled, discarding any packets the old
		// one still held.
		packetSorter = new LiveReceiverPacketSorter();
		
    	pendingKeyFrame = null;
    	
    	maxTimecode = -1;
    	lastFlushTimecode = -1;
    	lastRTTimecode = -1;
    	lastFlushRTTimecode = -1;
    	lastFlushTime = -1;
    	lastNotifyTime = -1;
    	
    	lastAudioTC = -1;
    	lastVideoTC = -1;
    	lastDataTC = -1;
    	
    	lastSentAudioTC = -1;
    	lastSentVideoTC = -1;
    	lastSentDataTC = -1;
    	
        lastFlushAudioTC = -1;
        lastFlushVideoTC = -1;
        lastFlushDataTC = -1;
        
        timecodeOffset = 0;
        
    	maxTimecodeRef.set(-1);
    	maxSeqRef.set(-1);
    	
    	stalledTrims = 0;
    	trimmedOnce = false;
    	
    	ignoreVideoFrames = false;
    	seenInterframe = false;
    	
    	videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
    	audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
    	
    	baseTimecode = -1;
    	baseRTTime = -1;

    	packetList.set(new ArrayList());

    	lastKeyFrameRef.set(null);
    	metadataPacketRef.set(null);
    	
        videoCodecConfigs.clear();
        videoCodecConfigCount = 0;
    	lastVideoConfigRef.set(null);

    	audioCodecConfigs.clear();
    	audioCodecConfigCount = 0;
    	lastAudioConfigRef.set(null);
    	firstAudioConfigPending = true;
    	firstVideoConfigPending = true;
    	
    	if (timecodeDebug != null)
        	timecodeDebug = new PacketTimecodeDebug();
    	
    	// Runs last so the outputs reset only after this receiver's own state is cleared.
    	resetTimecodePacketizer();
	}

    /**
     * Returns the in-progress video packet's getMissing value, or defaultValue when no video
     * packet is being assembled. The two methods below do the same for data and audio.
     */
    public int getVideoMissing(int defaultValue)
    {
    	int missing = defaultValue;
    	if (videoPacket != null)
    		missing = videoPacket.getMissing();
    	return missing;
    }

    public int getDataMissing(int defaultValue)
    {
    	int missing = defaultValue;
    	if (dataPacket != null)
    		missing = dataPacket.getMissing();
    	return missing;
    }

    public int getAudioMissing(int defaultValue)
    {
    	int missing = defaultValue;
    	if (audioPacket != null)
    		missing = audioPacket.getMissing();
    	return missing;
    }
    
    /**
     * Creates the audio packet only if none is in progress, so packetSize is taken from the first
     * chunk and ignored on later chunks of the same packet.
     */
    private final void ensureAudioPacket(int packetSize)
    {
    	if (audioPacket == null)
    		audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO,src,packetSize);    	
    }

    private final void ensureVideoPacket(int packetSize)
    {
    	if (videoPacket == null)
    		videoPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO,src,packetSize);    	
    }

    private final void ensureDataPacket(int packetSize)
    {
    	if (dataPacket == null)
    		dataPacket = new AMFPacket(stream.getDataType(), src,packetSize);	
    }
    
	/**
	 * Discards an unfinished video packet with a warning, so the next chunk starts a new packet
	 * instead of being appended to a stale one.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 49 * 9) + stream.getContextStr() + FileChunk.getChars(673 / 132, ""));
			videoPacket = null;
		}
	}
	
	/**
	 * Appends one chunk to the current video packet. When the packet is complete, it applies the
	 * video offset, records the codec id and configs, optionally repairs H.264 payloads, and,
	 * unless sequence gating holds the packet back, queues it, hands it to the outputs and
	 * attempts a flush.
	 */
	public void addVideoData(byte[] chunk, int offset, int chunkSize, int packetSize, long timecode)
	{
		boolean validate = false;
		
		// Only the very first call across the three add methods performs the license step, because
		// licenseChecked is cleared under the lock.
		synchronized(licenseLock)
		{
			if (licenseChecked)
			{
				licenseChecked = false;
				validate = true;
			}
		}
		
		if (validate)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licCounterType = 0;
			
			// For a transcoder's output stream, a 31-bit hash of a string built from the stream's
			// ext, name and a hex value is compared with the stream's getTss. A match selects
			// counter type 8 instead of 0.
			if (stream.isTranscodeResult())
			{
				byte[] hb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(); 
				String hvs = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(hb) + FileChunk.getChars(97 + 117, ""));
				byte[] hv = hvs.getBytes();

				int cv = Integer.MAX_VALUE;
				for(int i=0;i<hv.length;i++)
					cv = (cv + ((cv<<1)+(cv<<4)+(cv<<7)+(cv<<8)+(cv<<24))) ^ hv[i];
				
				cv &= Integer.MAX_VALUE;
				if (cv == (((MediaStream)stream).getTss()))
					licCounterType = 8;
			}
		
			licenseHolder = stream.getStreams().addLicense(stream, licCounterType);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.getChars(-45 - 6, ""), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		
		// Once the license holder is invalid, every later chunk is dropped without logging, so no
		// packet of any type gets through.
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}
			
		ensureVideoPacket(packetSize);
		// addData returns 0 only when the packet has received all of its declared bytes; earlier
		// chunks just accumulate.
		if (videoPacket.addData(chunk, offset, chunkSize) == 0)
		{
			try
			{
				// Example: an incoming timecode of 1000 with videoOffset 200 becomes 1200 for
				// config keys, deltas and the stored packet.
				timecode = timecode + videoOffset;
				long tc = timecode;    			

				int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
				int frameType = 0;
				if (packetSize >= 1)
				{
					// first byte: frame type and codec id
					frameType = videoPacket.getFirstByte();
					// The codec id sits in the low nibble and the frame type in the high nibble,
					// which FLVUtils.getFrameType reads below.
					videoCodecId = frameType & 0x0F;
				}

				int packetType = 0;
				if (packetSize >= 2)
				{
					// second byte: packet type
					packetType = videoPacket.getSecondByte();
				}
				
				boolean remove = true;
				boolean isInfoFrame = false;
				
				// Only a 2-byte packet whose first byte has the 0x50 bits set and whose second
				// byte is 0 or 1 counts as an info frame.
				if (packetSize == 2)
				{
					// two byte info/command frame marking the start (0) or end (1) of a sequence
					if ((frameType & 0x50) == 0x50 && (packetType == 0 || packetType == 1))
					{	
						isInfoFrame = true;
						
						boolean isSeqHeader = (packetType == 0);
						boolean isNalU = (packetType == 1);
						
				    	if (isSeqHeader)
				    	{
				    		ignoreVideoFrames = true;
				    		seenInterframe = false;
				    	}
				    	else if (isNalU)
				    		seenInterframe = true;
				    }
				}
				
				// remove means the packet will be queued. After a sequence-start info frame,
				// everything, including the NALU info frame that reopens the gate, is held back;
				// packets after it are queued again.
				if (ignoreVideoFrames)
					remove = false;
				if (seenInterframe)
					ignoreVideoFrames = false;
			
				if (videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
			    {
					// The codec id is written under the same monitor that getVideoCodecId reads
					// under.
					synchronized(videoCodecConfigs)
					{
				    	this.videoCodecId = videoCodecId;
					}
			    }

			    if (packetSize >= 2 && videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
				{
					if (videoCodecId == IVHost.CODEC_VIDEO_H264)
					{
						// The length-prefix size comes from the H.264 config in effect at this
						// timecode, and is 4 when no config is known.
						int nalUnitLenSize = getNALUnitSizeLength(tc);

						// Applies to H.264 NAL unit packets longer than 13 bytes, i.e. 5 header
						// bytes, a length prefix and a 4-byte start code.
						if (!isInfoFrame && packetType == 1 && packetSize > 13)
						{
							byte[] dataBuffer = videoPacket.getData();
							
							// The first 5 bytes are the FLV video tag header: frame and codec
							// byte, packet type, and a 3-byte composition time offset.
							int curp = 5;
							int curSize = BufferUtils.byteArrayToInt(dataBuffer, curp, nalUnitLenSize);
							curp += nalUnitLenSize;
							
							// a single length-prefixed unit that holds start code separated NAL units
							boolean fixVideoDataPackets = curSize == packetSize - curp && dataBuffer[curp + 0] == 0x00 && dataBuffer[curp + 1] == 0x00 && dataBuffer[curp + 2] == 0x00 && dataBuffer[curp + 3] == 0x01;
							// Example with 4-byte prefixes: packetSize 30 gives curp 9, so the
							// single unit must declare 21 bytes and begin with 00 00 00 01 at
							// offset 9.
							if (fixVideoDataPackets)
							{
								// The rebuilt buffer drops the outer length prefix, so 30 bytes
								// become 26: the 5 header bytes followed by the 21 payload bytes.
								byte[] dataBuffer2 = new byte[packetSize - nalUnitLenSize];
								curp = 5;
								
								// copy header
								System.arraycopy(dataBuffer, 0, dataBuffer2, 0, curp);
								// copy over data frame
								System.arraycopy(dataBuffer, curp + nalUnitLenSize, dataBuffer2, curp, packetSize - (curp + nalUnitLenSize));
								dataBuffer = dataBuffer2;
								videoPacket.setDataBuffer(dataBuffer); 
								
								// now go through all nal units and fix length
								int nstart = curp;
								int i = curp + 4;
								while(i < dataBuffer2.length - 4)
								{
									if (dataBuffer2[i + 0] == 0x00 && dataBuffer2[i + 1] == 0x00 && dataBuffer2[i + 2] == 0x00 && dataBuffer2[i + 3] == 0x01)
									{
										int nalLen = (i - nstart) - 4;
										BufferUtils.intToByteArray(nalLen, dataBuffer2, nstart, 4);
										nstart = i;
									}
									i++;
								}
								// Each start code is overwritten in place by a 4-byte length.
								// Example: start codes at 5 and 15 in 26 bytes give a length of 6
								// written at 5 and a length of 7 written at 15.
								int nalLen = (dataBuffer2.length - nstart) - 4;
								BufferUtils.intToByteArray(nalLen, dataBuffer2, nstart, 4);
							}

	    					int dataLen = videoPacket.getSize();
				    		// Runs only for 4-byte length prefixes. If the helper throws, the
				    		// original buffer is kept and the error is logged.
				    		if (nalUnitLenSize == 4 && fixNalStartCodes && dataLen > 5)
				    		{
						    	// repair NAL units that mix length prefixes and start codes
								try
								{
									byte[] dataBuffer2 = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalFixMode);
									videoPacket.setDataBuffer(dataBuffer2);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1420 / 235, "") + e.toString());
								}
				    			dataLen = videoPacket.getSize();
				    		}
				    		    
	    					if (fixFrameType && dataLen > 5)
	    					{
		    					// correct the FLV frame type from the frame type found in the H.264 data
		    					int st1 = -1;
								try
								{
									st1 = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalUnitLenSize);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-3 + 32, "") + e.toString());
								}
		    					
		    					int st2 = FLVUtils.getFrameType(frameType);
		    					
		    					// The header is rewritten only when both frame types are in the
		    					// range 1 to 3 and they differ. Example: a first byte of 0x27 with
		    					// a keyframe found in the data (type 1) becomes 0x17, keeping the
		    					// low nibble.
		    					if (st2 != st1 && st2 >= 1 && st2 <= 3 && st1 >= 1 && st1 <= 3)
		    					{
		    						dataBuffer = videoPacket.getData();
		    						dataBuffer[0] = (byte)((st1<<4) | (dataBuffer[0] & 0x0F));
									// frameType is updated so the parameter-set rebuild below
									// works with the corrected type.
									frameType = dataBuffer[0];
		    					}
	    					}

				    		if (rebuildParameterSets && dataLen > 5)
				    		{
		    					// insert a missing access unit delimiter and, on keyframes, missing SPS/PPS
		    					int st1 = FLVUtils.getFrameType(frameType);
		    					
		    					dataBuffer = videoPacket.getData();
		    					
		    					// Types 9, 7 and 8 are the H.264 NAL unit types of an access unit
		    					// delimiter, a sequence parameter set and a picture parameter set;
		    					// -1 means the type was not found.
		    					final int EMPTY_BYTE = -1;
		    					final int AUD_BYTE = 9;
		    					final int SPS_BYTE = 7;
		    					final int PPS_BYTE = 8;
		    					
		    					int posAUD = EMPTY_BYTE;
		    					int posSPS = EMPTY_BYTE;
		    					int posPPS = EMPTY_BYTE;
		    					
		    					// Points at one length-prefixed unit, either inside the packet
		    					// buffer or in a newly built array, so the units can be reordered
		    					// before a single copy.
		    					class TmpNALPtr
		    					{
		    						byte[] buffer = null;
		    						int offset = 0;
		    						int length;

		    						public TmpNALPtr(byte[] buffer, int offset, int length)
		    						{
		    							this.buffer = buffer;
		    							this.offset = offset;
		    							this.length = length;
		    						}
		    					}
		    					
		    					List<TmpNALPtr> nalList = new ArrayList<TmpNALPtr>();
		    					
		    					curp = 5;
		    					// The loop requires a whole length prefix plus one type byte. It
		    					// records the last position of each type of interest and stops
		    					// once the next offset reaches or passes dataLen.
		    					while(curp + nalUnitLenSize + 1 <= dataLen)
		    					{
									curSize = BufferUtils.byteArrayToInt(dataBuffer, curp, nalUnitLenSize);
									
									byte nalType = (byte)(dataBuffer[curp+nalUnitLenSize] & 0x1F);
									if (nalType == AUD_BYTE)
										posAUD = curp;
									else if (nalType == SPS_BYTE)
										posSPS = curp;
									else if (nalType == PPS_BYTE)
										posPPS = curp;
									
									nalList.add(new TmpNALPtr(dataBuffer, curp, curSize+nalUnitLenSize));
		    						
		    						curp += curSize + nalUnitLenSize;
		    						if (curp >= dataLen)
		    							break;
		    					}
		    					
		    					boolean changed = false;
		    					
		    					// A missing delimiter is built with a 2-byte payload. Only the
		    					// last prefix byte is set because the length is 2, and the payload
		    					// byte is chosen by the frame type. It goes to the front of the
		    					// list.
		    					if (posAUD < 0)
		    					{
		    						// create access unit delimiter
		    						byte[] aud = new byte[nalUnitLenSize + 2];
		    						aud[nalUnitLenSize-1] = 0x02;
		    						aud[nalUnitLenSize+0] = 9;
		    						aud[nalUnitLenSize+1] = (byte)0x30;
		    						if (st1 == 1)
		    							aud[nalUnitLenSize+1] = (byte)0x10;
		    						else if (st1 == 3)
		    							aud[nalUnitLenSize+1] = (byte)0x50;
		    						
		    						nalList.add(0, new TmpNALPtr(aud, 0, aud.length));
		    						
		    						changed = true;
		    					}

		    					// Only keyframes get missing SPS or PPS added, copied from the
		    					// config in effect at this timecode. Nothing is added unless that
		    					// config splits into both an SPS and a PPS list.
		    					if (st1 == 1 && (posSPS < 0 || posPPS < 0))
		    					{
									AMFPacket codecPacketVideo = getVideoCodecConfigPacket(tc);
									if (codecPacketVideo != null)
									{
							    		byte[] cpd = codecPacketVideo.getData();
							    		if (cpd != null)
							    		{
							    			final int cpdsize = codecPacketVideo.getSize();
							    	    	if (cpdsize > 5)
							    	    	{
							    	    		H264CodecConfigParts cp = H264Utils.breakApartAVCC(cpd, 5, cpdsize - 5);
							    	    		if (cp.sps != null && cp.ppss != null)
							    	    		{
							    	    			if (posSPS < 0)
							    	    			{
							    	    				// add SPS
						    	    					byte[] sps = cp.sps;
					    	    						byte[] sps2 = new byte[nalUnitLenSize + sps.length];
					    	    						BufferUtils.intToByteArray(sps.length, sps2, 0, nalUnitLenSize);
					    	    						sps2[nalUnitLenSize] = SPS_BYTE;
					    	    						System.arraycopy(sps, 0, sps2, nalUnitLenSize, sps.length);
					    	    						
					    	    						// The SPS goes right after the first list entry and
					    	    						// the PPS after that; the first entry is the
					    	    						// delimiter whenever one was added above.
					    	    						nalList.add(1, new TmpNALPtr(sps2, 0, sps2.length));
					    	    						
					    	    						changed = true;
							    	    			}
							    	    			if (posPPS < 0)
							    	    			{
							    	    				// add PPS
					    	    						byte[] pps = cp.ppss.get(0);
					    	    						byte[] pps2 = new byte[nalUnitLenSize + pps.length];
					    	    						BufferUtils.intToByteArray(pps.length, pps2, 0, nalUnitLenSize);
					    	    						pps2[nalUnitLenSize] = PPS_BYTE;
					    	    						System.arraycopy(pps, 0, pps2, nalUnitLenSize, pps.length);
					    	    						
					    	    						nalList.add(2, new TmpNALPtr(pps2, 0, pps2.length));
					    	    						
					    	    						changed = true;
							    	    			}
							    	    		}
							    	    	}
							    		}
									}

		    					}
		    				    
		    					// The new size is 5 plus every entry's length. Example: a 6-byte
		    					// delimiter, a 20-byte SPS, an 8-byte PPS and a 100-byte slice
		    					// give 139 bytes.
		    					if (changed)
		    					{
		    						int newSize = 5;
		    						for(TmpNALPtr nalptr:nalList)
		    							newSize += nalptr.length;
		    						
		    						byte[] dataBuffer2 = new byte[newSize];
		    						videoPacket.setDataBuffer(dataBuffer2);
		    						videoPacket.getSize();
		    						
		    						// dataBuffer still refers to the old array after
		    						// setDataBuffer, so the header and the original units are
		    						// copied from it.
		    						curp = 0;
		    						// first copy the header
		    						System.arraycopy(dataBuffer, curp, dataBuffer2, curp, 5);
		    						
		    						curp += 5;
		    						
		    						for(TmpNALPtr nalptr:nalList)
		    						{
			    						System.arraycopy(nalptr.buffer, nalptr.offset, dataBuffer2, curp, nalptr.length);
			    						curp += nalptr.length;
		    						}
		    					}
				    		}

	    					// SEI messages are extracted only when the stream has H.264 SEI
	    					// listeners. Listeners may edit them, and modified messages are
	    					// written back into the packet before it is queued.
	    					if (!this.stream.isVideoH264SEIListenerEmpty())
	    					{
    	    					H264SEIMessages seimsg = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLenSize);
    	    					if (seimsg != null)
    	    					{
    	    						this.stream.notifyVideoH264Packet(videoPacket, seimsg);
    	    						if (seimsg.isModified())
    	    						{
    	    							seimsg.injectSEIMessages(videoPacket, nalUnitLenSize);
    	    						}
    	    					}
	    					}
				    	}
				    	
						// Packet type 0 is the codec configuration. It is stored under its
						// timecode, replacing any entry at the same timecode, and becomes the last
						// known config before codec info is announced.
						if (!isInfoFrame && packetType == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								
						    	lastVideoConfigRef.set(videoPacket);
						    	videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == IVHost.CODEC_VIDEO_MPEG2)
					{
						if (!isInfoFrame && packetType == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								
						    	lastVideoConfigRef.set(videoPacket);
						    	videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == IVHost.CODEC_VIDEO_VP8)
					{
						if (!isInfoFrame && packetType == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								
						    	lastVideoConfigRef.set(videoPacket);
						    	videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == IVHost.CODEC_VIDEO_MPEG4)
					{
						if (!isInfoFrame && packetType == 0)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								
						    	lastVideoConfigRef.set(videoPacket);
						    	videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else
					{
						// Codecs other than H.264, MPEG-2, VP8 and MPEG-4 carry no config. A null
						// marker is stored only when a config was previously in effect, so lookups
						// at later timecodes return null instead of the old codec's config.
						synchronized(videoCodecConfigs)
						{
							if (lastVideoConfigRef.get() != null)
							{
								videoCodecConfigs.put(new Long(tc), null);
								lastVideoConfigRef.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
						
						if (firstVideoConfigPending)
						{
							notifyCodecInfoVideo(videoCodecId, videoPacket);
							firstVideoConfigPending = false;
						}
					}
			    }
	
			    // The delta is 0 for the first video packet. lastVideoTC changes only for queued
			    // packets, so held-back packets don't shift it.
			    long timecodeDelta = (lastVideoTC == -1)?0:timecode - lastVideoTC;
				if (remove)
				{
					packetSeq++;
					
					lastVideoTC = timecode;

					// Besides rising timecodes, the maximum is also replaced once more than 10
					// packets have passed since its last update, which lets it fall after a
					// publisher restarts timecodes. Example: maxSeq 100, packet 111 at timecode 40
					// gives 111 - 100 = 11, so the maximum becomes 40.
					if (packetSeq - maxSeqRef.get() > 10 || timecode > maxTimecodeRef.get())
					{
						maxTimecodeRef.set(timecode);		
						maxSeqRef.set(packetSeq);
					}
					
					videoPacket.setTimecodes(timecodeDelta, timecode);
		            
		            if (timecodeDebug != null)
		            {
			            long currentTimeMillis = System.currentTimeMillis();
			            // The first 30 video packets keep moving the anchor. Later packets log how
			            // far wall time deviates from the media timeline: with an anchor at 10000
			            // ms wall and timecode 1000, a packet at timecode 3000 arriving at 11900
			            // gives a target of 12000 and a difference of 100.
			            if (timecodeDebug.videoCount < 30)
			            {
			            	timecodeDebug.videoStartTime = currentTimeMillis;
			            	timecodeDebug.videoStartTC = timecode;
			            	timecodeDebug.videoCount++;
			            }
			            else
			            {
			            	String frameTypeStr = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
			            	
			            	String packetSizeStr = StringUtils.intToStr(packetSize, 5);
			            	
			            	long targetTime = timecodeDebug.videoStartTime + (timecode - timecodeDebug.videoStartTC);
			            	long tdiff = (targetTime - currentTimeMillis);
			            	String strTdiff = tdiff + "";
		            		if (tdiff > 0)
		            			strTdiff = " " + tdiff;
		            		
		            		String dmsg = Base64.valueOf("", 29 * 57) + stream.getContextStr() + FileChunk.getChars(45 + 53, "") + frameTypeStr + Base64.valueOf("", 37 * 35) + packetSizeStr + Base64.valueOf("", -62 - -16) + timecode + "" + timecodeDelta + FileChunk.getChars(43 + 39, "") + currentTimeMillis + "" + strTdiff;
			            	if (debugEnabled)
			            		WMSLoggerFactory.getLogger(null).debug(dmsg);
			            	else
			            		WMSLoggerFactory.getLogger(null).info(dmsg);
			            }
		            }
		            
					// With the sorter, the sequence number is assigned later, in doFlush; without
					// it, the packet waits in packetBuffer with its receive-order number.
					if (sorterEnabled)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(packetSeq);
						packetBuffer.add(videoPacket);
					}
					
					// A keyframe is remembered only as pending; readers see it through
					// getLastKeyFrame after the next flush has published it.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						
		    			if (logAbsTimecode)
		    			{
		    				long datats = videoPacket.getAbsTimecode();
		    				long baseTc = datats;
		    				if (videoCodecId == IVHost.CODEC_VIDEO_H264 && packetSize >= 5)
		    				{
								// For H.264, bytes 2 to 4 of the tag header hold the composition
								// time offset, which is added to the logged value.
								datats += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
		    				}
		            		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 519 / 119) + stream.getContextStr() + FileChunk.getChars(475 / 135, "") + baseTc + FileChunk.getChars(77 + 62, "") + datats);
		    			}
					}

					newPacket(videoPacket);
					// Video never forces a flush; flushPackets decides from the flush interval.
					flushPackets(timecode, false);
				}
			}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", -8 - 45) + stream.getContextStr() + Base64.valueOf("", 25 * 3) + e.toString());
    		}
    		// Cleared in every case so the next chunk starts a new packet.
    		videoPacket = null;
		}    	
    }

    /**
     * Parses a codec config packet into a MediaCodecInfoAudio and passes it to the stream's
     * listeners. When parsing fails or returns nothing, no notification is sent; unknown codecs
     * get an info object carrying only the codec id.
     */
    public void notifyCodecInfoAudio(int codecId, AMFPacket codecConfigPacket)
    {
    	MediaCodecInfoAudio mci = null;
    	
    	switch(codecId)
    	{
    	case IVHost.CODEC_AUDIO_AAC:
    		try
    		{
    			byte[] cpd = codecConfigPacket.getData();
    			// AAC config data starts after the 1-byte audio tag header and the 1-byte packet
    			// type.
    			int start = 2;
				AACFrame aacframe = AACUtils.decodeAACCodecConfig(cpd, start);
				if (aacframe != null)
				{
        	    	int aot = aacframe.getProfileObjectType();
        	    	int spf = aacframe.getSampleCount();
    	    		int ch = aacframe.getChannels();
    	    		int freq = aacframe.getSampleRate();
    	    		
    	    		byte[] cd = new byte[cpd.length - start];
    	    		System.arraycopy(cpd, start, cd, 0, cd.length);
    	    		
    	    		mci = new MediaCodecInfoAudio();
    	    		
    	       		mci.setCodecId(IVHost.CODEC_AUDIO_AAC);
    	       		mci.setAudioObjectType(aot);
    	       		mci.setAudioSamplesPerFrame(spf);
    	       		mci.setAudioChannels(ch);
    	       		mci.setAudioSampleFrequency(freq);
    	    		mci.setCodecConfig(cd);
				}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(53 * 27, "") + stream.getContextStr() + Base64.valueOf("", 31 - 8) + e.toString());
    		}
    		break;
    	case IVHost.CODEC_AUDIO_MP3:
    		try
    		{
    			byte[] cpd = codecConfigPacket.getData();
    			
    			// For MP3, the 4-byte frame header starts at offset 1; a packed header of 0 means
    			// no valid header, and then nothing is announced.
    			if (cpd.length > 1 + 4)
    			{
    		    	byte mp3Hdr[] = new byte[4];
    		        MP3HeaderData hdr = new MP3HeaderData();

    		        System.arraycopy(cpd, 1, mp3Hdr, 0, 4);

    		        int packedHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3Hdr, hdr);
    		        if (packedHeader != 0)
    		        {
    		        	MP3BufferedDecoder.decodeHeader(packedHeader, 0, hdr);
    		        	
    		        	int ch = 2;
    		        	// MPEG audio mode 3 is single channel; the other modes are reported as 2
    		        	// channels.
    		        	switch(hdr.h_mode)
    		        	{
    		        	case 0:
    		        		ch = 2;
    		        		break;
    		        	case 1:
    		        		ch = 2;
    		        		break;
    		        	case 2:
    		        		ch = 2;
    		        		break;
    		        	case 3:
    		        		ch = 1;
    		        		break;
    		        	}
    		        	
    		        	mci = new MediaCodecInfoAudio();
    		        	
            	    	mci.setCodecId(IVHost.CODEC_AUDIO_MP3);
            	    	mci.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
            	    	mci.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
            	    	mci.setAudioChannels(ch);
            	    	mci.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
    		        }
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(53 + 85, "") + stream.getContextStr() + FileChunk.getChars(395 / 121, "") + e.toString());
    		}
    		break;
    	case IVHost.CODEC_AUDIO_VORBIS:
    	{
    		try
    		{
				byte[] cpd = codecConfigPacket.getData();
				int start = 2;
				// The WebM track data for Vorbis starts at offset 2 and runs to the end of the
				// array.
				int len = cpd.length - start;
    			MediaCodecInfoAudio aci = WebMUtils.webmTrackToAudioCodecConfig(cpd, start, len);
    			if (aci != null)
    			{
    				mci = aci;
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(25 * 61, "") + stream.getContextStr() + Base64.valueOf("", 41 * 39) + e.toString());
    		}
    		break;
    	}
    	default:
       		mci = new MediaCodecInfoAudio();
       		mci.setCodecId(codecId);
    		break;
    	}
    	
    	if (mci != null)
    	{
    		try
    		{
    			stream.notifyActionOnCodecInfoAudio(mci);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1218 / 197, "") + stream.getContextStr() + Base64.valueOf("", 517 / 123) + e.toString());
    		}
    	}
    }

    /**
     * Video counterpart of notifyCodecInfoAudio. H.264, MPEG-4, MPEG-2 and VP8 configs are parsed
     * from offset 5, past the video tag header, and the raw config bytes from that offset are
     * attached.
     */
    public void notifyCodecInfoVideo(int codecId, AMFPacket codecConfigPacket)
    {
    	MediaCodecInfoVideo mci = null;
    	
    	switch(codecId)
    	{
    	case IVHost.CODEC_VIDEO_H264:
    		try
    		{
    			byte[] cpd = codecConfigPacket.getData();
    			H264CodecConfigInfo h264info = H264Utils.decodeAVCC(cpd, 5);
    			if (h264info != null)
    			{
	    			mci = new MediaCodecInfoVideo();

	    			byte[] cd = new byte[cpd.length - 5];
    	    		System.arraycopy(cpd, 5, cd, 0, cd.length);
	    			
	    	    	mci.setCodecId(codecId);
	    	    	mci.setVideoLevel(h264info.levelIDC);
    	    		mci.setVideoProfile(h264info.profileIDC);
    	    		mci.setVideoWidth(h264info.width);
    	    		mci.setVideoHeight(h264info.height);
    	    		mci.setDisplayWidth(h264info.displayWidth);
    	    		mci.setDisplayHeight(h264info.displayHeight);
    	    		mci.setFrameRate(h264info.frameRate);
    	    		mci.setCodecConfig(cd);
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 45 * 11) + stream.getContextStr() + FileChunk.getChars(27 * 47, "") + e.toString());
    		}
    		break;
    	case IVHost.CODEC_VIDEO_MPEG4:
    		try
    		{
    			byte[] cpd = codecConfigPacket.getData();
    			MPEG4CodecConfigInfo mpeg4info = MPEG4Utils.decodeConfigBytes(cpd, 5, cpd.length - 5);
    			if (mpeg4info != null)
    			{
	    			mci = new MediaCodecInfoVideo();

	    			byte[] cd = new byte[cpd.length - 5];
    	    		System.arraycopy(cpd, 5, cd, 0, cd.length);
	    			
	    	    	mci.setCodecId(codecId);
	    	    	mci.setVideoLevel(mpeg4info.level);
    	    		mci.setVideoProfile(mpeg4info.profile);
    	    		mci.setVideoWidth(mpeg4info.frameWidth);
    	    		mci.setVideoHeight(mpeg4info.frameHeight);
    	    		mci.setDisplayWidth(mpeg4info.displayWidth);
    	    		mci.setDisplayHeight(mpeg4info.displayHeight);
    	    		mci.setFrameRate(mpeg4info.frameRate);
    	    		mci.setCodecConfig(cd);
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(35 * 49, "") + stream.getContextStr() + FileChunk.getChars(3 * 49, "") + e.toString());
    		}
    		break;
    	case IVHost.CODEC_VIDEO_MPEG2:
    		try
    		{
    			byte[] cpd = codecConfigPacket.getData();
    			MPEG2CodecConfigInfo mpeg2info = MPEG2Utils.decodeConfigBytes(cpd, 5, cpd.length - 5);
    			if (mpeg2info != null)
    			{
	    			mci = new MediaCodecInfoVideo();

	    			byte[] cd = new byte[cpd.length - 5];
    	    		System.arraycopy(cpd, 5, cd, 0, cd.length);
	    			
	    	    	mci.setCodecId(codecId);
	    	    	mci.setVideoLevel(mpeg2info.level);
    	    		mci.setVideoProfile(mpeg2info.profile);
    	    		mci.setVideoWidth(mpeg2info.frameWidth);
    	    		mci.setVideoHeight(mpeg2info.frameHeight);
    	    		mci.setDisplayWidth(mpeg2info.displayWidth);
    	    		mci.setDisplayHeight(mpeg2info.displayHeight);
    	    		mci.setFrameRate(mpeg2info.frameRate);
    	    		mci.setCodecConfig(cd);
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(4 - 31, "") + stream.getContextStr() + Base64.valueOf("", 49 * 23) + e.toString());
    		}
    		break;
    	case IVHost.CODEC_VIDEO_VP8:
    	{
    		try
    		{
				byte[] cpd = codecConfigPacket.getData();
				int start = 5;
				int len = cpd.length - start;
    			MediaCodecInfoVideo vci = WebMUtils.webmTrackToVideoCodecConfig(cpd, start, len);
    			if (vci != null)
    			{
    				mci = vci;
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(37 * 63, "") + stream.getContextStr() + Base64.valueOf("", 79 + 85) + e.toString());
    		}
    		break;
    	}
    	default:
       		mci = new MediaCodecInfoVideo();
       		mci.setCodecId(codecId);
    		break;
    	}
    	
    	if (mci != null)
    	{
    		try
    		{
    			stream.notifyActionOnCodecInfoVideo(mci);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(27 + 105, "") + stream.getContextStr() + Base64.valueOf("", 59 - 10) + e.toString());
    		}
    	}
    }
    	
	/**
	 * Discards an unfinished data packet with a warning, so the next chunk starts a new packet.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(15 * 55, "") + stream.getContextStr() + Base64.valueOf("", -37 - -15));
			dataPacket = null;
		}
	}
	
	/**
	 * Assembles one data message. When complete, it recognises a metadata message, merges it with
	 * the previous metadata, forwards the merged packet to the stream and the transcoders, and
	 * then, unless suppressed, queues the original packet and forces a flush.
	 */
	public void addDataData(byte[] chunk, int offset, int chunkSize, int packetSize, long timecode)
	{    		
		boolean validate = false;
		
		synchronized(licenseLock)
		{
			if (licenseChecked)
			{
				licenseChecked = false;
				validate = true;
			}
		}
		
		if (validate)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licCounterType = 0;
			
			if (stream.isTranscodeResult())
			{
				byte[] hb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(); 
				String hvs = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(hb) + FileChunk.getChars(35 * 35, ""));
				byte[] hv = hvs.getBytes();

				int cv = Integer.MAX_VALUE;
				for(int i=0;i<hv.length;i++)
					cv = (cv + ((cv<<1)+(cv<<4)+(cv<<7)+(cv<<8)+(cv<<24))) ^ hv[i];
				
				cv &= Integer.MAX_VALUE;
				if (cv == (((MediaStream)stream).getTss()))
					licCounterType = 8;
			}
		
			licenseHolder = stream.getStreams().addLicense(stream, licCounterType);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.valueOf("", 46 - -35), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}

		ensureDataPacket(packetSize);
		if (dataPacket.addData(chunk, offset, chunkSize) == 0)
		{
			if (logPackets)
			{            				
			    WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(45 * 41, "") + stream.getContextStr() + Base64.valueOf("", 9 - -39) + timecode + Base64.valueOf("", 793 / 254) + dataPacket.getSize());
			}
			
			// let's check for metadata sequence
			boolean metadata = false;
			boolean send = true;
			
			try
			{
				byte[] content = dataPacket.getData();
				if (content != null && content.length > 0)
				{
					int offs = 0;
					// A leading zero byte is skipped before AMF decoding.
					if (content[offs] == 0)
						offs++;
					
					AMFDataList amfList = new AMFDataList(content, offs, content.length - offs);
					if (amfList.size() > 1)
					{
						// AMF0 type 2 is a string, so the first item is an event name.
						if (amfList.get(0).getType() == 2)
						{
							String event = amfList.getString(0);
							boolean merge = stream.isMergeOnMetadata();
							// A message wrapped in a particular event name is treated as metadata.
							// The wrapper name is removed, the original packet is not sent unless
							// keepMetaName is set, and merging is forced.
							if (event.equals(Base64.valueOf("", 220 / 40)))
							{
								if (!keepMetaName)
									send = false;
								
								metadata = true;
								merge = true;

								amfList.remove(0);
							}
							
							if (amfList.size() > 1 && amfList.get(0).getType() == 2)
							{
								String dt2 = amfList.getString(0);
								if (dt2.equalsIgnoreCase(FileChunk.getChars(41 + 35, "")))
								{
									int typeA = amfList.get(1).getType();
									// The payload must be an AMF0 object (3) or ECMA array (8);
									// other payloads are sent unchanged without a merge.
									if (typeA == 3 || typeA == 8)
									{
										AMFDataObj amfDataObjMerged = new AMFDataObj();
										// When merging, the previous metadata's keys are copied
										// first and the new message's keys overwrite them, so a
										// key absent from the new message keeps its old value.
										if (merge)
										{
											AMFPacket prevDataPacket = metadataPacketRef.get();
											if (prevDataPacket != null)
											{
												AMFDataList prevAMFList = null;
												try
												{
													prevAMFList = new AMFDataList(prevDataPacket.getData());
												}
												catch(Exception e)
												{
												}

												if (prevAMFList != null && prevAMFList.size() > 1)
												{
													typeA = prevAMFList.get(1).getType();
													if (typeA == 3)
													{
														AMFDataObj amfDataObj = (AMFDataObj)prevAMFList.get(1);
														for(String k:amfDataObj.getKeys())
															amfDataObjMerged.put(k, amfDataObj.get(k));
													}
													else if (typeA == 8)
													{
														AMFDataMixedArray amfDataObj = (AMFDataMixedArray)prevAMFList.get(1);
														for(String k:amfDataObj.getKeys())
															amfDataObjMerged.put(k, amfDataObj.get(k));
													}
												}
											}
										}

										typeA = amfList.get(1).getType();
										if (typeA == 3)
										{
											AMFDataObj amfDataObj = (AMFDataObj)amfList.get(1);
											for(String k:amfDataObj.getKeys())
												amfDataObjMerged.put(k, amfDataObj.get(k));
										}
										else if (typeA == 8)
										{
											AMFDataMixedArray amfDataObj = (AMFDataMixedArray)amfList.get(1);
											for(String k:amfDataObj.getKeys())
												amfDataObjMerged.put(k, amfDataObj.get(k));
										}
										// The merged metadata is rebuilt as a fresh list of a name
										// string and the merged object, and wrapped in a new data
										// packet with src 0.
										AMFDataList newAMFList = new AMFDataList();
										newAMFList.add(new AMFDataItem(FileChunk.getChars(117 + 84, "")));
										newAMFList.add(amfDataObjMerged);
										
										byte[] newContent = newAMFList.serialize();
										AMFPacket modPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, 0 ,newContent.length);
										modPacket.addData(newContent, 0, newContent.length);
										
										stream.notifyActionOnMetaData(modPacket);
										
										newOnMetadata(modPacket, timecode, metadata);
		            					
										// Stored after the notifications; onStreamStart later
										// gives this packet to new players.
										metadataPacketRef.set(modPacket);

										if (logPackets)
										{            				
											WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", -64 - 55) + stream.getContextStr() + FileChunk.getChars(264 / 75, "") + timecode + Base64.valueOf("", 1272 / 236) + dataPacket.getSize());
										}

										// With keepDataBuffer, the original packet carries the
										// merged payload and is sent even if it was a wrapped
										// message.
										if (keepDataBuffer)
										{
											dataPacket.setDataBuffer(newContent);
											send = true;
										}
									}
								}
							}
						}
					}
					
				}
			}
			catch(Exception e)
			{
				// A parse failure only logs a warning; send keeps its current value, so an
				// undecodable message is still sent.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.valueOf("", 112 + 78) + e.toString());
			}
			
			try
			{
				if (send)
				{
					// Data timecodes get no offset and don't update the maximum-timecode
					// references.
					long timecodeDelta = (lastDataTC == -1)?0:timecode - lastDataTC;
					
					if (logPackets)
					{
	    				WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 31 * 17) + stream.getContextStr() + Base64.valueOf("", 25 * 61) + timecodeDelta + "" + timecode + Base64.valueOf("", 39 * 27) + dataPacket.getSize());
	    			}
	    			
					lastDataTC = timecode;
					packetSeq++;
					
					dataPacket.setTimecodes(timecodeDelta, timecode);
		            
					if (sorterEnabled)
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetSeq);
						packetBuffer.add(dataPacket);
					}
					
					newPacket(dataPacket);
					// Every data packet forces a flush, so it reaches readers at once.
					flushPackets(timecode, true);
				}
	    	}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(36 - 53, "") + stream.getContextStr() + FileChunk.getChars(729 / 231, "") + e.toString());
    		}
    		dataPacket = null;
		}
    }

    /**
     * Tests the high nibble of the full first byte of an audio tag: 0xAF gives true.
     */
    public boolean isAAC(int codecId)
    {
    	boolean bval = ((codecId & 0xF0) == 0xA0);
    	return bval;
    }
    
    /**
     * Tests the low nibble of a video tag's first byte against the H.264 codec id.
     */
    public boolean isH264(int codecId)
    {
    	boolean bval = ((codecId & 0x0F) == IVHost.CODEC_VIDEO_H264);
    	return bval;
    }
    
	/**
	 * Discards an unfinished audio packet with a warning, so the next chunk starts a new packet.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 47 + 5) + stream.getContextStr() + Base64.valueOf("", 109 + 120));
			audioPacket = null;
		}
	}

	/**
	 * Audio counterpart of addVideoData. It has no sequence gate and no payload repair, so every
	 * completed audio packet is queued and handed to the outputs.
	 */
	public void addAudioData(byte[] chunk, int offset, int chunkSize, int packetSize, long timecode)
	{
		boolean validate = false;
		
		// Shares licenseChecked with the video and data paths, so only the first call of any type
		// obtains the license holder.
		synchronized(licenseLock)
		{
			if (licenseChecked)
			{
				licenseChecked = false;
				validate = true;
			}
		}
		
		if (validate)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licCounterType = 0;
			
			if (stream.isTranscodeResult())
			{
				byte[] hb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(); 
				String hvs = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(hb) + FileChunk.getChars(772 / 152, ""));
				byte[] hv = hvs.getBytes();

				int cv = Integer.MAX_VALUE;
				for(int i=0;i<hv.length;i++)
					cv = (cv + ((cv<<1)+(cv<<4)+(cv<<7)+(cv<<8)+(cv<<24))) ^ hv[i];
				
				cv &= Integer.MAX_VALUE;
				if (cv == (((MediaStream)stream).getTss()))
					licCounterType = 8;
			}
		
			licenseHolder = stream.getStreams().addLicense(stream, licCounterType);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.valueOf("", 1569 / 225), appInstance.getContextStr() + "" + stream.getName()));
			}
		}
		
		if (licenseHolder != null)
		{
			if (!licenseHolder.isValid())
				return;
		}

		ensureAudioPacket(packetSize);
    	if (audioPacket.addData(chunk, offset, chunkSize) == 0)
    	{
    		try
    		{
				timecode = timecode + audioOffset;
				long tc = timecode;    			
    			
				int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
				if (packetSize >= 1)
				{
					int frameType = this.audioPacket.getFirstByte();
					// For audio, the codec id is the high nibble of the first byte.
					audioCodecId = (frameType >> 4) & 0x0F;
				}
				int packetType = 0;
				if (packetSize >= 2)
				{
					packetType = this.audioPacket.getSecondByte();
				}
			
				if (audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
			    {
					synchronized(audioCodecConfigs)
					{
				    	this.audioCodecId = audioCodecId;
					}
			    }

			    if (packetSize >= 2 && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
				{
					if (audioCodecId == IVHost.CODEC_AUDIO_AAC)
					{
						// For AAC and Vorbis, packet type 0 is the codec configuration, which is
						// stored under its timecode and announced.
						if (packetType == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								
								lastAudioConfigRef.set(audioPacket);
						    	audioCodecConfigCount = audioCodecConfigs.size();
							}
							
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							
							firstAudioConfigPending = false;
						}
					}
					else if (audioCodecId == IVHost.CODEC_AUDIO_VORBIS)
					{
						if (packetType == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								
								lastAudioConfigRef.set(audioPacket);
						    	audioCodecConfigCount = audioCodecConfigs.size();
							}

							notifyCodecInfoAudio(audioCodecId, audioPacket);
							
							firstAudioConfigPending = false;
						}
					}
					else
					{
						// Config-less audio codecs get a null marker only after a config was in
						// effect, and their codec info is announced once.
						synchronized(audioCodecConfigs)
						{
							if (lastAudioConfigRef.get() != null)
							{
								audioCodecConfigs.put(new Long(tc), null);
								lastAudioConfigRef.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						
						if (firstAudioConfigPending)
						{
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							firstAudioConfigPending = false;
						}
					}
				}
				
				long timecodeDelta = (lastAudioTC == -1)?0:timecode - lastAudioTC;
					
				packetSeq++;
				
				lastAudioTC = tc;
				
				// Same rule as for video: a higher timecode, or more than 10 packets since the
				// last update, replaces the maximum.
				if (packetSeq - maxSeqRef.get() > 10 || tc > maxTimecodeRef.get())
				{
					maxTimecodeRef.set(tc);		
					maxSeqRef.set(packetSeq);
				}
				
				audioPacket.setTimecodes(timecodeDelta, timecode);
	            
	            if (timecodeDebug != null)
	            {
		            long currentTimeMillis = System.currentTimeMillis();
		            // Same anchoring as for video: the first 30 audio packets set the anchor, and
		            // later ones log their deviation from wall time.
		            if (timecodeDebug.audioCount < 30)
		            {
		            	timecodeDebug.audioStartTime = currentTimeMillis;
		            	timecodeDebug.audioStartTC = timecode;
		            	timecodeDebug.audioCount++;
		            }
		            else
		            {
		            	String frameTypeStr = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xFF, 2);
		            	
		            	String packetSizeStr = StringUtils.intToStr(packetSize, 5);
		            	
		            	long targetTime = timecodeDebug.audioStartTime + (timecode - timecodeDebug.audioStartTC);
		            	long tdiff = (targetTime - currentTimeMillis);
		            	String strTdiff = tdiff + "";
	            		if (tdiff > 0)
	            			strTdiff = " " + tdiff;
	            		
	            		String dmsg = Base64.valueOf("", -15 + 104) + stream.getContextStr() + FileChunk.getChars(14 - 13, "") + frameTypeStr + Base64.valueOf("", 27 - 1) + packetSizeStr + Base64.valueOf("", 29 * 7) + timecode + "" + timecodeDelta + FileChunk.getChars(77 + 63, "") + currentTimeMillis + "" + strTdiff;
		            	if (debugEnabled)
		            		WMSLoggerFactory.getLogger(null).debug(dmsg);
		            	else
		            		WMSLoggerFactory.getLogger(null).info(dmsg);
		            }
	            }
	            
				if (sorterEnabled)
					packetSorter.addAudio(audioPacket, System.currentTimeMillis());
				else
				{
					audioPacket.setSeq(packetSeq);
					packetBuffer.add(audioPacket);
				}
				
				newPacket(audioPacket);
				
				// Audio never forces a flush; it waits for the flush interval.
				flushPackets(timecode, false);
	    	}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(74 + 74, "") + stream.getContextStr() + Base64.valueOf("", 101 + 119) + e.toString());
    		}
    		audioPacket = null;
    	}
	}
	
	/**
	 * The getters below read the list published at the last flush, so they reflect only flushed
	 * packets.
	 */
	public int getPacketCount()
	{
		return packetList.get().size();
	}
	
	public long getLastPacketTC()
	{
		long tc = -1;
		List packetList = this.packetList.get();
		int count = packetList.size();
		if (count > 0)
			tc = ((AMFPacket)packetList.get(count-1)).getAbsTimecode();
		return tc; 
	}
	
	public long getFirstPacketTC()
	{
		long tc = -1;
		List packetList = this.packetList.get();
		int count = packetList.size();
		if (count > 0)
			tc = ((AMFPacket)packetList.get(0)).getAbsTimecode();
		return tc; 
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket amfpacket = null;
		List packetList = this.packetList.get();
		int count = packetList.size();
		if (count > 0)
			amfpacket = (AMFPacket)packetList.get(count-1);
		return amfpacket; 
	}

	/**
	 * Returns the published list itself and records the last flush marks as the sent marks, so
	 * every call, including the one in isPublishStreamReady, moves the sent marks.
	 */
	@SuppressWarnings("unchecked")
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return packetList.get(); 
	}
	
	/**
	 * Builds the next published list from the current one plus newly released packets, trims it,
	 * stores the flush marks, swaps it in, and then updates the drift between wall time and media
	 * time. Callers hold timecodeLock.
	 */
	@SuppressWarnings("unchecked")
	private final void doFlush(long timecode, boolean forceFlush, long rttime)
	{
		// copy primary list into secondary list
    	List newList = new ArrayList();
    	newList.addAll(packetList.get());
		
		int flushedSize = 0;

		if (sorterEnabled)
		{
			// The sorter releases only packets that have waited sorterDelay milliseconds by wall
			// time. They are renumbered in release order and the last keyframe among them is kept.
			List<AMFPacket> sortedList = packetSorter.getPackets(rttime, sorterDelay);

			AMFPacket keyFrame = null;
			for(AMFPacket packet:sortedList)
			{
				flushSeq++;
				packet.setSeq(flushSeq);
				
				if (FLVUtils.isVideoKeyFrame(packet))
					keyFrame = packet;
				newList.add(packet);
				flushedSize++;
			}
			
			if (keyFrame != null)
				lastKeyFrameRef.set(keyFrame);			
		}
		else
		{
			// copy unprocessed packets
			newList.addAll(packetBuffer);
			// Buffered packets keep the sequence numbers they got on arrival.
			flushedSize = packetBuffer.size();
			// clear packet buffer
			packetBuffer.clear();
			
			// check for pending keyframe
			if (pendingKeyFrame != null)
			{
				lastKeyFrameRef.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
	
		// discard old packets
		trim(newList);
		
		int count = newList.size();
		
        // These marks describe the contents of the list about to be published.
        lastFlushAudioTC = lastAudioTC;
        lastFlushVideoTC = lastVideoTC;
        lastFlushDataTC = lastDataTC;
        
		// finally store the new packet list into the primary list
		packetList.set(newList);
		
	    if (threadedNotifyEnabled)
	        notifyThread();
	    
		long offset = 0;
		
		// The first flush only sets the anchors. Later flushes compute wall time elapsed minus
		// media time elapsed: anchors of 100000 ms and timecode 0, then 105000 ms with a maximum
		// timecode of 4800, give an offset of 200.
		if (baseRTTime == -1)
		{
			baseRTTime = rttime;
			baseTimecode = maxTimecode;
		}
		else
		{
			offset = (rttime - baseRTTime) - (maxTimecode - baseTimecode);
		}
		
		timecodeOffset = offset;
		
        // The debug line reports this flush's size, the list size, the offset, the gap since the
        // previous flush and the last sequence number in the list.
        if (timecodeDebug != null)
        {
        	long lastSeq = 0;
        	int cs = newList.size(); 
        	if (newList.size() > 0)
        		lastSeq = ((AMFPacket)newList.get(cs-1)).getSeq();
        	
        	long rtdiff = 0;
        	if (timecodeDebug.lastFlushRTTime >= 0)
        		rtdiff = rttime - timecodeDebug.lastFlushRTTime;
        	
        	timecodeDebug.lastFlushRTTime = rttime;
					
        	String s = FileChunk.getChars(39 * 37, "") + stream.getContextStr() + Base64.valueOf("", 13 * 7) + threadedNotifyEnabled + FileChunk.getChars(21 * 47, "") + flushedSize + Base64.valueOf("", 90 + 116) + count + Base64.valueOf("", 110 + 110) + offset + Base64.valueOf("", 49 * 7) + rttime + "" + rtdiff + FileChunk.getChars(54 - -13, "") + lastSeq;
        	if (debugEnabled)
        		WMSLoggerFactory.getLogger(null).debug(s);
        	else
        		WMSLoggerFactory.getLogger(null).info(s);
        }
	}

	/**
	 * Decides whether to flush and runs doFlush under timecodeLock. Forced flushes skip the
	 * interval bookkeeping, so they move neither maxTimecode nor the last-flush marks.
	 */
	private final void flushPackets(long timecode, boolean forceFlush)
	{
		boolean doFlush = forceFlush;

		long rtts = System.currentTimeMillis();
		
		synchronized(timecodeLock)
		{
			if (!doFlush) // skip if already set to true
			{
				// keep the max timecode incoming
				maxTimecode = (timecode > maxTimecode)?timecode:maxTimecode;
				// On the first call, both last-flush marks start at the current values, so the
				// first non-forced flush waits a full interval.
				lastFlushTimecode = (lastFlushTimecode == -1)?maxTimecode:lastFlushTimecode;

				lastRTTimecode = rtts;
				lastFlushRTTimecode = (lastFlushRTTimecode == -1)?lastRTTimecode:lastFlushRTTimecode;
				
				// flush once the media timecode or the wall clock has moved a flush interval past the last flush
				doFlush = (maxTimecode >= (lastFlushTimecode + flushInterval) || lastRTTimecode >= (lastFlushRTTimecode + flushInterval));
				
	            if (debugEnabled)
	            {
	           		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(62 - 10, "") + stream.getContextStr() + FileChunk.getChars(17 * 27, "") + doFlush + "" + threadedNotifyEnabled + "" + flushInterval + FileChunk.getChars(-5 - -23, "") + maxTimecode + "" + (lastFlushTimecode + flushInterval) + Base64.valueOf("", 630 / 148) + lastRTTimecode + "" + (lastFlushRTTimecode + flushInterval));
	            }
	            
				// if flush occurs then reset last flush to max timecode
				if (doFlush)
				{
					lastFlushTimecode = maxTimecode;
					lastFlushRTTimecode = lastRTTimecode;
				}
			}
			
			if (doFlush)
				doFlush(timecode, forceFlush, rtts);
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrameRef.get();
	}

	/**
	 * Drops old packets from the front of a list that is about to be published, and prunes old
	 * codec configs. The cut-off is the last packet's timecode minus maxLatency.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		// drop packets that are more than maxLatency older than the newest packet
		int to_trim = 0;
		int md_len = packetList.size();
		if (md_len == 0)
			return;

		int ptrim = 0;
		long maxTC = packetList.get(md_len-1).getAbsTimecode();
		// Example: a last packet at 20000 and maxLatency 8000 give a cut-off of 12000.
		long capMaxTC = maxTC - this.maxLatency;

		// Removal stops at the first packet that is new enough, so older packets behind it survive
		// this pass; stalledTrims counts the passes that removed nothing.
		while(md_len > 0)
		{
			long cmp_ts = packetList.get(0).getAbsTimecode();
			if (cmp_ts < capMaxTC)
			{
				packetList.remove(0);
				md_len--;
				ptrim++;
			}
			else
				break;
		}

		if (ptrim == 0)
			stalledTrims += 1;
		else
		{
			stalledTrims = 0;
			trimmedOnce = true;
		}

		// After 3 passes without removal, everything up to the last packet before the cut-off is
		// removed, wherever it sits. Then the oldest packets are dropped until the count is at
		// most maxPacketsPerSecond * maxLatency / 1000.
		if (stalledTrims >= 3 && md_len > 0)
		{
			// if trimming isn't effective... find the last packet that exceeds our max latency
			int iskip = md_len-1;
			while(iskip >= 0)
			{
				long cmp_ts = packetList.get(iskip).getAbsTimecode();
				if (cmp_ts < capMaxTC)
					break;
				iskip--;
			}

			int ftrm = 0;
			for(int i=0;i<=iskip;i++)
			{
				packetList.remove(0);
				md_len--;
				ptrim++;
				ftrm++;
			}

			if (maxPacketsPerSecond > 0)
			{
				int maxpp = (maxPacketsPerSecond*maxLatency)/1000;
				if (md_len > maxpp)
				{
					while(md_len > maxpp)
					{
						packetList.remove(0);
						md_len--;
						ptrim++;
						ftrm++;
					}
				}
			}
			
			stalledTrims = 0;
		}

		// trim now... older codec configs
		if (audioCodecConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					AMFPacket fp = packetList.get(0);
					
					long to = fp.getAbsTimecode();
					
					int pos = 0;
	
					Iterator iter;
					synchronized(audioCodecConfigs)
					{
						iter = audioCodecConfigs.keySet().iterator();
						while (iter.hasNext() && ((Long)iter.next()).longValue() < to)
							pos++;
	
						// keep the two configs preceding the first packet
						pos -= 2;
	
						for(int i=0;i<pos;i++)
						{
							Long first = audioCodecConfigs.firstKey();
							audioCodecConfigs.remove(first);
						    
							if (audioCodecConfigs.size() <= 0)
								break;
						}
					
						audioCodecConfigCount = audioCodecConfigs.size();
					}
				}
			}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 5 * 25) + e.toString());
	    	}
		}

		// trim now... older codec configs
		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					AMFPacket fp = packetList.get(0);
					long to = fp.getAbsTimecode();
					int pos = 0;
					
					Iterator iter;
					synchronized(videoCodecConfigs)
					{
						iter = videoCodecConfigs.keySet().iterator();
						while (iter.hasNext() && ((Long)iter.next()).longValue() < to)
							pos++;
	
						// keep the two configs preceding the first packet
						pos -= 2;
	
						for(int i=0;i<pos;i++)
						{
							Long first = videoCodecConfigs.firstKey();
							videoCodecConfigs.remove(first);
							
							if (videoCodecConfigs.size() <= 0)
								break;
						}
		    	    	
						videoCodecConfigCount = videoCodecConfigs.size();
					}
				}
			}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(12 - 44, "") + e.toString());
	    	}
		}
	}
	
	/**
	 * Does nothing; trimming happens only through trim(List) during a flush.
	 */
	public void trim()
	{
	}
	
	public int getMaximumLiveLatency()
    {
    	return maxLatency;
    }
    
	/**
	 * Takes effect at the next trim, changing both the cut-off and the stalled-trim packet cap.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
    {
    	this.maxLatency = maximumLiveLatency;
    }
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	// throws an active shutdown command into live receiver pipeline
	public void shutdown() 
	{
		boolean delay = false;
		
    	if (delayEnabled)
    	{
    		// Uses the same delay gate as newPacket, queuing type 5 while the stream is unnamed.
    		// Only the transcoders are told to shut down.
    		if (stream.getName().length() > 0 || delayedHolders.size() > 100)
    		{
    			if (delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(349 / 82, "") + stream.getContextStr() + FileChunk.getChars(29 * 37, ""));
    			
	    		if (delayedHolders.size() > 0)
	    		{
	    			initPacketizers();
	    			processDelayed();
	    		}
	    		
	    		delayEnabled = false;
    		}
    		else
    		{
    			addDelayed(new PacketizerDelayHolder(5));
    			delay = true;
    		}
    	}
		
    	if (!delay)
    	{
	    	if (transcoderRunner != null)
				transcoderRunner.shutdown();
    	}
	}
	
	/**
	 * Closes the transcoders, or queues the close while the stream is unnamed, then forces a final
	 * flush and clears all packet, config and timecode state. Unlike resetTimecodes, it also
	 * resets both sequence counters and does not reset the outputs' timecodes.
	 */
	public void close()
	{
		boolean delay = false;
		
    	if (delayEnabled)
    	{
    		if (stream.getName().length() > 0 || delayedHolders.size() > 100)
    		{
    			if (delayedHolders.size() > 100)
    				WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 440 / 125) + stream.getContextStr() + Base64.valueOf("", 39 * 43));
    			
	    		if (delayedHolders.size() > 0)
	    		{
	    			initPacketizers();
	    			processDelayed();
	    		}
	    		
	    		delayEnabled = false;
    		}
    		else
    		{
    			addDelayed(new PacketizerDelayHolder(4));
    			delay = true;
    		}
    	}
		
    	if (!delay)
    	{
	    	if (transcoderRunner != null)
				transcoderRunner.close();
    	}
		
		// The final flush pushes any buffered packets out (and notifies when threaded) before the
		// lists are replaced with empty ones.
		flushPackets(0, true);
		
	    packetList.set(new ArrayList());
	    secondaryPacketList.set(new ArrayList());
	      	
    	lastKeyFrameRef.set(null);
    	metadataPacketRef.set(null);

        videoCodecConfigs.clear();
        videoCodecConfigCount = 0;
    	lastVideoConfigRef.set(null);

    	audioCodecConfigs.clear();
    	audioCodecConfigCount = 0;
    	lastAudioConfigRef.set(null);

    	pendingKeyFrame = null;
    	    			
    	packetBuffer.clear();
    	packetSeq = 0;
    	flushSeq = 0;
    	
    	lastAudioTC = -1;
    	lastVideoTC = -1;
    	lastDataTC = -1;
 
    	lastSentAudioTC = -1;
    	lastSentVideoTC = -1;
    	lastSentDataTC = -1;

    	lastFlushAudioTC = -1;
    	lastFlushVideoTC = -1;
    	lastFlushDataTC = -1;
 
    	ignoreVideoFrames = false;
    	seenInterframe = false;
    	
    	baseTimecode = -1;
    	baseRTTime = -1;
    	
    	lastFlushTime = -1;
    	lastNotifyTime = -1;
    	
    	maxTimecode = -1;
    	lastFlushTimecode = -1;

    	timecodeOffset = 0;
    	
    	maxTimecodeRef.set(-1);
    	maxSeqRef.set(-1);
    	
    	stalledTrims = 0;
    	trimmedOnce = false;
    	
        if (timecodeDebug != null)
        	timecodeDebug = new PacketTimecodeDebug();
	}

	public long getMaxTimecode()
	{
		return maxTimecodeRef.get();
	}
	
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	public void updateLoggingValues()
	{
		// Takes the newest received timecode across the three types and uses 0 when none has
		// arrived (all -1). It is stored as a global log value only if that value is not already
		// set.
		long lastTC = Math.max(lastAudioTC, Math.max(lastVideoTC, lastDataTC));
		if (lastTC < 0)
			lastTC = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(37 * 13, "")))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-48 - -35, ""), new Long(lastTC));
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastReceivedVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastReceivedDataTC()
	{
		return lastDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}
	
	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}
	
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}
	
	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config in effect at a timecode: an entry at exactly that timecode, else the
	 * nearest earlier one, else the earliest entry when the timecode precedes them all. With keys
	 * 0, 5000 and 9000, 7000 gives 5000 and 10000 gives 9000. A stored null marker makes the
	 * result null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket codecPacketAudio = null;

		Long ts = new Long(timecode);
	    synchronized(audioCodecConfigs)
	    {
		   	if (audioCodecConfigs.size() > 0)
		   	{
	    		SortedMap<Long, AMFPacket> tailmap = audioCodecConfigs.tailMap(ts);
	    		if (tailmap.size() > 0 && tailmap.firstKey().longValue() == timecode)
	    			codecPacketAudio = tailmap.get(tailmap.firstKey());
				else
				{
					SortedMap<Long, AMFPacket> headmap = audioCodecConfigs.headMap(ts);
					if (headmap.size() > 0)
						codecPacketAudio = headmap.get(headmap.lastKey());
					else
	    				codecPacketAudio = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
		   	}
	    }
	    
	    return codecPacketAudio;
	}
	
	/**
	 * Records a config supplied from outside the audio path and makes it the last known config.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), codecConfigPacket);
			
			lastAudioConfigRef.set(codecConfigPacket);
	    	audioCodecConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * Reads the NAL length-prefix size from the H.264 config in effect at a timecode; it is 4 when
	 * there is no config or the config can't be decoded.
	 */
	public int getNALUnitSizeLength(long timecode)
	{
		int nalUnitLenSize = 4;
		AMFPacket codecPacketVideo = getVideoCodecConfigPacket(timecode);
		if (codecPacketVideo != null)
		{
			byte[] dd = codecPacketVideo.getData();
			int dataLen = codecPacketVideo.getSize();
			if (dd != null && dataLen > 5)
			{
				H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(dd, 5);
				if (codecInfo != null)
				{
					nalUnitLenSize = codecInfo.nalUnitLen;
				}
			}
		}
		return nalUnitLenSize;
	}
    
	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to the video configs.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket codecPacketVideo = null;

	    Long ts = new Long(timecode);

	    synchronized(videoCodecConfigs)
	    {
		    if (videoCodecConfigs.size() > 0)
		    {
	    		SortedMap<Long, AMFPacket> tailmap = videoCodecConfigs.tailMap(ts);
	    		if (tailmap.size() > 0 && tailmap.firstKey().longValue() == timecode)
	    			codecPacketVideo = tailmap.get(tailmap.firstKey());
				else
				{
					SortedMap<Long, AMFPacket> headmap = videoCodecConfigs.headMap(ts);
					if (headmap.size() > 0)
						codecPacketVideo = headmap.get(headmap.lastKey());
					else
						codecPacketVideo = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
		    }
	    }
	    	    
	    return codecPacketVideo;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), codecConfigPacket);

			lastVideoConfigRef.set(codecConfigPacket);
	    	videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Adds the latest merged metadata to the packets sent when a player starts, so it sees the
	 * metadata before any media.
	 */
	@SuppressWarnings("unchecked")
	public void onStreamStart(List packets, long tc)
	{
		AMFPacket metadataPacket = metadataPacketRef.get();
				
		if (metadataPacket != null)
			packets.add(metadataPacket);
	}
	
	/**
	 * Forces a flush only when packetBuffer has packets; with the sorter enabled that buffer stays
	 * empty, so nothing is flushed here.
	 */
	public void flush()
	{
		if (packetBuffer.size() > 0)
			flushPackets(0, true);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		// The final false looks the packetizer up without creating it.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}
	
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * Reports whether the requested tracks have media flowing. The published list is scanned from
	 * its newest packet back to find the latest non-config audio and video packets of at least 2
	 * bytes. Each requested track needs a known codec and such a packet, and AAC or H.264 also
	 * needs a stored config.
	 */
	public boolean isPublishStreamReady(boolean audio, boolean video)
	{
		boolean ready = true;
		
		AMFPacket acp = null;
		AMFPacket vcp = null;
		
		// getPlayPackets also updates the sent marks as a side effect.
		List amfPackets = getPlayPackets();
        if (amfPackets != null && amfPackets.size() > 0)
        {
    		int type;
        	AMFPacket amfPacket;
        	
        	for(int i=amfPackets.size()-1;i>=0;i--)
        	{
        		amfPacket = (AMFPacket)amfPackets.get(i);
        		
        		type = amfPacket.getType();
        		if (type == IVHost.CONTENTTYPE_AUDIO)
        		{
                	if (acp == null)
                	{
                		if (amfPacket.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(amfPacket))
                			acp = amfPacket;
                	}
        		}
        		else if (type == IVHost.CONTENTTYPE_VIDEO)
        		{
		        	if (vcp == null)
		        	{
		        		if (amfPacket.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(amfPacket))
		        			vcp = amfPacket;
		        	}
        		}
            	
            	// The scan stops as soon as both tracks have a packet, so on long lists only the
            	// newest packets are examined.
            	if (vcp != null && acp != null)
            		break;
        	}
        }	

		if (audio)
		{
			// has audio
			int codecId = getAudioCodecId();
			if (codecId != IVHost.CODEC_AUDIO_UNKNOWN)
			{	    			
				if (codecId == IVHost.CODEC_AUDIO_AAC)
				{
					int count;
			    	synchronized(audioCodecConfigs)
					{
			    		count = audioCodecConfigs.size();
					}
				
			    	if (count <= 0)
			    		ready = false;
				}
			}
			else
				ready = false;
			
			if (acp == null)
				ready = false;
		}

		if (video)
		{
			// has video
			int codecId = getVideoCodecId();
			if (codecId != IVHost.CODEC_VIDEO_UNKNOWN)
			{	    			
				if (codecId == IVHost.CODEC_VIDEO_H264)
				{
					int size;
			    	synchronized(videoCodecConfigs)
					{
			    		size = videoCodecConfigs.size();
					}
				
			    	if (size <= 0)
			    		ready = false;
				}
			}
			else
				ready = false;
			
			if (vcp == null)
				ready = false;
		}
        
		return ready;
	}

	public int getMaximumPacketsPerSecond()
    {
    	return maxPacketsPerSecond;
    }
    
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
    {
    	this.maxPacketsPerSecond = maximumPacketsPerSecond;
    }
	
	/**
	 * Anchors and counters for the timing debug lines: the first 30 packets of each type set the
	 * anchors, and lastFlushRTTime gives the gap between flush logs.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime = -1;
		long videoStartTC = -1;
		int videoCount = 0;
		
		long audioStartTime = -1;
		long audioStartTC = -1;
		int audioCount = 0;
		
		long lastFlushRTTime = -1;
	}
	
	// work queued until the stream has a name: 1 metadata, 2 packet, 3 reset timecodes, 4 close, 5 shutdown
	private class PacketizerDelayHolder
	{
		/**
		 * type selects the action in processDelayed; packet, timecode and isModified are used only
		 * by the metadata and packet types.
		 */
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean isModified = false;

		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean isModified)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.isModified = isModified;
		}
	}
	
	/**
	 * Runs notify passes on a pool thread, one pass per queued marker, until the queue is empty.
	 * The thread then sets processingCompleted so notifyThread knows to start a new run for the
	 * next marker.
	 */
	class ThreadedNotify implements Runnable
	{
        private IMediaStream stream = null;
        private IApplicationInstance appInstance = null;
        
        public List notifyQueue = new ArrayList();
        public boolean processingCompleted = true;
        
        ThreadedNotify(IMediaStream stream)
        {
        	this.stream = stream;
    		// The application instance is captured once here, while the stream name is read again
    		// on each pass.
    		appInstance = this.stream.getStreams().getAppInstance();
        }
        
        @SuppressWarnings("unchecked")
		public void run()
        {
        	while(true)
        	{
        		synchronized(notifyQueue)
				{
		        	// Ending the run and setting the flag happen under the queue lock, so
		        	// notifyThread sees either a pending marker or a finished run, never both
		        	// missed.
		        	if (notifyQueue.size() == 0)
		        	{
		        		// this thread dies
		        		processingCompleted = true;
		        		break;
		        	}

		        	notifyQueue.remove(0);
				}
        		
        		// Each pass lets every player client of this stream name, and each RTP session
        		// that plays the same name, process its pending output via doIdle.
        		List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					for(IMediaStream playStream : (List<IMediaStream>)playStreams)
					{
						((Client)playStream.getClient()).doIdle();
					}
				}
				
		        // check for outgoing RTP packets
		        List<RTPSession> rtpSessions = appInstance.getRTPSessions();
		        if (rtpSessions.size() > 0)
		        {
		        	String inName = stream.getName();
		        	for(RTPSession session:rtpSessions)
					{
		        		RTPStream rtpStream = session.getRTSPStream();
		        		if (rtpStream == null || !rtpStream.isModePlay())
		        			continue;
		        		
		        		String streamName = rtpStream.getStreamName();
		        		if (streamName == null || !streamName.equals(inName))
		        			continue;

		        		session.doIdle();
					}
		        }

        	}
        	
        }
	}
}
