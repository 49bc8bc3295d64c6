package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import org.junit.Test;

public class HTTPStreamerSmoothStreamerIndexEntryTest
{
	@Test
	public void fragmentInfoIsTheMoofBoxAlone()
	{
		// an audio fragment as the reader writes it: a 24 byte moof box, then the mdat box with 100 bytes of media inline
		final byte[] data = new byte[24 + 8 + 100];
		BufferUtils.intToByteArray(24, data, 0, 4);
		System.arraycopy("moof".getBytes(), 0, data, 4, 4);
		BufferUtils.intToByteArray(8 + 100, data, 24, 4);
		System.arraycopy("mdat".getBytes(), 0, data, 28, 4);

		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("sample", "mp4", "64000");
		entry.mediaReader = new MediaReaderH264SmoothStreamer()
		{
			@Override
			public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode)
			{
				PacketFragmentList fragments = new PacketFragmentList();
				fragments.addPacketFragment(new PacketFragment(data, 0, data.length));
				return fragments;
			}
		};
		assertEquals(data.length, entry.getAudioFragment(0, false).getFragments().get(0).getLen());

		// a fragment info request takes the moof box, without the mdat box header or any of the media
		PacketFragmentList info = entry.getAudioFragment(0, true);
		assertEquals(1, info.getFragments().size());
		IPacketFragment moof = info.getFragments().get(0);
		assertSame(data, moof.getBuffer());
		assertEquals(0, moof.getOffset());
		assertEquals(24, moof.getLen());
	}
}
