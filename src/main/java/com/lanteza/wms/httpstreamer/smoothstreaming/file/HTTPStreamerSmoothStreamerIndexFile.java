/*
 * Indexes a single file as one audio entry and one video entry for the same stream name and
 * extension, each with a fixed bitrate label. It copies this index's play window into both
 * entries, registers them under fixed keys and then runs the base indexing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.valueOf("",8 + 3));
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.valueOf("",33 - -14));

		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);
		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);

		addAudioEntry(Base64.valueOf("",54 - 20), audioEntry);
		addVideoEntry(FileChunk.getChars(2 - -26,""), videoEntry);
		
		// Called last so the base indexing starts with both entries already registered.
		super.indexFile();
	}
}
