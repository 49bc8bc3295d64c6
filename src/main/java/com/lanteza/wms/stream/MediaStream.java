/*
 * Holds the state of one media stream and builds the AMF status and control messages sent to its
 * client. It also relays handler messages to per-stream callbacks and passes stream events to
 * registered listeners. Name, flags, packet sizes and timecodes are guarded by `lock`, while the
 * listener sets, the send-direct queue and the transcoder and DVR maps each use their own monitor.
 * The send methods share one pattern: with a null `out`, each message is added to the client's
 * response queue and 0 is returned; otherwise each message is written to `out` using the client's
 * chunk size, and the byte counts are summed. `parent` stays null until `init` runs, and many
 * methods dereference it.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply `publish` and `trim`, and they may override the no-op hooks such as
 * `reset`, the `start*Packet` methods, `flush` and the codec-config accessors.
 */
public abstract class MediaStream
  implements IMediaStream
{
  public static final String BASE_STREAM_EXT = "";
  public static final String MP3_STREAM_EXT = "";
  public static final String ID3_STREAM_EXT = "";
  public static final String MP4_STREAM_EXT = "";
  public static final String SMIL_STREAM_EXT = "";
  /**
   * These are the type codes accepted by `sendControlBytes`, whose switch handles exactly these
   * four values. Any other type sends nothing and returns 0.
   */
  public static final int SEND_CONTROL0 = 0;
  public static final int SEND_CONTROL1 = 1;
  public static final int SEND_CONTROL3 = 3;
  public static final int SEND_CONTROL4 = 4;
  public static final String STREAM_DEFAULTNAME = "";
  /**
   * The stream id. It is stamped on every response and request function this class builds, and it
   * is the trailing part of `getUniqueStreamIdStr`.
   */
  protected int src = 0;
  protected String name = "";
  /**
   * These are the expected byte sizes of the audio, video and data packets now being assembled.
   * They are compared against `audioBytes`, `videoBytes` and `dataBytes` to compute the missing
   * counts and to decide when a packet is complete.
   */
  protected int audioSize = 0;
  protected int videoSize = 0;
  protected int dataSize = 0;
  /**
   * Current timecodes per media kind. The larger of the audio and video values is used as the
   * timecode for data sent through `sendInternal` and `processSendDirectMessages`.
   */
  protected long audioTC = 0L;
  protected long videoTC = 0L;
  protected long dataTC = 0L;
  /**
   * The data message type. `processSendDirectMessages` overwrites it before each queued message,
   * with 15 for encoded messages and `IVHost.CONTENTTYPE_DATA` otherwise.
   */
  protected int dataType = IVHost.CONTENTTYPE_DATA;
  /**
   * The owning stream map. It is set only by `init`, and is used for name registration,
   * broadcasting, file mapping, cache names and context strings.
   */
  protected MediaStreamMap parent = null;
  protected IClient client = null;
  protected INetConnection netConnection = null;
  protected boolean isRecord = false;
  protected boolean isAppend = false;
  protected boolean isPlay = false;
  protected boolean isClustered = false;
  /**
   * A play length of -1 is the default. The single-argument `setName` passes -2.0 for `playStart`
   * and -1.0 for `playLen`.
   */
  protected double playStart = 0.0D;
  protected double playLen = -1.0D;
  protected String ext = FileChunk.getChars(7 * 21, "");
  protected int playTransition = 0;
  /**
   * Starts as true and changes only through `setIsPlaying`.
   */
  protected boolean isPlaying = true;
  protected boolean isOpen = false;
  protected int bufferTime = 0;
  protected IMediaStreamPlay player = null;
  protected WMSProperties properties = new WMSProperties();
  protected String streamType = FileChunk.getChars(-41 + 104, "");
  /**
   * When null, `createFastPlayObj` reports normal play. When set, it adds the multiplier, the
   * combined start timecode and the direction.
   */
  protected FastPlaySettings fastPlaySettings = null;
  protected boolean receiveAudio = true;
  protected boolean receiveVideo = true;
  protected int receiveVideoFPS = -1;
  /**
   * Maps a handler name to an `IMediaStreamCallback`. The map is a plain `HashMap` with no locking
   * around register, unregister or lookup.
   */
  protected Map callbacks = new HashMap();
  /**
   * Each listener set is also its own monitor. Notify methods copy the set under that monitor and
   * call listeners outside it.
   */
  protected Set<IMediaStreamActionNotify> actionListeners = new HashSet();
  protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet();
  protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
  /**
   * Counts the bytes received so far for the current packet of each kind. The add methods reset a
   * count to 0 once it equals the matching size.
   */
  protected int audioBytes = 0;
  protected int videoBytes = 0;
  protected int dataBytes = 0;
  protected String queryStr = "";
  protected ElapsedTimer elapsedTime = new ElapsedTimer();
  protected boolean sendPlayStopLogEvent = false;
  protected boolean sendRecordStopLogEvent = false;
  protected boolean sendPublishStopLogEvent = false;
  protected IMediaStreamMetaDataProvider metaDataProvider = null;
  protected int headerSize = 0;
  protected RTPStream rtpStream = null;
  protected IHTTPStreamerSession httpStreamerSession = null;
  protected String liveStreamPacketizerList = null;
  protected String liveStreamTranscoderList = null;
  protected String liveStreamPacketizer = null;
  protected String liveStreamRepeater = null;
  /**
   * Null whenever no direct messages are pending. It is created lazily under `sendDirectLock` and
   * set back to null when drained.
   */
  protected List<SendDirectMessage> sendDirectMessages = null;
  protected Object sendDirectLock = new Object();
  protected boolean isMediaCasterPlay = true;
  protected boolean mergeOnMetadata = true;
  /**
   * Both maps are created lazily on the first put, and every access happens under the matching
   * lock object.
   */
  protected Object transcoderLock = new Object();
  protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
  protected Object dvrLock = new Object();
  protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
  protected boolean isTranscodeResult = false;
  protected long tss = 0L;
  protected String dvrRecorderList = null;
  protected String dvrRecorder = null;
  protected String dvrRepeater = null;
  protected IMediaStreamPlay dvrPlayer = null;
  /**
   * Guards name, ext, play range, flags, sizes, byte counts and timecodes. The getters take it
   * too, so a reader on another thread sees the latest write.
   */
  protected Object lock = new Object();
  
  /**
   * Hook run at the end of `close`. It does nothing here.
   */
  protected void reset() {}
  
  /**
   * Must run before any method that dereferences `parent`. Properties are copied first from the
   * argument and then from the application instance's stream properties, when an instance exists.
   */
  public void init(MediaStreamMap parent, int src, WMSProperties properties)
  {
    this.parent = parent;
    this.src = src;
    
    WMSProperties.cloneProperties(properties, this.properties);
    
    IApplicationInstance appInstance = parent.getAppInstance();
    if (appInstance != null) {
      WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
    }
    // Uses the current `isAppend` as the default, so if the property is absent the field keeps its
    // value (false unless set earlier).
    this.isAppend = this.properties.getPropertyBoolean(Base64.valueOf("", 646 / 103), this.isAppend);
  }
  
  public int getBufferTime()
  {
    return this.bufferTime;
  }
  
  /**
   * Stores the new value and passes it on to the player when one is attached. With no player, only
   * the field changes.
   */
  public void setBufferTime(int bufferTime)
  {
    int oldBufferTime = this.bufferTime;
    this.bufferTime = bufferTime;
    if (this.player != null) {
      this.player.setBufferTime(bufferTime);
    }
  }
  
  public boolean isPlaying() {
    return this.isPlaying;
  }
  
  public void setIsPlaying(boolean isPlaying) {
    this.isPlaying = isPlaying;
  }
  
  /**
   * Synchronized on `lock` like the matching setter, so that size changes made by the data path on
   * another thread are visible here.
   */
  public int getAudioSize() {
    synchronized (this.lock) {
      return this.audioSize;
    }
  }
  
  public int getVideoSize() {
    synchronized (this.lock) {
      return this.videoSize;
    }
  }
  
  public int getDataSize() {
    synchronized (this.lock) {
      return this.dataSize;
    }
  }
  
  /**
   * Per-packet start hooks; they do nothing here. `processSendDirectMessages` calls
   * `startDataPacket` after setting the data type, timecode and size, so an override sees those
   * values.
   */
  public void startAudioPacket() {}
  
  public void startVideoPacket() {}
  
  public void startDataPacket() {}
  
  /**
   * Sets the total for the next audio packet. `getAudioMissing` and `addAudioData` measure
   * progress against this value.
   */
  public void setAudioSize(int audioSize)
  {
    synchronized (this.lock) {
      this.audioSize = audioSize;
    }
  }
  
  public void setVideoSize(int videoSize)
  {
    synchronized (this.lock) {
      this.videoSize = videoSize;
    }
  }
  
  public void setDataSize(int dataSize)
  {
    synchronized (this.lock) {
      this.dataSize = dataSize;
    }
  }
  
  public int getSrc() {
    return this.src;
  }
  
  public void setSrc(int src) {
    this.src = src;
  }
  
  public String getName() {
    synchronized (this.lock) {
      return this.name;
    }
  }
  
  /**
   * Delegates to the full `setName` with no old name, an extension taken from `FileChunk`, an
   * empty query string, `playStart` -2.0, `playLen` -1.0 and transition 1. A non-play stream
   * therefore also registers the name with `parent`.
   */
  public void setName(String name) {
    setName(name, null, FileChunk.getChars(54 - 34, ""), "", -2.0D, -1.0D, 1);
  }
  
  public void setName(String name, String ext)
  {
    setName(name, null, ext, "", -2.0D, -1.0D, 1);
  }
  
  /**
   * Changes only the field. It does not register with `parent`, does not touch ext or the play
   * range, and does not notify the player.
   */
  public void setJustName(String name)
  {
    synchronized (this.lock) {
      this.name = name;
    }
  }
  
  /**
   * Only forwards to the player, and local name fields are not updated. It does nothing when no
   * player is attached; `stopName` below works the same way.
   */
  public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
  {
    if (this.player != null) {
      this.player.switchName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
    }
  }
  
  public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
  {
    if (this.player != null) {
      this.player.stopName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
    }
  }
  
  /**
   * Registration with `parent` happens outside `lock` and before the fields change. The six fields
   * are then updated together under `lock`, so a reader never sees a new name with an old ext or
   * query. The player is notified last, outside the lock.
   */
  public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
  {
    // Only non-play streams register their name in the stream map. `shutdown` applies the same
    // test before clearing it.
    if (!this.isPlay) this.parent.setStreamName(this, name);
    synchronized (this.lock)
    {
      this.name = name;
      this.ext = ext;
      this.playStart = playStart;
      this.playLen = playLen;
      this.playTransition = playTransition;
      this.queryStr = queryStr;
    }
    // The player receives the same arguments, including `oldName`, which this class does not
    // store.
    if (this.player != null) {
      this.player.setName(name, oldName, ext, queryStr, playStart, playLen, playTransition);
    }
  }
  
  /**
   * Order matters: the stream is removed from the application's play-stream lookup first, then the
   * player is shut down and dropped, and finally a non-play stream's name is cleared from
   * `parent`. After this call, methods that forward to the player do nothing.
   */
  public void shutdown() {
    if (this.parent != null) {
      IApplicationInstance appInstance = this.parent.getAppInstance();
      if (appInstance != null) {
        appInstance.removePlayStreamByName(this);
      }
    }
    if (this.player != null) {
      this.player.shutdown();
    }
    this.player = null;
    if (!this.isPlay) this.parent.clearStreamName(this.name, this);
  }
  
  public long getAudioTC() {
    synchronized (this.lock) {
      return this.audioTC;
    }
  }
  
  public void setAudioTC(long audioTC) {
    synchronized (this.lock) {
      this.audioTC = audioTC;
    }
  }
  
  /**
   * With `absolute` false, the value is a delta added to the current timecode. For example,
   * audioTC 1000 followed by `setAudioTC(40, false)` gives 1040. The data and video variants below
   * behave the same way.
   */
  public void setAudioTC(long audioTC, boolean absolute)
  {
    synchronized (this.lock) {
      if (absolute) {
        this.audioTC = audioTC;
      } else
        this.audioTC += audioTC;
    }
  }
  
  public int getDataType() {
    return this.dataType;
  }
  
  public void setDataType(int dataType) {
    this.dataType = dataType;
  }
  
  public long getDataTC() {
    synchronized (this.lock) {
      return this.dataTC;
    }
  }
  
  public void setDataTC(long dataTC, boolean absolute)
  {
    synchronized (this.lock) {
      if (absolute) {
        this.dataTC = dataTC;
      } else
        this.dataTC += dataTC;
    }
  }
  
  public void setDataTC(long dataTC) {
    synchronized (this.lock) {
      this.dataTC = dataTC;
    }
  }
  
  public long getVideoTC() {
    synchronized (this.lock) {
      return this.videoTC;
    }
  }
  
  public void setVideoTC(long videoTC, boolean absolute)
  {
    synchronized (this.lock) {
      if (absolute) {
        this.videoTC = videoTC;
      } else
        this.videoTC += videoTC;
    }
  }
  
  public void setVideoTC(long videoTC) {
    synchronized (this.lock) {
      this.videoTC = videoTC;
    }
  }
  
  public boolean isRecord() {
    synchronized (this.lock) {
      return this.isRecord;
    }
  }
  
  public void setRecord(boolean isRecord) {
    synchronized (this.lock) {
      this.isRecord = isRecord;
    }
  }
  
  public boolean isPlay() {
    synchronized (this.lock) {
      return this.isPlay;
    }
  }
  
  public void setPlay(boolean isPlay) {
    synchronized (this.lock) {
      this.isPlay = isPlay;
    }
  }
  
  /**
   * Base streams report idle unconditionally; subclasses may override this.
   */
  public boolean idle()
  {
    return true;
  }
  
  public IClient getClient() {
    return this.client;
  }
  
  /**
   * Returns -1 when no client is attached.
   */
  public int getClientId() {
    return this.client == null ? -1 : this.client.getClientId();
  }
  
  public void setClient(IClient client)
  {
    this.client = client;
  }
  
  public MediaStreamMap getStreams() {
    return this.parent;
  }
  
  public void packetComplete() {}
  
  public int sendPlayReset(String streamName) {
    return sendPlayReset(null, streamName);
  }
  
  /**
   * Requires a client, because `getClient()` is dereferenced before anything else. The status
   * object carries two fixed strings, a description built around `streamName`, and the client id.
   * The direct write requires the client to be a `Client`, because of the cast used for the chunk
   * size.
   */
  public int sendPlayReset(OutputStream out, String streamName)
  {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    
    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(FileChunk.getChars(60 - -49, ""), 0.0D);
    function.setSrc(this.src);
    AMFDataObj obj = new AMFDataObj();
    obj.put(Base64.valueOf("", -16 - 31), new AMFDataItem(Base64.valueOf("", 29 * 17)));
    obj.put(Base64.valueOf("", 25 + 63), new AMFDataItem(FileChunk.getChars(67 + 103, "")));
    obj.put(FileChunk.getChars(589 / 169, ""), new AMFDataItem(Base64.valueOf("", 36 + 47) + streamName + ""));
    obj.put(Base64.valueOf("", 61 * 57), new AMFDataItem(clientId));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    return written;
  }
  

  /**
   * Returns a new zero-length array for either value of `start`.
   */
  public byte[] getBurstStartStop(boolean start)
  {
    int type = start ? 32 : 31;
    byte[] burst = {};
    return burst;
  }
  
  /**
   * The switch chooses a byte array for types 0, 1, 3 and 4. For any other type `controlBytes`
   * stays null, nothing is queued or written, and 0 is returned. Unlike the other send methods, a
   * null client is tolerated on the queue path.
   */
  public int sendControlBytes(int type, OutputStream out) {
    int written = 0;
    byte[] controlBytes = null;
    
    switch (type) {
    case 0: 
      controlBytes = new byte[] {}; break;
    case 1: 
      controlBytes = new byte[] {}; break;
    case 3: 
      controlBytes = new byte[] {};
      
      break;
    case 4: 
      controlBytes = new byte[] {};
    }
    
    ResponseFunction function;
    if (controlBytes != null) {
      // Built with the client constructor rather than the stream/AMF-object constructor used by
      // the status messages, because only raw bytes are added.
      function = new ResponseFunction(getClient());
      function.addBytes(controlBytes);
      if (out == null) {
        IClient client = getClient();
        if (client != null) client.getRespFunctions().add(function);
      } else {
        written += function.write(out, ((Client)this.client).getSendChunkSize());
      }
    }
    return written;
  }
  
  public int sendStreamNotFound(String streamName) {
    return sendStreamNotFound(null, streamName);
  }
  
  /**
   * Same layout as `sendPlayReset`, plus a fifth entry holding the bare stream name. The direct
   * write uses the two-argument overload.
   */
  public int sendStreamNotFound(OutputStream out, String streamName)
  {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    
    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(FileChunk.getChars(52 + 23, ""), 0.0D);
    function.setSrc(this.src);
    AMFDataObj obj = new AMFDataObj();
    obj.put(Base64.valueOf("", 54 - 23), new AMFDataItem(Base64.valueOf("", 61 * 39)));
    obj.put(Base64.valueOf("", 33 * 39), new AMFDataItem(Base64.valueOf("", 37 - 32)));
    obj.put(Base64.valueOf("", 59 * 55), new AMFDataItem(FileChunk.getChars(21 - 14, "") + streamName + FileChunk.getChars(53 + 18, "")));
    obj.put(Base64.valueOf("", 49 + 17), new AMFDataItem(clientId));
    obj.put(Base64.valueOf("", 63 + 73), new AMFDataItem(streamName));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, ((Client)this.client).getSendChunkSize());
    }
    return written;
  }
  
  public int sendPlayStop(long timecode, String streamName) {
    return sendPlayStop(null, timecode, streamName);
  }
  
  /**
   * Control type 1 goes out before the status message. That is the same control `sendPlayStatus`
   * sends for statuses 2 and 3, and the same one `sendPauseNotify` sends.
   */
  public int sendPlayStop(OutputStream out, long timecode, String streamName)
  {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    
    written += sendControlBytes(1, out);
    
    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(Base64.valueOf("", 1178 / 238), 0.0D);
    function.setSrc(this.src);
    // A negative timecode leaves the function's timecode unset, and the write flag below is false.
    // For example, -1 gives no timecode and `write(out, false, chunkSize)`, while 0 or more sets
    // it and passes true.
    if (timecode >= 0L) function.setTimecode(timecode);
    AMFDataObj obj = new AMFDataObj();
    obj.put(Base64.valueOf("", -1 - 4), new AMFDataItem(Base64.valueOf("", 39 * 47)));
    obj.put(FileChunk.getChars(14 + 11, ""), new AMFDataItem(Base64.valueOf("", 474 / 95)));
    obj.put(FileChunk.getChars(59 * 57, ""), new AMFDataItem(FileChunk.getChars(41 * 13, "") + streamName + ""));
    obj.put(FileChunk.getChars(23 * 3, ""), new AMFDataItem(clientId));
    obj.put(FileChunk.getChars(11 * 63, ""), new AMFDataItem(""));
    obj.put(Base64.valueOf("", 259 / 43), new AMFDataItem(streamName));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, timecode >= 0L, ((Client)this.client).getSendChunkSize());
    }
    return written;
  }
  
  /**
   * Builds the status body shared by the start, seek, switch and unpause messages. It holds four
   * base entries and a boolean that tells whether fast play is active. The multiplier, start
   * timecode and direction are added only when `fastPlaySettings` is non-null.
   */
  private final AMFDataObj createFastPlayObj(String streamName)
  {
    double clientId = getClient().getClientId();
    AMFDataObj obj = new AMFDataObj();
    obj.put(FileChunk.getChars(9 - 39, ""), new AMFDataItem(FileChunk.getChars(974 / 225, "")));
    obj.put(Base64.valueOf("", 17 * 9), new AMFDataItem(FileChunk.getChars(51 + 76, "")));
    obj.put(Base64.valueOf("", 5 * 31), new AMFDataItem(Base64.valueOf("", 32 + 21) + streamName + ""));
    obj.put(Base64.valueOf("", -46 - -22), new AMFDataItem(clientId));
    

    boolean fastPlay = this.fastPlaySettings != null;
    double multiplier = this.fastPlaySettings == null ? 1.0D : this.fastPlaySettings.getMultiplier();
    // The start timecode sent is the settings' start plus its offset. For example, start 5000 and
    // offset 200 gives 5200.
    long startTC = this.fastPlaySettings == null ? 0L : this.fastPlaySettings.getStartTC() + this.fastPlaySettings.getStartTCOffset();
    int direction = this.fastPlaySettings == null ? 1 : this.fastPlaySettings.getDirection();
    obj.put(FileChunk.getChars(27 * 37, ""), new AMFDataItem(fastPlay));
    if (fastPlay) {
      obj.put(FileChunk.getChars(1015 / 228, ""), new AMFDataItem(multiplier));
      obj.put(Base64.valueOf("", 338 / 108), new AMFDataItem(startTC));
      obj.put(Base64.valueOf("", 35 * 27), new AMFDataItem(direction));
    }
    return obj;
  }
  
  public int sendPlaySeek(long seekTime, long timecode, String streamName) {
    return sendPlaySeek(null, seekTime, timecode, streamName, null);
  }
  

  public int sendPlaySeek(OutputStream out, long seekTime, long timecode, String streamName)
  {
    return sendPlaySeek(out, seekTime, timecode, streamName, null);
  }
  
  /**
   * Sends control types 1, 4 and 0 in that order. Then it sends either the listed notifications or
   * one seek status message, followed by the fast-play status and, when enabled, the access status
   * message.
   */
  public int sendPlaySeek(OutputStream out, long seekTime, long timecode, String streamName, List<Integer> notifications)
  {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    
    written += sendControlBytes(1, out);
    written += sendControlBytes(4, out);
    written += sendControlBytes(0, out);
    
    // A non-null list replaces the single seek message. Each code in the list is handled by
    // `sendPlayNotifications`, with `seekTime` passed through.
    if (notifications != null)
    {
      sendPlayNotifications(notifications, out, timecode, seekTime);
    }
    else
    {
      ResponseFunction seekFunction = new ResponseFunction(this, getRespAMFDataObj());
      seekFunction.createDefaultMessage(Base64.valueOf("", 599 / 164), 0.0D);
      seekFunction.setSrc(this.src);
      seekFunction.setTimecode(timecode);
      AMFDataObj obj = new AMFDataObj();
      obj.put(Base64.valueOf("", 1492 / 254), new AMFDataItem(Base64.valueOf("", 1137 / 253)));
      obj.put(Base64.valueOf("", 1231 / 219), new AMFDataItem(Base64.valueOf("", 893 / 236)));
      // The description joins the seek time and `src` around fixed text. For example, seek 3000 on
      // src 1 puts both numbers into one string.
      obj.put(Base64.valueOf("", 67 + 114), new AMFDataItem(FileChunk.getChars(204 / 66, "") + seekTime + Base64.valueOf("", 9 + 121) + this.src + FileChunk.getChars(7 * 11, "")));
      obj.put(Base64.valueOf("", 448 / 71), new AMFDataItem(streamName));
      obj.put(Base64.valueOf("", 33 + 8), new AMFDataItem(clientId));
      seekFunction.addBody(obj);
      if (out == null) {
        respFunctions.add(seekFunction);
      } else {
        written += seekFunction.write(out, true, ((Client)this.client).getSendChunkSize());
      }
    }
    


    // The fast-play message has no timecode set and uses the two-argument write, unlike the
    // timecoded seek message above.
    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(Base64.valueOf("", 81 - 15), 0.0D);
    function.setSrc(this.src);
    function.addBody(createFastPlayObj(streamName));
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, ((Client)this.client).getSendChunkSize());
    }
    
    ResponseFunction accessFunction = createAccessStatusFunction();
    if (accessFunction != null) {
      if (out == null) {
        respFunctions.add(accessFunction);
      } else {
        written += accessFunction.write(out, ((Client)this.client).getSendChunkSize());
      }
    }
    return written;
  }
  


  /**
   * `sendPlaySwitch(String, long)` below takes exactly the same path, so a switch sends the same
   * messages as a start.
   */
  public int sendPlayStart(String streamName, long timecode)
  {
    return sendPlayStart(null, streamName, false, timecode, null);
  }
  
  public int sendPlaySwitch(String streamName, long timecode) {
    return sendPlayStart(null, streamName, false, timecode, null);
  }
  
  public int sendPlaySwitch(OutputStream out, String streamName, boolean stopFirst, long timecode) {
    return sendPlayStart(out, streamName, stopFirst, timecode, null);
  }
  
  public int sendPlayStart(OutputStream out, String streamName, boolean stopFirst, long timecode)
  {
    return sendPlayStart(out, streamName, stopFirst, timecode, null);
  }
  
  public int sendPlayStart(OutputStream out, String streamName, boolean stopFirst, long timecode, List<Integer> notifications)
  {
    return sendPlayStart(out, streamName, stopFirst, false, timecode, notifications);
  }
  
  /**
   * Control bytes depend on the flags. `stopFirst` sends type 1. Type 4 is sent unless
   * `skipControl4` is set. Type 0 is sent only when `stopFirst` is false. For example, false/false
   * sends 4 then 0; true/false sends 1 then 4; true/true sends only 1.
   */
  public int sendPlayStart(OutputStream out, String streamName, boolean stopFirst, boolean skipControl4, long timecode, List<Integer> notifications) {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    if (stopFirst) {
      written += sendControlBytes(1, out); }
    if (!skipControl4) written += sendControlBytes(4, out);
    if (!stopFirst) written += sendControlBytes(0, out);
    // Notifications receive `timecode` both as timecode and as seek time. Unlike `sendPlaySeek`,
    // the fast-play message still follows, and no default status replaces a null list.
    if (notifications != null) {
      sendPlayNotifications(notifications, out, timecode, timecode);
    }
    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(FileChunk.getChars(9 + 123, ""), 0.0D);
    function.setSrc(this.src);
    
    function.addBody(createFastPlayObj(streamName));
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, ((Client)this.client).getSendChunkSize());
    }
    
    ResponseFunction accessFunction = createAccessStatusFunction();
    if (accessFunction != null) {
      if (out == null) {
        respFunctions.add(accessFunction);
      } else {
        written += accessFunction.write(out, ((Client)this.client).getSendChunkSize());
      }
    }
    return written;
  }
  
  /**
   * Returns null, so that callers skip the message, when a client is attached and
   * `isFlashVersion90115` is false. Otherwise the body holds flags 2 and 3 from `getAccess`, which
   * are the audio-sample and video-sample results, computed for this stream's own `name`.
   */
  private final ResponseFunction createAccessStatusFunction()
  {
    boolean sendAccess = true;
    if (this.client != null) sendAccess = this.client.isFlashVersion90115();
    ResponseFunction function = null;
    if (sendAccess) {
      // `getAccess` reads the four access strings from the client it is given.
      boolean[] access = getAccess(this.client, this.name);
      function = new ResponseFunction(this, getRespAMFDataObj());
      function.createPlayStatusMessage(FileChunk.getChars(34 - 52, ""));
      function.setSrc(this.src);
      function.setType(IVHost.CONTENTTYPE_DATA);
      function.addBody(new AMFDataItem(access[2]));
      function.addBody(new AMFDataItem(access[3]));
    }
    return function;
  }
  
  /**
   * Sends control type 0 only, then a timecoded status message, then the fast-play object with one
   * extra start-timecode entry, then the access message. Both status writes pass true as the write
   * flag.
   */
  public int sendLivePlayStart(OutputStream out, String streamName, long timecode, long startTC)
  {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    

    written += sendControlBytes(0, out);
    

    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(Base64.valueOf("", 115 - 89), 0.0D);
    function.setSrc(this.src);
    function.setTimecode(timecode);
    AMFDataObj obj = new AMFDataObj();
    obj.put(Base64.valueOf("", 242 / 42), new AMFDataItem(Base64.valueOf("", -15 - 25)));
    obj.put(FileChunk.getChars(13 - 56, ""), new AMFDataItem(FileChunk.getChars(17 * 13, "")));
    obj.put(FileChunk.getChars(39 * 33, ""), new AMFDataItem(FileChunk.getChars(31 - -17, "") + streamName + ""));
    obj.put(FileChunk.getChars(35 - -61, ""), new AMFDataItem(clientId));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    
    function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(FileChunk.getChars(-17 - 30, ""), 0.0D);
    function.setSrc(this.src);
    obj = createFastPlayObj(streamName);
    // `startTC` is sent as a string made by concatenation, not as a number. For example, 12000
    // becomes "12000".
    obj.put(Base64.valueOf("", 21 * 21), new AMFDataItem(startTC + ""));
    function.addBody(obj);
    function.setTimecode(timecode);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    
    ResponseFunction accessFunction = createAccessStatusFunction();
    if (accessFunction != null) {
      if (out == null) {
        respFunctions.add(accessFunction);
      } else {
        written += accessFunction.write(out, ((Client)this.client).getSendChunkSize());
      }
    }
    
    return written;
  }
  
  /**
   * Sends no control bytes. A timecoded status naming the stream is followed by a data-typed
   * play-status message that carries the fast-play object plus one extra fixed entry, and then the
   * access message.
   */
  public int sendVODPlaySwitch(OutputStream out, String streamName, long timecode) {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    

    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(Base64.valueOf("", -40 - 2), 0.0D);
    function.setSrc(this.src);
    function.setTimecode(timecode);
    AMFDataObj obj = new AMFDataObj();
    obj.put(Base64.valueOf("", 622 / 157), new AMFDataItem(FileChunk.getChars(3 + 23, "")));
    obj.put(Base64.valueOf("", 85 - 16), new AMFDataItem(FileChunk.getChars(57 + 11, "")));
    obj.put(FileChunk.getChars(47 * 33, ""), new AMFDataItem(FileChunk.getChars(39 - 15, "") + streamName + ""));
    obj.put(Base64.valueOf("", 279 / 45), new AMFDataItem(streamName));
    obj.put(FileChunk.getChars(234 / 42, ""), new AMFDataItem(FileChunk.getChars(86 - 83, "")));
    obj.put(Base64.valueOf("", -23 - -7), new AMFDataItem(clientId));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    
    // This second message reuses the local variable. It is built as a play-status message and
    // typed as data, unlike the default message above.
    function = new ResponseFunction(this, getRespAMFDataObj());
    function.createPlayStatusMessage(FileChunk.getChars(-31 + 47, ""));
    function.setSrc(this.src);
    obj = createFastPlayObj(streamName);
    obj.put(Base64.valueOf("", 9 - 8), new AMFDataItem(Base64.valueOf("", 59 * 41)));
    function.addBody(obj);
    function.setTimecode(timecode);
    function.setType(IVHost.CONTENTTYPE_DATA);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    
    ResponseFunction accessFunction = createAccessStatusFunction();
    if (accessFunction != null) {
      if (out == null) {
        respFunctions.add(accessFunction);
      } else {
        written += accessFunction.write(out, ((Client)this.client).getSendChunkSize());
      }
    }
    
    return written;
  }
  
  /**
   * Same structure as `sendVODPlaySwitch`, with different fixed strings in both messages.
   */
  public int sendLivePlaySwitch(OutputStream out, String streamName, long timecode) {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    

    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(Base64.valueOf("", -12 - -4), 0.0D);
    function.setSrc(this.src);
    function.setTimecode(timecode);
    AMFDataObj obj = new AMFDataObj();
    obj.put(FileChunk.getChars(53 * 45, ""), new AMFDataItem(Base64.valueOf("", 29 * 63)));
    obj.put(FileChunk.getChars(959 / 174, ""), new AMFDataItem(FileChunk.getChars(31 * 13, "")));
    obj.put(Base64.valueOf("", 39 * 35), new AMFDataItem(Base64.valueOf("", 54 + 72) + streamName + ""));
    obj.put(FileChunk.getChars(103 - 83, ""), new AMFDataItem(streamName));
    obj.put(Base64.valueOf("", 191 / 51), new AMFDataItem(FileChunk.getChars(80 + 5, "")));
    obj.put(FileChunk.getChars(12 + 69, ""), new AMFDataItem(clientId));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    
    function = new ResponseFunction(this, getRespAMFDataObj());
    function.createPlayStatusMessage(Base64.valueOf("", 1068 / 160));
    function.setSrc(this.src);
    obj = createFastPlayObj(streamName);
    obj.put(FileChunk.getChars(51 - -9, ""), new AMFDataItem(Base64.valueOf("", 23 - 63)));
    function.addBody(obj);
    function.setTimecode(timecode);
    function.setType(IVHost.CONTENTTYPE_DATA);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    
    ResponseFunction accessFunction = createAccessStatusFunction();
    if (accessFunction != null) {
      if (out == null) {
        respFunctions.add(accessFunction);
      } else {
        written += accessFunction.write(out, ((Client)this.client).getSendChunkSize());
      }
    }
    return written;
  }
  
  /**
   * Sends control type 0, a timecoded seek status, a timecoded fast-play status and then the
   * access message. The stream name appears only in the fast-play object.
   */
  public int sendLivePlaySeek(OutputStream out, String streamName, long timecode) {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    

    written += sendControlBytes(0, out);
    

    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(FileChunk.getChars(-30 - -27, ""), 0.0D);
    function.setSrc(this.src);
    function.setTimecode(timecode);
    // The description receives a fixed -1000 as its seek figure, joined with `src` as in
    // `sendPlaySeek`.
    int seekTime = -1000;
    AMFDataObj obj = new AMFDataObj();
    obj.put(FileChunk.getChars(881 / 214, ""), new AMFDataItem(Base64.valueOf("", -34 - 9)));
    obj.put(FileChunk.getChars(114 - 96, ""), new AMFDataItem(FileChunk.getChars(51 - -17, "")));
    obj.put(Base64.valueOf("", 19 * 29), new AMFDataItem(Base64.valueOf("", 1008 / 235) + seekTime + Base64.valueOf("", 91 - 13) + this.src + Base64.valueOf("", 62 + 82)));
    obj.put(Base64.valueOf("", -41 - 49), new AMFDataItem(clientId));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    
    function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(FileChunk.getChars(106 + 51, ""), 0.0D);
    function.setSrc(this.src);
    function.setTimecode(timecode);
    function.addBody(createFastPlayObj(streamName));
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    
    ResponseFunction accessFunction = createAccessStatusFunction();
    if (accessFunction != null) {
      if (out == null) {
        respFunctions.add(accessFunction);
      } else {
        written += accessFunction.write(out, ((Client)this.client).getSendChunkSize());
      }
    }
    
    return written;
  }
  
  public int sendPlayStatus(long timecode, int status, double duration, double bytes) {
    return sendPlayStatus(null, timecode, status, duration, bytes);
  }
  
  /**
   * Builds a data-typed play-status message with a level entry, a code chosen from `status`, the
   * duration and the byte count. Requires a client, because of the response queue lookup.
   */
  public int sendPlayStatus(OutputStream out, long timecode, int status, double duration, double bytes)
  {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    
    // Statuses 2 and 3 are preceded by control type 1. Status 1 and any other value send no
    // control bytes.
    if ((status == 3) || (status == 2)) written += sendControlBytes(1, out);
    

    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createPlayStatusMessage(FileChunk.getChars(628 / 90, ""));
    function.setType(IVHost.CONTENTTYPE_DATA);
    function.setTimecode(timecode);
    function.setSrc(this.src);
    String code = FileChunk.getChars(-35 - -17, "");
    // Statuses 1, 2 and 3 each pick their own code. Any other value keeps the default assigned
    // just above.
    switch (status) {
    case 1: 
      code = FileChunk.getChars(9 * 49, "");
      break;
    case 2: 
      code = Base64.valueOf("", 25 * 37);
      break;
    case 3: 
      code = Base64.valueOf("", 37 * 45);
    }
    
    
    AMFDataObj obj = new AMFDataObj();
    obj.put(Base64.valueOf("", 96 + 98), new AMFDataItem(FileChunk.getChars(3 * 35, "")));
    obj.put(FileChunk.getChars(49 * 11, ""), new AMFDataItem(code));
    obj.put(FileChunk.getChars(55 - 59, ""), new AMFDataItem(duration));
    obj.put(FileChunk.getChars(1102 / 232, ""), new AMFDataItem(bytes));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, true, ((Client)this.client).getSendChunkSize());
    }
    return written;
  }
  


  public int sendPauseNotify(long timecode, String streamName)
  {
    return sendPauseNotify(null, timecode, streamName);
  }
  
  /**
   * Sends control type 1 and then an untimed status message naming the stream twice: once inside
   * the description and once as a bare entry.
   */
  public int sendPauseNotify(OutputStream out, long timecode, String streamName)
  {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    

    written += sendControlBytes(1, out);
    

    ResponseFunction function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(FileChunk.getChars(13 * 3, ""), 0.0D);
    function.setSrc(this.src);
    AMFDataObj obj = new AMFDataObj();
    obj.put(FileChunk.getChars(1124 / 191, ""), new AMFDataItem(FileChunk.getChars(51 * 63, "")));
    obj.put(Base64.valueOf("", 728 / 141), new AMFDataItem(FileChunk.getChars(117 + 29, "")));
    obj.put(Base64.valueOf("", 53 * 25), new AMFDataItem(FileChunk.getChars(-57 - 1, "") + streamName + ""));
    obj.put(Base64.valueOf("", 36 - 5), new AMFDataItem(streamName));
    obj.put(FileChunk.getChars(57 - -10, ""), new AMFDataItem(clientId));
    function.addBody(obj);
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, ((Client)this.client).getSendChunkSize());
    }
    return written;
  }
  
  public int sendUnpauseNotify(long timecode, String streamName) {
    return sendUnpauseNotify(null, timecode, streamName, null);
  }
  
  public int sendUnpauseNotify(OutputStream out, long timecode, String streamName)
  {
    return sendUnpauseNotify(out, timecode, streamName, null);
  }
  
  /**
   * Shaped like `sendPlaySeek` without control type 1: control types 4 and 0, then either the
   * notifications or one timecoded status, then the fast-play and access messages.
   */
  public int sendUnpauseNotify(OutputStream out, long timecode, String streamName, List<Integer> notifications)
  {
    int written = 0;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    

    // Type 4 goes before type 0, the same order `sendPlayStart` uses when `stopFirst` is false.
    written += sendControlBytes(4, out);
    written += sendControlBytes(0, out);
    
    ResponseFunction function;
    if (notifications != null) {
      sendPlayNotifications(notifications, out, timecode, timecode);
    } else {
      function = new ResponseFunction(this, getRespAMFDataObj());
      function.createDefaultMessage(FileChunk.getChars(21 - 17, ""), 0.0D);
      function.setSrc(this.src);
      function.setTimecode(timecode);
      AMFDataObj obj = new AMFDataObj();
      obj.put(Base64.valueOf("", -54 - 59), new AMFDataItem(Base64.valueOf("", 100 + 39)));
      obj.put(FileChunk.getChars(74 + 113, ""), new AMFDataItem(FileChunk.getChars(635 / 101, "")));
      obj.put(FileChunk.getChars(40 - 2, ""), new AMFDataItem(FileChunk.getChars(1419 / 210, "") + streamName + ""));
      obj.put(FileChunk.getChars(17 * 47, ""), new AMFDataItem(streamName));
      obj.put(Base64.valueOf("", -19 - 19), new AMFDataItem(clientId));
      function.addBody(obj);
      if (out == null) {
        respFunctions.add(function);
      } else {
        written += function.write(out, true, ((Client)this.client).getSendChunkSize());
      }
    }
    


    // The fast-play message is always sent after either branch, with no timecode set.
    function = new ResponseFunction(this, getRespAMFDataObj());
    function.createDefaultMessage(FileChunk.getChars(-12 - 37, ""), 0.0D);
    function.setSrc(this.src);
    
    function.addBody(createFastPlayObj(streamName));
    if (out == null) {
      respFunctions.add(function);
    } else {
      written += function.write(out, ((Client)this.client).getSendChunkSize());
    }
    
    ResponseFunction accessFunction = createAccessStatusFunction();
    if (accessFunction != null) {
      if (out == null) {
        respFunctions.add(accessFunction);
      } else {
        written += accessFunction.write(out, ((Client)this.client).getSendChunkSize());
      }
    }
    return written;
  }
  

  /**
   * Walks the codes in list order and sends one message per entry, so a repeated code sends its
   * message twice. Code 1 builds a seek-style message that uses `seekTime` and `src`. Code 2
   * builds a start-style message. Any other code is skipped. Both use this stream's `name`, not a
   * name passed by the caller.
   */
  private final int sendPlayNotifications(List<Integer> notifications, OutputStream out, long timecode, long seekTime)
  {
    int written = 0;
    
    ResponseFunction function = null;
    
    ResponseFunctions respFunctions = getClient().getRespFunctions();
    double clientId = getClient().getClientId();
    
    Iterator iterator = notifications.iterator();
    while (iterator.hasNext()) {
      switch (((Integer)iterator.next()).intValue()) {
      case 1: 
        function = new ResponseFunction(this, getRespAMFDataObj());
        function.createDefaultMessage(Base64.valueOf("", 112 + 107), 0.0D);
        function.setSrc(this.src);
        function.setTimecode(timecode);
        AMFDataObj obj = new AMFDataObj();
        obj.put(Base64.valueOf("", 70 - 42), new AMFDataItem(FileChunk.getChars(317 / 88, "")));
        obj.put(FileChunk.getChars(1316 / 237, ""), new AMFDataItem(FileChunk.getChars(45 + 92, "")));
        obj.put(FileChunk.getChars(23 + 32, ""), new AMFDataItem(FileChunk.getChars(109 - 11, "") + seekTime + Base64.valueOf("", 44 - -9) + this.src + FileChunk.getChars(34 + 99, "")));
        obj.put(Base64.valueOf("", 677 / 168), new AMFDataItem(this.name));
        obj.put(Base64.valueOf("", 63 * 29), new AMFDataItem(clientId));
        function.addBody(obj);
        if (out == null) {
          respFunctions.add(function);
        } else {
          written += function.write(out, true, ((Client)this.client).getSendChunkSize());
        }
        
        break;
      
      // `obj` is reused from the case-1 block; Java scoping allows this because the switch shares
      // one block.
      case 2: 
        function = new ResponseFunction(this, getRespAMFDataObj());
        function.createDefaultMessage(FileChunk.getChars(44 - -3, ""), 0.0D);
        function.setSrc(this.src);
        function.setTimecode(timecode);
        obj = new AMFDataObj();
        obj.put(FileChunk.getChars(-26 - -21, ""), new AMFDataItem(Base64.valueOf("", -35 - -7)));
        obj.put(Base64.valueOf("", -29 - -26), new AMFDataItem(Base64.valueOf("", 47 - -42)));
        obj.put(FileChunk.getChars(724 / 174, ""), new AMFDataItem(FileChunk.getChars(43 * 25, "") + this.name + ""));
        obj.put(Base64.valueOf("", 5 + 95), new AMFDataItem(this.name));
        obj.put(Base64.valueOf("", 1 - -15), new AMFDataItem(clientId));
        function.addBody(obj);
        if (out == null) {
          respFunctions.add(function);
        } else {
          written += function.write(out, true, ((Client)this.client).getSendChunkSize());
        }
        break;
      }
    }
    return written;
  }
  
  public boolean isAppend() { synchronized (this.lock) {
      return this.isAppend;
    }
  }
  
  public void setAppend(boolean isAppend) {
    synchronized (this.lock) {
      this.isAppend = isAppend;
    }
  }
  
  public void setPlayer(IMediaStreamPlay player) {
    this.player = player;
  }
  
  public IMediaStreamPlay getPlayer() {
    return this.player;
  }
  
  /**
   * Missing bytes equal size minus received. For example, size 1000 with 400 received gives 600.
   * Calling `getAudioSize` inside the block is fine because the monitor is reentrant.
   */
  public int getAudioMissing() {
    synchronized (this.lock) {
      return getAudioSize() - this.audioBytes;
    }
  }
  
  public int getVideoMissing() {
    synchronized (this.lock) {
      return getVideoSize() - this.videoBytes;
    }
  }
  
  public int getDataMissing() {
    synchronized (this.lock) {
      return getDataSize() - this.dataBytes;
    }
  }
  
  /**
   * Only the count is tracked; the bytes themselves are not stored. For example, with size 300,
   * chunks of 128, 128 and 44 move the count to 128, 256 and then 300, which is reset to 0. A
   * count that passes the size without equalling it is not reset.
   */
  public void addVideoData(byte[] data, int offset, int len)
  {
    synchronized (this.lock) {
      this.videoBytes += len;
      if (this.videoBytes == getVideoSize()) this.videoBytes = 0;
    }
  }
  
  public void addAudioData(byte[] data, int offset, int len)
  {
    synchronized (this.lock) {
      this.audioBytes += len;
      if (this.audioBytes == getAudioSize()) this.audioBytes = 0;
    }
  }
  
  public void addDataData(byte[] data, int offset, int len)
  {
    synchronized (this.lock) {
      this.dataBytes += len;
      if (this.dataBytes == getDataSize()) { this.dataBytes = 0;
      }
    }
  }
  
  public WMSProperties getProperties() {
    return this.properties;
  }
  
  /**
   * The base stream keeps no packets, so these return null and `getMaxTimecode` returns -1.
   * Buffering subclasses override them.
   */
  public List<AMFPacket> getPlayPackets() {
    return null;
  }
  
  public AMFPacket getLastKeyFrame() {
    return null;
  }
  
  public AMFPacket getLastPacket() {
    return null;
  }
  
  public long getMaxTimecode() {
    return -1L;
  }
  
  public String getStreamType() {
    return this.streamType;
  }
  
  public void setStreamType(String streamType) {
    this.streamType = streamType;
  }
  


  /**
   * The AMF3 variants force encoding 3. The plain variants derive the encoding from the parameters
   * via `getTargetEncoding`.
   */
  public void sendDirectAMF3(String handlerName, Object... params)
  {
    AMFData[] amfParams = AMFUtils.convertParams(params);
    sendDirectInternal(handlerName, amfParams, 3);
  }
  
  public void sendDirect(String handlerName, Object... params) {
    sendDirectInternal(handlerName, AMFUtils.convertParams(params));
  }
  
  public void sendDirectAMF3(String handlerName) {
    sendDirectInternal(handlerName, null, 3);
  }
  
  public void sendDirect(String handlerName) {
    sendDirectInternal(handlerName, null);
  }
  
  public void sendDirectInternal(String handlerName, AMFData[] params) {
    sendDirectInternal(handlerName, params, getTargetEncoding(params));
  }
  
  /**
   * Serializes the handler name followed by the parameters. A positive encoding adds a one-byte
   * zero prefix and sets the target encoding. The bytes are queued for `processSendDirectMessages`
   * rather than sent here.
   */
  public void sendDirectInternal(String handlerName, AMFData[] params, int encoding)
  {
    AMFDataList dataList = new AMFDataList();
    dataList.add(new AMFDataItem(handlerName));
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        dataList.add(params[i]);
      }
    }
    byte[] prefix = null;
    AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
    if (encoding > 0) {
      prefix = new byte[1];
      prefix[0] = 0;
      serializeContext.setTargetEncoding(encoding);
    }
    byte[] serialized = dataList.serialize(serializeContext, prefix);
    
    // The client is then poked through `doIdle`, which requires it to be a `Client`. With no
    // client, the message stays queued until something else drains it.
    addSendDirectMessage(new SendDirectMessage(serialized, encoding));
    IClient client = getClient();
    if (client != null) {
      ((Client)client).doIdle();
    }
  }
  
  /**
   * Lazily creates the list under the same monitor that `processSendDirectMessages` uses to swap
   * it out, so an add never lands in a list that has already been drained.
   */
  private final void addSendDirectMessage(SendDirectMessage message) {
    synchronized (this.sendDirectLock) {
      if (this.sendDirectMessages == null) {
        this.sendDirectMessages = new ArrayList();
      }
      this.sendDirectMessages.add(message);
    }
  }
  
  /**
   * A non-null list means messages are waiting, because draining resets the field to null rather
   * than leaving an empty list.
   */
  public boolean isSendDirectMessages() {
    int i = 0;
    synchronized (this.sendDirectLock) {
      return this.sendDirectMessages != null;
    }
  }
  
  /**
   * Drains queued direct messages into this stream's own callbacks, one per message. Each message
   * gets a data type (15 when encoded, otherwise `CONTENTTYPE_DATA`), the larger of the audio and
   * video timecodes, and its own length as the data size.
   */
  public void processSendDirectMessages() {
    int dataMissing = getDataMissing();
    int dataSize = getDataSize();
    // Nothing is drained while a data packet is only partly received. For example, size 200 with
    // 50 received gives missing 150, which is neither 0 nor 200, so the method returns and the
    // queue waits for a later call.
    if ((dataMissing != 0) && (dataSize != dataMissing)) {
      return;
    }
    
    ArrayList messages = null;
    // The list is copied and the field nulled inside the lock, and callbacks run outside it.
    // Messages added during the callbacks start a fresh list for the next drain.
    synchronized (this.sendDirectLock) {
      if (this.sendDirectMessages != null) {
        messages = new ArrayList();
        messages.addAll(this.sendDirectMessages);
        this.sendDirectMessages.clear();
        this.sendDirectMessages = null;
      }
    }
    if (messages != null) {
      // All messages in one drain share a timecode taken once, before the loop.
      long timecode = Math.max(getAudioTC(), getVideoTC());
      Iterator iterator = messages.iterator();
      while (iterator.hasNext()) {
        SendDirectMessage message = (SendDirectMessage)iterator.next();
        
        int type = message.encoding > 0 ? 15 : IVHost.CONTENTTYPE_DATA;
        setDataType(type);
        setDataTC(timecode, true);
        setDataSize(message.bytes.length);
        startDataPacket();
        
        // The whole message is counted at once, so `dataBytes` reaches `dataSize` and is reset to
        // 0, provided it started at 0.
        addDataData(message.bytes, 0, message.bytes.length);
        
        RequestFunction function = new RequestFunction();
        function.setSize(message.bytes.length);
        function.setSrc(getSrc());
        function.setType(type);
        function.setTimecode(timecode);
        function.setWmsNumber(0);
        function.addData(message.bytes, 0, message.bytes.length);
        handleCallback(function);
      }
      messages.clear();
      messages = null;
    }
  }
  
  /**
   * Dispatches caller-supplied bytes straight to the matching callback, without queuing, data-size
   * bookkeeping or broadcasting.
   */
  public void sendDataToCallback(int type, long timecode, byte[] data, int offset, int len)
  {
    RequestFunction function = new RequestFunction();
    function.setSize(len);
    function.setSrc(getSrc());
    function.setType(type);
    function.setTimecode(timecode);
    function.setWmsNumber(0);
    function.addData(data, offset, len);
    handleCallback(function);
  }
  
  public void sendAMF3(String handlerName, Object... params)
  {
    AMFData[] amfParams = AMFUtils.convertParams(params);
    sendInternal(handlerName, amfParams, 3);
  }
  
  public void send(String handlerName, Object... params) {
    sendInternal(handlerName, AMFUtils.convertParams(params));
  }
  
  public void sendAMF3(String handlerName) {
    sendInternal(handlerName, null, 3);
  }
  
  public void send(String handlerName) {
    sendInternal(handlerName, null);
  }
  

  /**
   * Returns 3 if any non-null parameter is an `AMFDataByteArray`, and 0 otherwise, including for a
   * null array. For example, [item, byteArray] gives 3, and [item, null] gives 0.
   */
  private final int getTargetEncoding(AMFData[] params)
  {
    int encoding = 0;
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        if ((params[i] != null) && 
          ((params[i] instanceof AMFDataByteArray)))
          encoding = 3;
      }
    }
    return encoding;
  }
  
  public void sendInternal(String handlerName, AMFData[] params) {
    sendInternal(handlerName, params, getTargetEncoding(params));
  }
  
  /**
   * Serializes the message the same way as `sendDirectInternal`. It then broadcasts the bytes to
   * the play streams through `parent` with timecode 0, and finally dispatches a copy to this
   * stream's own callbacks.
   */
  public void sendInternal(String handlerName, AMFData[] params, int encoding)
  {
    MediaStreamMap streams = this.parent;
    
    AMFDataList dataList = new AMFDataList();
    dataList.add(new AMFDataItem(handlerName));
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        dataList.add(params[i]);
      }
    }
    byte[] prefix = null;
    AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
    if (encoding > 0) {
      prefix = new byte[1];
      prefix[0] = 0;
      serializeContext.setTargetEncoding(encoding);
    }
    byte[] serialized = dataList.serialize(serializeContext, prefix);
    
    streams.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(serialized), encoding);
    
    // The local callback copy uses the larger of the audio and video timecodes, and `encoding` (0
    // or 3) as its type, whereas the broadcast above passes 0.
    long timecode = Math.max(getAudioTC(), getVideoTC());
    

    RequestFunction function = new RequestFunction();
    function.setSize(serialized.length);
    function.setSrc(getSrc());
    function.setType(encoding);
    function.setTimecode(timecode);
    function.setWmsNumber(0);
    function.addData(serialized, 0, serialized.length);
    handleCallback(function);
  }
  
  /**
   * Marks the stream closed, closes the player if one is attached, and then runs the `reset` hook.
   */
  public void close() {
    this.isOpen = false;
    if (this.player != null) this.player.close();
    reset();
  }
  
  public boolean isOpen() {
    return this.isOpen;
  }
  
  public void setOpen(boolean isOpen) {
    this.isOpen = isOpen;
  }
  
  /**
   * A change here affects only messages built afterwards, because `createFastPlayObj` reads the
   * field each time.
   */
  public FastPlaySettings getFastPlaySettings() {
    return this.fastPlaySettings;
  }
  
  public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
    this.fastPlaySettings = fastPlaySettings;
  }
  
  public void clearFastPlaySettings() {
    this.fastPlaySettings = null;
  }
  
  /**
   * These three flags synchronize on `this`, not on `lock`, so holding `lock` does not exclude
   * their writers.
   */
  public boolean isReceiveAudio() {
    synchronized (this) {
      return this.receiveAudio;
    }
  }
  
  public void setReceiveAudio(boolean receiveAudio) {
    synchronized (this) {
      this.receiveAudio = receiveAudio;
    }
  }
  
  public boolean isReceiveVideo() {
    synchronized (this) {
      return this.receiveVideo;
    }
  }
  
  public void setReceiveVideo(boolean receiveVideo) {
    synchronized (this) {
      this.receiveVideo = receiveVideo;
    }
  }
  
  public int getReceiveVideoFPS() {
    synchronized (this) {
      return this.receiveVideoFPS;
    }
  }
  
  public void setReceiveVideoFPS(int receiveVideoFPS) {
    synchronized (this) {
      this.receiveVideoFPS = receiveVideoFPS;
    }
  }
  
  public INetConnection getNetConnection() {
    return this.netConnection;
  }
  
  public void setNetConnection(INetConnection netConnection) {
    this.netConnection = netConnection;
  }
  
  /**
   * Dispatches only when the first message element has type 2, and that element's value is then
   * read as the handler name. Messages with any other first type, or with no registered handler,
   * are ignored.
   */
  public void handleCallback(RequestFunction function)
  {
    AMFDataList message = function.getMessage();
    AMFData first = message.get(0);
    if (first.getType() == 2)
    {
      String handlerName = (String)first.getValue();
      IMediaStreamCallback callback = (IMediaStreamCallback)this.callbacks.get(handlerName);
      if (callback != null) {
        callback.onCallback(this, function, message);
      }
    }
  }
  
  public void unregisterCallback(String handlerName)
  {
    this.callbacks.remove(handlerName);
  }
  
  /**
   * Registering a name that is already present replaces the earlier callback.
   */
  public void registerCallback(String handlerName, IMediaStreamCallback callback)
  {
    this.callbacks.put(handlerName, callback);
  }
  
  /**
   * Removes whatever callback is registered under the fixed status handler name; the argument is
   * not compared. `unregisterOnPlayStatus` works the same way.
   */
  public void unregisterOnStatus(IMediaStreamCallback callback) {
    unregisterCallback(FileChunk.getChars(13 - 49, ""));
  }
  
  public void registerOnStatus(IMediaStreamCallback callback) {
    registerCallback(Base64.valueOf("", 88 + 117), callback);
  }
  
  public void unregisterOnPlayStatus(IMediaStreamCallback callback) {
    unregisterCallback(FileChunk.getChars(29 + 62, ""));
  }
  
  public void registerOnPlayStatus(IMediaStreamCallback callback) {
    registerCallback(Base64.valueOf("", -38 + 43), callback);
  }
  
  /**
   * The set ignores a listener that is already registered.
   */
  public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
  {
    synchronized (this.h264SEIListeners) {
      this.h264SEIListeners.add(listener);
    }
  }
  
  public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener) {
    synchronized (this.h264SEIListeners) {
      this.h264SEIListeners.remove(listener);
    }
  }
  
  /**
   * Returns true when no SEI listener is registered.
   */
  public boolean isVideoH264SEIListenerEmpty() {
    synchronized (this.h264SEIListeners) {
      return this.h264SEIListeners.size() > 0 ? false : true;
    }
  }
  
  /**
   * Listeners are copied under the set's monitor and called outside it. A listener can therefore
   * add or remove listeners during the callback without a concurrent-modification error.
   */
  public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages messages) {
    List listeners = new ArrayList();
    synchronized (this.h264SEIListeners) {
      listeners.addAll(this.h264SEIListeners);
    }
    

    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamH264SEINotify listener = (IMediaStreamH264SEINotify)iterator.next();
      listener.onVideoH264Packet(this, packet, messages);
    }
  }
  
  /**
   * All three overloads add to the same set. Which extra events a listener receives is decided at
   * notify time by `instanceof` checks against `IMediaStreamActionNotify2` and
   * `IMediaStreamActionNotify3`.
   */
  public void addClientListener(IMediaStreamActionNotify listener)
  {
    synchronized (this.actionListeners) {
      this.actionListeners.add(listener);
    }
  }
  
  public void addClientListener(IMediaStreamActionNotify2 listener) {
    synchronized (this.actionListeners) {
      this.actionListeners.add(listener);
    }
  }
  
  public void addClientListener(IMediaStreamActionNotify3 listener) {
    synchronized (this.actionListeners) {
      this.actionListeners.add(listener);
    }
  }
  
  public void removeClientListener(IMediaStreamActionNotify listener) {
    synchronized (this.actionListeners) {
      this.actionListeners.remove(listener);
    }
  }
  
  public void removeClientListener(IMediaStreamActionNotify2 listener) {
    synchronized (this.actionListeners) {
      this.actionListeners.remove(listener);
    }
  }
  
  public void removeClientListener(IMediaStreamActionNotify3 listener) {
    synchronized (this.actionListeners) {
      this.actionListeners.remove(listener);
    }
  }
  
  /**
   * Every action listener receives `onPlay`. The other base notifications (pause, seek, publish,
   * unpublish, stop) use the same copy-then-iterate pattern.
   */
  public void notifyActionPlay(String streamName, double playStart, double playLen, int playReset)
  {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      listener.onPlay(this, streamName, playStart, playLen, playReset);
    }
  }
  
  public void notifyActionPause(boolean isPause, long location)
  {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      listener.onPause(this, isPause, location);
    }
  }
  
  /**
   * Only listeners that also implement `IMediaStreamActionNotify2` are called; the others are
   * skipped.
   */
  public void notifyActionPauseRaw(boolean isPause, long location)
  {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      if ((listener instanceof IMediaStreamActionNotify2)) {
        IMediaStreamActionNotify2 listener2 = (IMediaStreamActionNotify2)listener;
        listener2.onPauseRaw(this, isPause, location);
      }
    }
  }
  
  public void notifyActionSeek(double location)
  {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      listener.onSeek(this, location);
    }
  }
  
  public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
  {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      listener.onPublish(this, streamName, isRecord, isAppend);
    }
  }
  
  public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
  {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      listener.onUnPublish(this, streamName, isRecord, isAppend);
    }
  }
  
  public void notifyActionOnMetaData(AMFPacket packet) {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      // Metadata goes only to `IMediaStreamActionNotify2` listeners, and the codec-info
      // notifications below go only to `IMediaStreamActionNotify3` listeners.
      if ((listener instanceof IMediaStreamActionNotify2)) {
        IMediaStreamActionNotify2 listener2 = (IMediaStreamActionNotify2)listener;
        listener2.onMetaData(this, packet);
      }
    }
  }
  

  public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
  {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      if ((listener instanceof IMediaStreamActionNotify3)) {
        IMediaStreamActionNotify3 listener3 = (IMediaStreamActionNotify3)listener;
        listener3.onCodecInfoVideo(this, codecInfoVideo);
      }
    }
  }
  
  public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
  {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      if ((listener instanceof IMediaStreamActionNotify3)) {
        IMediaStreamActionNotify3 listener3 = (IMediaStreamActionNotify3)listener;
        listener3.onCodecInfoAudio(this, codecInfoAudio);
      }
    }
  }
  
  public void notifyActionStop() {
    ArrayList listeners = null;
    synchronized (this.actionListeners) {
      listeners = new ArrayList(this.actionListeners);
    }
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      IMediaStreamActionNotify listener = (IMediaStreamActionNotify)iterator.next();
      listener.onStop(this);
    }
  }
  
  public IOPerformanceCounter getMediaIOPerformance() {
    return this.mediaIOPerformance;
  }
  
  /**
   * These counters are delegated to the shared performance counter, and each method returns what
   * the counter's increment returns.
   */
  public long incrementMediaOutBytes(long bytes, long messages) {
    return this.mediaIOPerformance.incrementMessagesOut(bytes, messages);
  }
  
  public long incrementMediaLossBytes(long bytes, long messages) {
    return this.mediaIOPerformance.incrementMessagesLoss(bytes, messages);
  }
  
  public long incrementMediaInBytes(long bytes) {
    return this.mediaIOPerformance.incrementMessagesIn(bytes);
  }
  
  public boolean isClustered() {
    return this.isClustered;
  }
  
  public void setClustered(boolean isClustered) {
    this.isClustered = isClustered;
  }
  
  /**
   * Joins the vhost name, app name, a play or publish marker chosen by `isPlay`, the app instance
   * name and the stream name, with empty separators. Requires `parent`.
   */
  public String getCacheName() {
    return 
    
      this.parent.getVHost().getName() + "" + this.parent.getAppName() + "" + (
      this.isPlay ? FileChunk.getChars(86 + 54, "") : Base64.valueOf("", 24 - 51)) + "" + this.parent.getAppInstanceName() + "" + this.name;
  }
  

  public void startPublishing() {}
  
  public void stopPublishing() {}
  
  public abstract void publish();
  
  public abstract void trim();
  
  /**
   * All four file lookups go through the application instance's stream file mapper, so `parent`
   * and its application instance must be non-null.
   */
  public File getStreamFileForWrite() {
    return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
  }
  
  public File getStreamFileForWrite(String name, String ext, String query)
  {
    return this.parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, name, ext, query);
  }
  
  public File getStreamFileForRead() {
    return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
  }
  
  public File getStreamFileForRead(String name, String ext, String query) {
    return this.parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, name, ext, query);
  }
  
  public AMFObj getRespAMFAudioObj() {
    return this.client != null ? this.client.getRespAMFAudioObj(this) : null;
  }
  
  public AMFObj getRespAMFVideoObj() {
    return this.client != null ? this.client.getRespAMFVideoObj(this) : null;
  }
  
  /**
   * Prefers the client's per-stream data object and falls back to `getResponseAMFObj(3)` when that
   * is null. Without a client, the result is null.
   */
  public AMFObj getRespAMFDataObj() {
    AMFObj amfObj = null;
    if (this.client != null) {
      amfObj = this.client.getRespAMFDataObj(this);
      if (amfObj == null) amfObj = this.client.getResponseAMFObj(3);
    }
    return amfObj;
  }
  
  public String getQueryStr() {
    return this.queryStr;
  }
  
  public void setQueryStr(String queryStr) {
    this.queryStr = queryStr;
  }
  
  /**
   * Stores the elapsed timer value divided by 1000.0. For example, 2500 becomes 2.5.
   */
  public void updateLoggingDuration() {
    WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -32 - -30), new Double(this.elapsedTime.getTime() / 1000.0D));
  }
  
  /**
   * Removes thirteen global log keys. These include the keys that `updateLoggingValues` sets or
   * removes.
   */
  public void clearLoggingValues() {
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(810 / 188, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 5 + 112));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 49 - -24));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(39 - -36, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(63 * 49, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(943 / 149, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -59 - 7));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 60 + 123));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(103 + 55, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(57 - 48, ""));
    WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 19 * 17));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(127 + 106, ""));
    WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-47 - 19, ""));
  }
  
  /**
   * Publishes the byte totals, `src`, the name under two keys, a URI and the query string to the
   * global log values. For a play stream with a player, the player then adds its own values.
   */
  public void updateLoggingValues() {
    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(868 / 172, ""), new Long(this.mediaIOPerformance.getMessagesOutBytes()));
    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(18 - 54, ""), new Long(this.mediaIOPerformance.getMessagesInBytes()));
    

    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(45 * 47, ""), getSrc());
    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(51 * 25, ""), getName());
    WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 935 / 175), getName());
    
    IClient client = getClient();
    String streamName = getName();
    // A null name counts as empty, so the URI is just the client's URI, or empty with no client.
    if (streamName == null) streamName = "";
    String uri = (client == null ? "" : client.getUri()) + (streamName.length() > 0 ? "" + getName() : "");
    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15 * 43, ""), uri);
    // `queryStr` must be non-null here. When it is non-empty it is stored under two keys and
    // appended to the URI; otherwise both keys are removed.
    if (this.queryStr.length() > 0) {
      WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 494 / 126), this.queryStr);
      WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 459 / 113), this.queryStr);
      uri = uri + "" + this.queryStr;
    } else {
      WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(63 * 3, ""));
      WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", -19 - 39));
    }
    
    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(897 / 193, ""), uri);
    
    // Delegates only for play streams, so publish streams log just the values above.
    if ((isPlay()) && (this.player != null)) {
      this.player.updateLoggingValues();
    }
  }
  
  public String getExt() {
    return this.ext;
  }
  
  public void setExt(String ext) {
    this.ext = ext;
  }
  
  /**
   * `length` and `size` report 0 unless this is a play stream with a player attached.
   */
  public double length() {
    double length = 0.0D;
    if ((this.isPlay) && (this.player != null)) length = this.player.length();
    return length;
  }
  
  public long size() {
    long size = 0L;
    if ((this.isPlay) && (this.player != null)) size = this.player.size();
    return size;
  }
  
  /**
   * Deletes the file that the read mapping resolves to, if it exists.
   */
  public void clear() {
    File file = getStreamFileForRead();
    if ((file != null) && (file.exists()))
      try {
        file.delete();
      }
      catch (Exception e) {
        // A failure is logged with the exception text and is not rethrown.
        WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.valueOf("", 88 + 97) + e.toString());
      }
  }
  
  public boolean isSendPlayStopLogEvent() {
    return this.sendPlayStopLogEvent;
  }
  
  public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent) {
    this.sendPlayStopLogEvent = sendPlayStopLogEvent;
  }
  
  public boolean isSendRecordStopLogEvent() {
    return this.sendRecordStopLogEvent;
  }
  
  public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent) {
    this.sendRecordStopLogEvent = sendRecordStopLogEvent;
  }
  
  public boolean isSendPublishStopLogEvent() {
    return this.sendPublishStopLogEvent;
  }
  
  public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent) {
    this.sendPublishStopLogEvent = sendPublishStopLogEvent;
  }
  
  /**
   * Returns four flags in this order: read, write, audio sample and video sample. Each is true
   * when the client's string for it is empty. Otherwise it is true only if the stream name starts
   * with one of the non-empty trimmed prefixes from the split. The client and its four strings
   * must be non-null.
   */
  public boolean[] getAccess(IClient client, String streamName)
  {
    boolean[] access = new boolean[4];
    String readAccess = client.getStreamReadAccess();
    String writeAccess = client.getStreamWriteAccess();
    String audioSampleAccess = client.getStreamAudioSampleAccess();
    String videoSampleAccess = client.getStreamVideoSampleAccess();
    
    if (readAccess.equals("")) {
      access[0] = true;
    } else if (!readAccess.equals("")) {
      access[0] = false;
      // For example, if the split yields " live" and "vod", trimming gives live and vod: "liveA"
      // gets true, while "archiveA" gets false. Empty pieces are skipped, so they never grant
      // access.
      String[] readPrefixes = readAccess.split(FileChunk.getChars(742 / 192, ""));
      for (int i = 0; i < readPrefixes.length; i++) {
        String prefix = readPrefixes[i].trim();
        if ((prefix.length() > 0) && 
          (streamName.startsWith(prefix))) {
          access[0] = true;
          break;
        }
      }
    }
    else {
      access[0] = false;
    }
    
    // The write flag, index 1, follows the same prefix rule using the write-access string.
    if (writeAccess.equals("")) {
      access[1] = true;
    } else if (!writeAccess.equals("")) {
      access[1] = false;
      String[] writePrefixes = writeAccess.split(Base64.valueOf("", 22 + 1));
      for (int i = 0; i < writePrefixes.length; i++) {
        String prefix = writePrefixes[i].trim();
        if ((prefix.length() > 0) && 
          (streamName.startsWith(prefix))) {
          access[1] = true;
          break;
        }
      }
    }
    else {
      access[1] = false;
    }
    
    // The audio-sample flag, index 2, is the first of the two values sent in the access status
    // message.
    if (audioSampleAccess.equals("")) {
      access[2] = true;
    } else if (!audioSampleAccess.equals("")) {
      access[2] = false;
      String[] audioPrefixes = audioSampleAccess.split(Base64.valueOf("", 416 / 115));
      for (int i = 0; i < audioPrefixes.length; i++) {
        String prefix = audioPrefixes[i].trim();
        if ((prefix.length() > 0) && 
          (streamName.startsWith(prefix))) {
          access[2] = true;
          break;
        }
      }
    }
    else {
      access[2] = false;
    }
    
    // The video-sample flag, index 3, is the second value sent in the access status message.
    if (videoSampleAccess.equals("")) {
      access[3] = true;
    } else if (!videoSampleAccess.equals("")) {
      access[3] = false;
      String[] videoPrefixes = videoSampleAccess.split(FileChunk.getChars(888 / 192, ""));
      for (int i = 0; i < videoPrefixes.length; i++) {
        String prefix = videoPrefixes[i].trim();
        if ((prefix.length() > 0) && 
          (streamName.startsWith(prefix))) {
          access[3] = true;
          break;
        }
      }
    }
    else {
      access[3] = false;
    }
    
    return access;
  }
  
  public IMediaStreamMetaDataProvider getMetaDataProvider() {
    return this.metaDataProvider;
  }
  
  public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider) {
    this.metaDataProvider = metaDataProvider;
  }
  
  public int getHeaderSize() {
    return this.headerSize;
  }
  
  public void setHeaderSize(int headerSize) {
    this.headerSize = headerSize;
  }
  
  /**
   * The base stream stores no codec config: the getters return null and the adders do nothing.
   */
  public AMFPacket getAudioCodecConfigPacket(long timecode)
  {
    return null;
  }
  
  public void addAudioCodecConfigPacket(long timecode, AMFPacket packet) {}
  
  public AMFPacket getVideoCodecConfigPacket(long timecode)
  {
    return null;
  }
  
  public void addVideoCodecConfigPacket(long timecode, AMFPacket packet) {}
  
  public RTPStream getRTPStream()
  {
    return this.rtpStream;
  }
  
  public void setRTPStream(RTPStream rtpStream) {
    this.rtpStream = rtpStream;
  }
  
  public IHTTPStreamerSession getHTTPStreamerSession() {
    return this.httpStreamerSession;
  }
  
  public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession) {
    this.httpStreamerSession = httpStreamerSession;
  }
  
  public void flush() {}
  
  public String getLiveStreamPacketizerList() {
    return this.liveStreamPacketizerList;
  }
  
  public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
    this.liveStreamPacketizerList = liveStreamPacketizerList;
  }
  
  public String getLiveStreamTranscoderList() {
    return this.liveStreamTranscoderList;
  }
  
  public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
    this.liveStreamTranscoderList = liveStreamTranscoderList;
  }
  
  public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
  {
    return null;
  }
  
  /**
   * Joins the client id and `src` with an empty separator. For example, client 12 and src 3 give
   * "123", and with no client the result is just "3".
   */
  public String getUniqueStreamIdStr() {
    String idStr = "";
    if (this.client != null) {
      idStr = this.client.getClientId() + "" + this.src;
    } else {
      idStr = this.src + "";
    }
    return idStr;
  }
  
  public ElapsedTimer getElapsedTime() {
    return this.elapsedTime;
  }
  
  public String getLiveStreamPacketizer() {
    return this.liveStreamPacketizer;
  }
  
  public void setLiveStreamPacketizer(String liveStreamPacketizer) {
    this.liveStreamPacketizer = liveStreamPacketizer;
  }
  
  public String getLiveStreamRepeater() {
    return this.liveStreamRepeater;
  }
  
  public void setLiveStreamRepeater(String liveStreamRepeater) {
    this.liveStreamRepeater = liveStreamRepeater;
  }
  
  /**
   * Stores both names and forwards them to the player. Without a player, only the fields change.
   */
  public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater) {
    this.liveStreamPacketizer = liveStreamPacketizer;
    this.liveStreamRepeater = liveStreamRepeater;
    if (this.player != null) {
      this.player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
    }
  }
  
  public int getPublishVideoCodecId() {
    return -1;
  }
  
  public void setPublishVideoCodecId(int codecId) {}
  
  public int getPublishAudioCodecId() {
    return -1;
  }
  
  public void setPublishAudioCodecId(int codecId) {}
  
  public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo) {
    return true;
  }
  
  /**
   * Prefixes the application instance's context string when one exists; otherwise the result is
   * the bare name. Requires `parent`.
   */
  public String getContextStr() {
    String contextStr = getName();
    IApplicationInstance appInstance = this.parent.getAppInstance();
    if (appInstance != null) {
      contextStr = appInstance.getContextStr() + "" + contextStr;
    }
    return contextStr;
  }
  
  public boolean isMediaCasterPlay() {
    return this.isMediaCasterPlay;
  }
  
  public void setMediaCasterPlay(boolean isMediaCasterPlay) {
    this.isMediaCasterPlay = isMediaCasterPlay;
  }
  
  public boolean isMergeOnMetadata() {
    return this.mergeOnMetadata;
  }
  
  public void setMergeOnMetadata(boolean mergeOnMetadata) {
    this.mergeOnMetadata = mergeOnMetadata;
  }
  
  public String getDvrRecorder() {
    return this.dvrRecorder;
  }
  
  public void setDvrRecorder(String dvrRecorder) {
    this.dvrRecorder = dvrRecorder;
  }
  
  public String getDvrRepeater() {
    return this.dvrRepeater;
  }
  
  public void setDvrRepeater(String dvrRepeater) {
    this.dvrRepeater = dvrRepeater;
  }
  
  /**
   * Forwards to `dvrPlayer` using the player's live-repeating initializer, with the recorder name
   * in the packetizer position.
   */
  public void initDvrRepeating(String dvrRecorder, String dvrRepeater) {
    this.dvrRecorder = dvrRecorder;
    this.dvrRepeater = dvrRepeater;
    if (this.dvrPlayer != null) {
      this.dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
    }
  }
  
  public String getDvrRecorderList() {
    return this.dvrRecorderList;
  }
  
  public void setDvrRecorderList(String dvrRecorderList) {
    this.dvrRecorderList = dvrRecorderList;
  }
  
  /**
   * Returns null when no map exists yet or the name is absent. `getLiveStreamDvr` performs the
   * same lookup.
   */
  public ILiveStreamDvrRecorder getDvrRecorder(String recorderName) {
    ILiveStreamDvrRecorder recorder = null;
    synchronized (this.dvrLock) {
      if (this.dvrMap != null) {
        recorder = this.dvrMap.get(recorderName);
      }
    }
    return recorder;
  }
  
  /**
   * Callers must hold `dvrLock`; `putDvrRecorder` calls this inside that lock.
   */
  private final void initDvrMap() {
    if (this.dvrMap == null) {
      this.dvrMap = new HashMap();
    }
  }
  
  /**
   * Returns a new map filled under the lock. Changes to it do not affect the stream's own map, and
   * it is empty when no recorder was ever put.
   */
  public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
  {
    Map dvrs = new HashMap();
    synchronized (this.dvrLock) {
      if (this.dvrMap != null) {
        dvrs.putAll(this.dvrMap);
      }
    }
    return dvrs;
  }
  
  public ILiveStreamDvrRecorder getLiveStreamDvr(String recorderName) {
    ILiveStreamDvrRecorder recorder = null;
    synchronized (this.dvrLock) {
      if (this.dvrMap != null) {
        recorder = this.dvrMap.get(recorderName);
      }
    }
    return recorder;
  }
  
  public ILiveStreamDvrRecorder removeDvrRecorder(String recorderName) {
    ILiveStreamDvrRecorder recorder = null;
    synchronized (this.dvrLock) {
      if (this.dvrMap != null) {
        recorder = this.dvrMap.remove(recorderName);
      }
    }
    return recorder;
  }
  
  /**
   * Putting an existing name replaces the earlier recorder.
   */
  public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder recorder) {
    synchronized (this.dvrLock) {
      initDvrMap();
      this.dvrMap.put(recorderName, recorder);
    }
  }
  

  /**
   * Callers must hold `transcoderLock`; `putLiveStreamTranscoder` calls this inside that lock.
   */
  private final void initTranscoderMap()
  {
    if (this.transcoderMap == null) {
      this.transcoderMap = new HashMap();
    }
  }
  
  /**
   * Returns a snapshot copy filled under the lock, in the same way as `getLiveStreamDvrs`.
   */
  public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
  {
    Map transcoders = new HashMap();
    synchronized (this.transcoderLock) {
      if (this.transcoderMap != null) {
        transcoders.putAll(this.transcoderMap);
      }
    }
    return transcoders;
  }
  
  public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName) {
    ILiveStreamTranscoder transcoder = null;
    synchronized (this.transcoderLock) {
      if (this.transcoderMap != null) {
        transcoder = this.transcoderMap.get(transcoderName);
      }
    }
    return transcoder;
  }
  
  /**
   * Returns the removed transcoder, or null when the map is absent or has no entry for the name.
   */
  public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderName) {
    ILiveStreamTranscoder transcoder = null;
    synchronized (this.transcoderLock) {
      if (this.transcoderMap != null) {
        transcoder = this.transcoderMap.remove(transcoderName);
      }
    }
    return transcoder;
  }
  
  /**
   * Putting an existing name replaces the earlier transcoder.
   */
  public void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder transcoder) {
    synchronized (this.transcoderLock) {
      initTranscoderMap();
      this.transcoderMap.put(transcoderName, transcoder);
    }
  }
  
  public boolean isTranscodeResult() {
    return this.isTranscodeResult;
  }
  
  public void setTranscodeResult(boolean isTranscodeResult) {
    this.isTranscodeResult = isTranscodeResult;
  }
  
  public long getTss() {
    return this.tss;
  }
  
  public void setTss(long tss) {
    this.tss = tss;
  }
  
  /**
   * One queued direct message: its serialized bytes and its encoding. A positive encoding makes
   * `processSendDirectMessages` send it with type 15.
   */
  class SendDirectMessage
  {
    byte[] bytes = null;
    int encoding = 0;
    
    public SendDirectMessage(byte[] bytes, int encoding) {
      this.bytes = bytes;
      this.encoding = encoding;
    }
  }
}
