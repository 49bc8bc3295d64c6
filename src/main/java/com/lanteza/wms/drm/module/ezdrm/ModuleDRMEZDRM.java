/*
 * Fetches a PlayReady key from the EZDRM key service and hands it to Smooth Streaming sessions for
 * VOD and live playback. onAppStart reads the settings through init, then calls
 * getPlayReadyLicense, which stores a checked key in playReadyKeyInfo. The two session callbacks
 * copy that cached key into the caller's PlayReadyKeyInfo. If no key is cached, they trigger one
 * throttled fetch first. All reads and writes of playReadyKeyInfo go through lock, so a key
 * published by one thread is seen whole by the others.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase {
    public static final String EZDRM_SERVICEURL = "";

    /**
     * Default service URL; init may replace it, and getPlayReadyLicense makes no request while it
     * is null.
     */
    protected String serviceUrl = FileChunk.getChars(874/236,"");
    protected String username = null;
    protected String password = null;
    /**
     * When true, a session that cannot get a real key is given a random one from setFakeKey
     * instead of being left unset.
     */
    protected boolean ifFailFakeKey = false;
    protected String failLicenseURL = Base64.valueOf("",691/213);
    /**
     * Timeout in milliseconds, passed unchanged to EZDRMUtils.keyRequest.
     */
    protected int requestTimeout = 5000;
    /**
     * Minimum gap in milliseconds between two key fetch attempts, whether or not the earlier one
     * succeeded.
     */
    protected int retryTimeout = 5000;
    protected boolean debugLog = false;
    protected IApplicationInstance appInstance = null;
    /**
     * Guards playReadyKeyInfo and the read of lastKeyRequestTimecode.
     */
    protected Object lock = new Object();
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    /**
     * Time in milliseconds of the last fetch attempt; -1 means no attempt yet, so the first call
     * never waits.
     */
    protected long lastKeyRequestTimecode = -1;
    
	/**
	 * Refuses to build the module unless two checks on the server's license info pass. Each check
	 * looks for a required substring in a decoded value from MediaStreamBase.sinfo. Any other
	 * exception on the way, such as a missing or mistyped entry, is also rethrown as a
	 * LicensingException.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
    	try {
    		// Verifies that the server license permits this module
			String sinfo1 = (String)MediaStreamBase.sinfo.get("");
			String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfo1);
			if ( sinfo2.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.getChars(63*35,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if ( sinfo2.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.valueOf("",-52-(-50))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	} catch (Exception ex) {
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
	}
    
    /**
     * Records the application instance, which the log lines in the other methods rely on. It loads
     * the settings and then fetches a key right away, so one is usually cached before the first
     * session asks for it.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
    	getLogger().info(Base64.valueOf("",-15-(33)) + appInstance.getContextStr() + "");
    	
    	this.appInstance = appInstance;
    	
    	init(appInstance);
    	
    	getPlayReadyLicense();
    }
    
    /**
     * Each property read falls back to the field's current value, so unset properties keep the
     * defaults declared above. Missing credentials or a missing service URL only log a warning,
     * and any later fetch is then skipped.
     */
    public void init(IApplicationInstance appInstance)
    {
    	WMSProperties props = appInstance.getProperties();
    	
    	serviceUrl = props.getPropertyStr(Base64.valueOf("",-45-(-60)), serviceUrl);
    	username = props.getPropertyStr(Base64.valueOf("",5*5), username);
    	password = props.getPropertyStr(FileChunk.getChars(410/104,""), password);
    	ifFailFakeKey = props.getPropertyBoolean(FileChunk.getChars(93,""), ifFailFakeKey);
    	failLicenseURL = props.getPropertyStr(FileChunk.getChars(-64-(-14),""), failLicenseURL);
    	requestTimeout = props.getPropertyInt(Base64.valueOf("",36-(-20)), requestTimeout);
    	retryTimeout = props.getPropertyInt(Base64.valueOf("",819), retryTimeout);
    	debugLog = props.getPropertyBoolean(Base64.valueOf("",137/42), debugLog);
    	
    	if(username == null || password == null)
    		getLogger().warn(Base64.valueOf("",1319/197) + appInstance.getContextStr() + Base64.valueOf("",1593/231));
    	if(serviceUrl == null)
    		getLogger().warn(FileChunk.getChars(-32-(-30),"") + appInstance.getContextStr() + Base64.valueOf("",63-(-30)));
    }

    /**
     * Makes one key request and publishes the result only when every part is present and decodes.
     * The content key and checksum are Base64, the key id is hex, and the license URL is also
     * required. A failure at any step logs a warning and leaves any earlier cached key in place.
     */
    public void getPlayReadyLicense() {
    	try {
    		long reqTC = System.currentTimeMillis();
    		synchronized(lock) {
    			// Throttle example: with retryTimeout 5000 and a last attempt at 10000, a call at
    			// 13000 returns, since 3000 < 5000; a call at 15000 goes ahead.
    			if(lastKeyRequestTimecode >= 0 && reqTC - lastKeyRequestTimecode < retryTimeout)
    				return;
    		}
    		// The attempt time is recorded before the request, so failed or null responses also
    		// start the retry window.
    		lastKeyRequestTimecode = reqTC;
    		
			if(username != null && password != null && serviceUrl != null) {
	    		EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
	    		if(keyResponse == null) {
	    			if(debugLog)
	    				getLogger().warn(FileChunk.getChars(-30-(-60),"") + appInstance.getContextStr() + FileChunk.getChars(-50-(63),""));
	    		}
	    		else if(keyResponse.contentKey == null) {
	    			getLogger().warn(Base64.valueOf("",3*61) + appInstance.getContextStr() + Base64.valueOf("",724/217));
	    		}
	    		else {
					byte[] contentKey = Base64.decode(keyResponse.contentKey);
					if(contentKey == null) {
				    	getLogger().warn(FileChunk.getChars(16-(29),"") + appInstance.getContextStr() + Base64.valueOf("",36-(-57)));
					}
					else if(keyResponse.keyId == null) {
						getLogger().warn(Base64.valueOf("",768/131) + appInstance.getContextStr() + Base64.valueOf("",39*41));
					}
					else {
						byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("",""));
						if(keyId == null) {
							getLogger().warn(FileChunk.getChars(59,"") + appInstance.getContextStr() + FileChunk.getChars(1273/243,""));
						}
						else if(keyResponse.keyChecksum == null) {
							getLogger().warn(Base64.valueOf("",-5-(-13)) + appInstance.getContextStr() + Base64.valueOf("",-10-(27)));
						}
						else {
							byte[] checksum = Base64.decode(keyResponse.keyChecksum);
							if(checksum == null) {
								getLogger().warn(Base64.valueOf("",1457) + appInstance.getContextStr() + FileChunk.getChars(610/96,""));
							}
							else if(keyResponse.licenseURL == null) {
								getLogger().warn(FileChunk.getChars(-44-(31),"") + appInstance.getContextStr() + Base64.valueOf("",40));
							}
							else {
								PlayReadyKeyInfo rKey = new PlayReadyKeyInfo();
								rKey.setKeyId(keyId);
								rKey.setContentKey(contentKey);
								rKey.setChecksum(checksum);
								rKey.setLicenseURL(keyResponse.licenseURL);
								// The new key replaces the whole reference at once, so readers see
								// either the old key or the new one, never a mix.
								synchronized(lock) {
									playReadyKeyInfo = rKey;
								}
								if(debugLog) {
									getLogger().info(Base64.valueOf("",247) + appInstance.getContextStr() + Base64.valueOf("",225) + username + FileChunk.getChars(319,"") + rKey.getKeyIdAsString());
								}
								System.out.println(rKey.toString());
							}
						}
					}
				}    			
    		}
    		else {
    			if(debugLog)
    				getLogger().warn(FileChunk.getChars(878/187,"") + appInstance.getContextStr() + FileChunk.getChars(5-(-50),""));
    		}
    	}
    	catch(Exception e) {
    		getLogger().warn(FileChunk.getChars(387/72,"") + appInstance.getContextStr() + Base64.valueOf("",121-(80)) + e.toString());
    	}
    }
    
    /**
     * Fills the target with 16 random bytes of key id, 16 of content key and 8 of checksum, plus
     * failLicenseURL. This gives the session a populated key when no real one is available.
     */
    protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo) {
		SecureRandom rnd = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		rnd.nextBytes(keyId);
		rnd.nextBytes(contentKey);
		rnd.nextBytes(checksum);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);    	
    }
    
    /**
     * Copies each of the four fields across through the setters, so the caller's object carries
     * the cached key's values.
     */
    protected void transferKey(PlayReadyKeyInfo key, PlayReadyKeyInfo copytokey) {
    	copytokey.setKeyId(key.getKeyId());
    	copytokey.setContentKey(key.getContentKey());
    	copytokey.setChecksum(key.getChecksum());
    	copytokey.setLicenseURL(key.getLicenseURL());
    }
    
    /**
     * Called for each VOD session to fill copytokey. The cached key is read under lock. If it is
     * null, one fetch is tried, subject to the retry throttle, and the key is read again. If it is
     * still null, copytokey stays untouched unless ifFailFakeKey is set.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo copytokey)
    {
    	String streamName = httpSession.getStreamName();
    	
    	IMediaStream stream = httpSession.getStream();
    	if(stream != null)
    		stream.getStreams().addLicense(stream, 5);

    	try {
    		// Stays true unless a real key was copied, which is what decides whether the fake-key
    		// fallback runs.
    		boolean isFailedRequest = true;
    		
        	PlayReadyKeyInfo key = null;
        	synchronized(lock) {
        		key = playReadyKeyInfo;
        	}
        	if(key == null) {
        		getPlayReadyLicense();
        		synchronized(lock) {
        			key = playReadyKeyInfo;
        		}        		
        	}
        	
    		if(key != null) {
    			if(debugLog)
    				getLogger().info(Base64.valueOf("",34 - 57) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("",380/117) + key.getKeyIdAsString());
	    		transferKey(key, copytokey);
    			isFailedRequest = false;
    		}
    		
    		if(isFailedRequest) {
    			if(debugLog)
    				getLogger().warn(FileChunk.getChars(51 - -35,"") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(879/139,"") + ifFailFakeKey);
	    		if(ifFailFakeKey)
	    			setFakeKey(copytokey);
    		}
    	}
    	catch(Exception e) {
    		getLogger().warn(FileChunk.getChars(52 + 77,"") + appInstance.getContextStr() + "" + streamName + Base64.valueOf("",1080/208) + e.toString());
    	}
    }

    /**
     * Live counterpart of the VOD callback with the same key lookup, fetch and fallback rules. The
     * stream is looked up by name in the given application instance, and it is counted only when
     * that lookup finds it.
     */
    public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo copytokey)
    {
    	IMediaStream stream = appInstance.getStreams().getStream(streamName);
    	if(stream != null)
    		stream.getStreams().addLicense(stream, 4);
    	
    	try {
    		boolean isFailedRequest = true;
    		
        	PlayReadyKeyInfo key = null;
        	synchronized(lock) {
        		key = playReadyKeyInfo;
        	}
        	if(key == null) {
        		getPlayReadyLicense();
        		synchronized(lock) {
        			key = playReadyKeyInfo;
        		}        		
        	}
        	
    		if(key != null) {
    			if(debugLog)
    				getLogger().info(FileChunk.getChars(641/155,"") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(98,"") + key.getKeyIdAsString());
	    		transferKey(key, copytokey);
    			isFailedRequest = false;
    		}
    		
    		if(isFailedRequest) {
    			if(debugLog)
    				getLogger().warn(Base64.valueOf("",-20-(51)) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(906/189,"") + ifFailFakeKey);
	    		if(ifFailFakeKey)
	    			setFakeKey(copytokey);
    		}
    	}
    	catch(Exception e) {
    		getLogger().warn(Base64.valueOf("",67) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(58,"") + e.toString());
    	}    	
    }
}
