package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;	
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 192;
	public int firstSampleFlags = 64;	
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	
	// movie level props for moof box
	public long timescaleAdjust = 10000;
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;
	
	// track fragment run (trun) props
	public int trunFlags = 2816;	
	
	// track fragment header (tfhd) props
	public long tfhdDefaultSampleFlags = -1;	
	
	// movie header box
	public int mvhdVersion = 0;

	// track header box
	public int tkhdVersion = 0;
	
	// media header box
	public int mdhdVersion = 0;
	
	// file type 
	public String majorBrand = Base64.valueOf("", 420 / 132);
	public int majorBrandVersion = 0;
	public String [] compatibleBrands = new String[] { Base64.valueOf("", -42 - -34), FileChunk.getChars(79 - 24, ""), Base64.valueOf("", 99 + 84) };	
	
	// handler reference box
	public String componentName = FileChunk.getChars(57 * 23, "");
	
	// movie and track header
	public long createTime = 0;
	
	// file size
	public int mediaSize = 0;
	
	// sidx
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	
	// trak
	public int trackId = 2;
	public int trackType = IVHost.CONTENTTYPE_VIDEO;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	
	// video props
	public byte[] trackAVCCBytes = null;
	
	// audio props
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	
	// read ahead table entries
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	
	public MP4FragmentWriterMedia()
	{
		// java time counts from 1970, QT counts from 1904 (2082844800 seconds earlier)
		createTime = new Date().getTime();
		createTime = (int)(createTime/1000L) + 2082844800L;		
	}

}
