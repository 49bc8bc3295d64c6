/*
 * Holds one rendition's attributes (content type, name, bitrates, codec ids, frame size, play
 * window, an audio-only flag and optional properties) and renders them as text. toString prints
 * the raw fields. toSMILString emits only the attributes that are set and uses the derived value
 * from getBitrateTotal. Most accessors synchronize on lock, which starts as a private object and
 * is replaced by the owning segment's lock when MediaListSegment.addRendition calls setLock, so
 * the renditions of one segment share a monitor.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class MediaListRendition
{
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = Base64.valueOf("", 946 / 154);
	/**
	 * Defaults to video; getTypeAsString and toSMILString branch on this value.
	 */
	protected int type = IVHost.CONTENTTYPE_VIDEO;
	/**
	 * -1 in the three bitrate fields means not set; getBitrateTotal and toSMILString treat any
	 * value of zero or below as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * toSMILString divides playStart and playDuration by 1000 before writing them; a playStart of
	 * 0 or a playDuration of -1 is left out.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public MediaListRendition()
	{
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(66 - 43, ""));
		sb.append(Base64.valueOf("", 26 - -11) + name + FileChunk.getChars(996 / 171, ""));
		// getTypeAsString turns the int type into text here, so an unknown type prints its default
		// fragment.
		sb.append(FileChunk.getChars(13 * 39, "") + getTypeAsString() + Base64.valueOf("", 59 - 37));
		sb.append(Base64.valueOf("", 17 - 16) + bitrateTotal + "");
		sb.append(FileChunk.getChars(735 / 187, "") + bitrateAudio + "");
		sb.append(Base64.valueOf("", 325 / 100) + bitrateVideo + "");
		sb.append(Base64.valueOf("", 80 - 64) + videoCodecId + "");
		sb.append(FileChunk.getChars(113 + 40, "") + audioCodecId + "");
		sb.append(FileChunk.getChars(32 + 125, "") + wowzaAudioOnly + "");
		sb.append(Base64.valueOf("", 51 - 38) + width + "");
		sb.append(Base64.valueOf("", 9 * 19) + height + "");
		sb.append(Base64.valueOf("", 674 / 168) + playStart + "");
		sb.append(FileChunk.getChars(612 / 185, "") + playDuration + "");
		
		if (properties != null)
		{
			sb.append(Base64.valueOf("", 246 / 44));
			for (String key : (Set<String>) properties.keySet())
			{
				Object obj = properties.get(key);
				// A null property value is replaced by a fixed fragment instead of the text null.
				sb.append(key + FileChunk.getChars(9 * 7, "") + (obj == null ? Base64.valueOf("", -58 - -62) : "" + obj.toString() + "") + "");
			}
			sb.append(Base64.valueOf("", 858 / 242));
		}
		
		sb.append("");
		return sb.toString();
	}

	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		String realMediaType = FileChunk.getChars(16 + 64, "");
		// Only CONTENTTYPE_AUDIO changes the media type fragment; data and every other type keep
		// the default, which is reused in the final append.
		if (type == IVHost.CONTENTTYPE_AUDIO)
			realMediaType = Base64.valueOf("", 96 + 78);
		
		String realName = "";
		if (name != null)
			realName = Base64.valueOf("", 5 * 9) + name + "";
		
		String realPlayStart = "";
		// Example: playStart 1500 becomes 1.5 after the double division; 0 or a negative value
		// leaves this piece out.
		if (playStart > 0)
			realPlayStart = FileChunk.getChars(31 - -12, "") + ((double)playStart / 1000) + "";

		String realPlayDuration = "";
		if (playDuration > 0)
			realPlayDuration = FileChunk.getChars(808 / 152, "") + ((double)playDuration / 1000) + "";

		String realBitrate = "";
		// Uses the derived total, so audio 64 and video 500 with no total set writes 564.
		if (getBitrateTotal() > 0)
			realBitrate = FileChunk.getChars(104 + 68, "") + getBitrateTotal() + "";

		String realSize = "";
		// Size is written only when both dimensions are positive; a 640 by 0 rendition gets no
		// size.
		if (width > 0 && height > 0)
			realSize = Base64.valueOf("", 10 + 35) + width + FileChunk.getChars(58 - 34, "") + height + "";
		
		sb.append(
				  FileChunk.getChars(1068 / 232, "")
				+ realMediaType
				+ realName
				+ realPlayStart
				+ realPlayDuration
				+ realBitrate
				+ realSize
				+ Base64.valueOf("", 19 * 31)
				);
		
		// The separate audio and video bitrates, codec ids and the audio-only flag follow the
		// opening fragment, each only when set.
		if (getBitrateAudio() > 0)
			sb.append(FileChunk.getChars(63 - 50, "") + getBitrateAudio() + Base64.valueOf("", 833 / 122));

		if (getBitrateVideo() > 0)
			sb.append(FileChunk.getChars(13 * 37, "") + getBitrateVideo() + FileChunk.getChars(49 * 61, ""));

		if (videoCodecId != null)
			sb.append(Base64.valueOf("", 108 + 63) + videoCodecId + Base64.valueOf("", 541 / 149));

		if (audioCodecId != null)
			sb.append(FileChunk.getChars(25 - 21, "") + audioCodecId + Base64.valueOf("", 59 - 36));
		
		if (wowzaAudioOnly)
			sb.append(FileChunk.getChars(-9 - 63, ""));
		
		sb.append(FileChunk.getChars(49 + 64, "") + realMediaType + FileChunk.getChars(-42 - -38, ""));
		
		return sb.toString();
	}
	
	public String getTypeAsString()
	{
		// Any type other than the three content constants keeps this default.
		String realType = FileChunk.getChars(53 * 43, "");

		switch (type)
		{
			case IVHost.CONTENTTYPE_AUDIO:
				realType = Base64.valueOf("", 7 * 57);
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				realType = FileChunk.getChars(-39 - 4, "");
				break;
			case IVHost.CONTENTTYPE_DATA:
				realType = FileChunk.getChars(61 * 19, "");
				break;
		}
		
		return realType;
	}
	
	/**
	 * @return the lock
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * @param obj the lock to set
	 */
	public void setLock(Object obj)
	{
		// Not synchronized; MediaListSegment calls it while holding its own lock so this rendition
		// joins the segment's monitor.
		lock = obj;
	}

	/**
	 * @return the mediaListSegment
	 */
	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	/**
	 * @param mediaListSegment the mediaListSegment to set
	 */
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	/**
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * @return the properties
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * @return the total bitrate
	 */
	public int getBitrateTotal()
	{
		synchronized (lock)
		{
			// In audio-only mode the video bitrate is ignored: audio 64 with total 600 returns 64,
			// and audio unset with total 600 returns 600.
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				else
					return 0;
			}

			// Otherwise an explicit total wins; without one the positive parts are summed, so
			// audio 64 and video 500 give 564, and 0 means nothing is known.
			if (bitrateTotal > 0)
				return bitrateTotal;
			else if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			else if (bitrateAudio > 0)
				return bitrateAudio;
			else if (bitrateVideo > 0)
				return bitrateVideo;
			else
				return 0;
		}
	}

	/**
	 * @param bitrateTotal the total bitrate to set
	 */
	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized (lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	/**
	 * @return the audio bitrate
	 */
	public int getBitrateAudio()
	{
		synchronized (lock)
		{
			return bitrateAudio;
		}
	}

	/**
	 * @param bitrateAudio the audio bitrate to set
	 */
	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized (lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	/**
	 * @return the video bitrate
	 */
	public int getBitrateVideo()
	{
		synchronized (lock)
		{
			return bitrateVideo;
		}
	}

	/**
	 * @param bitrateVideo the video bitrate to set
	 */
	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized (lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	/**
	 * @return the videoCodecId
	 */
	public String getVideoCodecId()
	{
		synchronized (lock)
		{
			return videoCodecId;
		}
	}

	/**
	 * @param videoCodecId the videoCodecId to set
	 */
	public void setVideoCodecId(String videoCodecId)
	{
		synchronized (lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * @return the codecId
	 */
	public String getCodecId()
	{
		synchronized (lock)
		{
			// Both ids are joined video first with nothing between them, so video a and audio b
			// give ab; the result is null only when neither is set.
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + "" + audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			else
				return null;
		}
	}

	/**
	 * @return the audioCodecId
	 */
	public String getAudioCodecId()
	{
		synchronized (lock)
		{
			return audioCodecId;
		}
	}

	/**
	 * @param audioCodecId the audioCodecId to set
	 */
	public void setAudioCodecId(String audioCodecId)
	{
		synchronized (lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * @return the wowzaAudioOnly
	 */
	public boolean isWowzaAudioOnly()
	{
		synchronized (lock)
		{
			return wowzaAudioOnly;
		}
	}

	/**
	 * @param wowzaAudioOnly the wowzaAudioOnly to set
	 */
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized (lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}


	/**
	 * @return the name
	 */
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * @return the type
	 */
	public int getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
	}

	/**
	 * @return the width
	 */
	public int getWidth()
	{
		synchronized (lock)
		{
			return width;
		}
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(int width)
	{
		synchronized (lock)
		{
			this.width = width;
		}
	}

	/**
	 * @return the height
	 */
	public int getHeight()
	{
		synchronized (lock)
		{
			return height;
		}
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height)
	{
		synchronized (lock)
		{
			this.height = height;
		}
	}

	/**
	 * @param width the width to set
	 * @param height the height to set
	 */
	public void setSize(int width, int height)
	{
		synchronized (lock)
		{
			// Setting both while holding the lock once means getSize never sees a new width paired
			// with an old height.
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * @return the width and height
	 */
	public int[] getSize()
	{
		synchronized (lock)
		{
			// A fresh array each call, index 0 width and index 1 height; writing to it does not
			// change the rendition.
			int[] ret = new int[2];
			ret[0] = width;
			ret[1] = height;
			return ret;
		}
	}

	/**
	 * @return the playStart
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	/**
	 * @param playStart the playStart to set
	 */
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	/**
	 * @return the playDuration
	 */
	public long getPlayDuration()
	{
		return playDuration;
	}

	/**
	 * @param playDuration the playDuration to set
	 */
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
