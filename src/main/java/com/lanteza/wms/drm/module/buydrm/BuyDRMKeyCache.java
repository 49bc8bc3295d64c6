/*
 * Resolves PlayReady key information for a stream request and caches it per file, virtual host,
 * application context, stream name and alias. lookupKey first gets an alias, either from the
 * module's stream-name-to-key-info interface or from the module's stream map file, and then checks
 * the shared entries map. On a miss it parses the alias into key ID, content ID and media ID
 * parts, generates or expands those parts, and asks the remote key service through
 * BuyDRMUtils.keyRequestFast. Successful results are stored with a timecode unless they were
 * randomly generated. Each cache hit refreshes that timecode, and trim evicts entries idle longer
 * than cacheTimeout. Every access to the map goes through the lock taken from the module, so
 * lookupKey, trim and clearCache can run on different threads.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BuyDRMKeyCache
{
	public final static String TYPE_VOD = "";
	public final static String TYPE_LIVE = "";

	/**
	 * Indexes into the three-element array built by parseAlias; ALIASMATCH_TOTAL is its length.
	 */
	public final static int ALIASMATCH_KEYID = 0;
	public final static int ALIASMATCH_CONTENTID = 1;
	public final static int ALIASMATCH_MEDIAID = 2;
	public final static int ALIASMATCH_TOTAL = 3;

	public final static String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public final static String ALIASCONST_KEYIDGEN_RANDOM = "";
	public final static String ALIASCONST_KEYID = "";
	public final static String ALIASCONST_STREAMNAME = "";
	
	/**
	 * Keyed by the composite string built in lookupKey. Reads and writes must hold lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds; the default of 1800000 (30 minutes) is replaced in the constructor. A value of
	 * zero or less stops new entries from being stored.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * Replaced in the constructor by the module's lock, so this cache synchronizes on the same
	 * monitor as its module.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Settings are read from the module once here, so later changes to its debug flag or timeout
	 * are not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	/**
	 * The returned status stays STATUS_UNKNOWN when no map file is available or the alias parses
	 * to null. It becomes STATUS_NOMAPENTRY when nothing matches, STATUS_ERROR when an alias part
	 * is unusable, STATUS_KEYREQUESTFAILURE when the service call fails, and STATUS_SUCCESS when
	 * key info is set.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession session, String fileName)
	{
		// are we using the streamNameToKeyInfo interface
		BuyDRMKeyCacheResponse buyDRMKeyCacheResponse = new BuyDRMKeyCacheResponse();
		String type = null;
		BuyDRMStreamNameMapMatch match = null;
		
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if(streamNameToKeyInfo != null)
		{
			// The interface's result is turned back into alias text through its toString, so both
			// lookup routes share parseAlias below.
			BuyDRMKeyInfo keyinfo = streamNameToKeyInfo.streamNameToKeyInfo(fileName, appInstance, streamName, session);
			if(keyinfo == null)
			{
				// mark that there was no entry found
				buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return buyDRMKeyCacheResponse;
			}
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamName;
			match.alias = keyinfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// Returning here leaves the status at STATUS_UNKNOWN, which callers can tell apart
			// from STATUS_NOMAPENTRY.
			if (mapFiles == null || module.getStreamMapFilePtr() == null)
				return buyDRMKeyCacheResponse;
			
			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (mapFile == null)
				return buyDRMKeyCacheResponse;
	
			
			match = mapFile.findMap(streamName);
			if (match == null)
			{
				// mark that there was no entry found
				buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return buyDRMKeyCacheResponse;
			}
		}
		
		// The alias is part of the key, so a changed mapping for the same stream creates a new
		// entry instead of reusing an old one.
		String key = fileName+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName+""+match.alias;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.valueOf("", -33 - -52)+this.appInstance.getContextStr()+Base64.valueOf("", 80 + 41)+key);
		
		BuyDRMKeyCacheEntry entry = null;
		// Captured once and used both to refresh a hit and as the timecode of a newly stored
		// entry.
		long timecode = System.currentTimeMillis();
		// The timecode is refreshed under the lock so that trim's locked recheck sees the new
		// value and keeps the entry.
		synchronized(lock)
		{
			entry = entries.get(key);
			if (entry != null)
				entry.timecode = timecode;
		}
		
		// A hit returns the cached key info without contacting the key service.
		if (entry != null)
		{
			PlayReadyKeyInfo keyinfo = entry.getKeyInfo();
			buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			buyDRMKeyCacheResponse.setKeyInfo(keyinfo);
			buyDRMKeyCacheResponse.setContentId(entry.getContentId());
			buyDRMKeyCacheResponse.setMediaId(entry.getMediaId());
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(-4 - 24, "")+this.appInstance.getContextStr()+Base64.valueOf("", -68 + 72)+entry.getKeyInfo().getKeyIdAsString()+Base64.valueOf("", 51 + 123)+entry.getContentId()+Base64.valueOf("", 9 * 61)+entry.getMediaId());
				
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.valueOf("", 36 + 94)+this.appInstance.getContextStr()+FileChunk.getChars(63 * 53, ""));
				
			// A null result, from an empty alias, skips everything below and leaves the status at
			// STATUS_UNKNOWN.
			String[] aliasParts = parseAlias(match.alias);
			if (aliasParts != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.valueOf("", 11 - 37)+this.appInstance.getContextStr()+Base64.valueOf("", 879 / 225)+aliasParts[0]+Base64.valueOf("", -47 - -10)+aliasParts[1]+Base64.valueOf("", 525 / 148)+aliasParts[2]);
					
				// is this key ID random. If so we cannot cache it
				boolean isRandomKeyID = false;
				
				// Gen the key ID
				if (aliasParts[0].indexOf(Base64.valueOf("", 33 * 21)) >= 0)
				{
					// A marker in the key ID part selects the module's shared-secret generator
					// instead of a literal key ID.
					aliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (aliasParts[0].indexOf(FileChunk.getChars(21 * 5, "")) >= 0)
				{
					// A randomly generated ID cannot be reproduced on the next request, so the
					// result is flagged as uncacheable.
					aliasParts[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					isRandomKeyID = true;
				}
				else if (aliasParts[0].indexOf(FileChunk.getChars(14 - -56, "")) >= 0)
				{
					// This third marker is treated as a configuration error, and the raw key ID
					// part is reported in the status text.
					buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					buyDRMKeyCacheResponse.setStatusStr(Base64.valueOf("", 51 * 33)+aliasParts[ALIASMATCH_KEYID]);
					return buyDRMKeyCacheResponse;
				}
				
				if (aliasParts[1].indexOf(Base64.valueOf("", 885 / 236)) >= 0)
				{
					// The content ID can reuse the key ID, which is why the key ID has to be
					// resolved first.
					aliasParts[ALIASMATCH_CONTENTID] = aliasParts[ALIASMATCH_KEYID];
				}
				// Gen the content ID
				else if (aliasParts[1].indexOf(FileChunk.getChars(1 - 32, "")) >= 0)
				{
					aliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (aliasParts[1].indexOf(Base64.valueOf("", -8 - 58)) >= 0)
				{
					// A random content ID also blocks caching, even when the key ID is fixed.
					aliasParts[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					isRandomKeyID = true;
				}
				else if (aliasParts[1].indexOf(FileChunk.getChars(313 / 49, "")) >= 0)
				{
					buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					buyDRMKeyCacheResponse.setStatusStr(FileChunk.getChars(-62 - -14, "")+aliasParts[ALIASMATCH_CONTENTID]);
					return buyDRMKeyCacheResponse;
				}
				
               
				// Expands variables in the media ID. The map holds the stream name, the resolved
				// key ID, the path segments numbered from 1 and the wildcard matches numbered from
				// 1. For example, with delimiter "/" the stream "a/b/c" adds entries 1→a, 2→b and
				// 3→c.
				if (aliasParts[2].indexOf(Base64.valueOf("", 218 / 54)) >= 0)
				{
					Map envMap = module.copyEnvMap();
					envMap.put(Base64.valueOf("", 55 * 47), streamName);
					envMap.put(FileChunk.getChars(5 * 53, ""), aliasParts[ALIASMATCH_KEYID]);
                    
					String pathDelimiter = module.getPathDelimiter();
					if(streamName.indexOf(pathDelimiter) >= 0)
					{
						// String.split reads its argument as a regular expression, so the
						// delimiter is matched as a pattern.
						String parts[] = streamName.split(""+pathDelimiter+"");
						
						for(int i=0;i<parts.length;i++)
						{
							envMap.put(FileChunk.getChars(33 * 47, "")+(i+1), parts[i]);
						}
					}
					else
					{
						envMap.put(FileChunk.getChars(354 / 92, ""), streamName);
					}

					if (match.wildcardMatches != null)
					{
						int fillIdx = 0;
						for(String fill:match.wildcardMatches)
						{
							envMap.put(FileChunk.getChars(33 * 59, "")+(fillIdx+1), fill);
							fillIdx++;
						}
					}
					
					aliasParts[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasParts[ALIASMATCH_MEDIAID], envMap);
				}
				
				// If the media ID still contains this marker after expansion, an error is reported
				// and no key request is made.
				if (aliasParts[2].indexOf(FileChunk.getChars(-66 - -11, "")) >= 0)
				{
					buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					buyDRMKeyCacheResponse.setStatusStr(FileChunk.getChars(10 - 35, "")+aliasParts[ALIASMATCH_MEDIAID]);
				}
				else 
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(548 / 133, "")+this.appInstance.getContextStr()+Base64.valueOf("", 59 * 33)+aliasParts[ALIASMATCH_KEYID]+Base64.valueOf("", 176 / 41)+aliasParts[ALIASMATCH_CONTENTID]+FileChunk.getChars(1016 / 177, "")+aliasParts[ALIASMATCH_MEDIAID]+Base64.valueOf("", 2 + 65)+HTTPStreamerUtils.urlEncode(aliasParts[ALIASMATCH_MEDIAID]));
					int requestTimeout = module.getRequestTimeout();
					// Only the copy sent to the service is URL-encoded; the response and the cache
					// keep the unencoded media ID.
					BuyDRMKeyResponse buyDRMKeyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliasParts[ALIASMATCH_MEDIAID]), aliasParts[ALIASMATCH_KEYID], aliasParts[ALIASMATCH_CONTENTID], requestTimeout);
					if (buyDRMKeyResponse != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(16 - 41, "")+this.appInstance.getContextStr()+Base64.valueOf("", 227 / 39)+buyDRMKeyResponse.toString());
							
						// Only codes 200 to 299 count as success; any other code, including the
						// default 0, goes to the failure branch below.
						if (buyDRMKeyResponse.getCode() >= 200 && buyDRMKeyResponse.getCode() < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							// The checksum and the content key arrive Base64-encoded, and the key
							// ID is hex-decoded further down.
							keyInfo.setChecksum(Base64.decode(buyDRMKeyResponse.getKeyChecksum()));
							String wrmDSID = buyDRMKeyResponse.getWRMDSID();
							if(wrmDSID != null)
								keyInfo.setWRMDSID(wrmDSID);
                            String wrmCustomAttrbitueCID = buyDRMKeyResponse.getWRMCustomAttrbitueCID();
							if(wrmCustomAttrbitueCID != null)
								keyInfo.addWRMCustomAttribute(FileChunk.getChars(486 / 162, ""), wrmCustomAttrbitueCID);
                            String wrmCustomAttrbitueDRMTYPE = buyDRMKeyResponse.getWRMCustomAttrbitueDRMTYPE();
							if(wrmCustomAttrbitueDRMTYPE != null)
								keyInfo.addWRMCustomAttribute(FileChunk.getChars(56 + 101, ""), wrmCustomAttrbitueDRMTYPE);
                            
							keyInfo.setKeyId(BufferUtils.decodeHexString(buyDRMKeyResponse.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(buyDRMKeyResponse.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(buyDRMKeyResponse.getContentKey()));
							buyDRMKeyCacheResponse.setKeyInfo(keyInfo);
							buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							buyDRMKeyCacheResponse.setContentId(aliasParts[ALIASMATCH_CONTENTID]);
							buyDRMKeyCacheResponse.setMediaId(aliasParts[ALIASMATCH_MEDIAID]);

							// For example, a cacheTimeout of 0 sends every lookup for this key to
							// the service.
							if (!isRandomKeyID && cacheTimeout > 0)
							{
								BuyDRMKeyCacheEntry newEntry = new BuyDRMKeyCacheEntry();
								newEntry.setContentId(aliasParts[ALIASMATCH_CONTENTID]);
								newEntry.setMediaId(aliasParts[ALIASMATCH_MEDIAID]);
								newEntry.setKeyInfo(keyInfo);
								newEntry.setTimecode(timecode);
								// A plain put: if another thread stored the same key meanwhile,
								// this entry replaces it.
								synchronized(lock)
								{
									entries.put(key, newEntry);
								}
							}
						}
						else
						{
							buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							buyDRMKeyCacheResponse.setStatusStr(FileChunk.getChars(-53 - 7, "")+buyDRMKeyResponse.getCode()+Base64.valueOf("", 51 - 28)+buyDRMKeyResponse.getErrorStr());
						}
					}
					else
					{
						// A null reply from keyRequestFast counts as a request failure, with fixed
						// status text.
						buyDRMKeyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						buyDRMKeyCacheResponse.setStatusStr(FileChunk.getChars(-5 - -32, ""));
					}
					
				}
				
			}
		}
		
		return buyDRMKeyCacheResponse;
	}
    
	/**
	 * Returns null for a null or blank alias. Otherwise it strips one wrapping character from each
	 * end, splits the rest into key/value pairs and fills the key ID (default empty), content ID
	 * and media ID (each with its own default). Pairs whose separator is missing or comes first
	 * are skipped. Unknown keys are ignored, and a repeated key overwrites the earlier value.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] aliasParts = null;
		if (alias != null)
		{
			alias = alias.trim();
			if (alias.length() > 0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
				{
					alias = alias.substring(1, alias.length() - 1).trim();
				}
				
				if (alias.length() > 0)
				{
					aliasParts = new String[ALIASMATCH_TOTAL];
					aliasParts[ALIASMATCH_KEYID] = "";
					aliasParts[ALIASMATCH_CONTENTID] = Base64.valueOf("", 33 + 118);
					aliasParts[ALIASMATCH_MEDIAID] = Base64.valueOf("", 12 - 63);
					String aparts[] = alias.split("");
					for(int i=0;i<aparts.length;i++)
					{
						String p = aparts[i].trim();
						int idx = p.indexOf("");
						if (idx > 0)
						{
							String key = p.substring(0, idx).trim();
							String value = p.substring(idx+1).trim();
							if (key.equalsIgnoreCase(Base64.valueOf("", 984 / 151)))
								aliasParts[ALIASMATCH_KEYID] = value;
							else if (key.equalsIgnoreCase(FileChunk.getChars(59 - 8, "")))
								aliasParts[ALIASMATCH_CONTENTID] = value;
							else if (key.equalsIgnoreCase(FileChunk.getChars(-23 - 3, "")))
								aliasParts[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}
		return aliasParts;
	}
	
	
	/**
	 * The size is read and the map cleared under the lock, so the logged count matches what was
	 * removed; logging happens outside the lock.
	 */
	public void clearCache()
	{
		int count = 0;
		synchronized(lock)
		{
			count = entries.size();
			entries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.valueOf("", 166 / 33)+appInstance.getContextStr()+FileChunk.getChars(3 * 19, "")+count);
	}
	
	/**
	 * Copies the map under the lock and scans the copy without holding it, so lookups are not
	 * blocked. Each expired candidate is rechecked under the lock because lookupKey may have
	 * refreshed it after the copy. For example, with a timeout of 1800000, an entry last touched
	 * 1900000 ms ago is removed, but one touched during the scan is kept. Exceptions are logged,
	 * not rethrown.
	 */
	public void trim()
	{
		try
		{
			long timecode = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> newCache = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				newCache.putAll(this.entries);
			}
			
			Iterator<String> iter = newCache.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				BuyDRMKeyCacheEntry entry = newCache.get(key);
				// Guards against null values that the copy of the map could hold.
				if (entry == null)
					continue;
				if (timecode - entry.timecode > cacheTimeout)
				{
					boolean removed = false;
					synchronized(lock)
					{
						// recheck to make sure that it should still be removed
						entry = entries.get(key);
						if (entry != null && timecode - entry.timecode > cacheTimeout)
						{
							entries.remove(key);
							removed = true;
						}
					}
					
					if (removed)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.valueOf("", -5 - -50)+appInstance.getContextStr()+FileChunk.getChars(399 / 102, "")+key);
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(FileChunk.getChars(183 / 45, "")+appInstance.getContextStr()+Base64.valueOf("", 53 * 37)+e.toString());
		}
	}
}
