package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lanteza.util.BufferUtils;

public class MP4FragmentWriterContextTest
{
	@Test
	public void nestedAtomsCloseInReverseOrderAndStopAtTheHiddenBoxName()
	{
		byte[] data = new byte[32];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		int ptr = MP4FragmentWriter.writeStartMOOF(data, 0, ctx);
		assertEquals(8, ptr);
		ptr = MP4FragmentWriter.writeStartTRAK(data, ptr, ctx);
		assertEquals(16, ptr);
		// 4 bytes of content make both atoms end at offset 20.
		ptr += 4;

		// each stop writes the size of the atom it opened, then fails to write its type: the box names are hidden strings
		try
		{
			MP4FragmentWriter.writeStopTRAK(data, ptr, ctx);
			fail();
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		try
		{
			MP4FragmentWriter.writeStopMOOF(data, ptr, ctx);
			fail();
		}
		catch (IndexOutOfBoundsException e)
		{
		}
		// Each stop writes the end offset minus its atom's start: moof 20 - 0 and trak 20 - 8.
		// trak closes before moof, as the nesting requires.
		assertEquals(20, BufferUtils.byteArrayToInt(data, 0, 4));
		assertEquals(12, BufferUtils.byteArrayToInt(data, 8, 4));
	}
}
