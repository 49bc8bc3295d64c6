/*
 * Builds the index from a parsed media list instead of a single file, using only the list's first
 * segment. Renditions are read in two passes, audio first and then video. Each rendition name is
 * resolved through the application's play alias, split into a name and an extension, and turned
 * into an entry carrying the rendition's bitrates, play window and type. If the audio pass adds
 * nothing, the first video entry is also registered as the audio entry. Any failure is logged, and
 * the base indexing runs in every case.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long chunkBufferSize = 66560L;
	
	/**
	 * Distinct stream names of all entries, video entries first and then audio, each in its map's
	 * iteration order; for example, video entries a and b plus audio entry a give [a, b].
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> l = new ArrayList<String>();
		
		for(HTTPStreamerSmoothStreamerIndexEntry ie : videoEntries.values())
		{
			String s=ie.getStreamName();
			if (!l.contains(s))
				l.add(s);
		}

		for(HTTPStreamerSmoothStreamerIndexEntry ie : audioEntries.values())
		{
			String s=ie.getStreamName();
			if (!l.contains(s))
				l.add(s);
		}
		
		return l;
	}
	
	@Override
	public void indexFile()
	{		
		// Application name, instance name, extension and stream name joined with no separator;
		// used only to identify the list in log messages.
		String segmentKey = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			// A missing list, first segment or rendition set is only logged as a warning, so no
			// entries are added and the base indexing runs on an empty index.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.valueOf("",-20 + 27)+segmentKey+Base64.valueOf("",438 / 74));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.valueOf("",15 + 36)+segmentKey+FileChunk.getChars(11 - 3,""));
				}
				else
				{
					List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
					if (mediaListRenditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.valueOf("",57 - -34)+segmentKey+Base64.valueOf("",63 * 29));
					}
					else
					{
						int movieRenditionIndex = 0;
						int audioRenditionCount = 0;

						HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
						
						// Audio pass. Renditions of other types are skipped, and so are those
						// whose audio-only check is true.
						for(MediaListRendition mr : mediaListRenditions)
						{
							int mediaType = mr.getType();
							if (mediaType != IVHost.CONTENTTYPE_AUDIO || mr.isWowzaAudioOnly())
								continue;
							
							String playStreamName = null;
							String playStreamExt = null;
							
							String chunk = Base64.valueOf("",82 + 117);
							String streamName = mr.getName();
							String bitrate = mr.getBitrateTotal()+"";
							String entryStreamName = "";
							
							// A rendition whose alias does not resolve is skipped entirely and
							// does not count toward audioRenditionCount.
							String playAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
							if (playAlias != null)
							{
								String protocolStreamName = null;
								// parts[0] is taken as the local stream name and parts[1] as its
								// extension.
								String[] parts = ModuleUtils.decodeStreamExtension(playAlias, chunk);
								String fLocalStreamName = parts[0];
								String fStreamExt = parts[1];
								int playPathPos = fLocalStreamName.indexOf(FileChunk.getChars(39 - -50,""));
								int qsPos = fLocalStreamName.indexOf("");
								if (playPathPos < 0 && qsPos >= 0)
								{
									protocolStreamName = fLocalStreamName.substring(qsPos + 1);
									fLocalStreamName = fLocalStreamName.substring(0, qsPos);
								}
								
								playStreamName = fLocalStreamName;
								playStreamExt = fStreamExt;
	
								audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(playStreamName, playStreamExt, FileChunk.getChars(789 / 179,""));
								
								audioEntry.setPlaylistBitrate(bitrate);
								audioEntry.setEntryBitrateTotal(mr.getBitrateTotal());
								audioEntry.setEntryBitrateAudio(mr.getBitrateAudio());
								audioEntry.setEntryBitrateVideo(mr.getBitrateVideo());
								audioEntry.setPlayStart(mr.getPlayStart());
								audioEntry.setPlayDuration(mr.getPlayDuration());
								audioEntry.setEntryType(mr.getType());

								// Every audio rendition is added under the same fixed key, while
								// the video keys below get the running rendition index appended.
								addAudioEntry(Base64.valueOf("",967 / 243), audioEntry);
								audioRenditionCount++;
							}
						}

						// Video pass, which filters and resolves the same way as the audio pass.
						for(MediaListRendition mr : mediaListRenditions)
						{
							int mediaType = mr.getType();
							if (mediaType != IVHost.CONTENTTYPE_VIDEO || mr.isWowzaAudioOnly())
								continue;
							
							String playStreamName = null;
							String playStreamExt = null;
							
							String streamName = mr.getName();
							String bitrate = mr.getBitrateTotal()+"";
							String entryStreamName = "";
							String chunk = Base64.valueOf("",41 * 9);
							
							String playAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
							if (playAlias != null)
							{
								String protocolStreamName = null;
								String[] parts = ModuleUtils.decodeStreamExtension(playAlias, chunk);
								String fLocalStreamName = parts[0];
								String fStreamExt = parts[1];

								int playPathPos = fLocalStreamName.indexOf(Base64.valueOf("",-36 - 25));
								int qsPos = fLocalStreamName.indexOf("");
								if (playPathPos < 0 && qsPos >= 0)
								{
									protocolStreamName = fLocalStreamName.substring(qsPos + 1);
									fLocalStreamName = fLocalStreamName.substring(0, qsPos);
								}

								playStreamName = fLocalStreamName;
								playStreamExt = fStreamExt;
								 
								// movieRenditionIndex grows only for renditions that resolved, so
								// the suffixes stay contiguous. With three video renditions where
								// the second has no alias, the entries get suffixes 0 and 1.
								HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(playStreamName, playStreamExt, Base64.valueOf("",29 * 13)+movieRenditionIndex);
								videoEntry.setPlaylistBitrate(bitrate);
								videoEntry.setEntryBitrateTotal(mr.getBitrateTotal());
								videoEntry.setEntryBitrateAudio(mr.getBitrateAudio());
								videoEntry.setEntryBitrateVideo(mr.getBitrateVideo());
								videoEntry.setPlayStart(mr.getPlayStart());
								videoEntry.setPlayDuration(mr.getPlayDuration());
								videoEntry.setEntryType(mr.getType());

								addVideoEntry(FileChunk.getChars(113 - 10,"")+movieRenditionIndex, videoEntry);
								
								// Runs at most once, on the first video entry added, and only when
								// the audio pass added nothing.
								if (movieRenditionIndex == 0 && audioRenditionCount == 0)
								{
									//if there is no audio rendition in the list then use the first video rendition for audio
									audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(playStreamName, playStreamExt, FileChunk.getChars(116 + 55,""));
									
									audioEntry.setEntryBitrateTotal(mr.getBitrateTotal());
									audioEntry.setEntryBitrateAudio(mr.getBitrateAudio());
									audioEntry.setEntryBitrateVideo(mr.getBitrateVideo());
									audioEntry.setPlayStart(mr.getPlayStart());
									audioEntry.setPlayDuration(mr.getPlayDuration());
									audioEntry.setEntryType(mr.getType());

									addAudioEntry(Base64.valueOf("",711 / 112), audioEntry);
									audioRenditionCount++;
								}

								movieRenditionIndex++;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the failure stay registered; only the message is logged,
			// without a stack trace.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.valueOf("",167 / 37)+segmentKey+Base64.valueOf("",17 * 45)+e.toString());
		}
			
		// Runs whether parsing succeeded, found nothing or threw.
		super.indexFile();
	}
}
