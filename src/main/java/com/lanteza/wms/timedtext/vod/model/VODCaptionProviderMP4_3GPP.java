/*
 * Indexes the captions in an MP4 file's 3GPP timed-text tracks and serves them as AMF data or
 * CEA-608 data. init reads settings from the application's timed-text properties and creates both
 * converters. indexTimedText reads every track's samples through a random access reader into
 * per-language renditions of timedText, and records each caption track's style and region. It then
 * pre-converts every rendition to AMF in convertedAMF. getTimedTextAMF uses those pre-converted
 * renditions when any exist and otherwise converts on demand; getCEA608Data converts a widened
 * time window and filters the results by start time.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as both a CEA-608 and an AMF timed-text provider over one index built by indexTimedText.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF
{
	/**
	 * Class used to obtain the logger for every message written here.
	 */
	final static Class<VODCaptionProviderMP4_3GPP> selfClass = VODCaptionProviderMP4_3GPP.class;

    /**
     * Created in init by the factory; getCEA608Data returns null while this is null.
     */
    protected ITimedTextCEA608Converter converterCea608 = null;
    /**
     * Created in init; while null, no AMF conversion happens and getTimedTextAMF returns null when
     * convertedAMF is empty.
     */
    protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Filled by convertCaptionsToAMF, keyed by language id; whether it is empty decides which path
	 * getTimedTextAMF takes.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	@Override
	public void init(String extension, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// Base initialization runs before any of the context-dependent settings below are read.
		super.init(extension, item, mediaReader, ctx);
		
		// Without an application instance the field defaults stay in force, but the converters are
		// still created below.
		if (ctx != null && ctx.appInstance != null)
		{
        	WMSProperties timedTextProps = this.ctx.appInstance.getTimedTextProperties();
        	// Prefix used in log messages through getContextStr.
        	contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
        	undefinedLanguageId = timedTextProps.getPropertyStr(Base64.valueOf("", 48 - 23), undefinedLanguageId);
        	// Two property keys are read in turn for the same setting, so the second wins when set
        	// and otherwise the first one's value (or the default) is kept; the same holds for the
        	// AMF converter class below.
        	converterCea608Class = timedTextProps.getPropertyStr(Base64.valueOf("", 37 * 55), converterCea608Class);
        	converterCea608Class = timedTextProps.getPropertyStr(Base64.valueOf("", 57 - 9), converterCea608Class);
        	converterAmfClass = timedTextProps.getPropertyStr(Base64.valueOf("", 29 * 19), converterAmfClass);
        	converterAmfClass = timedTextProps.getPropertyStr(FileChunk.getChars(435 / 63, ""), converterAmfClass);
        	// Used both as the length given to a track's last caption and as the look-back window
        	// in getCEA608Data.
        	maximumCaptionDuration = timedTextProps.getPropertyInt(Base64.valueOf("", 777 / 137), maximumCaptionDuration);
        	// Character set used to decode each caption sample's bytes into text.
        	captionCharSet = timedTextProps.getPropertyStr(FileChunk.getChars(2 - -53, ""), captionCharSet);
        	debugParsing = timedTextProps.getPropertyBoolean(Base64.valueOf("", 43 * 63), debugParsing);
        	debugIndexingTime = timedTextProps.getPropertyBoolean(FileChunk.getChars(45 * 31, ""), debugIndexingTime);
		}
		
		// Converter class names come from the properties read above, or from the defaults when
		// there was no application instance.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAmfClass);
	}
	
	/**
	 * Returns true when some data track has the matching data type and a cursor over that track
	 * finds at least one sample. Returns false for other media readers, for a missing file or a
	 * failed open. The file is opened here only to show it can be read, and it is closed on every
	 * exit path.
	 */
	public boolean canProvideTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 reader = (MediaReaderH264)mediaReader;
			IRandomAccessReader randomAccessReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (randomAccessReader != null && randomAccessReader.exists())
			{
				try
				{
					try {randomAccessReader.open();}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.getChars(336 / 78, ""), FileChunk.getChars(43 * 15, ""), ctx.basePath, ctx.mediaName, e.getMessage()));
						return false;
					}

					boolean foundTx3g = false;
					long trackLength = 0;
					
					// Only data tracks are scanned, by index from 0 to the reader's data track
					// count.
					int trackCount = reader.getTrackCountData();
					for(int t=0; t<trackCount; t++)
					{
						QTAtomtrak atomTrack = reader.getTrackDataAtom(t);
						List<String> dataTypes = atomTrack.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String dataType : dataTypes)
						{
							if (dataType.equals(FileChunk.getChars(57 * 33, "")))
							{
								foundTx3g = true;
							}
						}
						if (foundTx3g)
						{
							QTMediaCursor mediaCursor = new QTMediaCursor(atomTrack);
							if (mediaCursor.getSampleCount() > 0)
							{
								trackLength = mediaCursor.getSampleCount();
								// Scanning stops at the first qualifying track; later tracks are
								// not examined.
								break;
							}
						}
					}

					if (foundTx3g && trackLength > 0) 
						return true;

				}
				finally
				{
					// Runs on every exit from the try, including the early returns, so the reader
					// is closed whenever it was left open.
					try {if (randomAccessReader.isOpen())randomAccessReader.close();}
					catch (IOException e) {WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.valueOf("", 361 / 53), FileChunk.getChars(302 / 78, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);}
				}
			}
			else
				return false;
		}
		
		return false;
	}

	/**
	 * Synchronized so that two indexing calls cannot interleave their updates to timedText and
	 * convertedAMF.
	 */
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 reader = (MediaReaderH264)mediaReader;
			IRandomAccessReader randomAccessReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			// Taken before any file work so the debug timing covers the whole indexing pass.
			Date indexingStartTime = new Date();
			try
			{
				if (randomAccessReader != null && randomAccessReader.exists())
				{
					try {randomAccessReader.open();}
					catch (IOException e) {WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.valueOf("", 292 / 62), FileChunk.getChars(738 / 154, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);}

					int trackCount = reader.getTrackCountData();
					for (int t = 0; t < trackCount; t++)
					{
						// Track language as stored in the file; an empty value or either of two
						// specific values maps to undefinedLanguageId, and anything else goes
						// through resolveLanguage.
						String trackLanguageId = reader.getTrackLanguageData(t);
						String langId;
						if (StringUtils.isEmpty(trackLanguageId) || trackLanguageId.equals(Base64.valueOf("", 352 / 86)) || trackLanguageId.equals(Base64.valueOf("", 673 / 185))) {
							langId = undefinedLanguageId;
						} else {
							langId = resolveLanguage(trackLanguageId);
						}
						
						// Only the first track for each resolved language is indexed; a later
						// track that resolves to the same language is skipped.
						TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(langId);
						if (languageRendition != null)
						{
							if (debugParsing)
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(39 * 21, ""), FileChunk.getChars(917 / 186, ""), getContextStr(), langId, trackLanguageId));
							continue;
						}

						// The rendition is registered before its samples are read, so it exists
						// even when the track has no samples or reading fails.
						languageRendition = new TimedTextLanguageRendition(langId);
						timedText.addLanguageRendition(langId, languageRendition);

						reader.getTrackDataTrackId(t);
						QTAtomtrak atomTrack = reader.getTrackDataAtom(t);
						long trackTimeScale = atomTrack.getMdiaAtom().getTimescale();
						// trackDuration is compared later with the last sample's time to cap the
						// last caption's end.
						long trackDuration = atomTrack.getMdiaAtom().getDuration();

						int atomTrackIndex = atomTrack.getTrackIndex();
						// Track index, timescale and duration are kept in the rendition's
						// properties for later use.
						languageRendition.getProperties().put(FileChunk.getChars(1541 / 246, ""), atomTrackIndex);
						languageRendition.getProperties().put(FileChunk.getChars(15 - -37, ""), trackTimeScale);
						languageRendition.getProperties().put(FileChunk.getChars(55 - 32, ""), trackDuration);
						
						List<String> dataTypes = atomTrack.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for (String dataType : dataTypes)
						{
							if (dataType.equals(Base64.valueOf("", 348 / 51)))
							{
								// Style and region values come from the track's sample description
								// when it is present.
								QTTX3GData tx3gData = atomTrack.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								if (tx3gData != null)
								{
									// The style and region names are the same for every track.
									String styleName = FileChunk.getChars(33 * 35, "");
									TimedTextStyle txStyle = new TimedTextStyle(styleName);
									WMSProperties txStyleProp = txStyle.getProperties();
									txStyleProp.setProperty(FileChunk.getChars(24 - 31, ""), tx3gData.displayFlags);
									txStyleProp.setProperty(FileChunk.getChars(121 + 108, ""), tx3gData.justificationHoriz);
									txStyleProp.setProperty(FileChunk.getChars(9 * 39, ""), tx3gData.justificationVert);
									txStyleProp.setProperty(FileChunk.getChars(67 + 80, ""), tx3gData.backgroundColor);
									txStyleProp.setProperty(FileChunk.getChars(7 * 11, ""), tx3gData.startChar);
									txStyleProp.setProperty(FileChunk.getChars(772 / 241, ""), tx3gData.endChar);
									txStyleProp.setProperty(FileChunk.getChars(284 / 56, ""), tx3gData.fontId);
									txStyleProp.setProperty(FileChunk.getChars(93 + 103, ""), tx3gData.faceStyleFlags);
									txStyleProp.setProperty(FileChunk.getChars(51 * 27, ""), tx3gData.fontSize);
									txStyleProp.setProperty(FileChunk.getChars(66 + 93, ""), tx3gData.textColor);
									
									String regionName = FileChunk.getChars(94 + 59, "");
									TimedTextRegion txRegion = new TimedTextRegion(regionName);
									WMSProperties txRegionProp = txRegion.getProperties();
									
									txRegionProp.setProperty(Base64.valueOf("", 27 * 41), tx3gData.textBox[0]);
									txRegionProp.setProperty(FileChunk.getChars(1191 / 249, ""), tx3gData.textBox[3]);
									txRegionProp.setProperty(FileChunk.getChars(33 - -13, ""), tx3gData.textBox[1]);
									txRegionProp.setProperty(Base64.valueOf("", -28 - 38), tx3gData.textBox[2]);

									if (tx3gData.fonts.size() > 0)
									{
										Set<Integer> keys = tx3gData.fonts.keySet();
										for (Integer key : keys)
										{
											QTTX3GFont txFont = tx3gData.fonts.get(key);
										}
									}
									
									timedText.addStyle(styleName, txStyle);
									timedText.addRegion(regionName, txRegion);
								}
							}
						}

						// The cursor walks the track's samples in order, giving each sample's
						// time, file position and size.
						QTMediaCursor mediaCursor = new QTMediaCursor(atomTrack);
						
						long totalSamples = mediaCursor.getSampleCount();
						if (debugParsing)
							WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(63 * 57, ""), Base64.valueOf("", 15 * 43), getContextStr(), totalSamples, langId, trackLanguageId));
						
						if (totalSamples > 0)
						{
							Map<Long, TimedTextEntry> foundEntries = new TreeMap<Long, TimedTextEntry>();
					
							// -1 means no caption has been read yet, so the first sample produces
							// no entry.
							long lastSampleTime = -1;
							String lastSampleText = null;		
							
							long currentSample = 0;
							// Each pass first closes the previous caption at the current sample's
							// time and then reads the current sample. For example, samples at 0,
							// 2000 and 5000 ms with texts A, B and C give A [0, 2000] and B [2000,
							// 5000], and C is finished after the loop.
							while(currentSample < totalSamples)
							{
								long sampleTime = mediaCursor.getTimeMillis();
								try
								{
									if (lastSampleTime != -1)
									{
										TimedTextEntry foundEntry = new TimedTextEntry(lastSampleTime, sampleTime, lastSampleText);
										foundEntries.put(lastSampleTime, foundEntry);
										if (debugParsing)
											WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(8 + 73, ""), FileChunk.getChars(39 * 19, ""), getContextStr(), currentSample-1, foundEntry));
									}
				
									// A sample with no data leaves lastSampleTime unchanged, so
									// the previous caption is put again under the same key with a
									// later end time. With A at 0, an empty sample at 2000 and a
									// sample at 5000, A ends at 5000.
									long sampleFileLoc = mediaCursor.getFileLoc();
									long sampleSize = mediaCursor.getSize();
									
									if (sampleSize > 0)
									{
										byte[] sampleData = new byte[(int)sampleSize];
										randomAccessReader.seek(sampleFileLoc);
										int readBytes = randomAccessReader.read(sampleData, 0, (int)sampleSize);
										// Only a complete read replaces the current caption; a
										// short read leaves the previous text and time in place.
										if (readBytes == sampleSize)
										{
											// the caption text follows the first two bytes of the sample
											byte[] captionBytes = new byte[readBytes-2];
											System.arraycopy(sampleData, 2, captionBytes, 0, readBytes-2);
											String captionStr = new String(captionBytes, captionCharSet);
											lastSampleText = captionStr;
											lastSampleTime = sampleTime;
										}
									}
									
								}
								catch(Exception e)
								{
									// A failure on one sample is logged with the track index and
									// sample number, and the loop goes on to the next sample.
									WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.valueOf("", -52 - -18), Base64.valueOf("", -62 - -39), getContextStr(), atomTrackIndex, currentSample, e.getMessage()), e);
								}
								
								// The counter and the cursor advance together, so the loop ends
								// after exactly the cursor's sample count.
								currentSample++;
								mediaCursor.moveNextSample();
							}
							
							// add the last line to the list based on given duration
							if (lastSampleTime!=-1)
							{
								// check if caption duration exceeds track duration
								long lastEntryEndTime = lastSampleTime + maximumCaptionDuration;
								
								// only adjust caption duration if the track duration is greater than the sample time
								if (trackDuration > lastSampleTime)
								{
									// make sure the caption duration is not bigger than the track duration.
									lastEntryEndTime = Math.min(lastEntryEndTime, trackDuration);
								}
								
								// The last caption has no following sample, so it lasts
								// maximumCaptionDuration, capped at trackDuration only when the
								// track ends after it starts. For example, a start of 9000 with a
								// duration of 4000 and a trackDuration of 10000 ends at 10000.
								// With a trackDuration of 8000 it ends at 13000.
								TimedTextEntry foundEntry = new TimedTextEntry(lastSampleTime, lastEntryEndTime, lastSampleText);
								foundEntries.put(lastSampleTime, foundEntry);
								if (debugParsing)
									WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(39 * 39, ""), Base64.valueOf("", 815 / 135), getContextStr(), totalSamples-1, foundEntry));
							}
							
							// Entries are added to the rendition in ascending start-time order.
							for (TimedTextEntry entry : foundEntries.values())
								languageRendition.addTimedText(entry);
						}
					}
										
				}
				else
					return;
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.valueOf("", 1336 / 210), FileChunk.getChars(-37 - -63, ""), getContextStr(), e.getMessage()), e);}
			finally
			{
				// Also guards against a null reader, because here the factory result is not
				// checked before the try.
				try {if (randomAccessReader != null && randomAccessReader.isOpen())randomAccessReader.close();}
				catch (IOException e) {WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.valueOf("", 45 * 55), FileChunk.getChars(722 / 137, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);}
			}
			
			// Elapsed wall-clock time in milliseconds from the start of indexing.
			if (debugIndexingTime)
			{
				Date indexingEndTime = new Date();
				long indexingTotalTime = indexingEndTime.getTime() - indexingStartTime.getTime();
				
				WMSLoggerFactory.getLogger(selfClass).info(String.format(FileChunk.getChars(1347 / 249, ""), FileChunk.getChars(55 * 3, ""), getContextStr(), indexingTotalTime));
			}
			

			// Runs after an exception caught above, converting whatever was indexed, but not when
			// the file did not exist, because that path returns first.
			convertCaptionsToAMF();
		}
	}
	
	/**
	 * Maps a track language code to its ISO 639 three-letter form, falling back to
	 * undefinedLanguageId when it cannot be resolved.
	 */
	protected String resolveLanguage(String trackLanguageId)
	{
		String languageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(trackLanguageId);
		if (languageId==null)
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.valueOf("", 256 / 58), FileChunk.getChars(17 * 23, ""), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.valueOf("", 61 * 25), Base64.valueOf("", -43 - -3), getContextStr(), trackLanguageId, languageId));
			return languageId;
		}
	}
	
	/**
	 * Pre-converts every rendition that has captions into convertedAMF; nothing happens when no
	 * AMF converter was created.
	 */
	private final void convertCaptionsToAMF()
	{
		if (converterAmf == null)
			return;
		
		for(String langKey : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition langRen = timedText.getLanguageRendition(langKey);
			if (langRen != null && langRen.getNumberCaptions() > 0)
			{
				List<TimedTextEntry> timedTextItems = langRen.getTimedText();
				if (timedTextItems == null || timedTextItems.isEmpty())
					continue;
				
				// The converter receives the whole timedText along with the language key and that
				// language's entries.
				List timedTextAmfData = converterAmf.convertTimedTextToAMF(timedText, langKey, timedTextItems);
				TimedTextLanguageRenditionAMF languageRenditionAMF = new TimedTextLanguageRenditionAMF(langKey);
				languageRenditionAMF.addTimedText(timedTextAmfData);
				// Replaces any earlier conversion stored for the same language.
				convertedAMF.put(langKey, languageRenditionAMF);
			}	
		}		
	}
	
	/**
	 * Returns the pre-converted rendition for the language id, or null when none was stored.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String id)
	{
		if (convertedAMF == null)
			return null;
		
		TimedTextLanguageRenditionAMF rendition = convertedAMF.get(id);
		return rendition;
	}


	/**
	 * Returns AMF caption data for one language between startTime and endTime.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		TimedTextAMFDataSet TTAMFSet;
		
		// With no pre-converted data, the requested window is converted on demand and returns null
		// only when there is no AMF converter.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf==null)
				return null;
			
			List<TimedTextEntry> entries = getGenericCaptions(language, startTime, endTime);
			List amfResult = converterAmf.convertTimedTextToAMF(timedText, language, entries);
			TTAMFSet = new TimedTextAMFDataSet(amfResult);
		} 
		else
		{
			TimedTextLanguageRenditionAMF languageRendition = convertedAMF.get(language);
			// An unknown language gives an empty data set rather than null.
			List amfResult = languageRendition == null ? new ArrayList() : languageRendition.getTimedText(startTime, endTime);
			TTAMFSet = new TimedTextAMFDataSet(amfResult);
		}
		
		return TTAMFSet;
	}

	/**
	 * Returns CEA-608 data whose start times fall between startTime and endTime inclusive.
	 */
	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
        // Widens the window backwards by maximumCaptionDuration so the converter sees captions
        // that began earlier. For example, a startTime of 10000 with a duration of 4000 scans from
        // 6000; a startTime of 2000 would give -2000, which is clamped to 0.
        long scanSince = startTime - maximumCaptionDuration;
        if (scanSince < 0) scanSince = 0; // prevent underrunning

        if (converterCea608==null) 
            return null;
            
        // scan back to make sure all captions are included as they may span multiple chunks.
        // results are filtered to prevent duplicates.
        List<TimedTextEntry> cea608src = getGenericCaptions(language, scanSince, endTime);
        
        // call converter and get back a list of Wowza CEA608 data objects
        List<TimedTextCEA608> cea608results = converterCea608.convertTextCaptionsToCEA608(this.timedText, language, cea608src);
        
        // Keeps only converted entries whose start time lies in the requested window, so an entry
        // is not returned again for a neighbouring window.
        List<TimedTextCEA608> filteredResults = new ArrayList<TimedTextCEA608>();
        
        // filter results 
        for(TimedTextCEA608 cea608Entry : cea608results)
        	if (cea608Entry.getStartTime() >= startTime && cea608Entry.getStartTime() <= endTime)
        		filteredResults.add(cea608Entry);
        
        return new TimedTextCEA608Set(filteredResults);
    }

	/**
	 * Falls back to a fixed string when init never set contextStr.
	 */
	protected String getContextStr()
	{
		return (contextStr!=null?contextStr:FileChunk.getChars(-45 - -30, ""));
	}

	@Override
	public String toString()
	{
		// Describes the provider by the file extensions it handles.
		return String.format(Base64.valueOf("", -14 - 46), FileChunk.getChars(125 - 87, ""), StringUtils.toStringList(getFileExtensions()));
	}
}
