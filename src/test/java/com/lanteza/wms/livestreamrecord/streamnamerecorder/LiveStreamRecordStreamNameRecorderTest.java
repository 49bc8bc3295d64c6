/*
 * Drives LiveStreamRecordStreamNameRecorder through a real MediaStreamMap behind a proxy
 * application instance and records each callback as a line of text. appInstance builds the proxy
 * and the map together: the proxy returns the map from getStreams and forwards other calls to the
 * MediaStreamMap method with the same signature. stream makes disconnected streams that are
 * announced to the map, so their publish and unpublish notices reach any listener the recorder has
 * added. The tests register and unregister names, publish and unpublish streams, and compare the
 * ordered callback text.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

// record by stream name: the recorder follows publish and unpublish of the named stream, as HTTPLiveStreamRecord registers names
public class LiveStreamRecordStreamNameRecorderTest
{
	// the callbacks HTTPLiveStreamRecord receives, as text
	static class Actions implements ILiveStreamRecordStreamNameRecorderActionNotify
	{
		/**
		 * Kept in call order; the tests compare its toString with the expected sequence.
		 */
		List<String> actions = new ArrayList<String>();

		public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String fullStreamName, Object opaque)
		{
			// getSrc shows which test stream the recorder picked; opaque is the object given when
			// the name was registered.
			actions.add("start " + fullStreamName + " " + stream.getSrc() + " " + opaque);
		}

		public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream newStream, String streamName, Object opaque)
		{
			actions.add("switch " + streamName + " " + oldStream.getSrc() + ">" + newStream.getSrc() + " " + opaque);
		}

		public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String fullStreamName, Object opaque)
		{
			actions.add("stop " + fullStreamName + " " + stream.getSrc() + " " + opaque);
		}
	}

	// an application instance whose streams and stream listeners are a real MediaStreamMap
	static IApplicationInstance appInstance(final MediaStreamMap[] map)
	{
		// The map needs the proxy in its constructor, so the lambda reads it through the array
		// slot, which is filled after the proxy exists.
		IApplicationInstance ret = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class},
				(proxy, method, args) ->
				{
					// Without these three cases hashCode and equals would be forwarded to the map,
					// so equals would compare the map with the proxy and be false even for the
					// proxy itself.
					if (method.getName().equals("hashCode"))
						return Integer.valueOf(System.identityHashCode(proxy));
					if (method.getName().equals("equals"))
						return Boolean.valueOf(proxy == args[0]);
					if (method.getName().equals("toString"))
						return "live/_definst_";
					if (method.getName().equals("getStreams"))
						return map[0];
					// Any property getter gets a new empty WMSProperties.
					if (method.getReturnType() == WMSProperties.class)
						return new WMSProperties();
					// Every other method must exist on MediaStreamMap with the same parameter
					// types; if not, getMethod throws a checked NoSuchMethodException, which the
					// proxy rethrows wrapped.
					Method mapMethod = MediaStreamMap.class.getMethod(method.getName(), method.getParameterTypes());
					return mapMethod.invoke(map[0], args);
				});
		// Slot 0 is filled here, before any call on the proxy can need it.
		map[0] = new MediaStreamMap(ret);
		return ret;
	}

	static IMediaStream stream(MediaStreamMap map, int src)
	{
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(map, src, new WMSProperties());
		// Announces the stream to the map, which passes its later publish and unpublish notices
		// on.
		map.notifyMediaStreamCreate(stream);
		return stream;
	}

	@Test
	public void recordingFollowsPublishSwitchAndUnpublishOfTheName()
	{
		MediaStreamMap[] map = new MediaStreamMap[1];
		IApplicationInstance appInstance = appInstance(map);
		Actions actions = new Actions();
		LiveStreamRecordStreamNameRecorder recorder = new LiveStreamRecordStreamNameRecorder();
		recorder.init(null, actions);

		// Nothing is published yet, so only the opaque is stored and no callback fires.
		recorder.registerStreamName(appInstance, "cam", "params");
		assertSame("params", recorder.getStreamOpaque(appInstance, "cam"));
		assertEquals(0, actions.actions.size());

		IMediaStream first = stream(map[0], 1);
		IMediaStream second = stream(map[0], 2);
		// "other" is not registered and gives no callback.
		first.notifyActionPublish("other", false, false);
		first.notifyActionPublish("cam", false, false);
		// A second stream publishing the same name switches the recording from 1 to 2 rather than
		// starting a new one.
		second.notifyActionPublish("cam", false, false);
		// the replaced stream's unpublish doesn't stop the recording of the new one
		first.notifyActionUnPublish("cam", false, false);
		// Gives "stop cam 2"; the next publish by the same stream starts a new recording.
		second.notifyActionUnPublish("cam", false, false);
		second.notifyActionPublish("cam", false, false);
		// Still recording, so unregistering gives the final "stop cam 2".
		recorder.unregisterStreamName(appInstance, "cam");
		// after the last name goes, the recorder listens no more
		second.notifyActionUnPublish("cam", false, false);
		// Stream 3 publishes "cam" after the name is gone, so no callback fires.
		stream(map[0], 3).notifyActionPublish("cam", false, false);

		assertEquals("[start cam 1 params, switch cam 1>2 params, stop cam 2 params, start cam 2 params, stop cam 2 params]", actions.actions.toString());
		assertEquals(0, recorder.getStreamOpaques(appInstance).size());
	}

	@Test
	public void nameThatIsAlreadyPublishedStartsAtOnce()
	{
		MediaStreamMap[] map = new MediaStreamMap[1];
		IApplicationInstance appInstance = appInstance(map);
		Actions actions = new Actions();
		LiveStreamRecordStreamNameRecorder recorder = new LiveStreamRecordStreamNameRecorder();
		recorder.init(null, actions);

		IMediaStream live = stream(map[0], 7);
		// Stream 7 already carries the name before it is registered, so registering "early" starts
		// recording at once.
		map[0].setStreamName(live, "early");
		recorder.registerStreamName(appInstance, "early", "p1");
		// No stream has this name, so only its opaque is kept.
		recorder.registerStreamName(appInstance, "late", "p2");
		assertEquals("[start early 7 p1]", actions.actions.toString());
		assertEquals(2, recorder.getStreamOpaques(appInstance).size());

		// a name not being recorded has nothing to stop
		recorder.unregisterStreamName(appInstance, "late");
		// Recording is active, so this gives "stop early 7 p1".
		recorder.unregisterStreamName(appInstance, "early");
		assertEquals("[start early 7 p1, stop early 7 p1]", actions.actions.toString());
	}
}
