package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class MediaStreamMonitor
{
	public boolean debugLog = false;

	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

	protected Object lock = new Object();
	protected IMediaStream stream = null;  
	protected int healthState = MONITORSTATE_NOTSTARTED;
	

	protected long lastSeq = -1;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	protected boolean isStreamStarted = false;
	
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	public Object getLock()
	{
		return this.lock;
	}
	
	public void close()
	{
		this.stream = null;
	}
	
	private final void resetTrackingState()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.getChars(18 - -1, "^qq\u007fvKmh~}pSpnhvlv+tb{l~P")+getStreamContext()+"]");		
			
		synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetTrackingState();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	private final String getStreamContext()
	{
		return stream == null ? Base64.valueOf("vjnhh\u007fg", 673 / 175) : stream.getContextStr();
	}

	public void monitor()
	{
		long curTime = System.currentTimeMillis();
		long lastMonitorTime = 0;
		if (lastMonitorTC > 0)
			lastMonitorTime = curTime - lastMonitorTC;
		lastMonitorTC = curTime;

		if (firstMonitorTC < 0)
			firstMonitorTC = curTime;

		
		long firstSeq = -1;
		long seq = -1;
		
		try
		{

			boolean availPackets = false;
			boolean newPackets = false;

			boolean videoPosOutOfTolerance = false;
			boolean audioPosOutOfTolerance = false;
			boolean dataPosOutOfTolerance = false;

			boolean videoNegOutOfTolerance = false;
			boolean audioNegOutOfTolerance = false;
			boolean dataNegOutOfTolerance = false;

			boolean avSyncOutOfTolerance = false;
			
			int totalPacketCount = 0;
			int audioPacketCount = 0;
			int videoPacketCount = 0;
			int dataPacketCount = 0;
			
			long audioTC = 0;
			long videoTC = 0;
			long dataTC = 0;
			
			synchronized (lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int playPacketCount = playPackets.size();
						if (playPacketCount > 0)
						{
							availPackets = true;
							AMFPacket lastPacket = playPackets.get(playPacketCount-1);
							int firstPacketIndex = lastSeq < 0 ? 0 : (int)(playPacketCount - (lastPacket.getSeq()-lastSeq));
							if (firstPacketIndex < 0 || firstPacketIndex > playPacketCount)
							{
								this.resetTrackingState();
								firstPacketIndex = 0;
							}
							for(int i=firstPacketIndex; i<playPacketCount; i++)
							{
								AMFPacket packet = playPackets.get(i);
								lastSeq = packet.getSeq();
								
								totalPacketCount++;
								int type = packet.getType();
								long packetTC = packet.getAbsTimecode();
								
								if (firstSeq < 0)
									firstSeq = lastSeq;
								seq = lastSeq;
								switch(type)
								{
									case IVHost.CONTENTTYPE_AUDIO:
										if (lastAudioTC >= 0)
										{
											if ((packetTC - lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												audioPosOutOfTolerance = true;
												audioTC = (packetTC - lastAudioTC);
												audioOutOfToleranceCount++;
											}
											else if ((packetTC - lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												audioNegOutOfTolerance = true;
												audioTC = (packetTC - lastAudioTC);
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = packetTC;
										lastAudioRT = curTime;
										audioPacketCount++;
										break;
									case IVHost.CONTENTTYPE_VIDEO:
										if (lastVideoTC >= 0)
										{
											if ((packetTC - lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												videoPosOutOfTolerance = true;
												videoTC = (packetTC - lastVideoTC);
												videoOutOfToleranceCount++;
											}
											else if ((packetTC - lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												videoNegOutOfTolerance = true;
												videoTC = (packetTC - lastVideoTC);
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = packetTC;
										lastVideoRT = curTime;
										videoPacketCount++;
										break;
									case IVHost.CONTENTTYPE_DATA3: // AMF3 data
									case IVHost.CONTENTTYPE_DATA: // AMF0 data
										if (lastDataTC >= 0)
										{
											if ((packetTC - lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												dataPosOutOfTolerance = true;
												dataTC = (packetTC - lastDataTC);
												dataOutOfToleranceCount++;
											}
											else if ((packetTC - lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												dataNegOutOfTolerance = true;
												dataTC = (packetTC - lastDataTC);
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = packetTC;
										lastDataRT = curTime;
										dataPacketCount++;
										break;
								}
								
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
									if (type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_AUDIO)
										if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											avSyncOutOfTolerance = true;
											avSyncOutOfToleranceCount++;
										}
									
							}
							newPackets = totalPacketCount > 0 ? true : false;
						}
					}
				}

				int newHealthState = -1;
				
				if (!isStreamStarted)
				{
					// determine if stream started
					if (availPackets)
					{
						isStreamStarted = true;
					}
					else if ((curTime - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
					{
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}

				if (isStreamStarted && newHealthState < 0)
				{
					// determine if stream is timing out
					if (newPackets)
					{
						lastNewPacketsRT = curTime;
					}
					else if (((curTime - lastNewPacketsRT) > streamMonitorStreamTimeout) && streamMonitorStreamTimeout > 0)
					{
						newHealthState = MONITORSTATE_STREAMTIMEOUT;
					}

					if (newHealthState < 0)
					{
						if (lastVideoTC < 0)
						{
							// video not started yet
							if (streamMonitorVideoStartTimeout > 0 && (curTime - firstMonitorTC) > streamMonitorVideoStartTimeout)
							{
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
						}
						else if (videoPacketCount <= 0)
						{
							if (streamMonitorVideoTimeout > 0 && (curTime - lastVideoRT) > streamMonitorVideoTimeout)
							{
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
							}
						}
						
						if (newHealthState < 0)
						{
							if (lastAudioTC < 0)
							{
								// audio not started yet
								if (streamMonitorAudioStartTimeout > 0 && (curTime - firstMonitorTC) > streamMonitorAudioStartTimeout)
								{
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
							}
							else if (audioPacketCount <= 0)
							{
								if (streamMonitorAudioTimeout > 0 && (curTime - lastAudioRT) > streamMonitorAudioTimeout)
								{
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
								}
							}
							
							if (newHealthState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoNegOutOfTolerance)
									{
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									}
									else if (videoPosOutOfTolerance)
									{
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
									}
								}

								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioNegOutOfTolerance)
									{
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									}
									else if (audioPosOutOfTolerance )
									{
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
									}
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataNegOutOfTolerance)
									{
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									}
									else if (dataPosOutOfTolerance)
									{
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
									}
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
									{
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
									}
								}
									
							}
						}							
					}
				}

				if (newHealthState >= 0)
				{
					healthState = newHealthState;
				}
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
				{
					healthState = MONITORSTATE_HEALTHY;
				}
				
				
				if (debugLog)
				{
					StringBuffer log = new StringBuffer();
					log.append(FileChunk.getChars(53 - 20, "LggmdUszlkfAb`fd~`=yzx~lvh@")+getStreamContext()+FileChunk.getChars(106 + 21, "\u0002:"));
					log.append(Base64.valueOf("#mke=", 161 / 50)+lastMonitorTime);
					log.append(FileChunk.getChars(-66 - -1, "?2 ,$!\u007f")+firstSeq+"-"+seq+":"+lastSeq);
					log.append(Base64.valueOf("a17%1#}", 51 * 27)+healthState);
					log.append(Base64.valueOf("%r(i&|$h7", 589 / 114)+totalPacketCount+"/"+audioPacketCount+"/"+videoPacketCount+"/"+dataPacketCount);
					log.append(FileChunk.getChars(29 - 41, "t4\u000284c")+audioOutOfToleranceCount+":"+streamMonitorAudioTCToleranceEnable+":"+audioTC);
					log.append(FileChunk.getChars(37 * 31, "{*\t13:")+videoOutOfToleranceCount+":"+streamMonitorVideoTCToleranceEnable+":"+videoTC);
					log.append(FileChunk.getChars(52 + 32, "t1\u000284c")+dataOutOfToleranceCount+":"+streamMonitorDataTCToleranceEnable+":"+dataTC);
					log.append(FileChunk.getChars(-49 - 7, "h:\u001e$ w")+avSyncOutOfToleranceCount+":"+streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(log.toString());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.valueOf("Gnhdo\\dcwryXyyqmui2pqq)5-1~e", 54 + 116)+ex.toString());		
		}
	}
	
	public int getHealthState()
	{
		int result;
		synchronized (lock)
		{
			result = healthState;
		}		
		return result;
	}

	static public String healthStateToName(int state)
	{
		String result = FileChunk.getChars(3 + 100, "2&\"$$;#");
		switch(state)
		{
		case MONITORSTATE_HEALTHY:
			result = FileChunk.getChars(40 - 46, "2>=1*7y");
			break;
		case MONITORSTATE_NOTSTARTED:
			result = FileChunk.getChars(14 - -1, "a\u007fe2``tdc}}");
			break;
		case MONITORSTATE_STREAMSTARTUPTIMEOUT:
			result = Base64.valueOf("ppwcfe)y\u007fm\u007fzz`1fzypybl", 718 / 194);
			break;
		case MONITORSTATE_STREAMTIMEOUT:
			result = Base64.valueOf("wqtbid*\u007fe`k`ee", 454 / 106);
			break;
		case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
			result = Base64.valueOf(";'+5>r<!!v8>y4>;}*0,$0\"*&#", 45 * 33);
			break;
		case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
			result = Base64.valueOf("=%)+ p>''t:0w(6){(22:2 , !", -58 - -5);
			break;
		case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
			result = Base64.valueOf("jyig`0~gg4zp7v|};hrrz2 , !", 54 - 11);
			break;
		case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
			result = Base64.valueOf("bqaoh(f\u007f\u007f,bh/`~a3`zzrjxtxy", 890 / 234);
			break;
		case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
			result = Base64.valueOf("'%1'g'<>k#+n!56r';93%979>", 5 * 39);
			break;
		case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
			result = FileChunk.getChars(1144 / 221, "agsi)e~x-ai0a}`4ay{}k{u\u007fx");
			break;
		case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
			result = FileChunk.getChars(5 * 63, "zjngq#a-60e)!h=%')?/!34");
			break;
		case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
			result = FileChunk.getChars(16 + 88, "> ..#m=;1#&&$u\">5<5.(");
			break;
		case MONITORSTATE_VIDEOTIMEOUT:
			result = Base64.valueOf("5-!#(h=#&)\";;", -37 - -8);
			break;
		case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
			result = Base64.valueOf("h\u007foeb.|dp`gae6cqt\u007ftii", 37 * 21);
			break;
		case MONITORSTATE_AUDIOTIMEOUT:
			result = FileChunk.getChars(45 * 39, ":)970`5+.!*33");
			break;
		}
		
		return result;
	}

	public int getStreamMonitorStreamStartTimeout()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorStreamStartTimeout;
		}		
		return result;
	}
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}		
	}

	public int getStreamMonitorStreamTimeout()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorStreamTimeout;
		}		
		return result;
	}
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}
	
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		boolean result;
		synchronized (lock)
		{
			result = streamMonitorVideoTCToleranceEnable;
		}		
		return result;
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorVideoTCPosTolerance()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorVideoTCPosTolerance;
		}		
		return result;
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorVideoTCNegTolerance;
		}		
		return result;
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		boolean result;
		synchronized (lock)
		{
			result = streamMonitorAudioTCToleranceEnable;
		}		
		return result;
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorAudioTCPosTolerance()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorAudioTCPosTolerance;
		}		
		return result;
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorAudioTCNegTolerance;
		}		
		return result;
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		boolean result;
		synchronized (lock)
		{
			result = streamMonitorDataTCToleranceEnable;
		}		
		return result;
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorDataTCPosTolerance()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorDataTCPosTolerance;
		}		
		return result;
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorDataTCNegTolerance;
		}		
		return result;
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		boolean result;
		synchronized (lock)
		{
			result = streamMonitorAVSyncToleranceEnable;
		}		
		return result;
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public int getStreamMonitorAVSyncTolerance()
	{
		int result;
		synchronized (lock)
		{
			result = streamMonitorAVSyncTolerance;
		}		
		return result;
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	public long getFirstMonitorTC()
	{
		long result;
		synchronized (lock)
		{
			result = firstMonitorTC;
		}		
		return result;
	}
	
	public int getAudioOutOfToleranceCount()
	{
		int result;
		synchronized (lock)
		{
			result = audioOutOfToleranceCount;
		}		
		return result;
	}
	
	public int getVideoOutOfToleranceCount()
	{
		int result;
		synchronized (lock)
		{
			result = videoOutOfToleranceCount;
		}		
		return result;
	}
	
	public int getDataOutOfToleranceCount()
	{
		int result;
		synchronized (lock)
		{
			result = dataOutOfToleranceCount;
		}		
		return result;
	}
	
	public int getAvSyncOutOfToleranceCount()
	{
		int result;
		synchronized (lock)
		{
			result = avSyncOutOfToleranceCount;
		}		
		return result;
	}
	
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}		
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return this.streamMonitorVideoStartTimeout;		
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;		
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return this.streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return this.streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}
	
	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return this.streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
