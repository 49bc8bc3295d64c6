/*
 * Checks that the cupertino index playlist text does not depend on having a cupertino streamer
 * context. The string from a fresh cupertino context is taken as expected. A null context and a
 * SanJose streamer context must both give the same string.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;

import org.junit.Test;

public class HTTPStreamerCupertinoIndexPlaylistTest
{
	/** Without a cupertino context (none, or one of another streamer) the playlist is written with the context's defaults. */
	@Test
	public void playlistWithoutCupertinoContextUsesDefaults()
	{
		HTTPStreamerCupertinoIndexPlaylist playlist = new HTTPStreamerCupertinoIndexPlaylist();
		playlist.appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		String expected = playlist.getPlaylistStr(false);

		// appContext is a field assigned directly, and the playlist is rebuilt for each value.
		playlist.appContext = null;
		assertEquals(expected, playlist.getPlaylistStr(false));
		playlist.appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		assertEquals(expected, playlist.getPlaylistStr(false));
	}
}
