/*
 * Contract for the object that manages a media reader's caption providers. After init with the
 * reader and context, it sets up and indexes providers and lists them, filtered by provider class
 * and language. It then picks a provider per caption language for a request.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	public void initializeTimedTextProviders();

	public void indexTimedText();

	public void setTimedTextProviders(List<IVODTimedTextProvider> providers);

	public List<IVODTimedTextProvider> getTimedTextProviders();

	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> providerClass);

	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> providerClass, String language);

	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> providerClass);
}
