/*
 * Holds the shared state and lookups for providers of timed text on a video-on-demand stream. init
 * stores the name, item, media reader and reader context, and the language queries all read the
 * timedText representation, treating a null one as having no languages. Lookups by time go through
 * getLanguageRendition, which gives null for an unknown language. Subclasses get a companion
 * caption file through getCompanionCaptionFile, which runs determineCaptionFile on the first call
 * and from then on returns the cached reader, or null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider {

	static final Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;
	protected String name;
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;

	protected String sourceType;
	/**
	 * Set by init and required by determineCaptionFile, which checks its fields with
	 * isContextValid before building any paths.
	 */
	protected TimedTextMediaReaderContext ctx;

	protected String converterCea608Class = Base64.valueOf("", 531 / 110);
	protected String converterAmfClass = FileChunk.getChars(49, "");
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.valueOf("", 117));
	protected int maximumCaptionDuration = 10000;
	/**
	 * Becomes true as soon as the search starts, so the search runs at most once per provider even
	 * when it finds nothing; setting it back to false makes the next getCompanionCaptionFile call
	 * search again.
	 */
	protected boolean determinedCaptionFile = false;

	/**
	 * Cached result of the search; stays null when no extension yields an existing file with valid
	 * contents.
	 */
	protected ITimedTextReader captionFile = null;
	/**
	 * Templates expanded against the variables built in determineCaptionFile to give the caption
	 * file's directory and its file name.
	 */
	protected String captionPathNamingRule = Base64.valueOf("", 27 * 59);
	protected String captionFileNamingRule = Base64.valueOf("", 255 / 76);
	protected String captionCharSet = FileChunk.getChars(697 / 145, "");

	protected String contextStr = "";

	/**
	 * Call this before anything that reads item or ctx; the factory calls it right after creating
	 * the instance. item must not be null, since its source type is read here.
	 */
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;

		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Returns null both when no representation exists and when the language has no rendition;
	 * getNumberCaptions and getGenericCaptions turn that null into zero or an empty list.
	 */
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId) {
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(languageId);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation() {
		return timedText;
	}

	public int getNumberCaptions(String languageId) {
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if (rendition == null)
			return 0;
		return rendition.getNumberCaptions();
	}

	public List<String> getFileExtensions() {
		return item.getFileExtensions();
	}

	public List<String> getSupportedLanguageIDs() {
		// A new list on each call, so callers can change it without touching the representation's
		// keys; it is empty when there is no representation or no keys.
		List<String> retList = new ArrayList<String>();
		if (timedText == null)
			return retList;

		List<String> langIDs = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(langIDs))
			retList.addAll(langIDs);
		return retList;
	}

	public boolean supportsLanguage(String languageId) {
		if (timedText == null)
			return false;

		if (timedText.getLanguageRendition(languageId) == null)
			return false;
		else
			return true;
	}

	public boolean supportsInterface(Class<?> _interface) {
		if (_interface == null)
			return false;

		// True when this object's class implements or extends the given type; a null type gives
		// false.
		if (_interface.isInstance(this))
			return true;

		return false;
	}

	public String getSourceType() {
		return sourceType;
	}

	public String getName() {
		return name;
	}

	/**
	 * Usable only with an application instance and a non-empty media name, media extension, base
	 * path and random access reader class; determineCaptionFile gives up when any of them is
	 * missing.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx) {
		if (ctx == null || ctx.appInstance == null)
			return false;
		if (StringUtils.isEmpty(ctx.mediaName) || StringUtils.isEmpty(ctx.mediaExtension) || StringUtils.isEmpty(ctx.basePath) || StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;

		return true;
	}

	/**
	 * Returns an empty list rather than null for an unknown language, so callers can iterate the
	 * result directly.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime) {
		// get captions in the requested language
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if (rendition == null)
			return new ArrayList<TimedTextEntry>();

		return rendition.getTimedText(startTime, endTime);
	}

	/**
	 * Unlike getGenericCaptions, an unknown language gives null here.
	 */
	protected TimedTextEntry getGenericCaption(String languageId, long time) {
		// get caption in the requested language
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if (rendition == null)
			return null;

		return rendition.getTimedText(time);
	}

	protected ITimedTextReader getCompanionCaptionFile() {
		if (!determinedCaptionFile)
			determineCaptionFile();

		return captionFile;
	}

	protected void determineCaptionFile() {
		// Set before any check, so a failed or empty search is not repeated on later calls.
		determinedCaptionFile = true;

		if (ctx == null || !isContextValid(ctx)) {
			captionFile = null;
			return;
		}

		// This local shadows the field: the loop works on it, and only the assignment at the end
		// of the method publishes the result to the field.
		ITimedTextReader captionFile = null;
		String mediaNameStripped = ctx.mediaName;
		int periodLoc = mediaNameStripped.lastIndexOf("");
		if (periodLoc != -1 && periodLoc > 0)
			mediaNameStripped = mediaNameStripped.substring(0, periodLoc);

		IApplicationInstance appInstance = ctx.appInstance;

		// Variables the naming rules can refer to, taken from the virtual host, application,
		// application instance, base path and stripped media name; two entries both hold the
		// instance name.
		HashMap<String, String> environmentVars = new HashMap<String, String>();
		environmentVars.put(FileChunk.getChars(-66 - 34, ""), appInstance.getVHost().getName());
		environmentVars.put(FileChunk.getChars(-48 - 63, ""), appInstance.getVHost().getHomePath());
		environmentVars.put(FileChunk.getChars(34 - -47, ""), appInstance.getApplication().getName());
		environmentVars.put(FileChunk.getChars(31 - 25, ""), appInstance.getName());
		environmentVars.put(FileChunk.getChars(21 * 27, ""), appInstance.getName());
		environmentVars.put(FileChunk.getChars(658 / 120, ""), ctx.basePath);
		environmentVars.put(Base64.valueOf("", 29), mediaNameStripped);

		List<String> fileExtensions = getFileExtensions();
		if (CollectionUtils.isEmpty(fileExtensions))
			fileExtensions.add(""); // try no file ext

		// Extensions are tried in the item's order, and the first one whose file exists and has
		// valid contents wins.
		for (String fileExt : fileExtensions) {
			String captionFileName = "";
			try {
				boolean foundCaptionFile = false;
				boolean hasValidContent = false;
				// The extension entry is overwritten on each pass, so both rules expand with the
				// current extension.
				environmentVars.put(Base64.valueOf("", 85 + 93), fileExt);

				captionFileName = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, environmentVars);
				String captionFilePath = SystemUtils.expandEnvironmentVariables(captionPathNamingRule, environmentVars);
				captionFile = TimedTextReaderFactory.getInstance(ctx.appInstance, captionFilePath, captionFileName, fileExt);
				if (captionFile == null)
					continue;

				if (captionFile.exists()) {
					foundCaptionFile = true;
					try {
						// The reader is opened only to test its contents and is closed in the
						// finally block, so the cached reader comes back closed and callers must
						// open it themselves.
						captionFile.open();
						if (captionFile.isOpen() && captionFile.hasValidContents())
							hasValidContent = true;
					} finally {
						captionFile.close();
					}
				} else {
					captionFile = null;
				}

				// A missing file and a file with invalid contents are logged with different
				// messages; in both cases the reader is cleared and the loop moves on to the next
				// extension.
				if (!foundCaptionFile || !hasValidContent) {
					captionFile = null;
					if (!foundCaptionFile)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 7 * 3), Base64.valueOf("", 181 / 54), captionFilePath, captionFileName));
					else
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 52 - 55), Base64.valueOf("", 2 + 97), captionFilePath, captionFileName));
					continue;
				}
				else {
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(832 / 216, ""), FileChunk.getChars(1081 / 179, ""), captionFilePath, captionFileName, ctx.basePath, ctx.mediaName));
					break; // found a good file so stop trying other extensions
				}

			} catch (Exception e) {
				// An exception for one extension is logged, and the loop continues with the next.
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 849 / 171), FileChunk.getChars(897 / 161, ""), captionFileName, e.getMessage()), e);
			}
		}

		// Publishes the chosen reader, or null when no extension produced one.
		this.captionFile = captionFile;
	}

	@Override
	public String toString() {
		return String.format(Base64.valueOf("", 27 * 57), Base64.valueOf("", 19 * 5), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}

	protected boolean debugCaptionFileDetermination = true;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;

}
