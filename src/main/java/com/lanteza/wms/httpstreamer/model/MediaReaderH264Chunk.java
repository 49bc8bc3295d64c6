/*
 * Mutable record of one output chunk: its packet list, start and duration timecodes, video sample
 * range and audio-only flag. The -1 fields stay at -1 until a caller fills them.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264Chunk
{
	public List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();	
	public long timecodeStart = 0;
	public long timecodeDuration = 0;
	public long sampleVideoStart = -1L;
	public long sampleVideoStop = -1L;
	public boolean audioOnly = false;
	public int chunkDurationTarget = 10000;
	
	public long startSample = -1;
	public long startTimecode = -1;
	public long endTimecode = -1;
	public long endSample = -1;
	public long lastTimecode = -1;
}
