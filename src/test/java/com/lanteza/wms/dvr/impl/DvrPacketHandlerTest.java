/*
 * Checks that the DVR packet handler keeps writing data packets after the stream is reset, even
 * when the new timecodes fall below those already written. A stub chunk writer records the
 * timecode of each data packet it is given. The test then compares the order in which those data
 * packets reached the writer.
 */
package com.lanteza.wms.dvr.impl;

import static com.lanteza.util.BytesTestSupport.bytes;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.HTTPStreamerTestSupport;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// the DVR packet handler fed as the live recorder feeds it: an AAC audio and data stream, no video
public class DvrPacketHandlerTest
{
	// the timecodes of the data packets the handler writes to chunks
	static class DataWriter implements IDvrPacketWriter
	{
		/**
		 * Timecodes in the order addToChunk received them; audio packets are not kept, so only
		 * data packets appear in the asserted list.
		 */
		List<Long> dataTimecodes = new ArrayList<Long>();

		public void startChunk(int chunkId, int videoCodec, int audioCodec, long aTime, long vTime) {}
		public void endChunk(long vTimecode, long aTimecode) {}
		public void addToChunk(DvrPacketHolder packetHolder)
		{
			if (packetHolder.getType() == IVHost.CONTENTTYPE_DATA)
				dataTimecodes.add(packetHolder.getPacketTimecode());
		}
		public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio) {}
		public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo) {}
		/**
		 * These answers match initCapabilities(true, false, true) below: audio and data may be
		 * recorded, video may not.
		 */
		public boolean canRecordAudio() { return true; }
		public boolean canRecordVideo() { return false; }
		public boolean canRecordData() { return true; }
		public void sendOnMetadata(long timecode, AMFPacket metaAMFPacket) {}
	}

	/**
	 * Builds a test packet of the given type, timecode and data values and wraps it in a
	 * DvrAMFPacket that carries the same timecode.
	 */
	static DvrAMFPacket packet(int type, long timecode, int... data)
	{
		return new DvrAMFPacket(HTTPStreamerTestSupport.packet(type, timecode, bytes(data)), timecode);
	}

	@Test
	public void dataAfterResetWithLowerTimecodesIsRecorded()
	{
		// publish and trim are overridden with empty bodies, and the stream reports AAC as its
		// published audio codec.
		MediaStream stream = new MediaStream()
		{
			public void publish() {}
			public void trim() {}
			public int getPublishAudioCodecId() { return IVHost.CODEC_AUDIO_AAC; }
		};
		DataWriter writer = new DataWriter();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.initCapabilities(true, false, true);
		handler.setChunkWriter(writer);

		// Audio at 4000, 4020 and 4040 and then data at 5000, so the handler has seen timecodes up
		// to 5000 before the reset.
		for (int i = 0; i < 3; i++)
			handler.handlePacket(stream, packet(IVHost.CONTENTTYPE_AUDIO, 4000 + i * 20, 0xaf, 1, 0x21));
		handler.handlePacket(stream, packet(IVHost.CONTENTTYPE_DATA, 5000, 5));

		// the publisher restarts with timecodes from zero
		handler.resetStream(stream);
		handler.handlePacket(stream, packet(IVHost.CONTENTTYPE_DATA, 100, 5));
		handler.handlePacket(stream, packet(IVHost.CONTENTTYPE_DATA, 200, 5));

		// The 5000 from before the reset comes first, then 100 and 200; a list of just [5000]
		// would mean the later, lower data was dropped.
		assertEquals("[5000, 100, 200]", writer.dataTimecodes.toString());
	}
}
