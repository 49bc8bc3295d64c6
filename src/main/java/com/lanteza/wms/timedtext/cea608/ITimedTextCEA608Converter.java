/*
 * Contract for turning one rendition's text caption entries into CEA-608 command sets, after init
 * receives the reader context.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.List;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public interface ITimedTextCEA608Converter
{
	public void init(TimedTextMediaReaderContext ctx);

	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String languageRendition, List<TimedTextEntry> entries);
}
