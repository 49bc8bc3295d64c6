package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.cea608.TimedTextReaderSCC;

public class TimedTextReaderBaseTest
{
	@Test
	public void initKeepsTheGivenReaderType()
	{
		MediaReaderItem readerItem = new MediaReaderItem("scc", TimedTextReaderSCC.class.getName());
		readerItem.setFileExtension("scc");
		TimedTextReaderSCC reader = new TimedTextReaderSCC();
		reader.setMediaReaderItem(readerItem);

		reader.init(null, null, "SCC", "/captions", "sample");
		assertEquals("scc", reader.mediaReaderType);
		assertEquals("scc", reader.mediaReaderExt);
	}
}
