/*
 * Checks how the San Jose H.264 reader merges caption packets into a chunk's list of media
 * packets. Reflection plants a delegate proxy and a caption provider in private fields of the
 * reader, so insertCaptions runs without a real caption source. The provider answers any language
 * and time window with two captions, at times 15 and 25, and the test then reads back the merged
 * order and the type of the first inserted caption.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MediaReaderH264SanJoseTest
{
	/** Each caption of a chunk goes in before the first media packet at or after its own start time. */
	@Test
	public void captionsGoInAtTheirOwnTime() throws Exception
	{
		MediaReaderH264SanJose reader = new MediaReaderH264SanJose();
		// the delegate and the provider the reader finds for the requested caption language
		set(reader, MediaReaderH264.class, "captionsDelegate", Proxy.newProxyInstance(IVODTimedTextDelegate.class.getClassLoader(), new Class<?>[]{IVODTimedTextDelegate.class}, new InvocationHandler()
		{
			// Every delegate method returns null, whatever it is asked.
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return null;
			}
		}));
		set(reader, MediaReaderH264SanJose.class, "captionProvider", new ITimedTextProviderAMF()
		{
			public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
			{
				return null;
			}

			public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
			{
				return new TimedTextAMFDataSet(Arrays.asList(new TimedTextAMF(15, "first", "onTextData", "eng"), new TimedTextAMF(25, "second", "onTextData", "eng")));
			}
		});

		List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
		// Four video packets (type 9) at timecodes 0, 10, 20 and 30; the second constructor
		// argument is the timecode times 90, so 30 gives 2700.
		for (long timecode = 0; timecode <= 30; timecode += 10)
		{
			AMFPacket packet = new AMFPacket(9, 1, 1);
			packet.setAbsTimecode(timecode);
			packets.add(new MediaReaderH264Packet(packet, timecode * 90, 7, 1, false));
		}
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		// A duration of 40 reaches past the last packet at 30, so both captions, at 15 and 25,
		// fall inside the chunk.
		chunk.timecodeDuration = 40;
		reader.insertCaptions(packets, chunk);

		List<Long> timecodes = new ArrayList<Long>();
		for (MediaReaderH264Packet packet : packets)
			timecodes.add(packet.getTimecode());
		// Caption 15 lands between packets 10 and 20, and caption 25 between 20 and 30, giving six
		// entries in time order.
		assertEquals(Arrays.asList(0L, 10L, 15L, 20L, 25L, 30L), timecodes);
		// Index 2 is the first inserted caption, at 15; its packet type is 18, not the video type
		// 9 of the packets around it.
		assertEquals(18, packets.get(2).getPacketType());
	}

	/**
	 * Writes a field that may be private and may be declared on a superclass of the target's
	 * class, as captionsDelegate is declared on MediaReaderH264 rather than on the San Jose
	 * reader.
	 */
	private static void set(Object target, Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
