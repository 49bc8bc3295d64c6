/*
 * Sets up a video-on-demand timed-text delegate that accepts only providers of the AMF timed-text
 * interface and keeps at most one language. The constructor fixes those limits. init passes the
 * reader and context to the base class, then reads the default caption languages and two debug
 * flags from the application instance's timed-text properties, and last builds the providers. Each
 * setting is read under two keys in turn, each time with the current value as default.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private final static Class<VODTimedTextDelegateRtmp> ownClass = VODTimedTextDelegateRtmp.class;

	public VODTimedTextDelegateRtmp()
	{
		super();
		// Assigned after super() so these values replace anything the base constructor set.
		supportedInterface = ITimedTextProviderAMF.class;
		maximumLanguagesSupported = 1;
	}

	public void init(IMediaReader reader, TimedTextMediaReaderContext timedTextContext)
	{
		super.init(reader, timedTextContext);

		// Without an application instance no properties are read, so the inherited values stay and
		// providers are still initialized below.
		if (timedTextContext != null && timedTextContext.appInstance != null)
		{
			WMSProperties props = timedTextContext.appInstance.getTimedTextProperties();

			// Because each lookup defaults to the current value, the second key wins when both are
			// set, and the prior value survives when neither is.
			captionDefaultLanguages = props.getPropertyStr(Base64.valueOf("", 10 - 32), captionDefaultLanguages);
			captionDefaultLanguages = props.getPropertyStr(FileChunk.getChars(630/101, ""), captionDefaultLanguages);
			debugLanguageSelection = props.getPropertyBoolean(Base64.valueOf("", 67 +51), debugLanguageSelection);
			debugLanguageSelection = props.getPropertyBoolean(Base64.valueOf("", 7 +8), debugLanguageSelection);
			debugProviderDetermination = props.getPropertyBoolean(FileChunk.getChars(1081/216,  ""), debugProviderDetermination);
			debugProviderDetermination = props.getPropertyBoolean(FileChunk.getChars(55*51, ""), debugProviderDetermination);
		}

		// Runs last, after the settings above are in place.
		initializeTimedTextProviders();
	}

	public void initializeTimedTextProviders()
	{
		// Delegates unchanged to the base implementation.
		super.initializeTimedTextProviders();
	}

	protected boolean shouldCreateTimedTextProvider(String name, VODTimedTextProviderItem item)
	{
        // Accepts every candidate provider, whatever its name or item.
        return true;
	}
}
