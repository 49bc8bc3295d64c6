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

/**
 * The Class VODCaptionProviderSRT.
 */
public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF {

	/** The Constant clazz. */
	final static Class<VODCaptionProviderSRT> clazz = VODCaptionProviderSRT.class;

	/** The converter cea 608. */
	protected ITimedTextCEA608Converter converterCea608 = null;
	
	/** The converter amf. */
	protected ITimedTextAMFConverter converterAmf = null;
	
	/** The converted AMF. */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	/**
	 * Initializes the provider from the timed text properties.
	 *
	 * @param metaAccess the meta access
	 * @param timedText the timed text
	 * @param mediaReader the media reader
	 * @param ctx the ctx
	 */
	@Override
	public void init(String metaAccess, VODTimedTextProviderItem timedText, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {

		super.init(metaAccess, timedText, mediaReader, ctx);

		if (ctx != null && ctx.appInstance != null) {
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();

			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			this.undefinedLanguageId = props.getPropertyStr(Base64.valueOf("", 33 - -39), this.undefinedLanguageId);

			this.converterCea608Class = props.getPropertyStr(Base64.valueOf("", 57 * 55), this.converterCea608Class);
			this.converterCea608Class = props.getPropertyStr(Base64.valueOf("", 119 - 94), this.converterCea608Class);

			this.converterAmfClass = props.getPropertyStr(Base64.valueOf("", 25 * 9), this.converterAmfClass);
			this.converterAmfClass = props.getPropertyStr(FileChunk.getChars(13 * 49, ""), this.converterAmfClass);

			this.captionPathNamingRule = props.getPropertyStr(Base64.valueOf("", -58 - 32), this.captionPathNamingRule);
			this.captionFileNamingRule = props.getPropertyStr(Base64.valueOf("", 200 / 42), this.captionFileNamingRule);
			this.maximumCaptionDuration = props.getPropertyInt(Base64.valueOf("", -33 - 30), this.maximumCaptionDuration);
			this.captionCharSet = props.getPropertyStr(FileChunk.getChars(66 + 75, ""), this.captionCharSet);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(Base64.valueOf("", 789 / 179), this.debugCaptionFileDetermination);
			this.debugCaptionFileDetermination = props.getPropertyBoolean(FileChunk.getChars(-51 - -10, ""), this.debugCaptionFileDetermination);
			this.debugIndexingTime = props.getPropertyBoolean(Base64.valueOf("", 63 + 120), this.debugIndexingTime);
		}

		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, this.converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, this.converterAmfClass);
	}

	/**
	 * Index timed text.
	 */
	public synchronized void indexTimedText() {
		if (mediaReader instanceof MediaReaderH264) {
			Date startDate = new Date();

			ITimedTextReader ttfile = this.getCompanionCaptionFile();
			if (ttfile == null)
				return;

			try {
				if (!ttfile.isOpen())
					ttfile.open();

				// read the entire file and keep the data in memory
				this.timedText = ttfile.getTimedText();
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(clazz).error(String.format(Base64.valueOf("", 55 - -48), Base64.valueOf("", 791 / 186), ex.getMessage()), ex);
			} finally {
				ttfile.close();
			}

			if(this.debugIndexingTime) {
				Date endDate = new Date();
				WMSLoggerFactory.getLogger(clazz).info(String.format(FileChunk.getChars(-19 - -20, ""), Base64.valueOf("", 338 / 60), contextStr, (endDate.getTime() - startDate.getTime())));
			}

			this.convertCaptionsToAMF();
		}
	}

	/**
	 * Gets the CEA 608 data.
	 *
	 * @param languageId the language id
	 * @param startTimeMS the start time MS
	 * @param endTimeMS the end time MS
	 * @return the CEA 608 data
	 */
    public TimedTextCEA608Set getCEA608Data(String languageId, long startTimeMS, long endTimeMS) {
		// if no converter provided, this call is not supported
		if (converterCea608 == null)
			return null;

		// get the timed text subset provided the characteristics (start the query up to one maximum caption duration earlier, in case durations are big)
		List timedText = this.getGenericCaptions(languageId, Math.max(0, (startTimeMS - this.maximumCaptionDuration)), endTimeMS);

		// use the converter to get a set of push cea-608 captions
		List convertedCaptions = converterCea608.convertTextCaptionsToCEA608(this.timedText, languageId, timedText);
		
		// keep only the captions that start within the time window
		List<TimedTextCEA608> captionsInWindow = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 cap : (List<TimedTextCEA608>) convertedCaptions) {
			if(cap.getStartTime() >= startTimeMS && cap.getStartTime() <= endTimeMS)
				captionsInWindow.add(cap);
		}

		// wrap the captions in a set
		TimedTextCEA608Set cea608 = new TimedTextCEA608Set(captionsInWindow);

		return cea608;
	}
	
	/**
	 * Convert captions to AMF.
	 */
	private final void convertCaptionsToAMF() {
		if(converterAmf == null || this.timedText == null)
			return;
		
		// go through each language collection, and get a reformatted collection of amf data
		for(String language : this.timedText.getLanguageKeys()) {
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(language);
			if(rendition != null && rendition.getNumberCaptions() > 0) {
				// get the generated data
				List transformed = rendition.getTimedText();
		
				if(transformed != null && !transformed.isEmpty()) {
					
					// run the conversion on the dataset
					List timedTextAMF = converterAmf.convertTimedTextToAMF(timedText, language, transformed);
					
					// create the amf dataset
					TimedTextLanguageRenditionAMF renditionAmf = new TimedTextLanguageRenditionAMF(language);
					renditionAmf.addTimedText(timedTextAMF);
					
					// store the collection keyed by the language id
					convertedAMF.put(language, renditionAmf);
				}
			}
		}
	}
	
	/**
	 * Gets the language rendition AMF.
	 *
	 * @param languageId the language id
	 * @return the language rendition AMF
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId) {
		if(convertedAMF == null)
			return null;
		
		// does the map contain this language id?
		return convertedAMF.get(languageId);
	}
	
	/**
	 * Gets the timed text amf.
	 *
	 * @param languageId the language id
	 * @param startTimeMS the start time MS
	 * @param endTimeMS the end time MS
	 * @return the timed text amf
	 */
    public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimeMS, long endTimeMS) {
		// check if the converted amf data is available
		if(convertedAMF.isEmpty()) {
			// if no converter provided, this call is not supported
			if(converterAmf == null)
				return null;
			
			// get the timed text subset provided the characteristics
			List timedText = this.getGenericCaptions(languageId, startTimeMS, endTimeMS);
			
			// use the converter to get a set of amf
			List timedTextAMF = converterAmf.convertTimedTextToAMF(this.timedText, languageId, timedText);

			// wrap the converted captions in a data set
			TimedTextAMFDataSet amf = new TimedTextAMFDataSet(timedTextAMF);

			return amf;
		}
		
		// use the converted data to generate an output
		TimedTextLanguageRenditionAMF renditionAmf = convertedAMF.get(languageId);
		List convertedAmf = renditionAmf == null ? new ArrayList() : renditionAmf.getTimedText(startTimeMS, endTimeMS);
		TimedTextAMFDataSet amf = new TimedTextAMFDataSet(convertedAmf);
		
		return amf;
	}
	
	public boolean canProvideTimedText() {
		return (getCompanionCaptionFile() != null);
	}

	@Override
	public String toString() {
		return String.format(FileChunk.getChars(86 + 93, ""), FileChunk.getChars(11 * 13, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
