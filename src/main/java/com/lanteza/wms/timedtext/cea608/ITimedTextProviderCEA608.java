/*
 * Supplies CEA-608 caption data for a language over a time window.
 */
package com.lanteza.wms.timedtext.cea608;

public interface ITimedTextProviderCEA608
{
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
}
