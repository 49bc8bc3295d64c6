/*
 * Manages a named group of transcoder output streams and publishes it as a name group in the
 * application's stream map. addMember puts each member's rendition into a single media-list
 * segment. init expands the group name with the stream name, drops members whose destinations are
 * disabled or missing, and moves the lifecycle from PREINIT to ACTIVE. send then drops members
 * that fail codec checks and registers the group once; shutdown unregisters it. One lock, shared
 * with every member, guards the member list, name, lifecycle and isSent, and slower work runs on
 * copies of the member list outside that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: init sets ACTIVE and shutdown sets SHUTDOWN; send does nothing unless
	 * ACTIVE.
	 */
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;

	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	/**
	 * Set by addInternal; removeInternal takes it and nulls it, so a registered group is removed
	 * at most once.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True only while the group is registered through send; shutdown clears it.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		// The one segment holds every member's rendition, which addMember and removeMember keep in
		// step with the member list.
		mediaList.addSegment(mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			// The lock is released after this check, so the lifecycle is checked again once
			// addInternal finishes.
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Codec validation may remove members, so the member count is read only afterward.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		boolean isMembers = false;
		synchronized (lock)
		{
			isMembers = members.size() > 0;
		}
		if (isMembers)
		{
			addInternal(liveStreamTranscoder);
			boolean doRemove = false;
			synchronized (lock)
			{
				// If shutdown ran during addInternal, it saw isSent false and skipped removal, so
				// the group just registered is removed here instead.
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					doRemove = true;
			}
			if (doRemove)
				removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(62 - -43, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(924 / 136, "") + getName());
	}
	
	/**
	 * Builds a new map group from a snapshot of member names, registers it in the application's
	 * stream map, then stores it and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);
		List<TranscoderStreamNameGroupMember> tempList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			tempList.addAll(members);
		}
		for(TranscoderStreamNameGroupMember m : tempList)
			nameGroup.add(m.getName());
		mediaStreamMap.addNameGroup(nameGroup);
		synchronized (lock)
		{
			this.nameGroup = nameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(51 - -43, "")+liveStreamTranscoder.getContextStr()+FileChunk.getChars(47 * 51, "")+nameGroup.getName());
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized (lock)
		{
			// Swapping the field to null under the lock means only one of several concurrent
			// callers sees the group and unregisters it.
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
			mediaStreamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(187 / 45, "") + liveStreamTranscoder.getContextStr() + Base64.valueOf("", 525 / 105) + nameGroup.getName());
		}
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		Map<String, String> vars = new HashMap<String, String>();
		// The name is expanded with a single variable bound to the transcoder's stream name.
		vars.put(FileChunk.getChars(13 * 17, ""), liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(name, vars);
		// Runs before the lifecycle becomes ACTIVE, so send only ever sees the pruned member list.
		validateMembers(liveStreamTranscoder, transcodingStream);
		synchronized (lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Removes the registration only if send completed; the lifecycle change also makes an
	 * in-flight send undo its own registration.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean doRemove = false;
		synchronized (lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				doRemove = true;
			}
		}
		if (doRemove)
			removeInternal(liveStreamTranscoder);
	}

	/**
	 * Checks readiness only before the group is sent; each member is checked outside the lock
	 * against a snapshot.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness testValues)
	{
		List<TranscoderStreamNameGroupMember> tempList = null;
		synchronized (lock)
		{
			if (!isSent)
			{
				tempList = new ArrayList<TranscoderStreamNameGroupMember>();
				tempList.addAll(members);
			}
		}
		if (tempList != null && tempList.size() > 0)
		{
			for (TranscoderStreamNameGroupMember m : tempList)
				m.checkRediness(testValues, liveStreamTranscoder, transcodingStream);
		}
	}

	/**
	 * Iterates a copy so removeMember can change the list. Audio must be AAC or MP3, and MP3 also
	 * needs a rendition codec id equal to a fixed string; video must be H.264. A member failing
	 * either its audio or video check is removed entirely.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tempList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			tempList.addAll(members);
		}

		for (TranscoderStreamNameGroupMember m : tempList)
		{
			boolean removeFlag = false;
			if(m.isAudio)
			{
				int audioFlvCodec = m.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String codecId = m.getMediaListRendition().getAudioCodecId();
				// A null codec id is replaced by a fixed default, both for the log message and for
				// the MP3 comparison.
				if (codecId == null)
					codecId = FileChunk.getChars(772 / 131, "");
				if (audioFlvCodec != IVHost.CODEC_AUDIO_AAC && audioFlvCodec != IVHost.CODEC_AUDIO_MP3)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.valueOf("", 1474 / 215)+liveStreamTranscoder.getContextStr()+Base64.valueOf("", 5 + 79)+m.getName()+Base64.valueOf("", 1320 / 204)+FLVUtils.audioCodecToString(audioFlvCodec)+FileChunk.getChars(73 - 3, "")+codecId+"");
					removeFlag = true;
				}

				if (audioFlvCodec == IVHost.CODEC_AUDIO_MP3 && !FileChunk.getChars(-12 - 41, "").equals(codecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(18 - -46, "")+liveStreamTranscoder.getContextStr()+FileChunk.getChars(-29 - 48, "")+m.getName()+Base64.valueOf("", 46 - 14)+FLVUtils.audioCodecToString(audioFlvCodec)+FileChunk.getChars(1367 / 205, "")+codecId+"");
					removeFlag = true;
				}
			}
			
			if (m.isVideo)
			{
				int videoFlvCodec = m.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String codecId = m.getMediaListRendition().getVideoCodecId();
				if (codecId == null)
					codecId = FileChunk.getChars(139 / 42, "");
				if (videoFlvCodec != IVHost.CODEC_VIDEO_H264)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(119 - 3, "")+liveStreamTranscoder.getContextStr()+Base64.valueOf("", 702 / 160)+m.getName()+Base64.valueOf("", 252 / 50)+FLVUtils.videoCodecToString(videoFlvCodec)+Base64.valueOf("", -18 - 54)+codecId+"");
					removeFlag = true;
				}
			}
			if (removeFlag)
				removeMember(m);
		}
	}

	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tempList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			tempList.addAll(members);
		}
		for (TranscoderStreamNameGroupMember m : tempList)
		{
			String name = m.getName();
			TranscoderStreamDestination dst = transcoderStream.getDestination(name);
			TranscoderSessionDestination sessionDst = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			// A disabled destination is removed without a warning; a destination missing from the
			// stream or session is removed with a warning.
			if (dst != null && !dst.isEnable())
				removeMember(m);
			else if (dst == null || sessionDst == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.valueOf("", -22 - 16)+liveStreamTranscoder.getContextStr()+Base64.valueOf("", 323 / 100)+name);
				removeMember(m);
			}
			else
			{
				// Members that are kept lose their audio or video flag when the destination
				// disables that track.
				synchronized (lock)
				{
					if (dst.isAudioDisable())
						m.isAudio = false;
					if (dst.isVideoDisable())
						m.isVideo = false;
				}
			}
		}
	}

	/**
	 * Members are handed this same object in addMember, so they synchronize on the group's
	 * monitor.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}

	public String getName(String nameIndex)
	{
		String ret = getName();
		if (ret == null)
			ret = FileChunk.getChars(17 * 49, "") + name;
		// Replaces every occurrence of a fixed token in the name with nameIndex.
		return ret.replace(FileChunk.getChars(28 - 48, ""), nameIndex);
	}
	
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * No duplicate check is made, so adding the same member twice lists it twice.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember ret = null;
		synchronized (lock)
		{
			// List.remove drops only the first matching entry.
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return ret;
	}

	/**
	 * Returns a copy, so callers can iterate it while members are added or removed.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> ret = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			ret.addAll(members);
		}
		return ret;
	}

}
