/*
 * Checks that a San Jose file index, built from a media list with two video renditions, keeps one
 * order item per rendition and gives each one the play start and duration passed to init. The
 * context comes from the listContext helper of the smooth streaming utilities test, which
 * registers a list reader on a temporary host and hands it the renditions built here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtilsTest.rendition;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtilsTest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPStreamerSanJoseIndexTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** Each video rendition of a multi-bitrate list is played over the window the request asks for. */
	@Test
	public void playlistRenditionsTakeRequestedPlayWindow()
	{
		IHTTPStreamerApplicationContext context = LiveStreamPacketizerSmoothStreamerUtilsTest.listContext(home, "vod", "sanjosestreaming",
			HTTPStreamerApplicationContextSanJoseStreamer.class, rendition("myStream_500", 9, 500000), rendition("myStream_1500", 9, 1500000));

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		// The 20000 and 30000 passed here are the play start and duration asserted for every item
		// below, and "smil" matches the key under which listContext registers its list reader.
		index.init(context, null, "", "smil", "myStream", 20000, 30000, new TimedTextRequest());
		assertEquals(2, index.order.size());
		for (HTTPStreamerSanJoseIndexItem item : index.order)
		{
			assertEquals(20000, item.getPlayStart());
			assertEquals(30000, item.getPlayDuration());
		}
	}
}
