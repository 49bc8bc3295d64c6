/*
 * Supplies sendPacket, the shared last step for video depacketizers: it checks RTCP time sync for
 * a finished RTPPacket, builds H264 codec config when needed and writes the packet at the synced
 * timecode. Subclasses may override isCodecConfig and getCodecConfig, whose base versions report
 * no config.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet is written, so the config write below happens at most once
	 * per instance.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	protected boolean isCodecConfig(RTPTrack rtpTrack) 
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean isHint)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();

			boolean isSyncReady = false;
			
			// Starts from the subclass's answer; for H264 it becomes true once config has been
			// built from this packet.
			boolean hasCodecConfig = isCodecConfig(rtpTrack);
			
			isSyncReady = this.rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
			
			if (packet.getCodec() == IVHost.CODEC_VIDEO_H264)
			{
				if(!hasCodecConfig)
				{
					// SPS and PPS found in the packet are formatted with the track's
					// profile-level-id and stored on the track.
					RTPPacketCodecConfigInfo codecConfig = packet.getH264CodecConfigInfo(rtpTrack);
					if(codecConfig != null)
					{
						byte[] profileLevelId = rtpTrack.getProfileLevelIdBytes();
						byte[] configBuf = RTPUtils.formatH264CodecConfig(codecConfig.sps, codecConfig.ppss, profileLevelId);
	    				rtpTrack.setCodecConfig(configBuf);
	    				hasCodecConfig = true;
					}
				}
			}
			
			// A packet that is not synced is not written: it triggers the missing-RTCP warning
			// check and is dropped.
			if (!isSyncReady && !isSyncReady)
				// force a warning to be logged then skip
				checkRTCPMissingWarning();
			
			// H264 packets also wait until codec config exists; other codecs need only sync.
			if (isSyncReady && (packet.getCodec() != IVHost.CODEC_VIDEO_H264 || hasCodecConfig))
			{
				long adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				if (isFirstPacket)
				{
					if (packet.getCodec() == IVHost.CODEC_VIDEO_H264)
					{
						byte[] configBuf = getCodecConfig(rtpTrack);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.getChars(876 / 129, "")+(configBuf == null ? FileChunk.getChars(1234 / 192, "") : DebugUtils.formatBytes(configBuf)));	
						// With the base getCodecConfig this is null, so nothing is written before
						// the first frame unless a subclass overrides it.
						if (configBuf != null)
		    				RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, configBuf);
					}
					isFirstPacket = false;
				}
				if(debugLog)
					packet.setDebugLog(true);
				packet.write(rtpTrack, adjTimecode, isHint);
			}
		}
		catch (Exception ex)
		{
			// Errors are logged and the packet is dropped; the exception does not reach the
			// caller.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(972 / 204, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
}
