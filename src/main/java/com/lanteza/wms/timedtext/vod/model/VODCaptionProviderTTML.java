/*
 * Loads a companion caption file for an H.264 VOD stream and serves its captions as CEA-608 or AMF
 * data. init reads settings from the application instance's timed-text properties, then builds
 * both converters through their factories. indexTimedText reads the caption file into timedText
 * and converts every language that has captions to AMF, caching the results in convertedAMF.
 * getTimedTextAMF answers from that cache when it holds anything and otherwise converts on demand,
 * while getCEA608Data converts the generic captions again on every call.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase
		implements ITimedTextProviderCEA608, ITimedTextProviderAMF
{
	static final Class<VODCaptionProviderTTML> logClass	= VODCaptionProviderTTML.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Cache of AMF renditions keyed by language id, filled by convertCaptionsToAMF and read by
	 * both AMF getters.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	@Override
	public void init(String streamName, VODTimedTextProviderItem vodTimedText, IMediaReader mediaReader, TimedTextMediaReaderContext context)
	{
		// Base setup runs first; each property lookup below passes the current field value as its
		// default, so a missing property keeps the value already set.
		super.init(streamName, vodTimedText, mediaReader, context);

		if(context!=null && context.appInstance!=null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();

			// contextStr identifies this stream in the indexing-time log message.
			contextStr = context.appInstance.getContextStr() + "" + context.mediaName;

			undefinedLanguageId = props.getPropertyStr(Base64.valueOf("", 17 * 7), undefinedLanguageId);

			converterCea608Class = props.getPropertyStr(FileChunk.getChars(8 - -45, ""), converterCea608Class);
			// A second key is read into the same field, so it wins when present; otherwise the
			// first lookup's result stays.
			converterCea608Class = props.getPropertyStr(Base64.valueOf("", 1221 / 241), converterCea608Class);

			converterAmfClass = props.getPropertyStr(FileChunk.getChars(62 - 29, ""), converterAmfClass);
			converterAmfClass = props.getPropertyStr(Base64.valueOf("", 31 + 94), converterAmfClass);

			captionPathNamingRule = props.getPropertyStr(Base64.valueOf("", 5 + 86), captionPathNamingRule);
			captionFileNamingRule = props.getPropertyStr(FileChunk.getChars(121 - 93, ""), captionFileNamingRule);
			captionCharSet = props.getPropertyStr(Base64.valueOf("", 15 - 41), captionCharSet);

			// maximumCaptionDuration later widens the start of the CEA-608 fetch window.
			maximumCaptionDuration = props.getPropertyInt(Base64.valueOf("", -65 - 1), maximumCaptionDuration);

			debugCaptionFileDetermination = props.getPropertyBoolean(FileChunk.getChars(106 + 46, ""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(FileChunk.getChars(28 - -45, ""), debugCaptionFileDetermination);
			debugIndexingTime = props.getPropertyBoolean(FileChunk.getChars(-51 - 45, ""), debugIndexingTime);
		}

        // The converters are created even when context is null, so the factory defaults still
        // apply.
        converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, converterCea608Class);
        converterAmf = TimedTextAMFConverterFactory.createInstance(context, converterAmfClass);
	}

	public synchronized void indexTimedText()
	{
		// Only an H.264 reader is indexed; any other reader leaves timedText and the AMF cache
		// untouched.
		if(!(mediaReader instanceof MediaReaderH264))
			return;
		
		Date d1 = new Date();

		// lookup the file
		ITimedTextReader ttr = getCompanionCaptionFile();

		if(ttr==null)
			return;

		try
		{
			// An already open reader is reused rather than reopened.
			if(!ttr.isOpen())
				ttr.open();

			timedText = ttr.getTimedText();
			if(timedText!=null)
			{
				// Conversion happens only when the reader produced timed text.
				convertCaptionsToAMF();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(22 + 50, ""),Base64.valueOf("", 50 + 17),e.getMessage()), e);
		}
		finally
		{
			// The reader is closed even when open or reading throws; the exception is logged, not
			// rethrown.
			ttr.close();
		}

		if(debugIndexingTime)
		{
			Date d2 = new Date();
			// Elapsed milliseconds include the caption-file lookup, since d1 is taken before it.
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 549 / 92),FileChunk.getChars(45 * 23, ""), contextStr, d2.getTime()-d1.getTime()));
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime)
	{
		// Without a converter the caller gets null, not an empty set.
		if(converterCea608==null)
			return null;

		// calculate overlapping start
		long startTimeShift = Math.max(0, startTime - maximumCaptionDuration);
		
		// fetch the generic captions
		List ttgs = getGenericCaptions(languageId, startTimeShift, endTime);

		List<TimedTextCEA608> ttcs = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, ttgs);
		
		List<TimedTextCEA608> filteredTtcs = new ArrayList<TimedTextCEA608>();

		// Only entries starting within startTime..endTime inclusive are kept, so output from the
		// widened lead-in is dropped.
		for(TimedTextCEA608 ttc : ttcs)
		{
			if(ttc.getStartTime()<startTime)
				continue;
			if(ttc.getStartTime()>endTime)
				continue;
			filteredTtcs.add(ttc);
		}
		
		return new TimedTextCEA608Set(filteredTtcs);
	}
	
	private final void convertCaptionsToAMF()
	{
        if(converterAmf==null)
            return;
        
        List<String> languageKeys = timedText.getLanguageKeys();

		for (String languageId : languageKeys)
		{
			TimedTextLanguageRendition ttlr = timedText.getLanguageRendition(languageId);
			// Languages with no captions get no cache entry.
			if (ttlr == null || ttlr.getNumberCaptions() <= 0)
				continue;

			List ttgs = ttlr.getTimedText();

			if (ttgs == null || ttgs.isEmpty())
				continue;

            List timedTextList = converterAmf.convertTimedTextToAMF(timedText, languageId, ttgs);
            TimedTextLanguageRenditionAMF amf = new TimedTextLanguageRenditionAMF(languageId);
            amf.addTimedText(timedTextList);
            // Re-indexing replaces any earlier entry for the same language.
            convertedAMF.put(languageId, amf);
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if(convertedAMF==null)
			return null;
		
		return convertedAMF.get(languageId);
	}	
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{
		// check cached captions first, might have been converted already
		if(convertedAMF.isEmpty())
		{
			if(converterAmf == null)
				return null;
	
			// fetch the generic captions
			List ttgs = getGenericCaptions(languageId, startTime, endTime);
	
	        List timedTextList = converterAmf.convertTimedTextToAMF(timedText, languageId, ttgs);
	        return new TimedTextAMFDataSet(timedTextList);
		}
		else
		{
			// get previous converted captions
			TimedTextLanguageRenditionAMF amf = convertedAMF.get(languageId);
			// When the cache holds other languages but not this one, an empty data set is returned
			// rather than null.
			List timedTextList = amf == null ? new ArrayList() : amf.getTimedText(startTime, endTime);
            return new TimedTextAMFDataSet(timedTextList);
		}
	}
	
	public boolean canProvideTimedText()
	{
		// Each call repeats the caption-file lookup without opening the file.
		return getCompanionCaptionFile()!=null;
	}
	
	@Override
	public String toString()
	{
		// The description lists the supported language ids and file extensions.
		return String.format(FileChunk.getChars(98 / 31, ""),FileChunk.getChars(1621 / 247, ""),StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}	
}
