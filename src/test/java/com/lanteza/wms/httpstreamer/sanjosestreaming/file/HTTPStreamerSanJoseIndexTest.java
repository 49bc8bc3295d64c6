package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSanJoseIndexTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// test double of the media list reader the host names for the list type: it hands over the list the test builds
	public static class ListReader extends MediaListReaderBase
	{
		static MediaList mediaList = null;

		public void setProperties(WMSProperties properties)
		{
		}

		public void open(String streamName, String query)
		{
		}

		public void close()
		{
		}

		public boolean isOpen()
		{
			return true;
		}

		public MediaList getMediaList()
		{
			return mediaList;
		}
	}

	/** Each video rendition of a multi-bitrate list is played over the window the request asks for. */
	@Test
	public void playlistRenditionsTakeRequestedPlayWindow()
	{
		VHost vhost = VHostTestSupport.tempHomeVHost("sanjoseindextest", home);
		HTTPStreamerItem streamer = new HTTPStreamerItem("sanjosestreaming", "");
		streamer.setApplicationContextClass(HTTPStreamerApplicationContextSanJoseStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(streamer.getName(), streamer);
		MediaReaderItem reader = new MediaReaderItem("smil", ListReader.class.getName());
		reader.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", reader);
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		IHTTPStreamerApplicationContext context = appInstance.getHTTPStreamerApplicationContext("sanjosestreaming", true);

		MediaListSegment segment = new MediaListSegment();
		segment.addRendition(rendition("myStream_500", 500000));
		segment.addRendition(rendition("myStream_1500", 1500000));
		ListReader.mediaList = new MediaList();
		ListReader.mediaList.addSegment(segment);

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.init(context, null, "", "smil", "myStream", 20000, 30000, new TimedTextRequest());
		assertEquals(2, index.order.size());
		for (HTTPStreamerSanJoseIndexItem item : index.order)
		{
			assertEquals(20000, item.getPlayStart());
			assertEquals(30000, item.getPlayDuration());
		}
	}

	private static MediaListRendition rendition(String name, int bitrate)
	{
		MediaListRendition rendition = new MediaListRendition();
		rendition.setName(name);
		rendition.setType(9);
		rendition.setBitrateTotal(bitrate);
		return rendition;
	}
}
