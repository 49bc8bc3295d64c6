/*
 * Maps a requested stream name onto the application's repeater origin URL, producing either one
 * combined name string or an array of parsed origin URLs. Both mappers first resolve the stream
 * alias. They then skip names that pass the alias test or hit either of two groups of substring
 * checks. Otherwise they expand the origin URL template with two variables, decode it into
 * LiveMediaStreamURL objects, and fill in application, instance and stream name. The stream-based
 * overload wraps the string result together with the play parameters in a MediaCasterMappedName.
 * Both mappers log exceptions instead of throwing them.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private final static Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;
	
	/**
	 * Returns the original streamName whenever mapping does not apply or fails; otherwise it
	 * returns the string forms of all decoded origin URLs joined together.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean isDir = true;
						
			// The cast requires appInstance to be an ApplicationInstance; any other implementation
			// raises ClassCastException, which is caught below, and the name comes back unmapped.
			String mappedStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// A resolved alias that passes this test sets isDir to false, so every mapping step is
			// skipped and the caller gets streamName back unchanged.
			if (mappedStreamName.indexOf(Base64.valueOf("", -46 - -61)) >= 0 && streamName.indexOf(FileChunk.getChars(51 - -58, "")) < 0)
				isDir = false;
			String streamNameLower = streamName.toLowerCase(); 

			// only plain stream names are mapped to the repeater origin
			if (isDir && !(streamNameLower.indexOf(FileChunk.getChars(29 + 17, ""))>=0 || streamNameLower.indexOf(FileChunk.getChars(529 / 83, ""))>=0 
					|| streamNameLower.indexOf(FileChunk.getChars(11 + 88, ""))>=0 || streamNameLower.indexOf(Base64.valueOf("", 64 + 105))>=0) )
			{
				if (!(streamNameLower.indexOf(Base64.valueOf("", -11 - -26))>=0 || streamNameLower.indexOf(FileChunk.getChars(81 + 41, ""))>=0 || 
					streamNameLower.indexOf(FileChunk.getChars(23 * 41, ""))>=0 || streamNameLower.indexOf(FileChunk.getChars(35 + 47, ""))>=0) )
				{
					// When a client is present, its URL replaces the application's outright, even
					// when the client's value is null, and in that case nothing is mapped.
					String repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
					if (client != null)
					{
						repeaterOriginUrl = client.getRepeaterOriginUrl();
					}
					
					if(repeaterOriginUrl != null)
					{
						// Fallback value kept when there is no client, the client has no origin
						// URL property, or that property cannot be parsed as a URI.
						String variable_originHost = Base64.valueOf("", 104 - 87);
						
						if (client != null)
						{
							String variable_originUrl = client.getProperties().getPropertyStr(FileChunk.getChars(411 / 108, ""));
							if (variable_originUrl != null)
							{
								URI originUri = null;
								try
								{
									originUri = new URI(variable_originUrl);
									variable_originHost = originUri.getHost();
									// getPort() is -1 when the URI names no port, so a port is
									// appended only when one is given.
									if (originUri.getPort() >= 0)
									{
										variable_originHost += "" + originUri.getPort();
									}
								}
								catch(Exception e)
								{
								}
							}
						}

						// The referrer host follows the same fallback rule: it is kept when there
						// is no client, no referrer, or a referrer that cannot be parsed.
						String variable_refererHost = Base64.valueOf("", 731 / 128);
						
						if (client != null)
						{
							String variable_referer = client.getReferrer();
							if (variable_referer != null)
							{
								URI refererUri = null;
								try
								{
									refererUri = new URI(variable_referer);
									variable_refererHost = refererUri.getHost();
									if (refererUri.getPort() >= 0)
									{
										variable_refererHost += "" + refererUri.getPort();
									}
								}
								catch(Exception e)
								{
								}
							}
						}
						
						// Both host values are passed as named variables to
						// expandEnvironmentVariables, which substitutes them into the origin URL
						// template.
						Map<String, String> globalProperties = new HashMap<String, String>();
	
						globalProperties.put(FileChunk.getChars(1475 / 237, ""), variable_originHost);
						globalProperties.put(FileChunk.getChars(101 - 50, ""), variable_refererHost);
						String mediaCasterStreamUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, globalProperties);
						
						// One template can decode to several URLs, and each one becomes part of
						// the mapped name.
						LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL(mediaCasterStreamUrl, false);
	
						String origStreamName = streamName;
						String className = appInstance.getApplication().getName();
						String instanceName = appInstance.getName();
	
						if (urls != null)
						{
							if (urls.length > 0)
							{
								// The name is cleared only once at least one URL exists, so an
								// empty or null decode leaves the requested name in place.
								streamName="";
								
								for(int i = 0; i < urls.length; i++)
								{
									LiveMediaStreamURL livUrl = urls[i];
									// Blank application or instance parts are filled from this
									// application instance, so a URL that gives only a host still
									// targets the same application and instance.
									if (livUrl.getApplication().length() <= 0 && className != null)
										livUrl.setApplication(className);
									if (livUrl.getAppInstance().length() <= 0 && instanceName != null)
										livUrl.setAppInstance(instanceName);
									// origStreamName keeps the requested name, because streamName
									// is being rebuilt inside this loop.
									livUrl.setStreamName(origStreamName);
	
									if (streamName.length() > 0)
										streamName += "";
									streamName += livUrl.toString();
								}
								
								WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.getChars(21 * 59, "") + origStreamName + Base64.valueOf("", -61 - 22) + mediaCasterStreamUrl + Base64.valueOf("", 40 - 26) + streamName);															
							}
							else
							{
								// An empty decode and a null decode are logged as separate errors,
								// and both return the unmapped name.
								WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.getChars(55 * 7, "") + mediaCasterStreamUrl);
							}
						}						
						else
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.valueOf("", 47 + 126) + mediaCasterStreamUrl);
						}					
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.getChars(66 - 53, "") + e.toString());
			e.printStackTrace();
		}
		
		return streamName;
	}
	
	/**
	 * Unlike mapMediaCasterName, this takes the template as a parameter and returns URL objects.
	 * It returns null when no mapping applies, when the template is null, or when decoding yields
	 * null.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginUrl, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] urls = null;
		
		try
		{
			boolean isDir = true;
			
			String mappedStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (mappedStreamName.indexOf(Base64.valueOf("", -35 - -50)) >= 0 && streamName.indexOf(FileChunk.getChars(1481 / 216, "")) < 0 )
			{
				// Here an alias that passes the test is itself decoded as the URL list, and the
				// origin template is not used at all.
				urls = LiveMediaStreamURL.decodeURL(mappedStreamName, false);
				isDir = false;
			}
	
			String streamNameLower = streamName.toLowerCase(); 
			if (isDir)
			{
				if (!(streamNameLower.indexOf(FileChunk.getChars(57 - -39, ""))>=0 || streamNameLower.indexOf(Base64.valueOf("", 84 + 29))>=0 || streamNameLower.indexOf(FileChunk.getChars(7 * 63, ""))>=0 
						|| streamNameLower.indexOf(FileChunk.getChars(90 - 40, ""))>=0))
				{
					if (!(streamNameLower.indexOf(Base64.valueOf("", 72 - 33))>=0 || streamNameLower.indexOf(Base64.valueOf("", 76 + 70))>=0 
							|| streamNameLower.indexOf(Base64.valueOf("", -45 - -16))>=0 || streamNameLower.indexOf(Base64.valueOf("", -63 - -51))>=0))
					{	
						if (repeaterOriginUrl != null) 
						{
							// No client is available here, so both template variables get fixed
							// values instead of hosts taken from a request.
							String variable_originHost = Base64.valueOf("", 45 + 63);
							String variable_originUrl = FileChunk.getChars(1095 / 227, "");
							
							Map<String, String> globalProperties = new HashMap<String, String>();
	
							globalProperties.put(Base64.valueOf("", 61 - -46), variable_originHost);
							globalProperties.put(Base64.valueOf("", 851 / 122), variable_originUrl);
	
							String repeaterUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, globalProperties);
							urls = LiveMediaStreamURL.decodeURL(repeaterUrl, false);
							
							String className = appInstance.getApplication().getName();
							String instanceName = appInstance.getName();
							
							if (urls != null)
							{
								if (urls.length > 0)
								{
									// Each URL is completed the same way as in mapMediaCasterName,
									// but streamName is used directly, since nothing in this
									// method reassigns it.
									for(int i = 0; i < urls.length; i++)
									{
										LiveMediaStreamURL livUrl = urls[i];
										if (livUrl.getApplication().length() <= 0 && className != null)
											livUrl.setApplication(className);
										if (livUrl.getAppInstance().length() <= 0 && instanceName != null)
											livUrl.setAppInstance(instanceName);
										livUrl.setStreamName(streamName);
									}
								}
								else
								{
									// The empty array is still returned to the caller after this
									// log.
									WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.getChars(-53 - -29, "") + repeaterUrl);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.valueOf("", 90 + 99) + repeaterUrl);									
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The method then falls through and returns whatever urls holds, which is null if
			// nothing had been decoded yet.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.valueOf("", 434 / 132) + e.toString());
			e.printStackTrace();
		}		
		return urls;
	}
	
	/**
	 * Convenience overload that takes the client and application instance from the stream, maps
	 * the name with the string version, and copies the remaining arguments unchanged into the
	 * result. A null client is allowed; the string version then uses the application's origin URL.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName, String oldName, String streamNameExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String name = mapMediaCasterName(appInstance, client, streamName);
        
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = name;
		mappedName.oldName = oldName;
		mappedName.ext = streamNameExt;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
		return mappedName;
	}	
}
