package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostTestSupport;

public class MediaStreamMapTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String VHOSTNAME = "streammaptest";

	@After
	public void shutdownVHost()
	{
		VHostSingleton.shutdown(VHOSTNAME);
	}

	@Test
	public void clientlessLookupOfAnExistingStreamDoesNotAnnounceItAgain() throws Exception
	{
		VHost vhost = VHostTestSupport.smallPoolVHost(VHOSTNAME);
		IApplicationInstance appInstance = VHostTestSupport.startAppInstance(folder, vhost, "live");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLiveAbstract.class.getName(), MediaStreamLivePlay.class.getName()));
		MediaStreamMap streams = appInstance.getStreams();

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
		assertSame(stream, streams.getStreamClientless(streamId, "live"));
		assertEquals(1, created.size());
		assertSame(stream, created.get(0));
	}
}
