/*
 * Builds a streamer's application context on a temporary host whose list reader returns a media
 * list made by the test, and uses it to check how the smooth streaming live playlist is parsed.
 * listContext stores the list in ListReader's static field before the application is created. The
 * rendition helper builds renditions from a name, a type and a total bitrate. The San Jose index
 * test reuses both helpers.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamPacketizerSmoothStreamerUtilsTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// test double of the media list reader the host names for the list type: it hands over the list the test builds
	public static class ListReader extends MediaListReaderBase
	{
		/**
		 * Static, so the reader instance the host makes from the class name sees the list; each
		 * call to listContext overwrites it.
		 */
		static MediaList mediaList = null;
		/**
		 * Tracks only whether open or close was called last; isOpen reports it.
		 */
		private boolean open = false;

		public void setProperties(WMSProperties properties)
		{
		}

		/**
		 * The stream name and query are ignored; the same list is returned for any name.
		 */
		public void open(String streamName, String query)
		{
			open = true;
		}

		public void close()
		{
			open = false;
		}

		public boolean isOpen()
		{
			return open;
		}

		public MediaList getMediaList()
		{
			return mediaList;
		}
	}

	/** The named streamer's context in a new application on a host whose list reader hands over these renditions. */
	public static IHTTPStreamerApplicationContext listContext(TemporaryFolder home, String appName, String streamerName, Class<?> contextClass, MediaListRendition... renditions)
	{
		VHost vhost = VHostTestSupport.tempHomeVHost(streamerName + "test", home);
		// Registers a streamer definition under streamerName with the given context class, so the
		// application builds that class for the name.
		HTTPStreamerItem item = new HTTPStreamerItem(streamerName, "");
		item.setApplicationContextClass(contextClass.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		// The reader is registered under the key "smil", the list type the tests pass to the index
		// and to the playlist parser.
		MediaReaderItem reader = new MediaReaderItem("smil", ListReader.class.getName());
		reader.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", reader);
		MediaListSegment segment = new MediaListSegment();
		for (MediaListRendition rendition : renditions)
			segment.addRendition(rendition);
		// A new list with one segment that holds all the renditions in argument order.
		ListReader.mediaList = new MediaList();
		ListReader.mediaList.addSegment(segment);
		// The context is fetched only after the list and both definitions are in place.
		return new Application(appName, vhost).getAppInstance("_definst_").getHTTPStreamerApplicationContext(streamerName, true);
	}

	@Test
	public void livePlaylistOrdersVideoRenditionsByBitrate()
	{
		IHTTPStreamerApplicationContext context = listContext(home, "live", "smoothstreaming", HTTPStreamerApplicationContextSmoothStreamer.class,
			rendition("myStream_500", 9, 500000), rendition("myStream_1500", 9, 1500000), rendition("myStream_audio", 8, 64000),
			rendition("myStream_800", 9, 800000), rendition("myStream_800b", 9, 800000));

		// video renditions from the highest bitrate down, a repeated bitrate kept once; the audio rendition apart
		SmoothStreamingLivePlaylist playlist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(context, "myStream", "smil", null);
		assertNotNull(playlist);
		// 800000 appears once even though two renditions have it, and 1500000 comes first as the
		// highest.
		assertEquals(Arrays.asList("1500000", "800000", "500000"), playlist.getBitrates());
		assertEquals("myStream_1500", playlist.get(0).getStreamName());
		// Of the two 800000 renditions, the one first in list order, myStream_800, is kept and
		// myStream_800b is dropped.
		assertEquals("myStream_800", playlist.get("800000").getStreamName());
		// Indexes follow bitrate order: 1500000 is 0, 800000 is 1 and 500000 is 2.
		assertEquals(1, playlist.get("800000").getIndex());
		assertEquals(2, playlist.get("500000").getIndex());
		// The type 8 rendition becomes the audio stream, with its bitrate of 64000 given as a
		// string.
		assertEquals("myStream_audio", playlist.getAudioStreamName());
		assertEquals("64000", playlist.getAudioBitrate());
		// The video stream names come in bitrate order, with the audio stream last.
		assertEquals(Arrays.asList("myStream_1500", "myStream_800", "myStream_500", "myStream_audio"), playlist.getStreamNames());
	}

	public static MediaListRendition rendition(String name, int type, int bitrate)
	{
		// Only the name, type and total bitrate are set; these tests use type 9 for video
		// renditions and 8 for audio.
		MediaListRendition rendition = new MediaListRendition();
		rendition.setName(name);
		rendition.setType(type);
		rendition.setBitrateTotal(bitrate);
		return rendition;
	}
}
