/*
 * Holds the shared state for writing one QuickTime-style movie file: brands, the movie timescale,
 * the creation time, one track per track type, a stack of atom start positions, append-mode
 * offsets and the temporary file used by the track index builders. Tracks report each packet's
 * time through addPacket. Every flushInterval of movie time, that call makes all tracks write
 * their buffered packets while their indexes stay open. A final flush(file) writes any remaining
 * packets and also finishes every track's index tables. getDuration and getNextTrackId are derived
 * from the track map, so they reflect every track created so far.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext 
{
	/**
	 * A single 64-byte scratch array handed out as-is by getWorkBuffer, so every caller shares the
	 * same bytes.
	 */
	private byte[] workBuffer = new byte[64];
	public static final long MAXVERSIONZERO_VALUE = 0x100000000L; // 2^32, first value that no longer fits in 32 bits

	private String majorBrand = Base64.valueOf("", -39 - -61);		// Our Major brand
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = {Base64.valueOf("", 357 / 107), FileChunk.getChars(50 - -50, ""), FileChunk.getChars(90 + 41, "")}; // compatible brand list 
	/**
	 * Keyed by track type, so it holds at most one track per type; addTrack with a type already
	 * present replaces the map entry while the list below keeps both.
	 */
	private Map<Integer, QTWriterContextTrack> trackMap = new HashMap<Integer, QTWriterContextTrack>();		 	
	/**
	 * Keeps creation order for getTracks, which the map cannot give.
	 */
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();		 	
	/**
	 * Last-in, first-out file positions; each pushStartLoc must be matched by a popStartLoc, and
	 * popping an empty stack throws EmptyStackException.
	 */
	private Stack<Long> startLocs = new Stack<Long>();		 	
	
	/**
	 * Movie ticks per second.
	 */
	private long timescale = 90000;		 	
	private long time = 0;
	private long mdatLocation = -1;
	private long lastFlushTime = -1;
	/**
	 * Taken from timescale once at construction, i.e. one second at the default 90000; a later
	 * setTimescale does not change it.
	 */
	private long flushInterval = timescale;
	private RandomAccessFile tmpOut = null;
	
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;	// in movie timescale
		
	private boolean debugLog = false;
	private String outPath = "";
	
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		time = new Date().getTime();	
		// 2082844800 is the number of seconds from 1904-01-01 to 1970-01-01, added to the Unix
		// time in seconds.
		time = (int)(time / 1000L) + 2082844800L; // seconds since the QuickTime epoch (1904-01-01)
	}
	
	/**
	 * Only ever raises the stored value, so it ends up as the largest version reported.
	 */
	public void updateHighestAtomVersion(int ver)
	{
		if (ver > highestAtomVersion)
			highestAtomVersion = ver;
	}
	
	public void setIsAppend(boolean isAppend)
	{
		append = isAppend;
	}
	
	public boolean isAppend()
	{
		return append;
	}
	
	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}
	
	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	/**
	 * Returns a copy, so callers can iterate it while tracks are still being added.
	 */
	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackType = new Integer(track.getTrackType());
		trackMap.put(trackType, track);
		tracks.add(track);
	}
	
	/**
	 * Creates and registers a track on first request, so asking for a type is enough to add that
	 * track to the output.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeI = new Integer(trackType);
		QTWriterContextTrack track = trackMap.get(trackTypeI);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			trackMap.put(trackTypeI, track);
			tracks.add(track);
		}
		return track;
	}

	/**
	 * Example at a 90000 timescale: the first packet at time 0 sets lastFlushTime; a packet at
	 * 89999 does nothing, and one at 90000 flushes every track's pending packets and moves
	 * lastFlushTime to 90000.
	 */
	public void addPacket(RandomAccessFile file, long packetSize, long time)
	{
		if (lastFlushTime < 0)
			lastFlushTime = time;
		
		if (time - lastFlushTime >= flushInterval)
		{
			// write pending packets, keep indexes open
			flush(file, false); 
			lastFlushTime = time;
		}
	}
	
	// flush packets
	public void flush(RandomAccessFile file)
	{
		flush(file, true);
	}
	/**
	 * Walks the map in HashMap order, so the order in which tracks' chunks land in the file is not
	 * the creation order.
	 */
	public void flush(RandomAccessFile file, boolean freeIndexes)
	{
		Iterator<QTWriterContextTrack> tracksIt = trackMap.values().iterator();
		while(tracksIt.hasNext())
		{
			QTWriterContextTrack track = tracksIt.next();
			track.flush(file, freeIndexes);
		}
	}
	
	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}
	
	public long popStartLoc()
	{
		return startLocs.pop().longValue();
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	// get maximum duration - longest track duration in movie timescale
	public long getDuration()
	{
		long maxTime = 0;
		
		Iterator<QTWriterContextTrack> trackIt = trackMap.values().iterator();
		while(trackIt.hasNext())
		{
			QTWriterContextTrack track = trackIt.next();
			long trackTime = track.getDuration(timescale);
			if (trackTime > maxTime)
				maxTime = trackTime;
		}

		return maxTime;
	}
	
	/**
	 * Based on the number of track types present, e.g. with video and audio tracks the next id is
	 * 3.
	 */
	public int getNextTrackId()
	{
		return trackMap.size() + 1;
	}
	
	public long getMdatLocation() 
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation) 
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		// Both offsets must be set, since either one alone is not enough to continue an existing
		// file.
		return moovAppendOffset != -1 && mdatAppendOffset != -1;
	}

	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are known and the moov offset comes first in the file.
		return moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	/**
	 * Example: appendDuration 180000 at timescale 90000 gives 2000 ms; a zero timescale returns 0
	 * instead of dividing.
	 */
	public long getAppendDurationMillis()
	{
		if (timescale != 0)
			return appendDuration * 1000L / timescale;
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public String getOutPath() 
	{
		return outPath;
	}

	public void setOutPath(String outPath) 
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion() {
		return highestAtomVersion;
	}

}
