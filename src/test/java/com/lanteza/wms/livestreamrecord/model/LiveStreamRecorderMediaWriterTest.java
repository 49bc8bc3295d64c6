/*
 * Checks that LiveStreamRecorderMediaWriter, set to the writer type "rec", creates the
 * RecordingWriter class registered under that name and gives it its first batch with start set and
 * the video timecode rebased to zero. Proxies chain the lookups: the stream answers getStreams
 * with a real map, whose application instance answers getVHost, whose vhost answers
 * getMediaWriters with the list. Because the writer is made from its class name, its calls are
 * seen only through the static writes list.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

// a recording through a media writer hands the writer its packets, the first batch marked as the start
public class LiveStreamRecorderMediaWriterTest
{
	/**
	 * Static because the test never holds the writer instance. Each writePackets call adds one
	 * line here.
	 */
	static final List<String> writes = Collections.synchronizedList(new ArrayList<String>());

	private volatile List<AMFPacket> playPackets = new ArrayList<AMFPacket>();

	/**
	 * Made by the recorder from the class name registered in the writer list, not by the test.
	 */
	public static class RecordingWriter implements IMediaWriter
	{
		public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packets, boolean start, boolean init)
		{
			// Records only the start flag and the video timecodes; the buffers and the other lists
			// are ignored.
			writes.add("start=" + start + " video@" + videoTimecodes);
		}

		public void setMediaWriterItem(MediaWriterItem writerItem) {}
		public void setParent(IMediaStream stream) {}
		public void setVersionFile(boolean versionFile) {}
		public void putMetaData(String key, AMFData value) {}
		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {}
		public long getDuration() { return 0; }
	}

	@Test
	public void recordingWritesPackets() throws Exception
	{
		MediaWriterList writers = new MediaWriterList();
		// The key "rec" must match the type passed to setMediaWriterType below.
		writers.getMediaWriterDefs().put("rec", new MediaWriterItem("rec", RecordingWriter.class.getName()));
		// A single proxy answers getMediaWriters, getVHost and getStreams with the same object, so
		// each proxy in the chain serves just the one lookup it needs.
		IVHost vhost = proxy(IVHost.class, writers);
		MediaStreamMap streams = new MediaStreamMap(proxy(IApplicationInstance.class, vhost));
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("rec");
		// Cleared before recording, since the static list outlives a single test.
		writes.clear();
		recorder.startRecording(proxy(IMediaStream.class, streams), "rec.mp4", false, null);

		AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 1, 6);
		packet.setDataBuffer(new byte[] {0x17, 0x01, 0, 0, 0, 0x55});
		packet.setSeq(1);
		// The packet's absolute time is 2000, yet the writer is expected to see 0 as the first
		// video timecode.
		packet.setAbsTimecode(2000);
		playPackets = Arrays.asList(packet);
		recorder.work();
		recorder.stopRecording();
		// Only the first write is checked; stopRecording may add more lines after it.
		assertEquals("start=true video@[0]", writes.get(0));
	}

	// a stand-in answering the media writers, the vhost, the stream map and the play packets, and defaults otherwise
	@SuppressWarnings("unchecked")
	private <T> T proxy(Class<T> type, final Object answer)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			if (method.getName().equals("getMediaWriters") || method.getName().equals("getVHost") || method.getName().equals("getStreams"))
				return answer;
			if (method.getName().equals("getPlayPackets"))
				return playPackets;
			Class<?> ret = method.getReturnType();
			return ret.isPrimitive() && ret != void.class ? Array.get(Array.newInstance(ret, 1), 0) : null;
		});
	}
}
