/*
 * Feeds an RTP stream's audio and video tracks, either from the parent stream's live packets or
 * from the RTP stream's media reader. Each call to play writes what is due and returns the byte
 * count. Live play remembers the last packet sequence sent, so each packet goes out once. File
 * play reads ahead into pendingPackets and releases packets paced to wall-clock time. Both paths
 * pass packets through sendPacket, which holds video back until a key frame, and then flush both
 * packetizers. All state is guarded by lock, and the RTP stream's reset flag triggers reset on the
 * next call.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// hands the packets of a live stream or of a file to the RTP packetizers of the tracks of an RTP stream
public class RTPPlayer
{
	/**
	 * Milliseconds of file data read beyond the current play time, so packets are buffered before
	 * they fall due.
	 */
	private static final long VODLEADTIME = 1000;

	private MediaStreamRTPPlay streamPlay = null;
	/**
	 * Call setLock before playback begins, since threads synchronized on the old and new objects
	 * do not exclude each other.
	 */
	private Object lock = new Object();

	/**
	 * Sequence of the last live packet sent. It is -1 until the first live call picks a starting
	 * point.
	 */
	private long lastSeq = -1;
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	/**
	 * Set again by reset, so video after a reset starts at a key frame.
	 */
	private boolean waitForKeyFrame = true;

	/**
	 * The same cursor goes to the reader on every read until reset replaces it.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private List<AMFPacket> pendingPackets = new ArrayList<AMFPacket>();
	private long vodStartTC = 0;
	/**
	 * -1 means the pacing clock has not started.
	 */
	private long vodRealStartTime = -1;
	/**
	 * Once the reader reports the end, further reads are skipped until reset.
	 */
	private boolean vodAtEnd = false;

	public RTPPlayer(MediaStreamRTPPlay streamPlay)
	{
		this.streamPlay = streamPlay;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized (lock)
		{
			targetAudioSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized (lock)
		{
			targetVideoSeq = seq;
		}
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = streamPlay.getParent().getRTPStream();
		// Gives 1 when there is no RTP stream or the track's packetizer is not an
		// RTPPacketizerBase.
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getVideoTrack());
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = streamPlay.getParent().getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getAudioTrack());
	}

	private int getNextSequence(RTPTrack track)
	{
		if (track != null && track.getRTPPacketizer() instanceof RTPPacketizerBase)
			return ((RTPPacketizerBase)track.getRTPPacketizer()).getNextSequence();
		return 1;
	}

	public void reset()
	{
		// vodStartTC is left as is, but clearing vodRealStartTime makes the next playVOD restart
		// the clock from the stream's start.
		synchronized (lock)
		{
			lastSeq = -1;
			targetAudioSeq = -1;
			targetVideoSeq = -1;
			waitForKeyFrame = true;
			cursor = new PlaylistCursor();
			pendingPackets.clear();
			vodRealStartTime = -1;
			vodAtEnd = false;
		}
	}

	// playback of a file starts now at this timecode
	public void resetVODThrottling(long startTC)
	{
		synchronized (lock)
		{
			vodStartTC = startTC;
			// From here the play position is vodStartTC plus the milliseconds elapsed.
			vodRealStartTime = System.currentTimeMillis();
		}
	}

	// reads the packets of the file up to this time after the start and keeps them for playback
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long duration)
	{
		synchronized (lock)
		{
			// A pending reset is applied first, so the peek reads with a fresh cursor.
			if (rtpStream.isResetPlayStream())
			{
				reset();
				rtpStream.setResetPlayStream(false);
			}
			// A negative start is treated as 0.
			vodStartTC = Math.max(0, rtpStream.getVODStartTimeTC());
			// For example, start 5000 and duration 2000 read up to timecode 7000.
			readVODPackets(rtpStream, vodStartTC + duration);
			// A copy is returned, and the packets stay pending so playVOD still sends them.
			return new ArrayList<AMFPacket>(pendingPackets);
		}
	}

	private void readVODPackets(RTPStream rtpStream, long maxTC)
	{
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null || vodAtEnd)
			return;

		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		// The reader writes packets only up to this timecode.
		writeControl.setMaxTC(maxTC);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, writeControl, writeResults, new long[8], null);
		pendingPackets.addAll(packets);
		if (writeResults.isHitEnd())
			vodAtEnd = true;
	}

	public int play(OutputStream out, long[] reportValues)
	{
		IMediaStream parent = streamPlay.getParent();
		RTPStream rtpStream = parent.getRTPStream();
		// Returns early without the lock, so a paused stream keeps its position and pending
		// packets.
		if (rtpStream == null || rtpStream.isPaused())
			return 0;

		synchronized (lock)
		{
			// The reset flag is checked under the lock, so a reset cannot interleave with sending.
			if (rtpStream.isResetPlayStream())
			{
				reset();
				rtpStream.setResetPlayStream(false);
			}

			if (rtpStream.isLive())
				return playLive(out, parent, rtpStream);
			return playVOD(out, parent, rtpStream);
		}
	}

	private int playLive(OutputStream out, IMediaStream parent, RTPStream rtpStream)
	{
		int bytes = 0;
		IMediaStream stream = parent.getStreams().getStream(parent.getName());
		if (stream == null)
			return 0;
		List<AMFPacket> packets = stream.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return 0;

		// On the first live call, playback starts just before the lower target, so the target
		// packet itself is sent. For example, audio 120 and video 115 give lastSeq 114. With no
		// targets it starts after the newest packet, so only later packets go out.
		if (lastSeq < 0)
		{
			long startSeq = -1;
			if (targetAudioSeq >= 0)
				startSeq = targetAudioSeq;
			if (targetVideoSeq >= 0 && (startSeq < 0 || targetVideoSeq < startSeq))
				startSeq = targetVideoSeq;
			lastSeq = startSeq >= 0 ? startSeq - 1 : packets.get(packets.size() - 1).getSeq();
		}

		for (AMFPacket packet : packets)
		{
			// Packets at or below lastSeq went out on an earlier call.
			if (packet.getSeq() <= lastSeq)
				continue;
			lastSeq = packet.getSeq();
			bytes += sendPacket(out, stream, rtpStream, packet);
		}
		bytes += flushTracks(out, stream, rtpStream);
		return bytes;
	}

	private int playVOD(OutputStream out, IMediaStream parent, RTPStream rtpStream)
	{
		int bytes = 0;
		// The first file call starts the clock at the stream's start timecode.
		if (vodRealStartTime < 0)
			resetVODThrottling(Math.max(0, rtpStream.getVODStartTimeTC()));

		// For example, start 10000 and 2500 ms elapsed give playTC 12500, and reading reaches
		// 13500.
		long playTC = vodStartTC + (System.currentTimeMillis() - vodRealStartTime);
		readVODPackets(rtpStream, playTC + VODLEADTIME);

		long playLen = rtpStream.getVODPlayLen();
		// Sends in list order until a packet is later than playTC. That packet and the ones after
		// it wait for a later call.
		while (pendingPackets.size() > 0)
		{
			AMFPacket packet = pendingPackets.get(0);
			long timecode = packet.getAbsTimecode();
			if (timecode > playTC)
				break;
			pendingPackets.remove(0);
			// A packet whose timecode exceeds a positive playLen is removed without being sent.
			// Zero or less means no limit.
			if (playLen > 0 && timecode > playLen)
				continue;
			bytes += sendPacket(out, parent, rtpStream, packet);
			// Records each sent timecode as the stream's last file position.
			rtpStream.setVODLastTimeTC(timecode);
		}
		bytes += flushTracks(out, parent, rtpStream);
		return bytes;
	}

	private int sendPacket(OutputStream out, IMediaStream stream, RTPStream rtpStream, AMFPacket packet)
	{
		RTPTrack track = null;
		switch (packet.getType())
		{
		case IVHost.CONTENTTYPE_AUDIO:
			track = rtpStream.getAudioTrack();
			break;
		case IVHost.CONTENTTYPE_VIDEO:
			// Video before the first key frame is dropped, while audio passes through.
			if (waitForKeyFrame)
			{
				if (!FLVUtils.isVideoKeyFrame(packet))
					return 0;
				waitForKeyFrame = false;
			}
			track = rtpStream.getVideoTrack();
			break;
		// Other packet types are not sent and count as 0 bytes.
		default:
			return 0;
		}
		if (track == null)
			return 0;

		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		try
		{
			return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.sendPacket: " + e.toString());
		}
		return 0;
	}

	private int flushTracks(OutputStream out, IMediaStream stream, RTPStream rtpStream)
	{
		int bytes = 0;
		// Audio is flushed before video, and missing tracks or packetizers are skipped.
		RTPTrack[] tracks = new RTPTrack[] {rtpStream.getAudioTrack(), rtpStream.getVideoTrack()};
		for (RTPTrack track : tracks)
		{
			if (track != null && track.getRTPPacketizer() != null)
				bytes += track.getRTPPacketizer().flushPackets(out, stream, track);
		}
		return bytes;
	}
}
