/*
 * Merges up to three per-track sample cursors so that samples come out in time order across
 * tracks. Each track atom that is present gets its own QTMediaCursor with cursorType applied; a
 * null atom leaves that cursor null and its end flag true for good. getCurrentType picks the live
 * track whose seek point is earliest, or latest after a backward step, and every per-sample getter
 * forwards to that track's cursor. Every move, reset and position restore updates the shared end
 * flags and reverse flag.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.vhost.IVHost;

// walks the video (9), audio (8) and data (18) tracks of an MP4 file together in time order
public class H264Cursor
{
	/**
	 * Any of the three may be null, and that track then gets no cursor.
	 */
	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;

	/**
	 * Each is null exactly when the matching track atom is null; the getters check for this before
	 * use.
	 */
	protected IQTMediaCursor vCursor = null;
	protected IQTMediaCursor aCursor = null;
	protected IQTMediaCursor dCursor = null;

	/**
	 * These start true and are cleared in init only when sample 0 is valid, so an empty track
	 * counts as ended from the start.
	 */
	protected boolean vAtEnd = true;
	protected boolean aAtEnd = true;
	protected boolean dAtEnd = true;

	/**
	 * Applied to every cursor that createCursor builds; the three-argument constructor passes 2.
	 */
	protected int cursorType = 2;

	// true after movePrevSample: the latest sample is the current one
	private boolean reverse = false;

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom)
	{
		this(videoTrackAtom, audioTrackAtom, dataTrackAtom, 2);
	}

	public H264Cursor(QTAtomtrak videoTrackAtom, QTAtomtrak audioTrackAtom, QTAtomtrak dataTrackAtom, int cursorType)
	{
		this.videoTrackAtom = videoTrackAtom;
		this.audioTrackAtom = audioTrackAtom;
		this.dataTrackAtom = dataTrackAtom;
		this.cursorType = cursorType;

		// The cursors are built only after cursorType is assigned, because createCursor reads it.
		initVideoCursor();
		initAudioCursor();
		initDataCursor();
	}

	private IQTMediaCursor createCursor(QTAtomtrak trackAtom)
	{
		if (trackAtom == null)
			return null;
		IQTMediaCursor mediaCursor = new QTMediaCursor(trackAtom);
		mediaCursor.setCursorType(cursorType);
		return mediaCursor;
	}

	protected void initVideoCursor()
	{
		vCursor = createCursor(videoTrackAtom);
		// A track whose sample 0 is invalid starts ended and never takes part in getCurrentType.
		vAtEnd = vCursor == null || !vCursor.isSampleValid(0);
	}

	protected void initAudioCursor()
	{
		aCursor = createCursor(audioTrackAtom);
		aAtEnd = aCursor == null || !aCursor.isSampleValid(0);
	}

	protected void initDataCursor()
	{
		dCursor = createCursor(dataTrackAtom);
		dAtEnd = dCursor == null || !dCursor.isSampleValid(0);
	}

	public boolean containsVideo()
	{
		return vCursor != null;
	}

	public boolean containsAudio()
	{
		return aCursor != null;
	}

	public boolean containsData()
	{
		return dCursor != null;
	}

	// type of the track whose sample comes next: 9 video, 8 audio, 18 data, 0 at end
	public int getCurrentType()
	{
		// 0 marks that no track has been chosen yet, so the first live track wins whatever
		// bestTime holds.
		int type = 0;
		double bestTime = 0;

		if (dCursor != null && !dAtEnd)
		{
			type = IVHost.CONTENTTYPE_DATA;
			bestTime = dCursor.getSeekPoint();
		}
		if (vCursor != null && !vAtEnd)
		{
			double time = vCursor.getSeekPoint();
			// A later track must be strictly earlier (or strictly later in reverse) to replace the
			// choice, so ties go to data, then video, then audio. Example: data at 2.0, video at
			// 1.5 and audio at 1.5 picks video.
			if (type == 0 || (reverse ? time > bestTime : time < bestTime))
			{
				type = IVHost.CONTENTTYPE_VIDEO;
				bestTime = time;
			}
		}
		if (aCursor != null && !aAtEnd)
		{
			double time = aCursor.getSeekPoint();
			if (type == 0 || (reverse ? time > bestTime : time < bestTime))
			{
				type = IVHost.CONTENTTYPE_AUDIO;
				bestTime = time;
			}
		}
		return type;
	}

	private IQTMediaCursor getCurrentCursor()
	{
		// The choice is recomputed on every call, so each getter below follows the current
		// ordering; the result is null when no track is live.
		switch (getCurrentType())
		{
			case IVHost.CONTENTTYPE_VIDEO:
				return vCursor;
			case IVHost.CONTENTTYPE_AUDIO:
				return aCursor;
			case IVHost.CONTENTTYPE_DATA:
				return dCursor;
		}
		return null;
	}

	public boolean isAtEnd()
	{
		// Missing tracks count as ended, so a file with only video ends when its video does.
		return vAtEnd && aAtEnd && dAtEnd;
	}

	public boolean isAtVideoEnd()
	{
		return vAtEnd;
	}

	public boolean isAtAudioEnd()
	{
		return aAtEnd;
	}

	public boolean isAtDataEnd()
	{
		return dAtEnd;
	}

	public void moveNextSample()
	{
		// Cleared before choosing, so the earliest track, not the latest, is the one stepped
		// forward.
		reverse = false;
		switch (getCurrentType())
		{
			case IVHost.CONTENTTYPE_VIDEO:
				// Only the chosen track moves, and a failed move marks it ended, removing it from
				// later choices. With no live track nothing changes.
				vAtEnd = !vCursor.moveNextSample();
				break;
			case IVHost.CONTENTTYPE_AUDIO:
				aAtEnd = !aCursor.moveNextSample();
				break;
			case IVHost.CONTENTTYPE_DATA:
				dAtEnd = !dCursor.moveNextSample();
				break;
		}
	}

	public void movePrevSample()
	{
		// Set before choosing, so the track with the latest seek point is the one stepped back.
		reverse = true;
		switch (getCurrentType())
		{
			case IVHost.CONTENTTYPE_VIDEO:
				// A false result here also sets the end flag, so the track drops out of both
				// forward and backward choices until it is repositioned.
				vAtEnd = !vCursor.movePrevSample();
				break;
			case IVHost.CONTENTTYPE_AUDIO:
				aAtEnd = !aCursor.movePrevSample();
				break;
			case IVHost.CONTENTTYPE_DATA:
				dAtEnd = !dCursor.movePrevSample();
				break;
		}
	}

	public long getSample()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? -1 : mediaCursor.getSample();
	}

	public long getTimeMillis()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		// Returns 0 when no track is live; check isAtEnd to tell that apart from a sample at time
		// 0.
		return mediaCursor == null ? 0 : mediaCursor.getTimeMillis();
	}

	public long getTimeScaled(int scale)
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? 0 : mediaCursor.getTimeScaled(scale);
	}

	public long getFileLoc()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		// Returns -1 when there is no current track, while getSize and getSampleDesc return 0.
		return mediaCursor == null ? -1 : mediaCursor.getFileLoc();
	}

	public long getSize()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? 0 : mediaCursor.getSize();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? 0 : mediaCursor.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor != null && mediaCursor.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor mediaCursor = getCurrentCursor();
		return mediaCursor == null ? 0 : mediaCursor.getCTTSMillis();
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Saves each cursor's raw sample index even when the track has ended, unlike
		// getVideoSample. A missing track saves -1 with its end flag, which is always true.
		return new H264CursorPosition(vCursor == null ? -1 : vCursor.getSample(), vAtEnd, aCursor == null ? -1 : aCursor.getSample(), aAtEnd, dCursor == null ? -1 : dCursor.getSample(), dAtEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// A restore always resumes forward ordering.
		reverse = false;
		if (vCursor != null)
			vAtEnd = position.videoAtEnd || !moveTo(vCursor, position.videoSample);
		if (aCursor != null)
			aAtEnd = position.audioAtEnd || !moveTo(aCursor, position.audioSample);
		if (dCursor != null)
			dAtEnd = position.dataAtEnd || !moveTo(dCursor, position.dataSample);
	}

	private static boolean moveTo(IQTMediaCursor mediaCursor, long sample)
	{
		// Skips the seek when the cursor already sits on the valid target, as when restoring a
		// position just saved for a live track.
		if (mediaCursor.getSample() == sample && mediaCursor.isSampleValid(sample))
			return true;
		return mediaCursor.moveToSample(sample);
	}

	// sample positions; a track at its end reports its sample count, a missing track -1
	public long getVideoSample()
	{
		if (vCursor == null)
			return -1;
		return vAtEnd ? vCursor.getSampleCount() : vCursor.getSample();
	}

	public long getAudioSample()
	{
		if (aCursor == null)
			return -1;
		return aAtEnd ? aCursor.getSampleCount() : aCursor.getSample();
	}

	public long getDataSample()
	{
		if (dCursor == null)
			return -1;
		return dAtEnd ? dCursor.getSampleCount() : dCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vAtEnd = !vCursor.moveToSample(sample);
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aAtEnd = !aCursor.moveToSample(sample);
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dAtEnd = !dCursor.moveToSample(sample);
	}

	public void setDataAtEnd()
	{
		// Drops the data track from the ordering without moving its cursor; resetDataAtEnd can
		// bring it back.
		dAtEnd = true;
	}

	public void resetVideoAtEnd()
	{
		// Recomputes the flag from the cursor's current sample, re-admitting the track if that
		// sample is valid.
		vAtEnd = vCursor == null || !vCursor.isSampleValid(vCursor.getSample());
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = aCursor == null || !aCursor.isSampleValid(aCursor.getSample());
	}

	public void resetDataAtEnd()
	{
		dAtEnd = dCursor == null || !dCursor.isSampleValid(dCursor.getSample());
	}

	public long getVideoSampleCount()
	{
		// The counts give 0 for a missing track, whereas the position getters above give -1.
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int kindex)
	{
		// kindex goes straight to the cursor, with no range check here.
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(kindex);
	}

	public long videoFindKeySample(long sample, int dir)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, dir);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	private static long timeMillisToTimecode(IQTMediaCursor mediaCursor, long timeMillis)
	{
		// A missing track or a negative input gives -1 without calling the cursor, so -1 carries
		// through chained calls: videoTimecodeToSample(videoTimeMillisToTimecode(-5)) returns -1.
		return (mediaCursor == null || timeMillis < 0) ? -1 : mediaCursor.timeMillisToTimecode(timeMillis);
	}

	private static long timecodeToSample(IQTMediaCursor mediaCursor, long timecode)
	{
		return (mediaCursor == null || timecode < 0) ? -1 : mediaCursor.timecodeToSample(timecode);
	}

	private static long sampleToTimecode(IQTMediaCursor mediaCursor, long sample)
	{
		return (mediaCursor == null || sample < 0) ? -1 : mediaCursor.sampleToTimecode(sample);
	}

	private static long timecodeToTimeMillis(IQTMediaCursor mediaCursor, long timecode)
	{
		return (mediaCursor == null || timecode < 0) ? -1 : mediaCursor.timecodeToTimeMillis(timecode);
	}

	private static long timecodeToTimeSL(IQTMediaCursor mediaCursor, long timecode)
	{
		return (mediaCursor == null || timecode < 0) ? -1 : mediaCursor.timecodeToTimeSL(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(vCursor, timeMillis);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return timecodeToSample(vCursor, timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(vCursor, sample);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(vCursor, timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return timecodeToTimeSL(vCursor, timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(aCursor, timeMillis);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return timecodeToSample(aCursor, timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(aCursor, sample);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(aCursor, timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return timecodeToTimeSL(aCursor, timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(dCursor, timeMillis);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return timecodeToSample(dCursor, timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return sampleToTimecode(dCursor, sample);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(dCursor, timecode);
	}

	public void close()
	{
		// Closes each cursor that exists; the cursor fields and end flags are left as they were.
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
	}
}
