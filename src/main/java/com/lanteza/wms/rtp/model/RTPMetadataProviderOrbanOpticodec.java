/*
 * Produces AMF metadata for an RTP stream from one mutable snapshot of fields. The snapshot is
 * refreshed from the audio track when a packet is requested and from RTCP SDES reports as they
 * arrive. getMetadataPacket updates the stored snapshot in place and serializes it. onSDES works
 * on a copy, fills it from the track and from a split SDES entry, and only when the copy differs
 * does it replace the snapshot and push it into the media stream as a data packet. That packet's
 * timecode comes from the provider given to setTimecodeProvider, and nothing is pushed until one
 * is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec  implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Supplies the adjusted timecode for pushed packets; while it is null, sendMetaData writes
	 * nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	/**
	 * Holds the first stream passed to getMetadataPacket; later calls do not replace it.
	 */
	private RTPStream stream = null;
	
	/**
	 * The last accepted snapshot. getMetadataPacket edits it in place, while onSDES swaps in a new
	 * object only when the values changed.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();

	/**
	 * Set once at construction and written into every message, so the date value is the same in
	 * all messages from this instance.
	 */
	private Date date = new Date();
	
	/**
	 * Copies each snapshot field into a mixed array under fixed keys and places it after a name
	 * item. If an exception occurs, the list is still returned, possibly empty, because the name
	 * item and the array are only added after every put has succeeded.
	 */
	private final AMFDataList buildMetaDataList(OnMetaDataData metaDataObj)
	{
		AMFDataList onMetaData = new AMFDataList();
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			metaData.put(FileChunk.getChars(639 / 162, ""), new AMFDataItem(metaDataObj.width));
			metaData.put(FileChunk.getChars(51 * 25, ""), new AMFDataItem(metaDataObj.height));//$NON-NLS-1$
			metaData.put(FileChunk.getChars(60 + 73, ""), new AMFDataItem(metaDataObj.videoBitrate));//$NON-NLS-1$
			metaData.put(FileChunk.getChars(63 + 61, ""), new AMFDataItem(metaDataObj.channels));//$NON-NLS-1$
			metaData.put(Base64.valueOf("", 63 * 45), new AMFDataItem(metaDataObj.sampleRate));

			metaData.put(FileChunk.getChars(37 + 13, ""), new AMFDataItem(metaDataObj.encoder));
			metaData.put(Base64.valueOf("", 74 + 71), new AMFDataItem(date));//$NON-NLS-1$

			metaData.put(FileChunk.getChars(3 * 41, ""), new AMFDataItem(metaDataObj.audioCodec));
			metaData.put(FileChunk.getChars(35 * 21, ""), new AMFDataItem(metaDataObj.videoCodec));//$NON-NLS-1$
			metaData.put(Base64.valueOf("", 118 - 28), new AMFDataItem(metaDataObj.videoProfile));
			metaData.put(Base64.valueOf("", 141 / 44), new AMFDataItem(metaDataObj.audioProfile));
			
			metaData.put(FileChunk.getChars(70 + 96, ""), new AMFDataItem(metaDataObj.streamName));//$NON-NLS-1$
			metaData.put(Base64.valueOf("", 86 + 88), new AMFDataItem(metaDataObj.streamTitle));
			metaData.put(Base64.valueOf("", 17 * 3), new AMFDataItem(metaDataObj.streamDescription));
			metaData.put(Base64.valueOf("", 17 * 15), new AMFDataItem(metaDataObj.sessionName));
			
			metaData.put(Base64.valueOf("", -11 - 23), new AMFDataItem(metaDataObj.sdpTitle));
			metaData.put(FileChunk.getChars(117 + 86, ""), new AMFDataItem(metaDataObj.sdpDescription));//$NON-NLS-1$
			
			onMetaData.add(new AMFDataItem(Base64.valueOf("", -5 - -64)));
			onMetaData.add(metaData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(5 * 61, "") + e.toString());//$NON-NLS-1$
			e.printStackTrace();
		}
		
		return onMetaData;
	}

	/**
	 * Returns null if serialization throws; sendMetaData checks for null, and getMetadataPacket
	 * passes it on to its caller.
	 */
	private final byte [] serializeMetaData(OnMetaDataData metaDataObj)
	{
		byte [] outBuff = null;
		
		try
		{
			outBuff = buildMetaDataList(metaDataObj).serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(-43 - 61, "") + e.toString());//$NON-NLS-1$
			e.printStackTrace();
		}

		return outBuff;
	}
	
	
	/**
	 * Only the audio track feeds the snapshot here. A stream without an audio track leaves the
	 * snapshot unchanged, so its defaults or earlier values are serialized.
	 */
	public byte [] getMetadataPacket(RTPStream rtpStream)
	{
		if(stream == null)
			stream = rtpStream;
		
		RTPTrack audioTrack = rtpStream.getAudioTrack();
		updateMetaDataFromTrack(metaData, audioTrack);
		
		byte [] data = serializeMetaData(metaData);
		return data;
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	/**
	 * Field holder for one metadata state. It starts from fixed defaults, such as 2 channels at
	 * 44100, until updated.
	 */
	class OnMetaDataData implements Serializable
	{
		int width = 0x20;
		int height = 0x0A;
		int videoBitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = Base64.valueOf("", 17 * 25);
		String audioCodec = "";
		String videoCodec = "";
		String videoProfile = "";//$NON-NLS-1$
		String audioProfile = "";//$NON-NLS-1$
		String streamName = "";//$NON-NLS-1$
		String streamTitle = "";//$NON-NLS-1$
		String streamDescription = "";//$NON-NLS-1$
		String sessionName = "";//$NON-NLS-1$
		String sdpTitle = "";//$NON-NLS-1$
		String sdpDescription = "";//$NON-NLS-1$

		/**
		 * Builds a readable dump of every field, with labels placed between the values.
		 */
		public String toString()
		{
			StringBuffer strOut = new StringBuffer();
			strOut.append(FileChunk.getChars(1 - -9, ""));//$NON-NLS-1$
			strOut.append(Base64.valueOf("", 25 * 61) + width + "");//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(53 + 84, "") + height + "");//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(Base64.valueOf("", 160 / 47) + videoBitrate + "");//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(-3 - 41, "") + channels + "");//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(67 - 12, "") + sampleRate + "");//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(Base64.valueOf("", 298 / 53) + encoder + Base64.valueOf("", 41 * 39));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(21 * 23, "") + audioCodec + FileChunk.getChars(1248 / 222, ""));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(16 - 10, "") + videoCodec + FileChunk.getChars(53 + 90, ""));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(Base64.valueOf("", 1172 / 217) + videoProfile + FileChunk.getChars(18 + 41, ""));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(-19 - 14, "") + audioProfile + FileChunk.getChars(-50 - -12, ""));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(8 + 67, "") + streamName + Base64.valueOf("", 19 * 7));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(41 * 57, "") + streamTitle + Base64.valueOf("", 345 / 62));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(41 * 57, "") + streamDescription + Base64.valueOf("", 40 - -16));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(Base64.valueOf("", 35 * 51) + sessionName + FileChunk.getChars(49 * 25, ""));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(FileChunk.getChars(8 - 30, "") + sdpTitle + FileChunk.getChars(-59 - 57, ""));//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(Base64.valueOf("", 92 + 64) + sdpDescription + "");//$NON-NLS-1$ //$NON-NLS-2$
			strOut.append(""); //$NON-NLS-1$//$NON-NLS-2$
			
			return strOut.toString();
		}
		
		/**
		 * Copies every field one by one; the strings are shared rather than copied, which is
		 * enough since Java strings cannot change.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData v = new OnMetaDataData();
			v.width = this.width;
			v.height = this.height;
			v.videoBitrate = this.videoBitrate;
			v.channels = this.channels;
			v.sampleRate = this.sampleRate;
			v.encoder = this.encoder;
			v.audioCodec = this.audioCodec;
			v.videoCodec = this.videoCodec;
			v.videoProfile = this.videoProfile;
			v.audioProfile = this.audioProfile;
			v.streamName = this.streamName;
			v.streamTitle = this.streamTitle;
			v.streamDescription = this.streamDescription;
			v.sessionName = this.sessionName;
			v.sdpTitle = this.sdpTitle;
			v.sdpDescription = this.sdpDescription;

			return v;
		}
		
		/**
		 * Compares all sixteen fields and stops at the first difference; onSDES calls this with
		 * its stored snapshot. A null argument, or a null string field in v, throws
		 * NullPointerException.
		 */
		public boolean equals(OnMetaDataData v)
		{
			if (v.width != this.width)
				return false;
			if (v.height != this.height)
				return false;
			if (v.videoBitrate != this.videoBitrate)
				return false;
			if (v.channels != this.channels)
				return false;
			if (v.sampleRate != this.sampleRate)
				return false;
			if (!v.encoder.equals(this.encoder))
				return false;
			if (!v.audioCodec.equals(this.audioCodec))
				return false;
			if (!v.videoCodec.equals(this.videoCodec))
				return false;
			if (!v.videoProfile.equals(this.videoProfile))
				return false;
			if (!v.audioProfile.equals(this.audioProfile))
				return false;
			if (!v.streamName.equals(this.streamName))
				return false;
			if (!v.streamTitle.equals(this.streamTitle))
				return false;
			if (!v.streamDescription.equals(this.streamDescription))
				return false;
			if (!v.sessionName.equals(this.sessionName))
				return false;
			if (!v.sdpTitle.equals(this.sdpTitle))
				return false;
			if (!v.sdpDescription.equals(this.sdpDescription))
				return false;

			return true;
		}
	}
	/**
	 * Returns without changes when the track or its stream is null. Channel count and timescale
	 * overwrite the snapshot unconditionally, while the session and stream names change only when
	 * the stream reports a non-null value.
	 */
	private final void updateMetaDataFromTrack(OnMetaDataData metaDataObj, RTPTrack track)
	{
		if(track == null)
			return;
		
		RTPStream rtpStream = track.getRTPStream();
		
		if(rtpStream == null)
			return;
		
		String tmpStr = null;
		
		metaDataObj.channels = track.getChannelCount();
		metaDataObj.sampleRate = track.getTimescale();
		tmpStr = rtpStream.getStreamInfo(FileChunk.getChars(95 - 24, ""));//$NON-NLS-1$
		if(tmpStr != null)
			metaDataObj.sessionName = tmpStr;
		
		tmpStr = rtpStream.getStreamInfo(FileChunk.getChars(924 / 193, ""));//$NON-NLS-1$
		if(tmpStr != null)
			metaDataObj.streamName = tmpStr;
		
		// The track-level entry is preferred, and the stream-level entry is used only when the
		// track has none.
		tmpStr = track.getTrackInfo(Base64.valueOf("", 87 - 51));//$NON-NLS-1$
		if(tmpStr == null)
			tmpStr = rtpStream.getStreamInfo(FileChunk.getChars(1397 / 227, ""));//$NON-NLS-1$
		
		if(tmpStr != null)
		{
			int sep = tmpStr.indexOf("");//$NON-NLS-1$
			if(sep >= 0)
			{
				String sizeStr = tmpStr.substring(sep+1);
				// Only a positive parsed number replaces the stored width; unparseable text leaves
				// width at -1, so the old value stays.
				int width = -1;
				try{width = Integer.parseInt(sizeStr);}catch(Exception e){}
				if(width > 0)
					metaDataObj.width = width;
			}
		}
	}
	

	/**
	 * Handles an SDES report. The work is done on a clone so the stored snapshot is untouched
	 * unless the result differs. Equal results send nothing, so repeated identical reports do not
	 * produce duplicate packets.
	 */
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesMap)
	{
		try
		{
			OnMetaDataData newMetaDataObj = metaData.clone();
		
			updateMetaDataFromTrack(newMetaDataObj, track);
			
			String smilInfo = sdesMap.get(Base64.valueOf("", 21 * 63));//$NON-NLS-1$
			if(smilInfo!=null)
			{
				// Each trimmed, non-empty piece is split into a name and a value. Names are
				// matched ignoring case, and names that match nothing are dropped.
				String[] stringArray = smilInfo.split(FileChunk.getChars(59 * 27, ""));//$NON-NLS-1$
				for (int i=0; i < stringArray.length; i++)
				{
					String val = stringArray[i].trim();
					if(val.length() > 0)
					{
						int sep = val.indexOf("");//$NON-NLS-1$
						if(sep >= 0)
						{
							String pname = val.substring(0,sep);
							String pvalue = val.substring(sep+1);
							if(pname.equalsIgnoreCase(Base64.valueOf("", 751 / 153)))//$NON-NLS-1$
							{
								newMetaDataObj.sdpTitle = pvalue;
							}
							else if(pname.equalsIgnoreCase(FileChunk.getChars(-5 - -8, "")))//$NON-NLS-1$
							{
								newMetaDataObj.videoCodec = pvalue;
							}
							else if(pname.equalsIgnoreCase(FileChunk.getChars(-55 - 35, "")))//$NON-NLS-1$
							{
								newMetaDataObj.sdpDescription = pvalue;
							}
						}
					}
				}
			}
				
			// The reference is replaced before sending, so later comparisons use the new state
			// even if the send fails and only logs.
			if(!newMetaDataObj.equals(metaData))
			{
				metaData = newMetaDataObj;
				sendMetaData(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.valueOf("", 1356 / 220)+e.toString());//$NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Writes the serialized snapshot into the track's media stream as one data packet.
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData metaDataObj)
	{
		try
		{
			byte [] data = serializeMetaData(metaDataObj);
			if(data != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				long timecode = -1;
				if(timecodeProvider != null)
					timecode  = timecodeProvider.getAdjTimecode(track);
				
				// Skips the write when there is no timecode provider, when the provider returns
				// -1, or when no media stream is attached.
				if(timecode != -1 && stream != null && data != null)
				{
					// The data type, timecode, size, start and payload calls run under the stream
					// lock, so other writers holding it cannot interleave their own packet steps
					// with these.
					synchronized(track.getRTPStream().getStreamLock())
					{
						// 18: AMF0 data packet
						stream.setDataType(IVHost.CONTENTTYPE_DATA);
						stream.setDataTC(timecode, true);
						stream.setDataSize(data.length);
						stream.startDataPacket();
						stream.addDataData(data, 0, data.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.valueOf("", 5 * 39)+e.toString());//$NON-NLS-1$
			e.printStackTrace();
		}
	}

}
