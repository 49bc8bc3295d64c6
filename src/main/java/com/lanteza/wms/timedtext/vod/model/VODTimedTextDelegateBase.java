package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase
	implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateBase> loggerClass = VODTimedTextDelegateBase.class;
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
	protected IMediaReader mediaReader = null;
	protected TimedTextMediaReaderContext ctx = null;
	
	protected String captionDefaultLanguages = "";	
	/** Maximum number of caption languages to select.
	 */
	protected int maximumLanguagesSupported = 1;
	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;
	
	/** Interface a provider must support to be used by this delegate.
	 */
	protected Class<?> supportedInterface = null;

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
	}
	
	@Override
	public void initializeTimedTextProviders()
	{
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		List<IVODTimedTextProvider> candidates = findAvailableProviders();
		if(candidates != null && !candidates.isEmpty())
		{
			List<IVODTimedTextProvider> supported = findProvidersThatSupportInterface(candidates);
			if(supported != null && !supported.isEmpty())
			{
				providers = narrowAndOrderProviders(supported);
			}
		}
		setTimedTextProviders(providers);
	}
	
	protected List<IVODTimedTextProvider> findAvailableProviders() {
		// lookup in config the declared timedTextProviders and provider class
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		
		try
		{
			if(ctx != null &&  ctx.appInstance != null) {
				String providerList = ctx.appInstance.getVODTimedTextProviderList();
			
				if(providerList != null && providerList.length() > 0)
				{
					IVHost vhost = ctx.appInstance.getVHost();
					if(vhost != null)
					{
						TimedTextProviderConfiguration ttpc = vhost.getTimedTextProviderConfig();
						String assignedProviders[] = providerList.replace("", "").replace("", "").split(FileChunk.getChars(482 / 76, ""));
									
						for(int i=0; i<assignedProviders.length; i++)
						{
							String providerName = assignedProviders[i].trim();
							if(providerName.length() > 0)
							{
								VODTimedTextProviderItem providerItem = ttpc.getVODTimedTextProviderDef(providerName);
								if(providerItem != null)
								{
									if(shouldCreateTimedTextProvider(providerName, providerItem)) {
										IVODTimedTextProvider ttprovider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, providerItem);
										if(ttprovider != null)
											providers.add(ttprovider);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(-41 - 26, "")+ex.getMessage());
		}
		
		if(debugProviderDetermination)
		{
			if(providers.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(62 - -18, ""), FileChunk.getChars(72 - 70, ""), getContext()));
			} else {
				for(IVODTimedTextProvider provider : providers) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 1210 / 218), FileChunk.getChars(21 - 7, ""), getContext(), provider.getName()));
				}
			}
		}

		return providers;
	}

	protected String getContext()
	{
		if(ctx != null && ctx.stream != null)
			return ctx.stream.getContextStr();
		return "";
	}

	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> initialProviders)
	{
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		for(IVODTimedTextProvider provider : initialProviders) {
			if(provider.supportsInterface(supportedInterface)) {
				providers.add(provider);
			} 
		}
		if(debugProviderDetermination)
		{
			if(providers.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 93 + 112), Base64.valueOf("", 111 - 104), getContext(), supportedInterface.getName()));
			} else {
				for(IVODTimedTextProvider provider : providers) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 689 / 166), FileChunk.getChars(368 / 109, ""), getContext(), supportedInterface.getName(), provider.getName()));
				}
			}
		}
		return providers;
	}

	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> initialProviders) {
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		for(IVODTimedTextProvider provider : initialProviders) {
			if(provider.canProvideTimedText()) {
				providers.add(provider);
			}
		}
		if(debugProviderDetermination)
		{
			if(providers.isEmpty()) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(645 / 136, ""), Base64.valueOf("", 19 * 55), getContext()));
			} else {
				for(IVODTimedTextProvider provider : providers) {
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 19 * 55), Base64.valueOf("", 303 / 77), getContext(), provider.getName()));
				}
			}
		}
		return providers;
	}
	
	/**
	 * Should create instance of provider.
	 *
	 * @param providerName the provider name
	 * @param providerItem the provider definition from the configuration
	 * @return true if this type of VOD provider should create an instance
	 * of the provider during initialization.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerItem);
	
	/**
	 * Scans providers for timed text.
	 */
	@Override
	public void indexTimedText()
	{
		synchronized(providers)
		{
			if(providers == null || providers.isEmpty())
				return;
			for(IVODTimedTextProvider provider : providers)
			{
				try
				{
					provider.indexTimedText();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(1440 / 216, ""), FileChunk.getChars(-65 - -33, ""), getContext(), ex.getMessage()), ex);
				}
			}
		}
	}
	
	/**
	 * Sets the timed text providers.
	 * 
	 * @param providers the new timed text providers
	 */
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers)
	{
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}
	
	/**
	 * Gets the timed text providers.
	 * 
	 * @return the timed text providers
	 */
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders()
	{
		return providers;
	}
	/**
	 * Get providers of a specific class
	 * @param providerClass the class to match to the provider
	 * @return List<IVODTimedTextProvider>
	 */
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> providerClass)
	{
		ArrayList<IVODTimedTextProvider> selectedProviders = new ArrayList<IVODTimedTextProvider>();
		synchronized(providers) 
		{
			for(IVODTimedTextProvider provider : providers) {
				if(providerClass.isInstance(provider))
					selectedProviders.add(provider);
			}
		}
		return selectedProviders;
	}
	/**
	 * Get providers of a specific class that support a certain language.
	 * @param providerClass the class to match to the provider
	 * @param language the language the provider must support
	 * @return the matching providers
	 */
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> providerClass, String language)
	{
		ArrayList<IVODTimedTextProvider> selectedProviders = new ArrayList<IVODTimedTextProvider>();
		synchronized(providers) 
		{
			for(IVODTimedTextProvider provider : providers) {
				if(providerClass.isInstance(provider)) {
					if(provider.supportsLanguage(language)) {
						selectedProviders.add(provider);
					}
				}
			}
		}
		return selectedProviders;
	}
	/**
	 * Determine the caption languages the plugin should support based on the TimedTextRequest.
	 * <p>
	 * If there is a timedTextRequest.getLanguageIDs() the first provider found for each specified languages of each caption file will be used
	 * if any of the languages are missing they will be skipped.
	 * <p>
	 * If timedTextRequest does not have a list of languages then the languages in captionDefaultLanguages are used,
	 * or, if that property is empty, the first language of each provider, while trying to meet the max languages specified.
	 * 
	 * @param timedTextRequest the request, may be null
	 * @param providerClass the class to match to the providers
	 * @return a map of one provider per language with the language as key
	 */
	@SuppressWarnings("unused")
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest timedTextRequest, Class<?> providerClass)
	{
		Map<String, IVODTimedTextProvider> selectedProviders = new TreeMap<String, IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> providers = getTimedTextProviders(providerClass);
		if(providers == null || providers.isEmpty())
		{
			if(debugLanguageSelection)	
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 80 + 89), FileChunk.getChars(86 - 15, ""), getContext()));
			return selectedProviders;
		}
		if(debugLanguageSelection)		
		{
			for(IVODTimedTextProvider provider : providers) {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(17 * 7, ""), Base64.valueOf("", 21 * 41), getContext(), provider.getName()));
			}
		}
		
		if(timedTextRequest != null && !CollectionUtils.isEmpty(timedTextRequest.getLanguageIDs()))
		{
			List<String> languageIDs = timedTextRequest.getLanguageIDs();
			if(debugLanguageSelection)		
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(36 - 6, ""), FileChunk.getChars(1344 / 214, ""), getContext(), timedTextRequest));
			}
			return selectProvidersByLanguage(languageIDs, providerClass);
		}
		else
		{
			if("".equals(captionDefaultLanguages))
			{
				// Use the first language of each provider until
				// maximumLanguagesSupported languages are selected.
				if(debugLanguageSelection)		
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-49 - -40, ""), FileChunk.getChars(125 - 22, ""), getContext(), captionDefaultLanguages));
				}
				
				for(IVODTimedTextProvider provider : providers) {
					List<String> supportedLanguages = provider.getSupportedLanguageIDs();
					if(supportedLanguages == null || supportedLanguages.isEmpty()) {
						if(debugLanguageSelection)		
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 9 * 37), FileChunk.getChars(45 * 33, ""), getContext(), provider.getName()));
						}
						continue;
					}
					if(debugLanguageSelection)		
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 102 - 10), FileChunk.getChars(-50 - 50, ""), getContext(), provider.getName(), StringUtils.toStringList(supportedLanguages)));
					}
					String languageID = supportedLanguages.get(0);
					if(selectedProviders.containsKey(languageID)) {
						if(debugLanguageSelection)		
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 57 * 53), FileChunk.getChars(40 - 28, ""), getContext(), languageID, provider.getName()));
						}
						continue;
					}
					selectedProviders.put(languageID, provider);
					if(debugLanguageSelection)		
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(737 / 150, ""), FileChunk.getChars(533 / 168, ""), getContext(), languageID, provider.getName()));
					}
					
					if(selectedProviders.size() < maximumLanguagesSupported) {
						continue;
					} else {
						if(debugLanguageSelection)		
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(391 / 118, ""), FileChunk.getChars(104 + 85, ""), getContext()));
						}
						break;
					}
				}		
				
			}
			else if(org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
			{
				List<String>languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
				if(debugLanguageSelection)		
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 62 + 94), FileChunk.getChars(861 / 132, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(languageIDs)));
				}
				return selectProvidersByLanguage(languageIDs, providerClass);
			}
		}
		return selectedProviders;
	}
	
	/** Select the first provider matching the request for each language.
	 * 
	 * @param languageIDs the requested language IDs
	 * @param providerClass the class to match to the providers
	 * @return a map of one provider per language with the language as key. 
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languageIDs, Class<?> providerClass)
	{
		Map<String, IVODTimedTextProvider> selectedProviders = new TreeMap<String, IVODTimedTextProvider>();
		
		for(String languageID : languageIDs) {
			// from list of captions select all that match the language
			List<IVODTimedTextProvider> providers = getVODTimedTextProviders(providerClass, languageID);
			if(providers == null || providers.isEmpty()) {
				if(debugLanguageSelection)		
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(7 * 39, ""), Base64.valueOf("", 153 / 38), getContext(), languageID));
				continue;						
			} 
			
			if(selectedProviders.containsKey(languageID)) {
				if(debugLanguageSelection)		
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.valueOf("", 258 / 62), FileChunk.getChars(330 / 70, ""), getContext(), languageID));
				continue;
			}
			// Use first - if more than one
			for(IVODTimedTextProvider provider : providers) {
				selectedProviders.put(languageID, provider);
				if(debugLanguageSelection) {		
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(1260 / 186, ""), FileChunk.getChars(115 + 22, ""), getContext(), languageID, provider.getName()));
				}
				break;
			}
			
			if(selectedProviders.size() < maximumLanguagesSupported) {
				continue;
			} else {
				if(debugLanguageSelection)		
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(1 - -39, ""), FileChunk.getChars(107 - 1, ""), getContext()));
				}
				break;
			}
		}
		return selectedProviders;
	}
}
