/*
 * Supplies AMF captions for a language, either the whole rendition or a start-to-end time window.
 */
package com.lanteza.wms.timedtext.amf;

public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);

	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
