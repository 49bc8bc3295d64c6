/*
 * Central contract for one media stream, covering both publishing and playback. A stream is
 * initialised with its parent MediaStreamMap, an int source id and properties, and then carries
 * its name, type, query and extension, per-track timecodes and packet sizes for audio, video and
 * data, record and play flags, and the owning client and connection. Outgoing control and status
 * messages go through the send methods, playback is delegated to an IMediaStreamPlay, and
 * listeners, callbacks, transcoders, recorders and logging counters hang off the same object.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

public interface IMediaStream
{
	/**
	 * MediaStreamFactory calls init first, before setStreamType and before any player is attached,
	 * so an implementation's init cannot rely on either being set yet.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties);

	public int getBufferTime();

	public void setBufferTime(int bufferTime);

	public boolean isPlaying();

	public void setIsPlaying(boolean isPlaying);

	public int getAudioSize();

	public int getVideoSize();

	public int getDataSize();

	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	public void setAudioSize(int audioSize);

	public void setVideoSize(int videoSize);

	public void setDataSize(int dataSize);

	/**
	 * Holds the int that init receives as its second argument; MediaStreamFactory passes the
	 * stream id there.
	 */
	public int getSrc();

	public void setSrc(int src);

	public String getName();

	public void setName(String name);

	/**
	 * switchName, stopName and setName share one signature of new and previous name, extension,
	 * query string, start and length as doubles and an int transition; IMediaStreamPlay declares
	 * the same three methods with the same parameters.
	 */
	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);

	public void shutdown();

	/**
	 * Timecodes are longs; audio, video and data each have a plain setter and an overload with a
	 * boolean absolute flag.
	 */
	public long getAudioTC();

	public void setAudioTC(long audioTC);

	public void setAudioTC(long audioTC, boolean absolute);

	public int getDataType();

	public void setDataType(int dataType);

	public long getDataTC();

	public void setDataTC(long dataTC, boolean absolute);

	public void setDataTC(long dataTC);

	public long getVideoTC();

	public void setVideoTC(long videoTC, boolean absolute);

	public void setVideoTC(long videoTC);

	public boolean isRecord();

	public void setRecord(boolean isRecord);

	public boolean isPlay();

	public void setPlay(boolean isPlay);

	public IClient getClient();

	public int getClientId();

	public void setClient(IClient client);

	public MediaStreamMap getStreams();

	/**
	 * Every send method returns an int and most take the OutputStream to write to;
	 * sendStreamNotFound, sendPauseNotify and one sendPlayStop overload take none.
	 */
	public int sendPlayReset(OutputStream out, String streamName);

	public byte[] getBurstStartStop(boolean start);

	public int sendControlBytes(int type, OutputStream out);

	public int sendStreamNotFound(String streamName);

	public int sendPlayStop(long timecode, String streamName);

	public int sendPlayStop(OutputStream out, long timecode, String streamName);

	public int sendPlaySeek(OutputStream out, long seekTime, long timecode, String streamName, List<Integer> notifications);

	/**
	 * The second sendPlayStart overload adds a skipControl4 flag; both overloads, like
	 * sendPlaySeek and sendUnpauseNotify, take a list of Integer notifications.
	 */
	public int sendPlayStart(OutputStream out, String streamName, boolean stopFirst, long timecode, List<Integer> notifications);

	public int sendPlayStart(OutputStream out, String streamName, boolean stopFirst, boolean skipControl4, long timecode, List<Integer> notifications);

	public int sendLivePlayStart(OutputStream out, String streamName, long timecode, long startTC);

	public int sendVODPlaySwitch(OutputStream out, String streamName, long timecode);

	public int sendLivePlaySwitch(OutputStream out, String streamName, long timecode);

	public int sendLivePlaySeek(OutputStream out, String streamName, long timecode);

	public int sendPlayStatus(OutputStream out, long timecode, int status, double duration, double bytes);

	public int sendPauseNotify(long timecode, String streamName);

	public int sendUnpauseNotify(OutputStream out, long timecode, String streamName, List<Integer> notifications);

	public boolean isAppend();

	public void setAppend(boolean isAppend);

	/**
	 * MediaStreamFactory sets the player here and only then calls the player's init with this
	 * stream, and it does so only when the stream definition names a non-blank play class.
	 */
	public void setPlayer(IMediaStreamPlay player);

	public IMediaStreamPlay getPlayer();

	public int getAudioMissing();

	public int getVideoMissing();

	public int getDataMissing();

	public void addVideoData(byte[] data, int offset, int len);

	public void addAudioData(byte[] data, int offset, int len);

	public void addDataData(byte[] data, int offset, int len);

	public WMSProperties getProperties();

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public String getStreamType();

	/**
	 * MediaStreamFactory passes the same type name it used to look up the stream definition.
	 */
	public void setStreamType(String streamType);

	public void close();

	public boolean isOpen();

	public void setOpen(boolean isOpen);

	/**
	 * The same settings type is passed to IMediaReader's write methods; its multiplier defaults to
	 * 1.0 and its direction to 1.
	 */
	public FastPlaySettings getFastPlaySettings();

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public boolean isReceiveAudio();

	public void setReceiveAudio(boolean receiveAudio);

	public boolean isReceiveVideo();

	public void setReceiveVideo(boolean receiveVideo);

	public int getReceiveVideoFPS();

	public void setReceiveVideoFPS(int receiveVideoFPS);

	public INetConnection getNetConnection();

	public void setNetConnection(INetConnection netConnection);

	/**
	 * IMediaStreamCallback.onCallback receives the stream, a RequestFunction and an AMFDataList of
	 * parameters.
	 */
	public void handleCallback(RequestFunction function);

	public void registerOnStatus(IMediaStreamCallback callback);

	public void registerOnPlayStatus(IMediaStreamCallback callback);

	/**
	 * These take the same packet and H264SEIMessages arguments as
	 * IMediaStreamH264SEINotify.onVideoH264Packet.
	 */
	public boolean isVideoH264SEIListenerEmpty();

	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages messages);

	/**
	 * Listeners are typed IMediaStreamActionNotify; the notifyAction methods below match its
	 * callbacks by name, plus the raw pause, metadata and codec-info callbacks of its numbered
	 * subinterfaces.
	 */
	public void addClientListener(IMediaStreamActionNotify listener);

	public void removeClientListener(IMediaStreamActionNotify listener);

	public void notifyActionPlay(String streamName, double playStart, double playLen, int playReset);

	public void notifyActionPause(boolean isPause, long location);

	public void notifyActionPauseRaw(boolean isPause, long location);

	public void notifyActionSeek(double location);

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend);

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend);

	public void notifyActionOnMetaData(AMFPacket packet);

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void notifyActionStop();

	public IOPerformanceCounter getMediaIOPerformance();

	public long incrementMediaInBytes(long bytes);

	public void startPublishing();

	public void stopPublishing();

	public void publish();

	public void trim();

	/**
	 * Each file accessor has a no-argument form and one taking an explicit name, extension and
	 * query, the same split as in IMediaStreamFileMapper.
	 */
	public File getStreamFileForWrite();

	public File getStreamFileForWrite(String name, String ext, String query);

	public File getStreamFileForRead();

	public File getStreamFileForRead(String name, String ext, String query);

	public AMFObj getRespAMFAudioObj();

	public AMFObj getRespAMFDataObj();

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public void updateLoggingDuration();

	public void clearLoggingValues();

	public void updateLoggingValues();

	public String getExt();

	public void setExt(String ext);

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public boolean isSendRecordStopLogEvent();

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent);

	public boolean isSendPublishStopLogEvent();

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent);

	public boolean[] getAccess(IClient client, String streamName);

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider);

	public void setHeaderSize(int headerSize);

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public RTPStream getRTPStream();

	public void setRTPStream(RTPStream rtpStream);

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public ElapsedTimer getElapsedTime();

	public String getLiveStreamPacketizer();

	public void setLiveStreamPacketizer(String liveStreamPacketizer);

	public String getLiveStreamRepeater();

	public void setLiveStreamRepeater(String liveStreamRepeater);

	/**
	 * Takes the packetizer and repeater names together, the same pair
	 * IMediaStreamPlay.initLiveStreamRepeating takes.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);

	public int getPublishVideoCodecId();

	public void setPublishVideoCodecId(int codecId);

	public int getPublishAudioCodecId();

	public void setPublishAudioCodecId(int codecId);

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);

	public String getContextStr();

	public boolean isMediaCasterPlay();

	public void setMediaCasterPlay(boolean isMediaCasterPlay);

	public boolean isMergeOnMetadata();

	public String getDvrRecorderList();

	/**
	 * DVR recorders and transcoders are registered by name; a transcoder can be looked up again by
	 * that name, while recorders are only exposed as a String through getDvrRecorderList.
	 */
	public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder recorder);

	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName);

	public void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder transcoder);

	public boolean isTranscodeResult();

	public void setTranscodeResult(boolean isTranscodeResult);
}
