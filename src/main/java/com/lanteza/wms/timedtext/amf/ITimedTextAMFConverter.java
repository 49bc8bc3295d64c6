/*
 * Contract for a caption converter: init receives the reader context, then conversion turns one
 * rendition's entries into a list of TimedTextAMF.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public interface ITimedTextAMFConverter
{
	public void init(TimedTextMediaReaderContext ctx);

	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageRendition, List<TimedTextEntry> entries);
}
