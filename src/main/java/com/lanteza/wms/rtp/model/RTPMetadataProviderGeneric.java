/*
 * Builds a serialized AMF metadata message from an RTP stream. Each track adds a per-track object
 * to a list, and audio and video tracks also set stream-level values in a mixed array. The
 * stream's info and attribute maps are copied into a nested object. The list, holding a name item
 * and then the mixed array, is serialized to bytes, and any exception is logged and null is
 * returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	
	/**
	 * Walks the tracks in the order getTrackNames returns them. When there are several audio or
	 * video tracks, later ones overwrite the same top-level keys, so the last track of each kind
	 * wins.
	 */
	public byte [] getMetadataPacket(RTPStream rtpStream)
	{
		byte [] data = null;
		try
		{
			AMFDataMixedArray	metaData = new AMFDataMixedArray();
			AMFDataArray	tracksList = new AMFDataArray();
			
			Iterator<String> trackNames = rtpStream.getTrackNames().iterator();
			while(trackNames.hasNext())
			{
				String trackName = trackNames.next();
				RTPTrack track = rtpStream.getTrack(trackName);
				
				AMFDataObj trackInfo = new AMFDataObj();
				trackInfo.put(FileChunk.getChars(9 + 16, ""), new AMFDataItem(track.getTimescale()));
				trackInfo.put(FileChunk.getChars(41 * 9, ""), new AMFDataItem(Base64.valueOf("", 31 + 108)));
				AMFDataArray formatsList = new AMFDataArray();
				AMFDataObj formatInfo = new AMFDataObj();
				formatInfo.put(FileChunk.getChars(512 / 155, ""), new AMFDataItem(track.getSampleType()));
				formatsList.add(formatInfo);

				// Bitrate is read once per track and written only when positive. The division by
				// 1024 is integer division, so 131072 gives 128 and 1000 gives 0.
				int bitrate = track.getBitrate();
				trackInfo.put(FileChunk.getChars(53 + 33, ""), formatsList);
				
				if(track.isAudio())
				{
					metaData.put(FileChunk.getChars(-4 - 18, ""), new AMFDataItem(track.getChannelCount()));
					metaData.put(FileChunk.getChars(447 / 78, ""), new AMFDataItem(track.getTimescale()));
					metaData.put(Base64.valueOf("", 1233 / 220), new AMFDataItem(Base64.valueOf("", 16 - -63)));
					if(bitrate > 0)
						metaData.put(FileChunk.getChars(17 - 12, ""), new AMFDataItem(bitrate/1024));
				}
				if(track.isVideo())
				{
					metaData.put(FileChunk.getChars(1362 / 215, ""), new AMFDataItem(track.getDisplayWidth()));
					metaData.put(FileChunk.getChars(1250 / 189, ""), new AMFDataItem(track.getDisplayHeight()));
					// Display width and height are written under a second pair of keys as well,
					// and frame dimensions are added after them.
					metaData.put(FileChunk.getChars(63 - -6, ""), new AMFDataItem(track.getDisplayWidth()));
					metaData.put(FileChunk.getChars(-7 - 54, ""), new AMFDataItem(track.getDisplayHeight()));
					metaData.put(Base64.valueOf("", 9 + 21), new AMFDataItem(track.getFrameWidth()));
					metaData.put(FileChunk.getChars(1282 / 248, ""), new AMFDataItem(track.getFrameHeight()));
					metaData.put(Base64.valueOf("", 878 / 169), new AMFDataItem(FileChunk.getChars(17 - 19, "")));
					if(bitrate > 0)
						metaData.put(Base64.valueOf("", 65 + 2), new AMFDataItem(bitrate/1024));
				}
				
				tracksList.add(trackInfo);
			}

			metaData.put(FileChunk.getChars(7 * 35, ""), tracksList);

			AMFDataObj	streamInfo = new AMFDataObj();
			// Entries with a null value are skipped so that no null item reaches the AMF object;
			// the attribute map below follows the same rule.
			Map<String, String> sdpInfo = rtpStream.getStreamInfo();
			Iterator<String> streamInfoKeysIter = sdpInfo.keySet().iterator();
			while(streamInfoKeysIter.hasNext())
			{
				String key = streamInfoKeysIter.next();
				String value = sdpInfo.get(key);
				if(value == null)
					continue;
				streamInfo.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj	additionalInfo = new AMFDataObj();
			Map<String, String> sdpAttribs = rtpStream.getStreamAttributes();
			Iterator<String> additionalInfoKeysIter = sdpAttribs.keySet().iterator();
			while(additionalInfoKeysIter.hasNext())
			{
				String key = additionalInfoKeysIter.next();
				String value = sdpAttribs.get(key);
				if(value == null)
					continue;
				additionalInfo.put(key, new AMFDataItem(value));
			}

			// Attributes are nested inside the stream-info object rather than placed at the top
			// level of the metadata.
			streamInfo.put(FileChunk.getChars(31 * 13, ""), additionalInfo);

			
			metaData.put(Base64.valueOf("", 33 * 21), streamInfo);
			
			
			// The message is a two-element list: the name item first, then the metadata array.
			AMFDataList onMetaData = new AMFDataList();
			onMetaData.add(new AMFDataItem(FileChunk.getChars(609 / 115, "")));
			onMetaData.add(metaData);

			byte [] outBuff = onMetaData.serialize();
			data = outBuff;
		}
		catch (Exception e)
		{
			// Logs through the ModuleCore logger; data stays null, so callers receive null when
			// building or serializing fails.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", -9 - -48) + e.toString());
			e.printStackTrace();
		}
		return data;
	}

	


}
