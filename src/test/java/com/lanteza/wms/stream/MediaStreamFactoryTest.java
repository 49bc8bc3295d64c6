/*
 * Checks that a virtual host's stream type list drives stream creation: each StreamItem names a
 * stream class and a player class, and asking the stream map for a stream of that type builds
 * both. Each test starts a host with one application instance in a temporary folder, fills the
 * host's stream definitions, and shuts the host down by name afterwards. Unknown types and class
 * names that are not streams give null, and fetching an existing stream id again returns the same
 * object without telling listeners a second time.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

public class MediaStreamFactoryTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String VHOSTNAME = "streamfactorytest";

	/**
	 * Filled by startAppInstance; tests add or change entries after the instance has started, and
	 * streams made later take their classes and properties from the entries as they are at that
	 * moment.
	 */
	private Map<String, StreamItem> streamTypes = null;

	// a virtual host on a temp home with one application instance; the test puts the stream types in the host's list
	private IApplicationInstance startAppInstance() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		IApplicationInstance appInstance = VHostTestSupport.startAppInstance(folder, vhost, "live");
		// Entries put into this map after startup decide the classes of streams created
		// afterwards, as each test below relies on.
		streamTypes = vhost.getStreamTypes().getStreamDefs();
		streamTypes.put("live", new StreamItem("live", MediaStreamLiveAbstract.class.getName(), MediaStreamLivePlay.class.getName()));
		streamTypes.put("file", new StreamItem("file", MediaStreamLiveAbstract.class.getName(), MediaStreamFilePlay.class.getName()));
		// An empty player class name gives a stream with no player, as the record check in the
		// first test shows.
		streamTypes.put("record", new StreamItem("record", MediaStreamRecord.class.getName(), ""));
		streamTypes.put("caster", new StreamItem("caster", MediaStreamLiveAbstract.class.getName(), MediaStreamMediaCasterPlay.class.getName()));
		return appInstance;
	}

	@After
	public void shutdownVHost()
	{
		// Every test starts its host under the same name, so the host is shut down after each one.
		VHostSingleton.shutdown(VHOSTNAME);
	}

	@Test
	public void streamTypesOfTheVHostListMakeTheirStreamAndPlayClasses() throws Exception
	{
		MediaStreamMap streams = startAppInstance().getStreams();
		// The property is set on the type entry after startup; reading 42 back from the stream
		// shows that the entry's properties reach a stream when it is made.
		streamTypes.get("live").setProperty("typeProperty", "42");

		// getNextStreamIndex gives a fresh id, so each getStreamClientless call in this test
		// creates a new stream of the named type.
		IMediaStream live = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		assertTrue(live instanceof MediaStreamLiveAbstract);
		assertTrue(live.getPlayer() instanceof MediaStreamLivePlay);
		assertTrue(live.getMetaDataProvider() instanceof LiveReceiver);
		assertEquals("live", live.getStreamType());
		// The default 0 would only come back if the entry's property had not reached the stream's
		// properties.
		assertEquals(42, live.getProperties().getPropertyInt("typeProperty", 0));

		assertTrue(streams.getStreamClientless(streams.getNextStreamIndex(), "file").getPlayer() instanceof MediaStreamFilePlay);
		IMediaStream record = streams.getStreamClientless(streams.getNextStreamIndex(), "record");
		assertTrue(record instanceof MediaStreamRecord);
		assertNull(record.getPlayer());
		assertTrue(streams.getStreamClientless(streams.getNextStreamIndex(), "caster").getPlayer() instanceof MediaStreamMediaCasterPlay);
	}

	@Test
	public void unknownTypeOrClassMakesNoStream() throws Exception
	{
		MediaStreamMap streams = startAppInstance().getStreams();
		// String is a class but not a stream, and the second entry names a class that is expected
		// not to resolve; like a type missing from the list, both make createStream return null
		// rather than throw.
		streamTypes.put("notastream", new StreamItem("notastream", String.class.getName(), null));
		streamTypes.put("noclass", new StreamItem("noclass", "com.lanteza.wms.stream.NoSuchStream", null));

		// Each call uses its own id, 1 to 3, so no call can return a stream made by an earlier
		// one.
		assertNull(MediaStreamFactory.createStream("nosuchtype", streams, 1));
		assertNull(MediaStreamFactory.createStream("notastream", streams, 2));
		assertNull(MediaStreamFactory.createStream("noclass", streams, 3));
	}

	@Test
	public void clientlessLookupOfAnExistingStreamDoesNotAnnounceItAgain() throws Exception
	{
		MediaStreamMap streams = startAppInstance().getStreams();
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});

		int streamId = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(streamId, "live");
		// The same id and type return the very same object, so the second lookup finds the stream
		// instead of building one.
		assertSame(stream, streams.getStreamClientless(streamId, "live"));
		// The listener heard one create, for the first lookup only.
		assertEquals(1, created.size());
		assertSame(stream, created.get(0));
	}
}
