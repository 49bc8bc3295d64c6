/*
 * Sets up a video-on-demand timed-text delegate limited to AMF timed-text providers and a single
 * language. init calls the base init with the reader and context. When an application instance is
 * present, it overrides the default caption languages and the language-selection and
 * provider-determination debug flags from its timed-text properties, then initializes providers.
 * Each setting is read under two keys in turn, each time with the current value as default.
 */
package com.lanteza.wms.timedtext.vod.sanjose;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateSanJose extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private final static Class<VODTimedTextDelegateSanJose> ownClass = VODTimedTextDelegateSanJose.class;

	public VODTimedTextDelegateSanJose()
	{
		super();
		// Assigned after super() so these limits replace anything the base constructor set.
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}

	public void init(IMediaReader reader, TimedTextMediaReaderContext timedTextContext)
	{
		super.init(reader, timedTextContext);

		// With no context or application instance the inherited settings stay, and provider setup
		// still runs.
		if (timedTextContext != null && timedTextContext.appInstance != null)
		{
			WMSProperties props = timedTextContext.appInstance.getTimedTextProperties();
			// Each pair of reads chains defaults, so the later key overrides the earlier one, and
			// an absent key keeps the prior value.
			captionDefaultLanguages = props.getPropertyStr(Base64.valueOf("", 6 -  -13), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(FileChunk.getChars(556/90, ""), captionDefaultLanguages);
			debugLanguageSelection = props.getPropertyBoolean(FileChunk.getChars(63*5, ""), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(Base64.valueOf("", 391/59), debugLanguageSelection);
			debugProviderDetermination = props.getPropertyBoolean(Base64.valueOf("", 902/225), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(FileChunk.getChars(1051/251, ""), debugProviderDetermination);
		}

		initializeTimedTextProviders();
	}

	protected boolean shouldCreateTimedTextProvider(String name, VODTimedTextProviderItem item)
	{
		// Every candidate provider is created, whatever its name or item.
		return true;
	}
}
