/*
 * Builds and serves the index for on-demand HTTP streaming of either one recorded file or a
 * playlist of video renditions. init sets up a disconnected stream, then either indexes the
 * playlist's renditions or registers a single item for the file. Each rendition is an
 * HTTPStreamerSanJoseIndexItem kept in insertion order in order and, for playlists, also keyed by
 * its bitrate string in items; the items map is the lock for both collections. open, indexFile and
 * close run over every item, getABSTData serializes one item's fragment timing into a bootstrap
 * box, getPlaylistStr builds the manifest text around that data, and getChunk returns one fragment
 * from the selected item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate string to item; only indexPlaylist adds entries, so in the single-file case this map
	 * stays empty and all lookups go through order. Synchronizing on this map also guards order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in the order they were indexed. The manifest identifiers and the single-item shortcuts
	 * in getABSTData and getChunk depend on this order.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order= new ArrayList<HTTPStreamerSanJoseIndexItem>();

	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String recordingsPath, String streamName, long requestedStartTime, long requestedEndTime, TimedTextRequest ttRequest)
	{
		super.init(appContext, httpStreamerSession, contextStr, recordingsPath, streamName, requestedStartTime, requestedEndTime, ttRequest);
		// The disconnected stream is bound to the application's stream map and named for the
		// recording, so later item work has a stream tied to this session.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, recordingsPath, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		int contentType = appInstance.getMediaReaderContentType(recordingsPath);
		
		// Content type 2 selects playlist indexing. Any other type is treated as one plain file.
		if (contentType == 2)
			indexPlaylist();
		else
		{
			// A single file gets exactly one item named by joining recordingsPath and streamName.
			// It goes only into order, with no bitrate key, so it is reached through the size-one
			// shortcuts.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(recordingsPath+""+streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			synchronized(items)
			{
				order.add(item);
			}
			
		}
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		// Iterates over a snapshot, so the lock is not held while item getters run.
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			list.add(item.getStreamName());
		}
		return list;
	}

	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			// adjustStreamName may return null, and such names are dropped. The result can
			// therefore be shorter than getStreamNamesRaw and no longer line up with it by
			// position.
			String streamNameAdj = adjustStreamName(item.getStreamName());
			if (streamNameAdj != null)
				list.add(streamNameAdj);
		}
		return list;
	}

	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			list.add(new Long(item.getBitrate()));
		}
		return list;
	}
	
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String bitrateStreamName = null;
		HTTPStreamerSanJoseIndexItem item = null;
		// Only the items map is searched, so this returns null in the single-file case or for an
		// unknown bitrate string.
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			bitrateStreamName = adjustStreamName(item.getStreamName());
				
		return bitrateStreamName;
	}
	
	public void indexPlaylist()
	{
		String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		try 
		{
			// Any failure from parsing, or from the checks below, ends in the catch at the bottom,
			// which logs it and leaves whatever items were already added.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.getChars(5 - -7, "") + contextStr + FileChunk.getChars(17 * 51, ""));
				return;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.valueOf("", 562 / 108) + contextStr + Base64.valueOf("", 45 + 110));
				return;
			}
			
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			// A segment with no renditions leaves the index empty; callers then see empty lists
			// and null bootstrap data.
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.valueOf("", -43 - 51) + contextStr + FileChunk.getChars(15 * 63, ""));
				return;				
			}

			for(MediaListRendition mediaListRendition : mediaListRenditions)
			{
				// Only video renditions are indexed, and renditions flagged audio-only are skipped
				// even when their type is video.
				if (mediaListRendition.getType() != IVHost.CONTENTTYPE_VIDEO || mediaListRendition.isWowzaAudioOnly())
					continue;
				
				String renditionName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();
				HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
				item.setStreamName(renditionName);
				item.setBitrate(bitrate);
				item.setResolvePlayAlias(true);
				item.setPlayStart(getPlayStart());
				item.setPlayDuration(getPlayDuration());
				synchronized(items)
				{
					// The key is the decimal total bitrate, for example 800000 becomes "800000".
					// Two renditions with the same bitrate both go into order, but the later one
					// replaces the earlier one in items.
					items.put(bitrate+"", item);
					order.add(item);
				}
			}			
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(39 + 2, "") + contextStr + FileChunk.getChars(1096 / 161, "") + e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			String contextStr = appInstance.getContextStr()+""+item.getStreamName();
			
			try 
			{
				// Each item is indexed on its own; a failure is logged and the loop moves to the
				// next item, so one bad rendition does not stop the rest.
				item.indexFile(httpStreamerSession);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(-61 - 27, "") + contextStr + Base64.valueOf("", 1251 / 197) + e.toString());
			}
		}
	}
	
	/**
	 * Returns a shallow snapshot made under the lock, so callers can iterate while other threads
	 * add items.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> copyOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> list = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			list.addAll(order);
		}
		return list;
	}
	
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			String contextStr = appInstance.getContextStr()+""+item.getStreamName();
			
			try 
			{
				// Failures are logged per item so every remaining item still gets closed.
				item.close();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(1299 / 214, "") + contextStr + Base64.valueOf("", 34 + 23) + e.toString());
			}
		}
	}
	
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			String contextStr = appInstance.getContextStr()+""+item.getStreamName();
			
			try 
			{
				item.open();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.valueOf("", 721 / 181) + contextStr + FileChunk.getChars(1163 / 229, "") + e.toString());
			}
		}
	}

	public byte[] getABSTData(String itemKey)
	{
		init();
		
		byte[] abstData = null;
		HTTPStreamerSanJoseIndexItem item = null;
		
		synchronized(items)
		{
			// With exactly one item the key is ignored, because the single-file item has no key.
			// With several items a null key selects nothing and the result is null.
			if (order.size() == 1)
				item = order.get(0);
			else if (itemKey != null && order.size() > 1)
				item = items.get(itemKey);
		}
		
		if (item != null)
			abstData = getABSTData(item);
		
		return abstData;
	}
	
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		
		byte[] abstData = null;
		
		if (item == null)
			return abstData;
		
		try 
		{			
			int itemCount = item.getIndexCount();
			// No index entries means no bootstrap data; the method returns null rather than a box
			// with no fragments.
			if (itemCount <= 0)
				return abstData;
				
			int labelCount = 1;
			
			String movieMetaTitle = "";
			String movieMetaArtist = "";
			String movieMetaCopyright = "";
			String movieMetaDescription = "";
			
			String trackMetaTitle = "";
			String trackMetaDescription = "";							

			// One 16-byte fragment entry is written per index entry: a 4-byte fragment number, an
			// 8-byte timestamp and a 4-byte duration.
			int dataLength = itemCount;
			
			int abstBoxSize = 0;
			
			abstBoxSize += 8;			// box header
			abstBoxSize += 4;	// (1 byte version + 3 bytes flags) 
			
			abstBoxSize += 4;	// BootstrapinfoVersion 

			abstBoxSize += 1;	// Flags 
			
			abstBoxSize += 4;	// TimeScale 
			
			abstBoxSize += 8;	// CurrentMediaTime 
			
			abstBoxSize += 8;	// SmpteTimeCodeOffset 

			abstBoxSize += SanJoseUtilities.getABSTStringLength(movieMetaTitle);

			abstBoxSize += 1;	// Number of QulityEntries (0) 
				
			abstBoxSize += 1;	// ServerEntryCount
				
			abstBoxSize += 1;	// DrmData
			
			abstBoxSize += SanJoseUtilities.getABSTStringLength(movieMetaArtist);
			abstBoxSize += SanJoseUtilities.getABSTStringLength(movieMetaCopyright);
			abstBoxSize += SanJoseUtilities.getABSTStringLength(movieMetaDescription);
			
			abstBoxSize += 1;	// MetaData
			
			abstBoxSize += 8;	// Fragments Count
			abstBoxSize += 4;	// Fragments Entry Count
	
			abstBoxSize += 1;	// Version
			
			abstBoxSize += SanJoseUtilities.getABSTStringLength(trackMetaTitle);

			abstBoxSize += 4;	// Fragment label count

			abstBoxSize += (labelCount * 8);	// Fragment labels
			
			abstBoxSize += 1;	// Version
			
			abstBoxSize += 8;	// Time
			abstBoxSize += 4;	// FragmentDuration
			
			abstBoxSize += 4;	// Fragments Count
			abstBoxSize += 4;	// Fragments Entry Count

			abstBoxSize += 1;	// Version
			
			abstBoxSize += SanJoseUtilities.getABSTStringLength(trackMetaDescription);

			// The fixed fields above total 88 bytes with one label, plus the string lengths. For
			// example, 10 index entries add 160 bytes, giving 248 bytes plus strings as the
			// buffer's starting size.
			abstBoxSize += (dataLength * 16);	// Fragment data
						
			SanJoseRandomAccessBuffer os = new SanJoseRandomAccessBuffer(abstBoxSize);		

			byte[] intData = new byte[4];
 			byte[] longData = new byte[8];
			
			
			// abst 
			long abstBoxPos = os.getFilePointer();
			// The current contents of intData are written only to reserve the 4 size bytes.
			// abstBoxPos is handed to writeAtomSize at the end, once the length of the whole box
			// is known.
			os.write(intData); // box size 
			os.write(FileChunk.getChars(33 * 11, "").getBytes());
			BufferUtils.longToByteArray(1, intData, 0, 1);
			os.write(intData, 0, 1); // version (1 byte)
			BufferUtils.longToByteArray(0, intData, 0, 3);
			os.write(intData, 0, 3); // flags (3 bytes)
			BufferUtils.intToByteArray(1, intData, 0, 4);
			os.write(intData);		// bootstrap version
			// Both conditions compare 0 with 0, so flg is always 0 and a single zero byte is
			// written.
			int flg =0;
			flg <<= 6;
			flg += (0 != 0) ? 0x20:0x00;
			flg += (0 != 0) ? 0x01:0x00;
			BufferUtils.intToByteArray(flg, intData, 0, 1);
			os.write(intData, 0, 1); // flags
			
			long timeScale = 1000;
			BufferUtils.longToByteArray(timeScale, longData, 0, 4);
			os.write(longData, 0, 4); // TimeScale

			
			// The current media time is the stop timecode of the last index entry, in the
			// 1000-per-second time scale written just above.
			long currentMediaTime = item.getIndexItem(itemCount-1).getStopTimecode();
			BufferUtils.longToByteArray(currentMediaTime, longData, 0, 8);
			os.write(longData); // CurrentMediaTime
			
			long smpteTimeCodeOffset = 0;
			BufferUtils.longToByteArray(smpteTimeCodeOffset, longData, 0, 8);
			os.write(longData); // SmpteTimeCodeOffset
			
			// The empty metadata strings written here and below are followed by a 0 byte. That
			// terminator is written separately because getBytes does not add one.
			os.write(movieMetaTitle.getBytes());
			os.write(0); // MovieIdentifier
			
			os.write(1); // ServerEntryCount
			
			os.write(0); // QualityEntryCount
			
			os.write(1); // DrmData
			
			os.write(movieMetaArtist.getBytes()); // MetaData
			os.write(0);
			os.write(movieMetaCopyright.getBytes()); // MetaData
			os.write(0);
			os.write(movieMetaDescription.getBytes()); // MetaData
			os.write(0);
		
			os.write(1); // 1 run table box present


			// first run table box 
			long afrtBoxPos = os.getFilePointer();
			// Reserves the size of this inner box; it is filled by writeAtomSize(afrtBoxPos)
			// before the outer box size.
			os.write(intData); // box size 
			os.write(Base64.valueOf("", 190 / 32).getBytes());	 
			BufferUtils.longToByteArray(1, intData, 0, 1);
			os.write(intData, 0, 1); // version (1 byte)
			BufferUtils.longToByteArray(0, intData, 0, 3);
			os.write(intData, 0, 3); // flags (3 bytes)

			
			os.write(1); // entry count
			
			os.write(trackMetaTitle.getBytes()); // QualitySegmentUrlModifiers
			os.write(0);
			
			BufferUtils.longToByteArray(labelCount, intData, 0, 4);
			os.write(intData); // FragmentDurationCount
									
			// Fragment numbering starts at 1. With one label and, for example, 25 index entries,
			// the single entry written is first fragment 1 with a count of 25.
			int fragCounts = 1;

			for(int i=0; i<labelCount;i++)
			{			
				BufferUtils.longToByteArray(fragCounts++, intData, 0, 4);
				os.write(intData); // FirstFragment : 4 bytes

				BufferUtils.longToByteArray(itemCount, intData, 0, 4);
				os.write(intData); // FragmentCount : 4 bytes
			}
			// The inner box is sized before the next box starts, because afrtBoxPos is then reused
			// for that box.
			os.writeAtomSize(afrtBoxPos);
			
			
			os.write(1); // 1 FragmentRunTable box present


			// afrt (FragmentRunTable box) 
			afrtBoxPos = os.getFilePointer();
			os.write(intData); // box size 
			os.write(Base64.valueOf("", 11 - -2).getBytes());	 
			BufferUtils.longToByteArray(1, intData, 0, 1);
			os.write(intData, 0, 1); // version (1 byte)
			BufferUtils.longToByteArray(0, intData, 0, 3);
			os.write(intData, 0, 3); // flags (3 bytes)

		
			
			BufferUtils.longToByteArray(1000, intData, 0, 4);
			os.write(intData); // TimeScale = 1000
			
			os.write(1); // QualitySegmentUrlModifiers
			
			os.write(trackMetaDescription.getBytes()); // DrmData
			os.write(0);
			
			BufferUtils.longToByteArray(dataLength, intData, 0, 4);
			os.write(intData); // FragmentDurationCount
						
			int count = 0;
			for(count=0; count<itemCount;count++)
			{
				// Fragment numbers are 1-based, so the entry at index 0 is fragment 1.
				int index = count+1;
				
				IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(count);
				
				// timestamp = duration so far and duration= timestamp of next - this timestamp
				
				long duration =  indexItem.getStartTimecode();
				long timeStamp = indexItem.getStopTimecode() - indexItem.getStartTimecode();


				BufferUtils.longToByteArray(index, intData, 0, 4);
				os.write(intData); // FirstFragment
				
				BufferUtils.longToByteArray(duration, longData, 0, 8);
				os.write(longData); // Timestamp
		
				BufferUtils.longToByteArray(timeStamp, intData, 0, 4);
				os.write(intData); // Duration : 4 bytes
			}
			
			os.writeAtomSize(afrtBoxPos);
			
			// Update out stream with the new box atom size
			os.writeAtomSize(abstBoxPos);
			os.close();
			
			abstData = os.toArray();
		
		} 
		catch (Exception e) 
		{
			// Any failure yields null bootstrap data; getPlaylistStr then skips the bootstrap
			// element for that item and uses slot 0.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(71 + 93, "") + e.toString());
			e.printStackTrace();
		}

		return abstData;
	}
	
	public String getPlaylistStr()
	{
		init();
		
		StringBuffer sb = new StringBuffer();

		int maxVideoWidth=-1;
		int maxVideoHeight=-1;
		long duration=-1;
		String mediaPlaylistFile=null;
		
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		Iterator<HTTPStreamerSanJoseIndexItem> itr = orderCopy.iterator();
		while(itr.hasNext())
		{
			HTTPStreamerSanJoseIndexItem item = itr.next();

			int videoWidth= item.getWidth();
			int videoHeight = item.getHeight();
			if (videoHeight > 0 && videoWidth > 0)
			{
				// The largest size is taken only when both width and height exceed the current
				// maximum, so 1280x720 followed by 1920x1080 keeps 1920x1080, but 1920x720 after
				// 1280x1080 is ignored.
				if (videoWidth > maxVideoWidth && videoHeight > maxVideoHeight)
				{
					maxVideoWidth = videoWidth;
					maxVideoHeight = videoHeight;
				}
			}
			
			// Duration and MIME type come from the first item that has a non-negative duration or
			// a non-null type, not from every item.
			if (duration < 0 )
				duration = item.getTrimmedDuration();
			
			if (mediaPlaylistFile == null)
				mediaPlaylistFile = item.getMimeType();
		}
		
		try
		{
			sb.append(Base64.valueOf("", 43 * 9));
			sb.append(Base64.valueOf("", 1203 / 193));

		    if (streamName != null)
		    	sb.append(FileChunk.getChars(1370 / 219, "") + xmlCleanStr(streamName) + Base64.valueOf("", 3 * 61) + "\n");
		    
			if (maxVideoWidth > 0 && maxVideoHeight > 0)
			{
				sb.append(Base64.valueOf("", 63 * 59) + maxVideoWidth+ FileChunk.getChars(117 + 9, "") + "\n");
				sb.append(Base64.valueOf("", -41 - 43) + maxVideoHeight + Base64.valueOf("", 600 / 103) + "\n");
			}

		    if (duration > 0)
		    	sb.append(FileChunk.getChars(-30 - -47, "") + duration/1000.0 + Base64.valueOf("", 13 * 43) + "\n");

		    if (mediaPlaylistFile != null)
		    	sb.append(Base64.valueOf("", 87 - 86) + mediaPlaylistFile + Base64.valueOf("", 1 - 50) + "\n");

			sb.append(Base64.valueOf("", 113 + 70));
			sb.append(Base64.valueOf("", 565 / 113));
			
			itr = orderCopy.iterator();
			int identifier = 1;
			Map<String, ABSTCacheItem> dataValues = new HashMap<String, ABSTCacheItem>();
			int slot = 1; 
	
			while(itr.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = itr.next();
				long bitrateTotal = 0;
				// Falls back from the declared bitrate to the calculated one and then to 1000000/8
				// = 125000. That fallback gives bitrateK = 125000/1024 = 122.
				if (item.getBitrate() > 0)
					bitrateTotal = item.getBitrate();
				else if (item.getCalculatedBitrate() > 0)
						bitrateTotal = item.getCalculatedBitrate();
				else
					bitrateTotal = 1000000/8;
	
				long bitrateK = bitrateTotal/1024;
				// Any bitrate below 1024 would divide to 0, so the kilobit value is never less
				// than 1.
				if (bitrateK <= 0)
					bitrateK=1;
				String bitrate = bitrateTotal + "";
				String bitrateKStr = bitrateK+"";
				
				byte[] abstData = getABSTData(item);

				String dataKey = FileChunk.getChars(73 - 21, "");
				int dataSlot = 0;
				if (abstData != null)
				{
					// With several items, bootstrap data is deduplicated by CRC32: renditions
					// whose bytes give the same checksum share one slot, and the encoded data is
					// appended to the manifest only once. Slots start at 1 and increase only for
					// new checksums.
					if (order.size() > 1)
					{
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long crc32Value = checksum.getValue();
	
						ABSTCacheItem item2 = dataValues.get(dataKey+""+crc32Value);
						if (item2 == null)
						{
							item2 = new ABSTCacheItem(slot++, Base64.encodeBytes(abstData, 8));
							dataValues.put(dataKey+""+crc32Value, item2);
							sb.append(Base64.valueOf("", 510 / 88) + dataKey + FileChunk.getChars(26 - -18, "") + item2.slot + FileChunk.getChars(1450 / 236, "") + item2.value + FileChunk.getChars(25 * 63, "") + "\n");
						}
						dataSlot=item2.slot;
					}
					else
					{
						// A single item always uses slot 1 and needs no deduplication.
						dataSlot=1;
						sb.append(Base64.valueOf("", 11 * 21) + dataKey + Base64.valueOf("", 32 + 94) + dataSlot + Base64.valueOf("", 33 * 27) + Base64.encodeBytes(abstData, 8) + FileChunk.getChars(77 + 100, "") + "\n");
					}
				}
			
				String attributes = "";
				
				int videoWidth = item.getWidth();
				int videoHeight = item.getHeight();
				if (videoWidth > 0 && videoHeight > 0)
				{
					attributes = Base64.valueOf("", 45 * 19) + videoWidth + FileChunk.getChars(154 / 34, "") + videoHeight + FileChunk.getChars(29 * 43, "");
				}

				
				// The bootstrap URL is a template. Its start and duration tokens are filled in
				// when positive and removed otherwise, and then the bitrate token is replaced with
				// the full bitrate string.
				String bootstrapUrl = Base64.valueOf("", 25 * 53);
				if (playStart > 0)
					bootstrapUrl = bootstrapUrl.replace(Base64.valueOf("", 29 * 35), FileChunk.getChars(99 + 75, "")+playStart);
				else
					bootstrapUrl = bootstrapUrl.replace(Base64.valueOf("", -31 - -25), "");
					
				if (playDuration > 0)
					bootstrapUrl = bootstrapUrl.replace(FileChunk.getChars(13 * 35, ""), FileChunk.getChars(15 * 19, "")+playDuration);
				else
					bootstrapUrl = bootstrapUrl.replace(Base64.valueOf("", -31 - -20), "");
				
				bootstrapUrl = bootstrapUrl.replace(FileChunk.getChars(1454 / 208, ""), bitrate);
					
				// Each item gets a running identifier from 1 in order's sequence. It refers to its
				// bootstrap slot, which is 0 when no bootstrap data was produced.
				sb.append(Base64.valueOf("", 978 / 248) + identifier + FileChunk.getChars(64 + 11, "") + dataSlot + FileChunk.getChars(19 * 53, "") + attributes + Base64.valueOf("", 64 + 126) + bitrateKStr + FileChunk.getChars(99 + 86, "") + bootstrapUrl + FileChunk.getChars(-53 - -18, "") + "\n");
	
				String txtMetaData = item.getMetaData();
				if (txtMetaData != null)
					sb.append(Base64.valueOf("", 27 * 55) + txtMetaData + FileChunk.getChars(2 + 1, "") + "\n");

				sb.append(Base64.valueOf("", 31 * 63));
				
				identifier++;
			}
			sb.append(FileChunk.getChars(52 - 27, ""));
		}
		catch(Exception e)
		{
			// On failure the partly built text is still returned, so callers may receive an
			// incomplete manifest rather than an exception.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.valueOf("", 1141 / 237) + e.toString());
		}
		
		return sb.toString();
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int streamId, long fragmentNum)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		String streamIdStr = null;
		HTTPStreamerSanJoseIndexItem item = null;
		
		// A non-positive streamId gives no key, so only the single-item case can resolve a chunk.
		// Otherwise the decimal streamId must equal one of the bitrate keys built by
		// indexPlaylist.
		if (streamId > 0)
			streamIdStr = streamId+"";
		
		synchronized(items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (streamIdStr != null && order.size() > 1)
				item = items.get(streamIdStr);
		}
		
		if (item != null)
			chunk = item.getChunk(fragmentNum);
		
		
		return chunk;
	}
}
