/*
 * Checks that an SCC caption reader that is given its media reader item and then initialised with
 * no application instance takes its type and extension from that item and stays closed.
 */
package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.cea608.TimedTextReaderSCC;

public class TimedTextReaderBaseTest
{
	@Test
	public void initWithoutApplicationInstanceKeepsTheGivenReaderType()
	{
		// The item's name and file extension are both "scc", and they are the values the
		// assertions below expect.
		MediaReaderItem readerItem = new MediaReaderItem("scc", TimedTextReaderSCC.class.getName());
		readerItem.setFileExtension("scc");
		TimedTextReaderSCC reader = new TimedTextReaderSCC();
		reader.setMediaReaderItem(readerItem);

		// the properties are skipped for a missing application instance, and so is its context name
		reader.init(null, null, "SCC", "/captions", "sample");
		// init is passed "SCC" in upper case, yet the type read back is "scc", so the type passed
		// to init is not what ends up here.
		assertEquals("scc", reader.mediaReaderType);
		assertEquals("scc", reader.mediaReaderExt);
		assertEquals("scc", reader.getMediaExtension());
		assertFalse(reader.isOpen());
	}
}
