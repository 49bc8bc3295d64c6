/*
 * Records a short H.264 stream and an MP3-only stream through LiveStreamRecorderFLV, split every
 * 1000 ms, then reads back the first two segment files and checks that each one's media tags start
 * at timestamp zero. record links a proxy stream to a real MediaStreamMap, starts the recorder and
 * drives it with two work calls. The proxy takes its play packets from the playPackets field on
 * every call, so replacing the field between work calls changes the batch the recorder sees next.
 * tags turns each FLV file into a list of type@timestamp strings.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// an FLV recording split by duration: each segment file starts its tags at timestamp zero
public class LiveStreamRecorderFLVTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The proxy's getPlayPackets answer returns this field as it stands at the time of the call,
	 * so record swaps in a new list before each work call.
	 */
	private volatile List<AMFPacket> playPackets = new ArrayList<AMFPacket>();

	@Test
	public void splitSegmentStartsAtZero() throws Exception
	{
		// H.264 key frames every 500 ms with their codec config, split every second
		AMFPacket config = packet(IVHost.CONTENTTYPE_VIDEO, 0, 0, 0x17, 0x00);
		// The config tag and the frame at 0 are both written at 0 and the frame at 500 at 500.
		// After the split at 1000 the config is written again at 0, 1000 becomes 0 and 1500
		// becomes 500, so both segments read the same.
		String[] video = record(config, packet(IVHost.CONTENTTYPE_VIDEO, 1, 0, 0x17, 0x01), packet(IVHost.CONTENTTYPE_VIDEO, 2, 500, 0x17, 0x01),
			packet(IVHost.CONTENTTYPE_VIDEO, 3, 1000, 0x17, 0x01), packet(IVHost.CONTENTTYPE_VIDEO, 4, 1500, 0x17, 0x01));
		assertEquals("[9@0, 9@0, 9@500]", video[0]);
		assertEquals("[9@0, 9@0, 9@500]", video[1]);

		// MP3 audio only
		String[] audio = record(null, packet(IVHost.CONTENTTYPE_AUDIO, 1, 0, 0x2F, 0x00), packet(IVHost.CONTENTTYPE_AUDIO, 2, 500, 0x2F, 0x00),
			packet(IVHost.CONTENTTYPE_AUDIO, 3, 1000, 0x2F, 0x00), packet(IVHost.CONTENTTYPE_AUDIO, 4, 1500, 0x2F, 0x00));
		// With no video config there is no extra tag. The second segment rebases 1000 to 0 and
		// 1500 to 500.
		assertEquals("[8@0, 8@500]", audio[0]);
		assertEquals("[8@0, 8@500]", audio[1]);
	}

	// records the first packet alone, then the rest, and gives the media tags of the first and the second segment
	private String[] record(final AMFPacket config, AMFPacket... packets) throws Exception
	{
		// A fresh folder for each call keeps the video and audio recordings from reading each
		// other's rec_0.flv and rec_1.flv.
		final File dir = folder.newFolder();
		final MediaStreamMap streams = new MediaStreamMap(proxy(IApplicationInstance.class, null, null));
		IMediaStream stream = proxy(IMediaStream.class, streams, config);
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.setStartOnKeyFrame(false);
		// Each segment file is named after the recorder's segment number, which is how rec_0.flv
		// and rec_1.flv are found when the recording stops.
		recorder.setFileVersionDelegate(new ILiveStreamRecordFileVersionDelegate()
		{
			public String getFilename(ILiveStreamRecord rec)
			{
				return new File(dir, "rec_" + rec.getSegmentNumber() + ".flv").getPath();
			}
		});
		// An empty batch while recording starts, so no packet is seen before the first work call.
		playPackets = new ArrayList<AMFPacket>();
		recorder.startRecordingSegmentByDuration(stream, new File(dir, "rec_0.flv").getPath(), null, 1000);
		// The first work call sees only the first packet. The second is handed the whole list
		// again, first packet included.
		playPackets = Arrays.asList(packets[0]);
		recorder.work();
		playPackets = Arrays.asList(packets);
		recorder.work();
		recorder.stopRecording();
		return new String[] {tags(new File(dir, "rec_0.flv")), tags(new File(dir, "rec_1.flv"))};
	}

	/**
	 * Builds a 6-byte packet whose first two bytes come from the caller. The sequence number and
	 * absolute timecode are the values the recorder sees.
	 */
	private static AMFPacket packet(int type, long seq, long timecode, int firstByte, int secondByte)
	{
		AMFPacket packet = new AMFPacket(type, 1, 6);
		packet.setDataBuffer(new byte[] {(byte)firstByte, (byte)secondByte, 0, 0, 0, 0x55});
		packet.setSeq(seq);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// the audio and video tags of an FLV file as type@timestamp
	private static String tags(File file) throws Exception
	{
		byte[] b = Files.readAllBytes(file.toPath());
		List<String> tags = new ArrayList<String>();
		// 13 bytes are skipped: the 9-byte FLV file header and the 4-byte previous-tag size that
		// follows it.
		int pos = 13;
		while (pos + 11 <= b.length)
		{
			int type = b[pos];
			int size = ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
			// FLV keeps the top byte of the timestamp after the lower three, so b[pos + 7] is
			// shifted into bits 24 to 31.
			int timestamp = ((b[pos + 7] & 0xFF) << 24) | ((b[pos + 4] & 0xFF) << 16) | ((b[pos + 5] & 0xFF) << 8) | (b[pos + 6] & 0xFF);
			if (type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO)
				tags.add(type + "@" + timestamp);
			// Steps over the 11-byte tag header, the data and the 4-byte previous-tag size. Tags
			// of any other type are stepped over the same way without being listed.
			pos += 11 + size + 4;
		}
		return tags.toString();
	}

	// a stand-in answering the stream map, the play packets and the video codec config, and defaults otherwise
	@SuppressWarnings("unchecked")
	private <T> T proxy(Class<T> type, final MediaStreamMap streams, final AMFPacket config)
	{
		// Answers the three named methods by name. Any other method returns the default of a
		// primitive return type, read from a new one-element array (0 or false), and null for void
		// and object types.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			if (method.getName().equals("getStreams"))
				return streams;
			if (method.getName().equals("getPlayPackets"))
				return playPackets;
			if (method.getName().equals("getVideoCodecConfigPacket"))
				return config;
			Class<?> ret = method.getReturnType();
			return ret.isPrimitive() && ret != void.class ? Array.get(Array.newInstance(ret, 1), 0) : null;
		});
	}
}
