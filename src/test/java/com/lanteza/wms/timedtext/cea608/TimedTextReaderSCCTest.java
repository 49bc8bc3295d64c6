package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.lanteza.wms.stream.MediaReaderItem;

public class TimedTextReaderSCCTest
{
	@Test
	public void initWithoutApplicationInstance()
	{
		MediaReaderItem readerItem = new MediaReaderItem("scc", TimedTextReaderSCC.class.getName());
		readerItem.setFileExtension("scc");
		TimedTextReaderSCC reader = new TimedTextReaderSCC();
		reader.setMediaReaderItem(readerItem);

		// the properties are skipped for a missing application instance, and so is its context name
		reader.init(null, null, "scc", "/captions", "sample");
		assertEquals("scc", reader.getMediaExtension());
		assertFalse(reader.isOpen());
	}
}
