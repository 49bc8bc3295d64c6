/*
 * Sends a live stream's queued packets to one playing client, and remembers the last sequence
 * number it sent so each call carries on from there. The play entry points pick one of two paths.
 * When the play length is zero, playKeyFrame sends a single key frame. Otherwise playAll runs
 * playAllInternal over the source stream's play-packet list, and a second time over a switched-to
 * stream when a pending switch completes. playAllInternal does most of the work: it waits for the
 * buffer to fill, picks a start index (instant-on), and throttles audio and video by the client's
 * lag, measured through LiveTracker records attached to write trackers. It then rebases timecodes
 * and puts play-start, metadata, codec-config and enhanced-seek packets ahead of the first media.
 * The mutable playback state is guarded by the lock object; reset, resetNoLookup and close clear
 * it so that the next play starts fresh.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds per-client live playback state that persists between play calls. The wrapped
 * IMediaStreamPlay gives access, through getParent, to the client-side stream that supplies the
 * client, names and the send methods.
 */
public class LivePlayer
  implements ILivePlayer
{
  /**
   * Counter incremented by every LiveTracker constructor, which gives trackers strictly increasing
   * trackerSeq values; these are compared with trackerStartSeq to ignore trackers created before
   * the current start.
   */
  protected long trackerSeqSource = 0L;
  protected IMediaStreamPlay stream = null;
  /**
   * Scratch buffer passed to every packetOutput call. checkWorkBuffer grows it to at least the
   * client's send chunk size and never shrinks it.
   */
  protected byte[] workBuffer = null;
  protected boolean isDebugLog = false;
  
  /**
   * Sequence number of the last queue packet consumed, whether or not it was sent; -1 means none,
   * so playAllInternal starts at queue index 0.
   */
  protected long lastSeq = -1L;
  protected long lastAudioTC = -1L;
  protected long lastVideoTC = -1L;
  protected long lastDataTC = -1L;
  protected long lastTC = -1L;
  /**
   * Absolute timecode of the first audio, video or data packet accepted after a reset. Outgoing
   * timecodes are the packet's absolute timecode minus this value unless sendOriginalTimecodes is
   * set; for example a packet at 125400 with this at 120000 goes out at 5400.
   */
  protected long firstPacketTC = -1L;

  protected boolean isEnhancedSeekCapable = false;
  protected boolean isBurstCapable = false;
  /**
   * True until the first media packet after a reset is written; while set, the next sent packet is
   * preceded by metadata, codec config and a start key frame.
   */
  protected boolean sendFirstKeyFrame = true;
  /**
   * Makes playAllInternal re-query the client's capabilities once after each reset instead of on
   * every call.
   */
  protected boolean checkStreamProperties = true;
  protected boolean sendFirstVideoFrame = true;
  protected boolean sendFirstAudioFrame = true;
  /**
   * Set once the live play-start message has gone out; a later packet sees it set and skips
   * sending play-start again.
   */
  protected boolean sentPlayStart = false;
  /**
   * Set once a play start has been sent. A following play start then first sends a play stop, and
   * playKeyFrame's completion sequence clears it.
   */
  protected boolean sendPlayStop = false;
  /**
   * Set by playAll when a switch completes, so the next packet written is preceded by a
   * play-switch message and the new stream's metadata.
   */
  protected boolean sendPlaySwitch = false;
  protected long lastSendTime = -1L;
  /**
   * While true, video packets are dropped until a key frame arrives. It is set after a reset,
   * after a sequence gap, when video reception resumes, and when throttling filtered video down to
   * key frames or nothing.
   */
  protected boolean waitForKeyFrame = true;
  
  /**
   * Lag in milliseconds computed on the last play call, exposed through getLastTimecodeOffset; it
   * is 0 when no tracker comparison was possible.
   */
  protected long lastTCOffset = 0L;
  /**
   * Video filter mask from the last lag evaluation: 7 lets all frame types through, 3 frame types
   * 1 and 2, 1 only type 1, and 0 none.
   */
  protected int lastTCFilter = 7;
  /**
   * Tracker describing the output of the most recent call that sent anything; its lastTC is the
   * newest timecode handed to the client.
   */
  protected LiveTracker lastSentLiveTracker = null;
  /**
   * Span in milliseconds of the queue portion skipped by the instant-on scan. It is subtracted
   * from the measured lag, so the deliberate buffer is not counted as falling behind.
   */
  protected long trackerBufferTime = 0L;
  /**
   * trackerSeq of the tracker that carried the first key frame; trackers with a smaller trackerSeq
   * are ignored by the lag check.
   */
  protected long trackerStartSeq = -1L;
  protected boolean sendStreamNotFound = true;

  /**
   * When set, the first send after a reset is held until the queue spans the wanted buffer time or
   * that time has passed.
   */
  protected boolean waitForBufferFill = true;
  /**
   * When set, the buffer-fill wait has no time limit, and it also holds while the stream has no
   * last key frame but already more than two video packets.
   */
  protected boolean waitForBufferKeyFrame = false;
  /**
   * Wall-clock time the buffer-fill wait began; -1 until the first non-empty call after a reset.
   */
  protected long waitForBufferFillStarTime = -1L;
  /**
   * Upper bound in milliseconds for the buffer-fill wait; the wanted buffer is the smaller of the
   * client's buffer time and this value.
   */
  protected int maximumLiveLatency = 8000;
  protected boolean disableLowBandwidthThrottling = false;
  /**
   * Enables the instant-on scan, which starts playback a buffer-time's worth back from the newest
   * packet rather than at the oldest unsent one.
   */
  protected boolean instantOn = false;
  /**
   * Minimum span in milliseconds between an instant-on key frame and the newest packet in the
   * enhanced-seek case; 0 or less accepts the first key frame found.
   */
  protected int instantOnBufferTime = 0;
  /**
   * Lag thresholds in milliseconds, checked from highest to lowest. Above behindDropKFrames all
   * video is dropped (filter 0), above behindDropPFrames only frame type 1 passes (filter 1), and
   * above this value frame types 1 and 2 pass (filter 3).
   */
  protected int behindDropDFrames = 500;
  protected int behindDropPFrames = 1500;
  protected int behindDropKFrames = 3000;
  protected int behindDropAudio = 3000;
  /**
   * Receive-audio and receive-video flags seen on the previous send. A change from these triggers
   * a seek message and an empty audio packet, or a wait for the next key frame.
   */
  protected boolean lastReceiveAudio = true;
  protected boolean lastReceiveVideo = true;
  /**
   * Receive-video-FPS value recorded at the first key frame. Live values of -2 and -3 narrow the
   * video filter in playAllInternal.
   */
  protected int lastReceiveVideoFPS = -1;
  protected double playStart = 0.0D;
  protected double playLen = -1.0D;
  protected int playTransition = 0;
  protected boolean playlistEnd = false;
  /**
   * Set when a call finds the queue empty; afterwards instant-on is skipped unless
   * waitForBufferFill is on.
   */
  protected boolean bufferEmptyOnce = false;
  /**
   * Monitor for playKeyFrame, playAllInternal, close and resetInternal; setLock replaces it with a
   * caller-supplied object.
   */
  protected Object lock = new Object();
  /**
   * Pending stream switch stored by switchName and read without taking the lock; playAll clears it
   * once the switch point has been reached.
   */
  protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
  /**
   * When true, packets keep their absolute timecodes instead of being rebased on firstPacketTC. It
   * is forced on for clients reporting live-repeater capabilities.
   */
  protected boolean sendOriginalTimecodes = false;
  
  /**
   * packetsSent counts packets passed to packetOutput. startPacketsSent snapshots it at the start
   * of a play call, so equality means nothing has been written yet in that call.
   */
  protected int packetsSent = 0;
  protected int startPacketsSent = 0;
  
  /**
   * Passed to StreamUtils.packetOutput; it is recomputed from the average packet size once enough
   * sizes have been recorded.
   */
  protected boolean referenceWrite = true;
  /**
   * Ring of the last eight non-zero incoming packet sizes. avgPacketSizeTotal is kept equal to
   * their sum by subtracting the overwritten slot before adding the new size.
   */
  protected int avgPacketSizes[] = new int[8];
  protected long avgPacketSizeCount = 0L;
  protected long avgPacketSizeTotal = 0L;
  /**
   * Average packet size in bytes at or above which referenceWrite is turned on; 0 or less leaves
   * referenceWrite as configured.
   */
  protected int referenceWritePacketSizeThreshold = 500;
  /**
   * Lets properties stop the burst-capability check, leaving isBurstCapable false so no burst
   * markers are written.
   */
  private boolean burstCheckEnabled = true;
  /**
   * Non-null only when init enabled timecode debugging; it then holds the reference points for
   * per-packet drift logging.
   */
  private LivePlayer.PacketTimecodeDebug timecodeDebug = null;

  public LivePlayer(IMediaStreamPlay stream)
  {
    this.stream = stream;
  }

  /**
   * Returns the object the play and reset paths synchronize on.
   */
  public Object getLock()
  {
    return this.lock;
  }

  /**
   * Replaces the monitor object; calls made afterwards synchronize on the new object.
   */
  public void setLock(Object lock)
  {
    this.lock = lock;
  }

  /**
   * True only when the stream has a client and that client's testFlashVersion with an empty
   * version array returns 0 or more. It decides whether enhanced-seek marker packets bracket key
   * frames and whether instant-on backs up to an older key frame.
   */
  protected boolean isEnhancedSeekCapable(IMediaStream involvedStream)
  {
    boolean enhancedSeekCapable = false;
    IClient client = involvedStream.getClient();
    if (client != null) {
      enhancedSeekCapable = client.testFlashVersion(new int[0]) >= 0;
    }
    
    return enhancedSeekCapable;
  }

  /**
   * Uses the same client test as isEnhancedSeekCapable; the result gates whether sendBurstStart
   * and sendBurstEnd write anything.
   */
  protected boolean isBurstCapable(IMediaStream involvedStream)
  {
    boolean burstCapable = false;
    IClient client = involvedStream.getClient();
    if (client != null) {
      burstCapable = client.testFlashVersion(new int[0]) >= 0;
    }
    
    return burstCapable;
  }

  /**
   * Writes the stream's burst-start bytes ahead of the first packet of a play call, if the client
   * was found burst-capable.
   */
  protected void sendBurstStart(OutputStream outputStream, IMediaStream involvedStream)
  {
    if (this.isBurstCapable) {
      byte buf[] = involvedStream.getBurstStartStop(true);
      
      try
      {
        // For protocol 4 the bytes go through the session's wrapWrite; otherwise they are written
        // raw. Exceptions are caught and ignored, so a failed marker does not stop the packets
        // that follow.
        if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4) {
          IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, buf, 0, buf.length);
        } else {
          outputStream.write(buf);
        }
      } catch (Exception exception) {}
    }
  }

  /**
   * Counterpart of sendBurstStart; the play methods call it only when the call wrote at least one
   * packet through packetOutput.
   */
  protected void sendBurstEnd(OutputStream outputStream, IMediaStream involvedStream)
  {
    if (this.isBurstCapable) {
      byte buf[] = involvedStream.getBurstStartStop(false);
      
      try
      {
        if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4) {
          IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, buf, 0, buf.length);
        } else {
          outputStream.write(buf);
        }
      } catch (Exception exception) {}
    }
  }
  
  /**
   * Every packet write in this class goes through here. The first write of a call is preceded by a
   * burst-start marker, and packetsSent is counted so the caller knows whether to close the burst.
   * The return value is the byte count reported by StreamUtils.packetOutput.
   */
  protected int packetOutput(OutputStream outputStream, IMediaStream involvedStream, AMFPacket amfPacket, long timecode, AMFObj amfTrackObj, byte[] workBuffer, int maxChuckSize) {
 	 
 	  // Equality means this is the first packet of the current play call, because playAll and
 	  // playKeyFrame copy packetsSent into startPacketsSent on entry.
 	  if (startPacketsSent == packetsSent) 
 		  sendBurstStart(outputStream, involvedStream);
 	  
      packetsSent++;

 	  return StreamUtils.packetOutput(outputStream, involvedStream, amfPacket, timecode, amfTrackObj, workBuffer, maxChuckSize, referenceWrite);
   }
  
  

  /**
   * Builds a switch sequence on the given stream at one timecode. In order it sends an empty audio
   * packet, a five-byte H.264 video packet when the codec nibble of firstByte is H.264, play
   * status 1 and play start, the empty audio packet again, and then the optional data packet
   * behind a seek-message header. Finally comes the optional video packet with its own five-byte
   * packet, enhanced-seek markers and end packet. Counter slots 2 and 3 take video bytes and
   * packet count, and slot 1 the audio packet count.
   */
  protected int doSwitch(IMediaStream involvedStream, OutputStream outputStream, AMFObj audioTrackObj, AMFObj videoTrackObj, AMFObj dataTrackObj, long counters[], long timecode, byte firstByte, AMFPacket dataPacket, AMFPacket endPacket, AMFPacket videoPacket) {
    int totalBytes = 0;
    // The chunk size comes from the client, so the stream must have a Client; the work buffer is
    // then grown to fit it.
    int maxChunkSize = ((Client)involvedStream.getClient()).getSendChunkSize();
    checkWorkBuffer(maxChunkSize);
    
    // A zero-length audio packet, sent so the client's audio track starts at this timecode.
    AMFPacket audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, involvedStream.getSrc(), 0);
    if (audioPacket != null) {
      counters[0] += 0;
      counters[1] += 1;
      totalBytes += packetOutput(outputStream, involvedStream, audioPacket, timecode, audioTrackObj, this.workBuffer, maxChunkSize);
      audioTrackObj.setNew(true);
    }
    
    // The five bytes are the first byte's codec nibble under an upper nibble of 1 (16 + codec),
    // followed by 2, 0, 0, 0.
    AMFPacket packetToSend = null;
    if ((firstByte & 0xF) == IVHost.CODEC_VIDEO_H264) {
      packetToSend = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, involvedStream.getSrc(), 5);
      if (packetToSend != null) {
        byte videoDesc[] = new byte[5];
        videoDesc[0] = (byte)(16 + (byte)(firstByte & 0xF));
        videoDesc[1] = 2;
        videoDesc[2] = 0;
        videoDesc[3] = 0;
        videoDesc[4] = 0;
        packetToSend.addData(videoDesc, 0, videoDesc.length);
      }
    }
    if (packetToSend != null) {
      counters[2] = counters[2] + packetToSend.getSize();
      counters[3] += 1;
      totalBytes += packetOutput(outputStream, involvedStream, packetToSend, timecode, videoTrackObj, this.workBuffer, maxChunkSize);
      videoTrackObj.setNew(true);
    }
    
    // Status code 1 here, where the completion paths use 2, followed by a play start naming the
    // stream.
    totalBytes += involvedStream.sendPlayStatus(outputStream, timecode, 1, 0.0D, 0.0D);
    
    totalBytes += involvedStream.sendPlayStart(outputStream, involvedStream.getName(), true, true, timecode, null);

    if (audioPacket != null) {
      counters[0] += 0;
      counters[1] += 1;
      totalBytes += packetOutput(outputStream, involvedStream, audioPacket, timecode, audioTrackObj, this.workBuffer, maxChunkSize);
      audioTrackObj.setNew(true);
    }
    
    // The data packet is preceded by a seek-message response carrying a single-entry object,
    // written with the same timecode and chunk size.
    if (dataPacket != null) {
      ResponseFunction resp = new ResponseFunction(involvedStream.getClient(), involvedStream.getRespAMFDataObj());
      resp.createSeekMessage(FileChunk.getChars(22 - 15, ""));
      resp.setSrc(involvedStream.getSrc());
      resp.setType(IVHost.CONTENTTYPE_DATA);
      resp.setTimecode(timecode);
      AMFDataObj dataObj = new AMFDataObj();
      dataObj.put(FileChunk.getChars(108 + 117, ""), new AMFDataItem(FileChunk.getChars(950 / 147, "")));
      resp.addBody(dataObj);
      totalBytes += resp.write(outputStream, true, maxChunkSize);
      totalBytes += packetOutput(outputStream, involvedStream, dataPacket, timecode, dataTrackObj, this.workBuffer, maxChunkSize);
    }
    
    // firstByte is re-read from the video packet, so the five-byte packet and the enhanced-seek
    // markers use that packet's codec nibble and not the one passed in.
    if (videoPacket != null) {
      firstByte = (byte)videoPacket.getFirstByte();
      packetToSend = null;
      if ((firstByte & 0xF) == IVHost.CODEC_VIDEO_H264) {
        packetToSend = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, involvedStream.getSrc(), 5);
        if (packetToSend != null) {
          byte videoDesc[] = new byte[5];
          videoDesc[0] = (byte)(16 + (byte)(firstByte & 0xF));
          videoDesc[1] = 2;
          videoDesc[2] = 0;
          videoDesc[3] = 0;
          videoDesc[4] = 0;
          packetToSend.addData(videoDesc, 0, videoDesc.length);
        }
      }
      
      // The seek start and end markers are written only when a five-byte packet was built, and
      // they bracket the five-byte packet and the video packet.
      if ((this.isEnhancedSeekCapable) && (packetToSend != null)) {
        totalBytes += packetOutput(outputStream, involvedStream, getEnhanceSeekPacket(involvedStream, firstByte, true), timecode, videoTrackObj, this.workBuffer, maxChunkSize);
      }
      
      if (packetToSend != null) {
        counters[2] += packetToSend.getSize();
        counters[3] += 1;
        totalBytes += packetOutput(outputStream, involvedStream, packetToSend, timecode, videoTrackObj, this.workBuffer, maxChunkSize);
      }
      
      counters[2] += videoPacket.getSize();
      counters[3] += 1;
      totalBytes += packetOutput(outputStream, involvedStream, videoPacket, timecode, videoTrackObj, this.workBuffer, maxChunkSize);
      
      if ((this.isEnhancedSeekCapable) && (packetToSend != null)) {
        totalBytes += packetOutput(outputStream, involvedStream, getEnhanceSeekPacket(involvedStream, firstByte, false), timecode, videoTrackObj, this.workBuffer, maxChunkSize);
      }
      
      if (endPacket != null) {
        totalBytes += packetOutput(outputStream, involvedStream, endPacket, timecode, videoTrackObj, this.workBuffer, maxChunkSize);
      }
    }
    
    return totalBytes;
  }

  /**
   * Reads the tuning properties from the parent stream's properties, using each field's current
   * value as its default, so properties that are absent leave the field defaults in force. The
   * parameters are not read.
   */
  public void init(IMediaStream stream, MediaStreamMap prevStreamMap)
  {
    // Properties come from this player's own parent stream, not from the stream argument.
    WMSProperties props = this.stream.getParent().getProperties();
    this.isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
    if (props != null) {
      this.disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.valueOf("", -43 - -33), this.disableLowBandwidthThrottling);
      
      this.instantOn = props.getPropertyBoolean(FileChunk.getChars(47 * 51, ""), this.instantOn);
      this.instantOnBufferTime = props.getPropertyInt(Base64.valueOf("", 406 / 110), this.instantOnBufferTime);
      
      this.waitForBufferFill = props.getPropertyBoolean(Base64.valueOf("", 95 + 19), this.waitForBufferFill);
      this.waitForBufferKeyFrame = props.getPropertyBoolean(Base64.valueOf("", 11 * 57), this.waitForBufferKeyFrame);

      this.behindDropDFrames = props.getPropertyInt(FileChunk.getChars(87 - 17, ""), this.behindDropDFrames);
      this.behindDropPFrames = props.getPropertyInt(FileChunk.getChars(37 * 29, ""), this.behindDropPFrames);
      this.behindDropKFrames = props.getPropertyInt(FileChunk.getChars(294 / 91, ""), this.behindDropKFrames);
      // The audio drop threshold first takes the key-frame threshold, so it follows that value
      // unless its own property is set.
      this.behindDropAudio = this.behindDropKFrames;
      this.behindDropAudio = props.getPropertyInt(Base64.valueOf("", 55 - -3), this.behindDropAudio);
      
      this.maximumLiveLatency = props.getPropertyInt(FileChunk.getChars(813 / 212, ""), this.maximumLiveLatency);
      this.sendOriginalTimecodes = props.getPropertyBoolean(Base64.valueOf("", 482 / 79), this.sendOriginalTimecodes);
      
      this.referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.valueOf("", 16 + 125), this.referenceWritePacketSizeThreshold);
      this.referenceWrite = props.getPropertyBoolean(Base64.valueOf("", 75 + 61), this.referenceWrite);
      this.burstCheckEnabled = props.getPropertyBoolean(FileChunk.getChars(9 * 33, ""), this.burstCheckEnabled);
      // Timecode debugging is on when its property is true or debug logging is enabled for this
      // class.
      if ((props.getPropertyBoolean(Base64.valueOf("", 764 / 176), false)) || (this.isDebugLog)) {
        this.timecodeDebug = new PacketTimecodeDebug();
      }
    }
  }

  /**
   * Tests whether a video tag's frame type passes a filter mask. The frame type is bits 4–5 of the
   * first byte, and the bit tested is frameType − 1. For example a first byte of 0x27 has frame
   * type 2 and bit 1, so it passes mask 3 and is rejected by mask 1.
   */
  protected boolean testVideoFrame(int frameTypeMask, int videoFrame) {
    // A frame type of 0 gives a shift of −1, which Java masks to bit 31; no mask used here has
    // that bit, so such frames are rejected.
    return (frameTypeMask & 1 << ((videoFrame & 0x30) >> 4) - 1) != 0;
  }

  /**
   * Grows the work buffer to lenRequired when it is missing or too small; the old contents are not
   * kept.
   */
  protected void checkWorkBuffer(int lenRequired) {
    boolean resize = false;
    if (this.workBuffer == null) {
      resize = true;
    } else if (this.workBuffer.length < lenRequired) {
      resize = true;
    }
    
    if (resize) {
      this.workBuffer = new byte[lenRequired];
    }
  }

  /**
   * Builds a two-byte video marker. The first byte has an upper nibble of 5 with the given codec
   * nibble, and the second is 0 for start or 1 for end. Callers put the start marker before a key
   * frame and the end marker after it.
   */
  protected AMFPacket getEnhanceSeekPacket(IMediaStream involvedStream, int videoDesc, boolean start) {
    AMFPacket newPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, involvedStream.getSrc(), 2);
    byte videoDesc2[] = new byte[2];
    // Only the low nibble of videoDesc is kept, so a full first byte such as a key frame's can be
    // passed in.
    videoDesc2[0] = ((byte)(0x50 | (byte)(videoDesc & 0xF)));
    videoDesc2[1] = ((byte)(start ? 0 : 1));
    newPacket.addData(videoDesc2, 0, videoDesc2.length);
    return newPacket;
  }

  /**
   * Used when the play length is 0. Sends just the stream's last key frame at timecode 0, followed
   * by an empty audio packet and, for H.264, a five-byte trailer, then a completion status and
   * play stop. It sets playlistEnd so later calls return 0 until a reset. When no key frame exists
   * yet, nothing is sent and playlistEnd stays false, so the next call tries again.
   */
  protected int playKeyFrame(IMediaStream involvedStream, OutputStream outputStream, AMFObj audioTrackObj, AMFObj videoTrackObj, AMFObj dataTrackObj, long[] counters) {
    int readLen = 0;
    if (!this.stream.getParent().isOpen()) {
      return 0;
    }
    
    if (this.playlistEnd) {
      return 0;
    }
    
    // Marks the start of this call's burst so packetOutput emits burst start before the first
    // packet.
    startPacketsSent = packetsSent;
    
    synchronized (this.lock) {
      // The capabilities are refreshed on every call here, unlike playAllInternal, which checks
      // them once per reset.
      int maxChunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
      long timecode = 0L;
      checkWorkBuffer(maxChunkSize);
      this.isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
      if (this.burstCheckEnabled) {
        this.isBurstCapable = isBurstCapable(this.stream.getParent());
      }
      // The last key frame is read through the overridable getLastKeyFrame, so subclasses can
      // supply a different frame.
      AMFPacket lastKeyFrame = getLastKeyFrame(involvedStream);
      if (lastKeyFrame != null) {
        timecode = 0;
        int codec = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());
        // The play-start sequence runs once per reset: an earlier session's stop, live play start,
        // log and play notification, then all three tracks are flagged new.
        if (!this.sentPlayStart) {
          if (this.sendPlayStop) {
            readLen += this.stream.getParent().sendPlayStop(outputStream, timecode, this.stream.getParent().getName());
            this.sendPlayStop = false;
          }
          readLen += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), timecode, this.firstPacketTC);
          this.sentPlayStart = true;
          this.sendPlayStop = true;
          this.stream.getParent().setSendPlayStopLogEvent(true);
          WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59 * 11, ""), new Long(0L));
          WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.valueOf("", 7 - -40), "", 200, this.stream.getParent().getName());
          this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart, this.playLen, this.playTransition);
          dataTrackObj.setNew(true);
          audioTrackObj.setNew(true);
          videoTrackObj.setNew(true);
        }
        
        // The whole frame-and-stop sequence runs only while the first key frame has not been sent,
        // so a repeated call after a reset sends it once.
        if (this.sendFirstKeyFrame) {
          IMediaStreamMetaDataProvider provider = involvedStream.getMetaDataProvider();
          if (provider != null) {
            List<AMFPacket> packets = new ArrayList<AMFPacket>();
            provider.onStreamStart(packets, 0L);
            if (packets.size() > 0) {
              ResponseFunction resp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
              resp.createSeekMessage(FileChunk.getChars(-57 - 1, ""));
              resp.setSrc(this.stream.getParent().getSrc());
              resp.setType(IVHost.CONTENTTYPE_DATA);
              resp.setTimecode(timecode);
              AMFDataObj dataObj = new AMFDataObj();
              dataObj.put(Base64.valueOf("", 565 / 137), new AMFDataItem(FileChunk.getChars(30 - 13, "")));
              resp.addBody(dataObj);
              readLen += resp.write(outputStream, true, maxChunkSize);
              
              for (AMFPacket dataPacket : packets) {
                readLen += packetOutput(outputStream, this.stream.getParent(), dataPacket, timecode, dataTrackObj, this.workBuffer, maxChunkSize);
              }
            }
          }
          
          // Codec config is sent once per reset, before the key frame. The enhanced-seek markers
          // are written only when this config step ran on this call.
          boolean sentDataConfig = false;
          if (this.sendFirstVideoFrame) {
            AMFPacket videoCodecPacket = involvedStream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
            if (videoCodecPacket != null) {
              readLen += packetOutput(outputStream, this.stream.getParent(), videoCodecPacket, timecode, videoTrackObj, this.workBuffer, maxChunkSize);
            }
            
            this.sendFirstVideoFrame = false;
            sentDataConfig = true;
          }
          
          // Enhanced-seek start marker, written before the key frame.
          if ((sentDataConfig) && (this.isEnhancedSeekCapable)) {
            readLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), true), timecode, videoTrackObj, this.workBuffer, maxChunkSize);
          }
          
          // Counter slots 2 and 3 hold video bytes and video packet count.
          counters[2] = counters[2] + lastKeyFrame.getSize();
          counters[3] += 1;
          readLen += packetOutput(outputStream, this.stream.getParent(), lastKeyFrame, timecode, videoTrackObj, this.workBuffer, maxChunkSize);
          
          if ((sentDataConfig) && (this.isEnhancedSeekCapable)) {
            readLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), false), timecode, videoTrackObj, this.workBuffer, maxChunkSize);
          }
          
          // The variable is reused for a zero-length audio packet at the same timecode, followed
          // by a five-byte H.264 packet whose first byte is 23 (upper nibble 1, low nibble 7).
          lastKeyFrame = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, involvedStream.getSrc(), 0);
          if (lastKeyFrame != null) {
            counters[0] += 0;
            counters[1] += 1;
            readLen += packetOutput(outputStream, this.stream.getParent(), lastKeyFrame, timecode, audioTrackObj, this.workBuffer, maxChunkSize);
            audioTrackObj.setNew(true);
          }
          
          lastKeyFrame = null;
          // codec was taken from the key frame before lastKeyFrame was reassigned, so the check
          // still refers to the key frame.
          if (codec == IVHost.CODEC_VIDEO_H264) {
            lastKeyFrame = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, involvedStream.getSrc(), 5);
            if (lastKeyFrame != null) {
              counters[2] += 5L;
              counters[3] += 1;
              byte videoDesc[] = new byte[5];
              videoDesc[0] = 23;
              videoDesc[1] = 2;
              videoDesc[2] = 0;
              videoDesc[3] = 0;
              videoDesc[4] = 0;
              lastKeyFrame.addData(videoDesc, 0, videoDesc.length);
              readLen += packetOutput(outputStream, this.stream.getParent(), lastKeyFrame, timecode, videoTrackObj, this.workBuffer, maxChunkSize);
            }
          }
          // The stop log event and stop notification fire once, guarded by the parent's flag,
          // which is then cleared.
          if (this.stream.getParent().isSendPlayStopLogEvent()) {
            this.stream.getParent().setSendPlayStopLogEvent(false);
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.valueOf("", 11 - 22), "", 200, this.stream.getParent().getName());
            this.stream.getParent().notifyActionStop();
          }
          
          // Status 2 and play stop close the single-frame play; sendPlayStop is cleared because
          // the stop has now been sent.
          readLen += this.stream.getParent().sendPlayStatus(outputStream, timecode, 2, 0.0D, 0.0D);
          readLen += this.stream.getParent().sendPlayStop(outputStream, timecode, this.stream.getParent().getName());
          this.sendPlayStop = false;
          this.sendFirstKeyFrame = false;
        }
        // Set whenever a key frame existed, even if the send sequence was skipped because
        // sendFirstKeyFrame was already false.
        this.playlistEnd = true;
      }
      
    }
    
    // A burst end is written only when at least one packet went out during this call.
    if (startPacketsSent != packetsSent)
    	sendBurstEnd(outputStream, this.stream.getParent());
    
    return readLen;
  }

  /**
   * Overridable source of the queued packet list, which is ordered oldest first with rising
   * sequence numbers as the index arithmetic in playAllInternal relies on.
   */
  protected List getPlayPackets(IMediaStream involvedStream) {
    return involvedStream.getPlayPackets();
  }

  protected AMFPacket getLastKeyFrame(IMediaStream involvedStream) {
    return involvedStream.getLastKeyFrame(); 
  }

  protected AMFPacket getLastPacket(IMediaStream involvedStream) {
    return involvedStream.getLastPacket(); 
  }

  /**
   * Returns the newest audio timecode in slot 0 and the newest video timecode in slot 1, each -1
   * when the list has no packet of that type.
   */
  protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets) {
    long[] lastTimecodes = new long[2];
    lastTimecodes[0] = -1L;
    lastTimecodes[1] = -1L;
    // Walks from the end and stops as soon as both slots are filled, so long lists are rarely
    // fully scanned.
    for (int j = playPackets.size() - 1; j >= 0; j--) {
      AMFPacket pkt = playPackets.get(j);
      int packetType = pkt.getType();
      long timecode = pkt.getAbsTimecode();
      if (packetType == IVHost.CONTENTTYPE_AUDIO) {
        if (lastTimecodes[0] == -1L)
          lastTimecodes[0] = timecode;
      }
      else if ((packetType == IVHost.CONTENTTYPE_VIDEO) && 
        (lastTimecodes[1] == -1L)) {
        lastTimecodes[1] = timecode;
      }
      
      if ((lastTimecodes[0] >= 0L) && 
        (lastTimecodes[1] >= 0L))
      {
        break;
      }
    }
    
    return lastTimecodes;
  }

  /**
   * Plays the current stream, then completes a pending switch if this pass reached the switch
   * point, and plays the new stream within the same burst.
   */
  protected int playAll(IMediaStream involvedStream, OutputStream outputStream, AMFObj audioTrackObj, AMFObj videoTrackObj, AMFObj dataTrackObj, long[] counters)
  {
    int readLen = 0;
    
    // Opens the burst scope for both possible playAllInternal passes.
    this.startPacketsSent = this.packetsSent;
    
    readLen += playAllInternal(involvedStream, outputStream, audioTrackObj, videoTrackObj, dataTrackObj, counters);
    
    IMediaStream switchStream = null;

    LivePlayerSwitch liveSwitchWkg = this.liveSwitch.get();
    // switchTimecodeFound is set inside playAllInternal when a current-stream video packet reaches
    // the switch target timecode.
    if ((liveSwitchWkg != null) && (liveSwitchWkg.switchTimecodeFound)) {
      this.sendPlaySwitch = true;
      this.sendFirstAudioFrame = true;
      this.sendFirstVideoFrame = true;
      
      // Set to one below the new stream's switch key frame's sequence number, so the next pass
      // starts at that key frame.
      this.lastSeq = liveSwitchWkg.switchVideoKeyFrameSeq;
      
      ((MediaStream)this.stream.getParent()).setJustName(liveSwitchWkg.getName());
      // The parent is renamed first, so looking up the stream by the parent's name yields the new
      // stream.
      switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
      this.stream.getParent().getPlayer().switchPlay();

      // Clearing the switch keeps the following pass from treating the new stream as still
      // switching.
      this.liveSwitch.set(null);
    }
    
    // The second pass also reinitialises codec config and sends a play-switch message, because
    // playAll reset sendFirstAudioFrame, sendFirstVideoFrame and sendPlaySwitch.
    if (switchStream != null) {
      readLen += playAllInternal(switchStream, outputStream, audioTrackObj, videoTrackObj, dataTrackObj, counters);
    }
    
    // A single burst end covers both passes.
    if (startPacketsSent != packetsSent)
    	sendBurstEnd(outputStream, this.stream.getParent());  
    
    return readLen;
  }

  /**
   * Sends every unsent packet of involvedStream's queue, in order, and returns the byte count
   * written. In order it waits for the buffer to fill, chooses the start index, measures client
   * lag to set audio and video filters, handles a pending switch, then rebases and writes each
   * packet. Before the first media it writes play start, metadata, codec config and a key frame.
   * Counter slots are: 0–1 audio bytes and count, 2–3 video, 4–5 data, 6–7 video dropped by the
   * filter.
   */
  protected int playAllInternal(IMediaStream involvedStream, OutputStream outputStream, AMFObj audioTrackObj, AMFObj videoTrackObj, AMFObj dataTrackObj, long counters[]) {
    int readLen = 0;
    
    if (!this.stream.getParent().isOpen()) {
      return 0;
    }
    
    if (this.playlistEnd) {
      return 0;
    }
    
    // The receive flags are read together under the parent's monitor, so one call works from a
    // consistent snapshot.
    boolean thisReceiveAudio;
    boolean thisReceiveVideo;
    int thisReceiveVideoFPS;
    // Snapshot of whether the client currently wants audio, video, and at what video rate setting.
    synchronized (this.stream.getParent()) {
      thisReceiveAudio = this.stream.getParent().isReceiveAudio();
      thisReceiveVideo = this.stream.getParent().isReceiveVideo();
      thisReceiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
    }
    
    long localNow = System.currentTimeMillis();
    // In timecode-debug mode, each call logs the time in milliseconds since the previous call; the
    // first call logs 0.
    if (this.timecodeDebug != null) {
      long timeSinceLast = 0L;
      if (this.timecodeDebug.lastCallTime >= 0L)
        timeSinceLast = localNow - this.timecodeDebug.lastCallTime;
      this.timecodeDebug.lastCallTime = localNow;
      
      String infoStr = FileChunk.getChars(20 - 53, "") + this.stream.getParent().getContextStr() + FileChunk.getChars(-31 - 61, "") + timeSinceLast;
      if (this.isDebugLog)
        WMSLoggerFactory.getLogger(null).debug(infoStr);
      else
        WMSLoggerFactory.getLogger(null).info(infoStr);
    }
    
    // Everything below runs under the lock, so reset and close cannot change positions in the
    // middle of a send.
    synchronized (this.lock) {
      LivePlayerSwitch liveSwitchWkg = this.liveSwitch.get();
      List<AMFPacket> playPackets = getPlayPackets(involvedStream);
      AMFPacket lastKeyFrame = involvedStream.getLastKeyFrame();
      // Capabilities are checked once per reset. A client reporting live-repeater capabilities
      // switches to original timecodes from then on.
      if (this.checkStreamProperties) {
        this.isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
        if (this.burstCheckEnabled) {
          this.isBurstCapable = isBurstCapable(this.stream.getParent());
        }
        IClient client = this.stream.getParent().getClient();
        if ((client != null) && (client.getLiveRepeaterCapabilities() > 0)) {
          this.sendOriginalTimecodes = true;
        }
        this.checkStreamProperties = false;
      }
      // The client must be a Client here, because its send chunk size and write listener are used.
      Client client = (Client)this.stream.getParent().getClient();
      int maxChunkSize = client.getSendChunkSize();
      // The video filter starts at 7 (all frame types) and audio is allowed, unless the lag check
      // below narrows them.
      int videoFilter = 7;
      boolean audioFilter = false;
      long lastDifference = 0L;
      // key frame picked from the queue when starting with instant on
      AMFPacket instantOnKeyFrame = null;
      // Created by the first packet written in this call; its timecode range is attached to the
      // pending write tracker at the end.
      LiveTracker currentLiveTracker = null;
      
      // The write listener provides the last tracker, to measure lag against, and the pending
      // tracker, to attach this call's record to.
      ClientWriteListener writeListener = client.getWriteListener();
      
      // Tracker info is keyed by a prefix plus the parent stream's src, so each played stream on a
      // client keeps its own record.
      String trackerName = FileChunk.getChars(252 / 57, "") + this.stream.getParent().getSrc();
      int playPacketCount = playPackets.size();
      // An empty queue sends nothing but records that the buffer ran dry, which later disables
      // instant-on unless waitForBufferFill is on.
      if (playPacketCount == 0) {
        this.bufferEmptyOnce = true;
      } else {
        boolean allowSend = true;
        AMFPacket firstPacket = playPackets.get(0);
        // The buffer-fill wait applies only before the first key frame after a reset.
        if ((this.waitForBufferFill) && (this.sendFirstKeyFrame)) {
          boolean checkBuffer = true;
          // For example a 3000 ms client buffer with the default 8000 ms maximum latency waits for
          // 3000 ms of queued media.
          long bufferMSWanted = Math.min((long)this.stream.getParent().getBufferTime(), (long)this.maximumLiveLatency);
          // The first call starts the timer. Once the wanted time has elapsed, the wait ends
          // regardless of the queue, except in key-frame wait mode.
          if (this.waitForBufferFillStarTime == -1L) {
            this.waitForBufferFillStarTime = localNow;
          } else if ((localNow - this.waitForBufferFillStarTime > bufferMSWanted) && 
            (!this.waitForBufferKeyFrame))
          {
            // waited long enough, send whatever is queued
            checkBuffer = false;
          }
          
          // A buffer time of 0 means no wait at all.
          if ((checkBuffer) && (bufferMSWanted > 0L)) {
            AMFPacket lastPacket = playPackets.get(playPacketCount - 1);
            // Holds while the queue spans less than the wanted time, measured from the first to
            // the last packet's absolute timecode.
            if (lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode() < bufferMSWanted) {
              allowSend = false;
            }
            else if ((this.waitForBufferKeyFrame) && (lastKeyFrame == null)) {
              int videoCount = 0;
              for (int idx = 0; idx < playPacketCount; idx++) {
                AMFPacket pkt = playPackets.get(idx);
                if (pkt.getType() == IVHost.CONTENTTYPE_VIDEO)
                  videoCount++;
                if (videoCount > 2)
                  break;
              }
              if (videoCount > 2) {
                allowSend = false;
              }
            }
          }
        }
        
        // The start index follows lastSeq: with lastSeq 105 and the first queued packet at
        // sequence 100, sending resumes at index 6, which is sequence 106.
        if (allowSend) {
          long firstPacketSeq = firstPacket.getSeq();
          
          int queuedIndex;
          if (this.lastSeq == -1L) {
            queuedIndex = 0;
          } else {
            queuedIndex = (int)(this.lastSeq - firstPacketSeq + 1L);
          }
          // A lastSeq that is older than the queue's oldest packet, or impossibly new, restarts
          // from the oldest packet. A result equal to the queue size means nothing new has
          // arrived.
          if (queuedIndex < 0 || queuedIndex > playPacketCount) {
            queuedIndex = 0;
          }
          if (queuedIndex < playPacketCount) {

            // Instant-on runs only for the first key frame, and only while the buffer has never
            // been found empty or waitForBufferFill is on.
            if (((!this.bufferEmptyOnce) || (this.waitForBufferFill)) && 
              (this.instantOn) && (this.sendFirstKeyFrame)) {
              long newestTimecode = -1L;
              int bufferStartIndex = -1;
              
              this.trackerBufferTime = 0L;
              long bufferTimeMS = this.stream.getParent().getBufferTime();
              // Scans from newest to oldest over audio and video only. bufferStartIndex becomes
              // the first index whose timecode is more than the buffer time older than the newest,
              // and trackerBufferTime grows until that point.
              for (int idx = playPacketCount - 1; idx >= 0; idx--) {
                AMFPacket pkt = playPackets.get(idx);
                int type = pkt.getType();
                if ((type == IVHost.CONTENTTYPE_VIDEO) || (type == IVHost.CONTENTTYPE_AUDIO)) {
                  long tcWkg = pkt.getAbsTimecode();
                  if (newestTimecode == -1L) {
                    newestTimecode = tcWkg;
                  } else {
                    // Example: newest at 20000 with a 2000 ms buffer time; the first packet at
                    // 17900 sets bufferStartIndex, and trackerBufferTime ends at 2100.
                    if (bufferStartIndex == -1) {
                      this.trackerBufferTime = (newestTimecode - tcWkg);
                    }
                    if ((bufferStartIndex == -1) && (newestTimecode - tcWkg > bufferTimeMS)) {
                      bufferStartIndex = idx;
                    }
                  }
                  
                  // Without enhanced seek, the oldest key frame found at or after the start index
                  // is kept. With enhanced seek the scan goes past the start index to an older key
                  // frame, stopping at the first whose span from the newest meets
                  // instantOnBufferTime.
                  if (type == IVHost.CONTENTTYPE_VIDEO) {
                    boolean isKeyFrame = FLVUtils.isVideoKeyFrame(pkt);
                    
                    if (this.isEnhancedSeekCapable) {
                      if ((bufferStartIndex != -1) && (isKeyFrame)) {
                        instantOnKeyFrame = pkt;
                        if ((this.instantOnBufferTime <= 0) || (newestTimecode - tcWkg >= this.instantOnBufferTime)) {
                          break;
                        }
                      }
                    } else if (isKeyFrame) {
                      instantOnKeyFrame = pkt;
                    }
                  }
                  
                  // Without enhanced seek the scan ends at the buffer start index.
                  if ((!this.isEnhancedSeekCapable) && (bufferStartIndex != -1)) {
                    break;
                  }
                }
              }
              
              // If the queue never spans the buffer time, playback starts at the oldest packet.
              if (bufferStartIndex < 0) {
                queuedIndex = 0;
              }
              else {
                queuedIndex = bufferStartIndex;
              }
            }
            
            // When the resume point fell back to index 0 but that packet does not follow lastSeq,
            // packets were lost. Video then resumes only at a key frame.
            if ((queuedIndex == 0) && (this.lastSeq != -1L) && (playPackets.get(queuedIndex).getSeq() != this.lastSeq + 1L)) {
              this.waitForKeyFrame = true;
            }
            
            // The tracker this player attached to the last tracked write, which comes back
            // carrying that write's sent and total sizes.
            LiveTracker firstCurrentLiveTracker = null;
            ClientResponseTracker lastResponseTracker = writeListener.getLastTracker();
            if (lastResponseTracker != null) {
              firstCurrentLiveTracker = (LiveTracker)lastResponseTracker.getInfo(trackerName);
            }
            
            // Lag is measured only when both the last write's tracker and this player's latest
            // tracker exist.
            if ((firstCurrentLiveTracker != null) && (this.lastSentLiveTracker != null))
            {
              // Trackers older than the one that carried the first key frame are ignored, so lag
              // from before a reset does not throttle the new start.
              if (firstCurrentLiveTracker.trackerSeq >= this.trackerStartSeq) {
                long bytesWritten = lastResponseTracker.getSent();
                long bytesTotal = lastResponseTracker.getSize();
                // The client's current position is interpolated from how much of the tracked write
                // has been sent. For example firstTC 10000, lastTC 10500 and 300 of 600 bytes sent
                // give 10250.
                long currentTimecode = firstCurrentLiveTracker.firstTC + (firstCurrentLiveTracker.lastTC - firstCurrentLiveTracker.firstTC) * bytesWritten / bytesTotal;
                
                // Lag is the newest timecode sent minus the client's position, minus the intended
                // instant-on buffer. With 14000 sent, 10250 reached and a 1000 ms buffer the lag
                // is 2750, which with the defaults gives filter 1.
                lastDifference = this.lastSentLiveTracker.lastTC - currentTimecode - this.trackerBufferTime;
                
                // The lag is always computed and logged, but the filters change only when
                // low-bandwidth throttling is enabled.
                if (!this.disableLowBandwidthThrottling) {
                  if (lastDifference > this.behindDropAudio)
                    audioFilter = true;
                  if (lastDifference > this.behindDropKFrames)
                    videoFilter = 0;
                  else if (lastDifference > this.behindDropPFrames)
                    videoFilter = 1;
                  else if (lastDifference > this.behindDropDFrames)
                    videoFilter = 3;
                }
                // A debug line is logged when the filter changes.
                if (this.lastTCFilter != videoFilter) {
                  WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.valueOf("", 47 * 31) + trackerName + FileChunk.getChars(-8 - 6, "") + this.lastTCFilter + "" + videoFilter + Base64.valueOf("", 31 * 15) + lastDifference + FileChunk.getChars(1 - -44, "") + this.lastSentLiveTracker.lastTC + Base64.valueOf("", 33 * 57) + firstCurrentLiveTracker.lastTC + FileChunk.getChars(12 + 19, "") + this.trackerBufferTime + Base64.valueOf("", 102 + 66) + this.lastTC);
                }
                
                this.lastTCFilter = videoFilter;
              }
            }
            
            this.lastTCOffset = lastDifference;
            // Receive-video-FPS values below -1 narrow the filter: -2 limits video to frame types
            // 1 and 2, and -3 to type 1 with a wait for the next key frame.
            if (thisReceiveVideoFPS < -1) {
              if ((thisReceiveVideoFPS == -2) && (videoFilter == 7)) {
                videoFilter = 3;
              }
              else if ((thisReceiveVideoFPS == -3) && ((videoFilter == 7) || (videoFilter == 3))) {
                videoFilter = 1;
                this.waitForKeyFrame = true;
              }
            }
            // Last-packet timecode differences between the two streams of at most this many
            // milliseconds count as already aligned when deciding the switch mode.
            int mediaCasterModeThreshold = 300;

            // Switch preparation takes three steps over successive calls: decide the timecode
            // offset, choose where to start reading the new stream, then find a key frame in it
            // and the timecode at which to cut over.
            if (liveSwitchWkg != null) {
              IMediaStream playStream = this.stream.getParent().getStreams().getStream(liveSwitchWkg.getName());
              List<AMFPacket> playPackets2 = null;
              if (playStream != null) {
                playPackets2 = playStream.getPlayPackets();
              }
              
              // switchMode -1 means undecided. Transition 12 forces mode 1 without measuring,
              // which leaves the offset at 0.
              if (liveSwitchWkg.switchMode == -1) {
                if (liveSwitchWkg.getPlayerTransition() == 12)
                  liveSwitchWkg.switchMode = 1;
                long switchDifference = 0L;
                
                // Compares the newest audio and newest video timecodes of both queues and keeps
                // the difference with the smaller magnitude. Within 300 ms the streams are treated
                // as aligned (mode 0, offset 0); otherwise mode 1 uses the difference as the
                // offset.
                if (liveSwitchWkg.switchMode == -1) {
                  boolean switchModeDetected = true;
                  if ((playPackets2 != null) && (playPackets2.size() > 0)) {
                    long[] origLastPacketTimecodes = getLastPacketTimecodes(playPackets);
                    long[] playPackets2LastPacketTimecodes = getLastPacketTimecodes(playPackets2);
                    
                    long audioDifference = -1L;
                    boolean haveAudio = false;
                    long videoDifference = -1L;
                    boolean haveVideo = false;
                    
                    if ((origLastPacketTimecodes[0] >= 0L) && (playPackets2LastPacketTimecodes[0] >= 0L))
                    {
                      audioDifference = playPackets2LastPacketTimecodes[0] - origLastPacketTimecodes[0];
                      haveAudio = true;
                    }
                    if ((origLastPacketTimecodes[1] >= 0L) && (playPackets2LastPacketTimecodes[1] >= 0L))
                    {
                      videoDifference = playPackets2LastPacketTimecodes[1] - origLastPacketTimecodes[1];
                      haveVideo = true;
                    }
                    
                    // Example: video differs by 40000 and audio by 40010, so 40000 is used and
                    // mode 1 applies with that offset. An empty new queue keeps mode 1 with offset
                    // 0.
                    if ((haveAudio) && (haveVideo)) {
                      if (Math.abs(videoDifference) < Math.abs(audioDifference))
                        switchDifference = videoDifference;
                      else
                        switchDifference = audioDifference;
                    }
                    else if (haveVideo) {
                      switchDifference = videoDifference;
                    }
                    else {
                      switchDifference = audioDifference;
                    }
                    
                    if (Math.abs(switchDifference) <= mediaCasterModeThreshold) {
                      switchModeDetected = false;
                    }
                  }
                  
                  liveSwitchWkg.switchMode = (switchModeDetected ? 1 : 0);
                }
                
                switch (liveSwitchWkg.switchMode) {
                case 0: 
                  liveSwitchWkg.switchTimecodeOffset = 0L;
                  break;
                case 1: 
                  liveSwitchWkg.switchTimecodeOffset = switchDifference;
                  break;
                }
                
              }
              
              // Chooses where to start reading the new stream: as far back from its newest packet
              // as the current stream still has unsent. For example, 800 ms unsent here points at
              // the new stream's packet about 800 ms before its newest of the same type.
              if ((liveSwitchWkg.lastSeq == -1L) && 
                (playPackets2 != null)) {
                int playList2Len = playPackets2.size();
                if (playList2Len > 0)
                {
                  long playListAudioTCFirst = -1L;
                  long playListAudioTCLast = -1L;
                  long playListVideoTCFirst = -1L;
                  long playListVideoTCLast = -1L;
                  // The unsent span is the larger of the audio span and the video span from the
                  // start index; a type with no packets contributes 0.
                  for (int v = queuedIndex; v < playPacketCount; v++) {
                    AMFPacket amfPacket = playPackets.get(v);
                    int type = amfPacket.getType();
                    long timecode = amfPacket.getAbsTimecode();
                    if (type == IVHost.CONTENTTYPE_AUDIO) {
                      if (playListAudioTCFirst == -1L)
                        playListAudioTCFirst = timecode;
                      playListAudioTCLast = timecode;
                    }
                    else if (type == IVHost.CONTENTTYPE_VIDEO) {
                      if (playListVideoTCFirst == -1L)
                        playListVideoTCFirst = timecode;
                      playListVideoTCLast = timecode;
                    }
                  }
                  long origListLastTCDiff = Math.max(playListVideoTCLast - playListVideoTCFirst, playListAudioTCLast - playListAudioTCFirst);
                  
                  long playList2AudioTCLast = -1L;
                  long playList2VideoTCLast = -1L;
                  int diffQueuedIndex = -1;
                  // Scanning backward, the first audio or video packet that is at least the unsent
                  // span older than the newest packet of its type becomes the start point; index 0
                  // is used if none qualifies.
                  for (int v = playList2Len - 1; v >= 0; v--) {
                    AMFPacket amfPacket = playPackets2.get(v);
                    int type = amfPacket.getType();
                    long timecode = amfPacket.getAbsTimecode();
                    
                    if (type == IVHost.CONTENTTYPE_AUDIO) {
                      if (playList2AudioTCLast == -1L) {
                        playList2AudioTCLast = timecode;
                      } else if (playList2AudioTCLast - timecode >= origListLastTCDiff) {
                        diffQueuedIndex = v;
                        break;
                      }
                    }
                    else if (type == IVHost.CONTENTTYPE_VIDEO) {
                      if (playList2VideoTCLast == -1L) {
                        playList2VideoTCLast = timecode;
                      }
                      else if (playList2VideoTCLast - timecode >= origListLastTCDiff) {
                        diffQueuedIndex = v;
                        break;
                      }
                    }
                  }
                  
                  if (diffQueuedIndex < 0) {
                    diffQueuedIndex = 0;
                  }
                  liveSwitchWkg.lastSeq = playPackets2.get(diffQueuedIndex).getSeq();
                }
              }
              
              // Walks the new stream's packets after the chosen start. Every packet advances
              // lastSeq, so the next call scans only newer packets.
              if (liveSwitchWkg.lastSeq >= 0L) {
                if ((liveSwitchWkg.switchVideoKeyFrameSeq < 0L) && 
                  (playPackets2 != null)) {
                  int playList2Len = playPackets2.size();
                  if (playList2Len > 0) {
                    long playList2FirstSeq = playPackets2.get(0).getSeq();
                    int switchIndex;
                    if (liveSwitchWkg.lastSeq == -1L) {
                      switchIndex = 0;
                    } else {
                      switchIndex = (int)(liveSwitchWkg.lastSeq - playList2FirstSeq + 1L);
                    }
                    if (switchIndex < 0) {
                      switchIndex = 0;
                    }
                    if (switchIndex < playList2Len) {
                      for (int pidx = switchIndex; pidx < playList2Len; pidx++) {
                        AMFPacket pkt = playPackets2.get(pidx);
                        long playList2IdxSeq = pkt.getSeq();
                        int type = pkt.getType();
                        
                        liveSwitchWkg.lastSeq = playList2IdxSeq;
                        // Every key frame found overwrites the switch point, so the newest key
                        // frame in the scanned range wins. The target timecode is that frame's
                        // time plus the offset, which maps it onto the current stream's clock.
                        if ((type == IVHost.CONTENTTYPE_VIDEO) && (FLVUtils.isVideoKeyFrame(pkt))) {
                          long timecode = pkt.getAbsTimecode();
                          liveSwitchWkg.switchVideoKeyFrameSeq = (playList2IdxSeq - 1L);
                          liveSwitchWkg.switchTimecodeTarget = (timecode + liveSwitchWkg.switchTimecodeOffset);
                        }
                      }
                    }
                  }
                }
              }
              
            }
            

            // After the first key frame, turning video back on waits for a key frame so decoding
            // restarts cleanly.
            if ((!this.sendFirstKeyFrame) && (this.lastReceiveVideo != thisReceiveVideo)) {
              if (thisReceiveVideo) {
                this.waitForKeyFrame = true;
              }
              this.lastReceiveVideo = thisReceiveVideo;
            }
            
            // Sized once before the loop, because every write in the loop uses the same chunk
            // size.
            checkWorkBuffer(maxChunkSize);
            
            // Sequence number of the last packet consumed in this call, sent or not; -1 if the
            // loop did not consume any.
            long outgoingSeq = -1L;
            for (int i = queuedIndex; i < playPacketCount; i++) {
              AMFPacket pkt = playPackets.get(i);
              
              AMFObj trackObj = null;
              long timecode = pkt.getAbsTimecode();
              long outgoingTimecode = 0L;
              
              int type = pkt.getType();

              int incomingSize = 0;
              // Once a current-stream video packet reaches the switch target, the loop stops
              // before that packet; playAll then moves playback to the new stream.
              if (liveSwitchWkg != null) {
                if ((type == IVHost.CONTENTTYPE_VIDEO) && 
                  (liveSwitchWkg.switchVideoKeyFrameSeq >= 0L) && 
                  (timecode >= liveSwitchWkg.switchTimecodeTarget) && (!liveSwitchWkg.switchTimecodeFound))
                {
                  liveSwitchWkg.switchTimecodeFound = true;
                }
                
                if (liveSwitchWkg.switchTimecodeFound)
                {
                  break;
                }
              }
              // Each case either sets trackObj to mark the packet for sending or leaves it null to
              // skip it. The sequence number still advances for skipped packets, so they are not
              // revisited.
              switch (type) {
              case IVHost.CONTENTTYPE_AUDIO: 
                // Audio is dropped when the client turned it off or lag exceeded the audio
                // threshold.
                if ((!thisReceiveAudio) || (audioFilter)) {
                  break;
                }
                // The first media packet after a reset fixes the rebasing origin, whatever its
                // type.
                if (this.firstPacketTC == -1L)
                {
                  this.firstPacketTC = timecode;
                  outgoingTimecode = 0L;
                }
                else
                {
                  outgoingTimecode = timecode - this.firstPacketTC;
                }
                if (this.sendOriginalTimecodes)
                  outgoingTimecode = timecode;
                // Audio older than the origin would get a negative timecode and is dropped.
                if (outgoingTimecode < 0L) break;
                trackObj = audioTrackObj;
                
                this.lastTC = outgoingTimecode;
                this.lastAudioTC = outgoingTimecode;
                
                incomingSize = pkt.getSize();
                counters[0] += incomingSize;
                counters[1] += 1;
                break;
                
              case IVHost.CONTENTTYPE_VIDEO: 
                int videoFirstByte = pkt.getFirstByte();
                int videoCodec = FLVUtils.getVideoCodec(videoFirstByte);
                // With video turned off, non-H.264 video is dropped. H.264 is kept but cut down
                // further below.
                if ((!thisReceiveVideo) && (videoCodec != IVHost.CODEC_VIDEO_H264)) {
                  break;
                }

                // Frames rejected by the filter are counted in slots 6 and 7 instead of being
                // sent.
                boolean isVideoFilter = videoFilter == 7;
                if (!isVideoFilter) {
                  isVideoFilter = testVideoFrame(videoFilter, videoFirstByte);
                }
                
                if (isVideoFilter) {
                  // During a key-frame wait, frames of any other kind are dropped. The first key
                  // frame found ends the wait.
                  if (this.waitForKeyFrame) {
                    if (!FLVUtils.isVideoKeyFrame(pkt)) {
                      break;
                    }
                    WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.valueOf("", 51 * 37));
                    
                    this.waitForKeyFrame = false;
                  }
                  if (this.firstPacketTC == -1L)
                  {
                    this.firstPacketTC = timecode;
                    outgoingTimecode = 0L;
                  }
                  else
                  {
                    outgoingTimecode = timecode - this.firstPacketTC;
                  }
                  if (this.sendOriginalTimecodes)
                    outgoingTimecode = timecode;
                  if (outgoingTimecode < 0L) break;
                  trackObj = videoTrackObj;
                  
                  this.lastTC = outgoingTimecode;
                  this.lastVideoTC = outgoingTimecode;
                  
                  // With video off, H.264 frames are sent as a clone cut to at most five bytes, so
                  // the queued packet itself is untouched.
                  if ((!thisReceiveVideo) && (videoCodec == IVHost.CODEC_VIDEO_H264)) {
                    int len = Math.min(pkt.getSize(), 5);
                    pkt = pkt.clone();
                    pkt.truncatePacket(len);
                  }
                  
                  incomingSize = pkt.getSize();
                  
                  counters[2] = counters[2] + incomingSize;
                  counters[3] += 1;
                }
                else {
                  incomingSize = pkt.getSize();
                  
                  counters[6] = counters[6] + incomingSize;
                  counters[7] += 1;
                }
                
                break;
              
              case IVHost.CONTENTTYPE_DATA3: 
              // Data packets older than the origin are clamped to timecode 0 rather than dropped,
              // unlike audio and video.
              case IVHost.CONTENTTYPE_DATA: 
                if (this.firstPacketTC == -1L)
                {
                  this.firstPacketTC = timecode;
                  outgoingTimecode = 0L;
                }
                else
                {
                  outgoingTimecode = timecode - this.firstPacketTC;
                }
                if (this.sendOriginalTimecodes)
                  outgoingTimecode = timecode;
                if (outgoingTimecode < 0L) {
                  outgoingTimecode = 0L;
                }
                trackObj = dataTrackObj;
                
                this.lastTC = outgoingTimecode;
                this.lastDataTC = outgoingTimecode;
                
                counters[4] += pkt.getSize();
                counters[5] += 1;
                
                break;
              default: 
                WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.valueOf("", -40 - 7) + pkt.getType());
                break;
              }
              
              // Feeds the average-size ring with audio and video sizes; data packets and empty
              // packets are not included.
              if (incomingSize > 0) {
                this.avgPacketSizeTotal -= this.avgPacketSizes[((int)(this.avgPacketSizeCount % this.avgPacketSizes.length))];
                this.avgPacketSizeTotal += incomingSize;
                this.avgPacketSizes[((int)(this.avgPacketSizeCount % this.avgPacketSizes.length))] = incomingSize;
                this.avgPacketSizeCount += 1L;
              }
              // A null trackObj means the packet was filtered or is of an unknown type, so nothing
              // is written for it.
              if (trackObj != null)
              {
                // Play start is sent once per reset, with the first packet actually written and at
                // its timecode.
                if (!this.sentPlayStart) {
                  if (this.sendPlayStop) {
                    readLen += this.stream.getParent().sendPlayStop(outputStream, outgoingTimecode, this.stream.getParent().getName());
                    this.sendPlayStop = false;
                  }
                  // The origin reported with play start is 0 when original timecodes are sent, and
                  // the rebasing origin otherwise.
                  readLen += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), outgoingTimecode, this.sendOriginalTimecodes ? 0L : this.firstPacketTC);
                  this.sentPlayStart = true;
                  this.sendPlayStop = true;
                  this.stream.getParent().setSendPlayStopLogEvent(true);
                  WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 58 + 62), new Long(0L));
                  WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.valueOf("", 27 + 9), "", 200, this.stream.getParent().getName());
                  this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), this.playStart, this.playLen, this.playTransition);
                  dataTrackObj.setNew(true);
                  audioTrackObj.setNew(true);
                  videoTrackObj.setNew(true);
                }
                
                // After a switch, the play-switch message and the new stream's start metadata go
                // out ahead of its first packet.
                if (this.sendPlaySwitch) {
                  this.sendPlaySwitch = false;
                  readLen += this.stream.getParent().sendLivePlaySwitch(outputStream, involvedStream.getName(), outgoingTimecode);
                  
                  IMediaStreamMetaDataProvider provider = involvedStream.getMetaDataProvider();
                  if (provider != null) {
                    List<AMFPacket> packets = new ArrayList<AMFPacket>();
                    provider.onStreamStart(packets, pkt.getAbsTimecode());
                    if (packets.size() > 0) {
                      for (AMFPacket dataPacket2 : packets) {
                        readLen += packetOutput(outputStream, this.stream.getParent(), dataPacket2, outgoingTimecode, dataTrackObj, this.workBuffer, maxChunkSize);
                      }
                    }
                  }
                  
                }
                
                // The tracker spans the absolute timecodes of all packets written in this call.
                if (currentLiveTracker == null) {
                  currentLiveTracker = new LiveTracker();
                  currentLiveTracker.firstTC = timecode;
                }
                currentLiveTracker.lastTC = timecode;
                
                // Set when codec config is written for this packet, and the signal for writing
                // enhanced-seek markers around it.
                boolean sentDataConfig = false;
                if (this.sendFirstKeyFrame) {
                  IMediaStreamMetaDataProvider provider = involvedStream.getMetaDataProvider();
                  if (provider != null) {
                    List<AMFPacket> packets = new ArrayList<AMFPacket>();
                    provider.onStreamStart(packets, pkt.getAbsTimecode());
                    if (packets.size() > 0) {
                      ResponseFunction resp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
                      resp.createSeekMessage(Base64.valueOf("", 56 + 51));
                      resp.setSrc(this.stream.getParent().getSrc());
                      resp.setType(IVHost.CONTENTTYPE_DATA);
                      resp.setTimecode(outgoingTimecode);
                      AMFDataObj dataObj = new AMFDataObj();
                      dataObj.put(Base64.valueOf("", 63 * 27), new AMFDataItem(FileChunk.getChars(611 / 107, "")));
                      resp.addBody(dataObj);
                      readLen += resp.write(outputStream, true, maxChunkSize);
                      
                      for (AMFPacket dataPacket2 : packets) {
                        readLen += packetOutput(outputStream, this.stream.getParent(), dataPacket2, outgoingTimecode, dataTrackObj, this.workBuffer, maxChunkSize);
                      }
                    }
                  }
                  
                  // The instant-on key frame counts as played from the queue. Otherwise the
                  // stream's last key frame is used and the queued frames after it are not
                  // replayed.
                  boolean framePlayed = true;
                  if (instantOnKeyFrame == null) {
                    instantOnKeyFrame = getLastKeyFrame(involvedStream);
                    framePlayed = false;
                  }
                  
                  // A client with video off gets no start key frame.
                  if (!thisReceiveVideo) {
                    instantOnKeyFrame = null;
                  }
                  
                  // The start key frame goes out stamped with the current packet's timecode,
                  // preceded by codec config and bracketed by seek markers when config was sent.
                  if (instantOnKeyFrame != null) {
                    if (this.sendFirstVideoFrame) {
                      AMFPacket videoCodecPacket = involvedStream.getVideoCodecConfigPacket(instantOnKeyFrame.getAbsTimecode());
                      if (videoCodecPacket != null) {
                        readLen += packetOutput(outputStream, this.stream.getParent(), videoCodecPacket, outgoingTimecode, trackObj, this.workBuffer, maxChunkSize);
                      }
                      
                      this.sendFirstVideoFrame = false;
                      sentDataConfig = true;
                    }
                    
                    if ((sentDataConfig) && (this.isEnhancedSeekCapable)) {
                      readLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), instantOnKeyFrame.getFirstByte(), true), outgoingTimecode, trackObj, this.workBuffer, maxChunkSize);
                    }
                    
                    counters[2] = counters[2] + instantOnKeyFrame.getSize();
                    counters[3] += 1;
                    readLen += packetOutput(outputStream, this.stream.getParent(), instantOnKeyFrame, outgoingTimecode, videoTrackObj, this.workBuffer, maxChunkSize);
                    videoTrackObj.setNew(true);
                    
                    // With enhanced seek and a key frame from the queue, the video frames between
                    // it and the current packet are replayed at the same timecode, skipping frame
                    // type 3. This gives the decoder the frames it needs between the key frame and
                    // the resume point.
                    if (this.isEnhancedSeekCapable) {
                      // With consecutive sequence numbers, this is the index just after the key
                      // frame.
                      int keyFrameIndex = (int)(instantOnKeyFrame.getSeq() - firstPacketSeq + 1L);
                      if (framePlayed) {
                        this.waitForKeyFrame = false;
                      }
                      
                      // send the queued video frames between the key frame and the current packet
                      if ((framePlayed) && (keyFrameIndex >= 0) && (keyFrameIndex < playPacketCount))
                      {
                        for (int j = keyFrameIndex; j < i; j++) {
                          AMFPacket queuedPacket = playPackets.get(j);
                          if ((queuedPacket.getType() != IVHost.CONTENTTYPE_VIDEO) || 
                            (FLVUtils.getFrameType(queuedPacket.getFirstByte()) == 3)) {
                            continue;
                          }
                          counters[2] = counters[2] + queuedPacket.getSize();
                          counters[3] += 1;
                          readLen += packetOutput(outputStream, this.stream.getParent(), queuedPacket, outgoingTimecode, videoTrackObj, this.workBuffer, maxChunkSize);
                        }
                      }
                      
                    }
                    
                    if ((sentDataConfig) && (this.isEnhancedSeekCapable)) {
                      readLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), instantOnKeyFrame.getFirstByte(), false), outgoingTimecode, trackObj, this.workBuffer, maxChunkSize);
                    }
                    
                    sentDataConfig = false;
                  }
                  
                  // From here on, lag checks consider only this tracker and newer ones.
                  this.trackerStartSeq = currentLiveTracker.trackerSeq;
                  this.sendFirstKeyFrame = false;
                  this.lastReceiveAudio = thisReceiveAudio;
                  this.lastReceiveVideo = thisReceiveVideo;
                  this.lastReceiveVideoFPS = thisReceiveVideoFPS;
                } else {
                  // After the start, re-enabling audio sends a seek, and any audio toggle sends an
                  // empty audio packet.
                  if (this.lastReceiveAudio != thisReceiveAudio) {
                    if (thisReceiveAudio) {
                      readLen += this.stream.getParent().sendLivePlaySeek(outputStream, this.stream.getParent().getName(), outgoingTimecode);
                    }
                    AMFPacket silentAudioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, involvedStream.getSrc(), 0);
                    if (silentAudioPacket != null) {
                      counters[0] += 0;
                      counters[1] += 1;
                      readLen += packetOutput(outputStream, this.stream.getParent(), silentAudioPacket, outgoingTimecode, audioTrackObj, this.workBuffer, maxChunkSize);
                    }
                    
                    this.lastReceiveAudio = thisReceiveAudio;
                  }
                }
                

                // Before the first audio packet after a reset or switch, an empty audio packet and
                // the audio codec config are sent. Before the first video packet, the video codec
                // config is sent.
                if ((this.sendFirstAudioFrame) || (this.sendFirstVideoFrame)) {
                  if ((type == IVHost.CONTENTTYPE_AUDIO) && (this.sendFirstAudioFrame)) {
                    AMFPacket silentAudioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, involvedStream.getSrc(), 0);
                    if (silentAudioPacket != null) {
                      counters[0] += 0;
                      counters[1] += 1;
                      readLen += packetOutput(outputStream, this.stream.getParent(), silentAudioPacket, outgoingTimecode, audioTrackObj, this.workBuffer, maxChunkSize);
                      audioTrackObj.setNew(true);
                    }
                    
                    // Config is looked up at the packet's absolute timecode, so the config in
                    // effect for that packet is used.
                    AMFPacket audioCodecPacket = involvedStream.getAudioCodecConfigPacket(pkt.getAbsTimecode());
                    if (audioCodecPacket != null) {
                      readLen += packetOutput(outputStream, this.stream.getParent(), audioCodecPacket, outgoingTimecode, trackObj, this.workBuffer, maxChunkSize);
                    }
                    
                    this.sendFirstAudioFrame = false;
                  } else if ((type == IVHost.CONTENTTYPE_VIDEO) && (this.sendFirstVideoFrame)) {
                    AMFPacket videoCodecPacket = involvedStream.getVideoCodecConfigPacket(pkt.getAbsTimecode());
                    if (videoCodecPacket != null) {
                      readLen += packetOutput(outputStream, this.stream.getParent(), videoCodecPacket, outgoingTimecode, trackObj, this.workBuffer, maxChunkSize);
                    }
                    
                    this.sendFirstVideoFrame = false;
                    sentDataConfig = true;
                  }
                }
                

                // In debug mode the first 30 packets of each type only advance the reference
                // point, which ends at the 30th packet; each later packet is then logged with its
                // drift against that point.
                if (this.timecodeDebug != null) {
                  localNow = System.currentTimeMillis();
                  if (type == IVHost.CONTENTTYPE_AUDIO) {
                    // audioCount stops rising at 30, because the else branch does not increment
                    // it.
                    if (this.timecodeDebug.audioCount < 30) {
                      this.timecodeDebug.audioWallTime = localNow;
                      this.timecodeDebug.audioFirstTC = outgoingTimecode;
                      this.timecodeDebug.audioCount += 1;
                      this.timecodeDebug.audioLastTC = outgoingTimecode;
                    } else {
                      String firstByteStr = StringUtils.intToHexStr(pkt.getFirstByte() & 0xFF, 2);
                      String sizeStr = StringUtils.intToStr(pkt.getSize(), 5);
                      // Drift is reference wall time plus media elapsed minus now. For example
                      // reference 1000 and 2000, a packet at 4000 logged at wall time 2900 gives
                      // 100 ms ahead; positive values get a leading space.
                      long timeDiff = this.timecodeDebug.audioWallTime + (outgoingTimecode - this.timecodeDebug.audioFirstTC) - localNow;
                      String timeDiffStr = timeDiff + "";
                      if (timeDiff > 0L)
                        timeDiffStr = " " + timeDiff;
                      // The second figure is the timecode gap since the previous logged packet of
                      // this type.
                      timeDiff = outgoingTimecode - this.timecodeDebug.audioLastTC;
                      String infoStr = Base64.valueOf("", 43 * 25) + this.stream.getParent().getContextStr() + Base64.valueOf("", 1293 / 223) + firstByteStr + Base64.valueOf("", 525 / 122) + sizeStr + FileChunk.getChars(86 + 61, "") + outgoingTimecode + "" + timeDiff + "" + localNow + "" + timeDiffStr;
                      if (this.isDebugLog) {
                        WMSLoggerFactory.getLogger(null).debug(infoStr);
                      } else {
                        WMSLoggerFactory.getLogger(null).info(infoStr);
                      }
                      this.timecodeDebug.audioLastTC = outgoingTimecode;
                    }
                  } else if (type == IVHost.CONTENTTYPE_VIDEO) {
                    if (this.timecodeDebug.videoCount < 30) {
                      this.timecodeDebug.videoWallTime = localNow;
                      this.timecodeDebug.videoFirstTC = outgoingTimecode;
                      this.timecodeDebug.videoLastTC = outgoingTimecode;
                      this.timecodeDebug.videoCount += 1;
                    } else {
                      String firstByteStr = StringUtils.intToHexStr(pkt.getFirstByte() & 0xFF, 2);
                      String sizeStr = StringUtils.intToStr(pkt.getSize(), 5);
                      long timeDiff = this.timecodeDebug.videoWallTime + (outgoingTimecode - this.timecodeDebug.videoFirstTC) - localNow;
                      String timeDiffStr = timeDiff + "";
                      if (timeDiff > 0L)
                        timeDiffStr = " " + timeDiff;
                      timeDiff = outgoingTimecode - this.timecodeDebug.videoLastTC;
                      String infoStr = Base64.valueOf("", 859 / 199) + this.stream.getParent().getContextStr() + FileChunk.getChars(1632 / 243, "") + firstByteStr + Base64.valueOf("", -23 - 20) + sizeStr + Base64.valueOf("", 24 - -55) + outgoingTimecode + "" + timeDiff + "" + localNow + "" + timeDiffStr;
                      if (this.isDebugLog) {
                        WMSLoggerFactory.getLogger(null).debug(infoStr);
                      } else {
                        WMSLoggerFactory.getLogger(null).info(infoStr);
                      }
                      this.timecodeDebug.videoLastTC = outgoingTimecode;
                    }
                  }
                }
                

                // Enhanced-seek markers wrap the packet only when its codec config was just sent.
                if ((sentDataConfig) && (this.isEnhancedSeekCapable)) {
                  readLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), true), outgoingTimecode, trackObj, this.workBuffer, maxChunkSize);
                }
                
                readLen += packetOutput(outputStream, this.stream.getParent(), pkt, outgoingTimecode, trackObj, this.workBuffer, maxChunkSize);
                
                if ((sentDataConfig) && (this.isEnhancedSeekCapable)) {
                  readLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), pkt.getFirstByte(), false), outgoingTimecode, trackObj, this.workBuffer, maxChunkSize);
                }
              }
              
              // Advanced for every consumed packet, so filtered packets are not reconsidered on
              // the next call.
              outgoingSeq = pkt.getSeq();
              
              // A positive play length ends playback when an outgoing timecode reaches it. For
              // example playLen 30000 stops at the first packet at 30000 ms or later, and
              // playlistEnd blocks further calls until a reset.
              if ((this.playLen > 0.0D) && (outgoingTimecode >= Math.round(this.playLen)))
              {
                if (this.stream.getParent().isSendPlayStopLogEvent()) {
                  this.stream.getParent().setSendPlayStopLogEvent(false);
                  WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.valueOf("", 9 * 27), "", 200, this.stream.getParent().getName());
                  this.stream.getParent().notifyActionStop();
                }
                readLen += this.stream.getParent().sendPlayStatus(outputStream, outgoingTimecode, 2, 0.0D, 0.0D);
                readLen += this.stream.getParent().sendPlayStop(outputStream, outgoingTimecode, this.stream.getParent().getName());
                this.playlistEnd = true;
                break;
              }
            }
            
            // After key-frame-only or no-video filtering, inter frames were lost, so the next call
            // resumes video only at a key frame.
            if ((videoFilter == 0) || (videoFilter == 1)) {
              this.waitForKeyFrame = true;
            }
            // lastSeq stays unchanged when no packet was consumed.
            if (outgoingSeq != -1L) {
              this.lastSeq = outgoingSeq;
            }
          }
        }
      }
      

      // The average is recomputed only after more than 16 sizes were recorded, so the ring of
      // eight holds real values. For example a ring total of 3200 gives 400, below the default 500
      // threshold, which turns referenceWrite off.
      long avgPacketSize = 0L;
      if (this.avgPacketSizeCount > this.avgPacketSizes.length << 1) {
        avgPacketSize = this.avgPacketSizeTotal / this.avgPacketSizes.length;
        if (this.referenceWritePacketSizeThreshold > 0) {
          this.referenceWrite = (avgPacketSize >= this.referenceWritePacketSizeThreshold);
        }
      }
      
      // In debug mode, each call logs the bytes written, average size, filter, time since the
      // previous call, lag and write mode.
      if (this.isDebugLog) {
        localNow = System.currentTimeMillis();
        long sendDiff = 0L;
        if (this.lastSendTime == -1L)
          sendDiff = 0L;
        else
          sendDiff = localNow - this.lastSendTime;
        this.lastSendTime = localNow;
        WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(37 * 3, "") + this.stream.getParent().getClientId() + Base64.valueOf("", 911 / 131) + readLen + "" + avgPacketSize + FileChunk.getChars(101 - 51, "") + videoFilter + Base64.valueOf("", -64 - 47) + sendDiff + Base64.valueOf("", 437 / 113) + lastDifference + FileChunk.getChars(23 * 5, "") + this.referenceWrite);
      }
      

      // This call's tracker is attached to the pending write tracker. When that write is later
      // reported through getLastTracker, its sent-byte progress is used to compute lag.
      if (currentLiveTracker != null) {
        currentLiveTracker.totalLen = readLen;

        this.lastSentLiveTracker = currentLiveTracker;

        writeListener.getPendingTracker().putInfo(trackerName, currentLiveTracker);
      }
    }
    
    return readLen;
  }


  /**
   * A play length of exactly 0 selects single-key-frame mode; any other value, including the
   * default -1, streams continuously.
   */
  public int play(IMediaStream involvedStream, OutputStream outputStream, AMFObj audioTrackObj, AMFObj videoTrackObj, AMFObj dataTrackObj, long[] counters)  {
    if (this.playLen == 0.0D) {
      return playKeyFrame(involvedStream, outputStream, audioTrackObj, videoTrackObj, dataTrackObj, counters);
    }
    return playAll(involvedStream, outputStream, audioTrackObj, videoTrackObj, dataTrackObj, counters);
  }

  /**
   * Resolves the source stream by the parent's current name, which switches change, and plays it;
   * 0 when the parent is closed or no such stream exists.
   */
  public int play(OutputStream outputStream, AMFObj audioTrackObj, AMFObj videoTrackObj, AMFObj dataTrackObj, long[] counters) {
    int readLen = 0;
    if (!this.stream.getParent().isOpen()) {
      return readLen;
    }
    IMediaStream involvedStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
    if (involvedStream != null)
    {
      readLen += play(involvedStream, outputStream, audioTrackObj, videoTrackObj, dataTrackObj, counters);
    }
    
    return readLen;
  }

  /**
   * Reports only whether the parent stream is open; nothing is sent.
   */
  public boolean play(IMediaStream involvedStream) {
    if (!this.stream.getParent().isOpen()) {
      return false;
    }
    return true;
  }

  /**
   * True when a stream with the parent's name exists. Stream-not-found is sent at most once until
   * the next reset, because the flag is cleared whatever the result.
   */
  public boolean play() {
    IMediaStream involvedStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
    if ((involvedStream == null) && (this.sendStreamNotFound))
    {
      this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
    }
    this.sendStreamNotFound = false;
    return involvedStream != null;
  }

  /**
   * Only forgets the resume position; the next play starts from the oldest queued packet unless
   * instant-on chooses otherwise.
   */
  public void close() {
    synchronized (this.lock) {
      this.lastSeq = -1L;
    }
  }

  /**
   * Returns all playback state to its initial values under the lock, including any pending switch.
   * With lookupLastSeq, lastSeq is set to the stream's newest packet, so without instant-on the
   * next call sends only packets queued after the reset.
   */
  protected void resetInternal(boolean resetSentStart, boolean lookupLastSeq) {
    synchronized (this.lock) {
      this.lastSeq = -1L;
      this.lastAudioTC = -1L;
      this.lastVideoTC = -1L;
      this.lastDataTC = -1L;
      this.lastTC = -1L;
      this.firstPacketTC = -1L;
      
      this.sendFirstKeyFrame = true;
      this.checkStreamProperties = true;
      this.sendFirstVideoFrame = true;
      this.sendFirstAudioFrame = true;
      this.sentPlayStart = false;
      this.lastSendTime = -1L;
      this.waitForKeyFrame = true;
      
      this.lastTCOffset = 0L;
      this.lastSentLiveTracker = null;
      this.trackerStartSeq = -1L;
      this.trackerBufferTime = 0L;
      this.lastReceiveAudio = true;
      this.lastReceiveVideo = true;
      this.lastReceiveVideoFPS = -1;
      this.playlistEnd = false;

      this.bufferEmptyOnce = false;
      this.sendStreamNotFound = true;
      
      this.waitForBufferFillStarTime = -1L;
      
      this.liveSwitch.set(null);
      this.sendPlaySwitch = false;
      
      // If the stream or its last packet is missing, lastSeq stays -1 and playback starts from the
      // oldest packet.
      if (lookupLastSeq) {
        IMediaStream involvedStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
        if (involvedStream != null) {
          AMFPacket lastPacket = getLastPacket(involvedStream);
          if (lastPacket != null) {
            this.lastSeq = lastPacket.getSeq();
          }
        }
      }
    }
  }

  /**
   * Logs the stop event and notifies stop once, if a play start had armed it, then resets without
   * moving lastSeq to the newest packet.
   */
  public void resetNoLookup() {
    if (this.stream.getParent().isSendPlayStopLogEvent()) {
      this.stream.getParent().setSendPlayStopLogEvent(false);
      WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -5 - 17), new Long(this.lastTC));
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.getChars(1291 / 187, ""), "", 200, this.stream.getParent().getName());
      this.stream.getParent().notifyActionStop();
    }
    resetInternal(true, false);
  }

  /**
   * Same stop logging as resetNoLookup, but the reset positions lastSeq at the stream's newest
   * packet.
   */
  public void reset(boolean resetSentStart) {
    if (this.stream.getParent().isSendPlayStopLogEvent()) {
      this.stream.getParent().setSendPlayStopLogEvent(false);
      WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 24 - -23), new Long(this.lastTC));
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.valueOf("", 736 / 113), "", 200, this.stream.getParent().getName());
      this.stream.getParent().notifyActionStop();
    }
    resetInternal(resetSentStart, true);
  }

  /**
   * These control methods are empty for live playback.
   */
  public void pause(int pause, long timecode)
  {}

  public void pauseRaw(int pause, long timecode)
  {}

  public void seek(int timecode)
  {}

  public void setBufferTime(int timecode)
  {}

  public void shutdown()
  {}

  public void stopName(String name, String substr, String ext, String onMetaInfo, double playStart, double playLen, int playTransition)
  {}

  /**
   * Records a request to switch to another stream, mapping the name through the media caster
   * utilities when the parent's stream type enables that property. The request is stored in the
   * atomic reference and acted on by later play calls.
   */
  public void switchName(String name, String substr, String ext, String onMetaInfo, double playStart, double playLen, int playTransition)
  {
    IMediaStream mediaStream = this.stream.getParent();
    IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
    String streamType = this.stream.getParent().getStreamType();
    boolean mediacasterStreamMap = false;
    // Without a definition for the stream type, the name is used unchanged.
    StreamItem streamType2 = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
    if (streamType2 != null) {
      WMSProperties props2 = streamType2.getProperties();
      mediacasterStreamMap = props2.getPropertyBoolean(FileChunk.getChars(32 + 66, ""), mediacasterStreamMap);
    }
    if (mediacasterStreamMap) {
      name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, mediaStream.getClient(), name);
    }
    // A new request replaces any pending one, and its preparation starts over.
    this.liveSwitch.set(new LivePlayerSwitch(name, substr, playTransition));
  }

  /**
   * Stores the play range and transition; a play length of 0 makes play use single-key-frame mode.
   */
  public void setName(String name, String substr, String ext, String onMetaInfo, double playStart, double playLen, int playTransition) {
    this.playStart = playStart;
    this.playLen = playLen;
    this.playTransition = playTransition;
  }

  public void interruptPlay() {}

  public void startPlay() {}

  public void switchPlay() {}

  /**
   * Publishes the last outgoing timecode, clamped to 0, as a global log value unless one is
   * already set.
   */
  public void updateLoggingValues() {
    long logValue = this.lastTC;
    if (logValue < 0L)
      logValue = 0L;
    if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.valueOf("", 723 / 153))) {
      WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 1445 / 246), new Long(logValue));
    }
  }

  public double length() {
    return 0.0D;
  }

  public long size() {
    return 0L;
  }

  /**
   * Lag in milliseconds from the most recent play call; see lastTCOffset.
   */
  public long getLastTimecodeOffset() {
    return this.lastTCOffset;
  }
  
  public long getLastSentVideoTC() {
	  return this.lastVideoTC;
  }
  public long getLastSentAudioTC() {
	  return this.lastAudioTC;
  }
  
  public long getLastSentDataTC() {
	  return this.lastDataTC;
  }

  /**
   * Returns the video filter mask from the last lag evaluation: 7, 3, 1 or 0.
   */
  public int getLastVideoFilter() {
    return this.lastTCFilter;
  }

  /**
   * Reference points for timecode-drift logging: the wall time and outgoing timecode of the 30th
   * audio and video packets, the previous logged timecode of each type, and the time of the
   * previous play call.
   */
  private class PacketTimecodeDebug
  {
    long videoWallTime = -1L;
    long videoFirstTC = -1L;
    long videoLastTC = -1L;
    int videoCount = 0;
    long audioWallTime = -1L;
    long audioFirstTC = -1L;
    long audioLastTC = -1L;
    int audioCount = 0;
    long lastCallTime = -1L;

    private PacketTimecodeDebug() {}
  }

  /**
   * Records the absolute timecode range and byte count written by one play call. It is attached to
   * the client's pending write tracker, so later calls can estimate how far the client has got.
   */
  protected class LiveTracker
  {
    public long totalLen = 0L;
    public long firstTC = -1L;
    public long lastTC = -1L;
    
    public long trackerSeq = 0L;

    public LiveTracker() {
      // Each tracker gets the next value of the player's counter, so later trackers compare
      // greater in the trackerStartSeq check.
      this.trackerSeq = (LivePlayer.this.trackerSeqSource += 1L);
    }
  }
}
