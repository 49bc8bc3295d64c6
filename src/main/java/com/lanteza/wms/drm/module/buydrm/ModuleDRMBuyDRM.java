/*
 * Supplies DRM key data to HTTP streaming sessions of one application instance. On application
 * start it reads its settings from the application properties, chooses how stream names map to
 * keys (a configured mapper class or a stream map file), and then creates a key cache and a daemon
 * worker. Four handlers, for Cupertino and Smooth Streaming in VOD and live form, each check their
 * enable flag and the setup, ask the key cache for a response by stream name, and act on its
 * status code. Only status 1 copies the returned key data into the caller's object, notifies the
 * registered action listeners and adds a license to the stream; statuses 3 and 5 may install a
 * random key instead. onAppStart must run before the handlers, doWork or clearKeyCache, because it
 * is what creates the key cache.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A module that is started and stopped with its application instance; the handler methods below
 * are called per request or per chunk with the object they must fill.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String CR = "\n";
	
	/**
	 * The defaults here are replaced in onAppStart by the matching application property when one
	 * is present. serviceUrl, userKey and serverKey must all end up non-null for isSetupGood to
	 * pass.
	 */
	private String serviceUrl = FileChunk.getChars(1153 / 197, "");
	private String userKey = null;
	private String serverKey = Base64.valueOf("", 647 / 196);
	/**
	 * Secret placed in front of the hashed string in keyIdGenSharedSecret; it stays null unless it
	 * is set by a property or the setter.
	 */
	private String keyIdGenSharedSecret = null;
	private IApplicationInstance appInstance = null;
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * onAppStart sets this only when no mapper class property is given and a map file path is, so
	 * it leaves at most one of streamMapFile and streamNameToKeyInfo set.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Monitor handed out by getLock; isServerAvailable acquires it briefly.
	 */
	private Object lock = new Object();	
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker's setInterval in onAppStart; changing it later through the setter does
	 * not reach a worker that is already running.
	 */
	private int workInterval = 250;
	private int cacheTimeout = 1800000;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, lookup statuses 3 and 5 get a random key from setFakeKey; otherwise the caller's
	 * encryption object is left untouched for those statuses.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.valueOf("", -44 - 9);
	private int requestTimeout = 5000;
	private int readTimeout = 5000;
	/**
	 * Mapper instantiated from a class name property; when set, it takes the place of the stream
	 * map file.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created in the constructor after the license check and used only by keyIdGenRandom.
	 */
	private Random random = null;
	/**
	 * Guarded by its own monitor; the notify methods copy it under that monitor before calling out
	 * to listeners.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logKeyInfo = true;
	private boolean smoothStreamingEnabled = true;
	private boolean cupertinoEnabled = true;
	
	
	/**
	 * Reads values from MediaStreamBase.sinfo, derives a string from them with
	 * RTMPRequestAdapter.fS, and requires two composed substrings to appear in it. A missing
	 * substring, or any exception on the way such as a missing entry or a failed cast, ends in
	 * LicensingException, so no instance is built.
	 */
	public ModuleDRMBuyDRM() throws LicensingException {

		// verify that the server license covers this module
		try
		{
			String k1 = (String)MediaStreamBase.sinfo.get("");
			String k2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), k1);
			if (k2.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.valueOf("", 73 + 8)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (k2.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.valueOf("", 29 + 87)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		// Reached only when both substring checks passed.
		random = new SecureRandom();
	}
	
	/**
	 * Runs in a fixed order: settings are read first, then listeners are added and the key source
	 * is chosen. The key cache and worker are created last, after every setting is in place.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		
		getLogger().info(Base64.valueOf("", 734 / 158) + appInstance.getContextStr() + "");
		WMSProperties props = appInstance.getProperties();
		
		// Each property lookup falls back to the current field value, so a missing property keeps
		// the default above.
		serviceUrl = props.getPropertyStr(FileChunk.getChars(111 + 34, ""), serviceUrl);
		userKey = props.getPropertyStr(Base64.valueOf("", -6 - 48), userKey);
		serverKey = props.getPropertyStr(Base64.valueOf("", 17 * 55), serverKey);
		debugLog = props.getPropertyBoolean(Base64.valueOf("", 1000 / 232), debugLog);
		logKeyInfo = props.getPropertyBoolean(FileChunk.getChars(25 - 33, ""), logKeyInfo);
		pathDelimiter = props.getPropertyStr(Base64.valueOf("", 11 - 9), pathDelimiter);
		nameDelimiter = props.getPropertyStr(FileChunk.getChars(93 - 54, ""), nameDelimiter);
		workInterval = props.getPropertyInt(FileChunk.getChars(23 * 55, ""), workInterval);
		cacheTimeout = props.getPropertyInt(FileChunk.getChars(68 - 24, ""), cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.getChars(471 / 107, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.getChars(83 + 109, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.valueOf("", 122 + 32), requestTimeout);
		readTimeout = props.getPropertyInt(Base64.valueOf("", 280 / 59), readTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(FileChunk.getChars(-40 - 60, ""), keyIdGenSharedSecret);
		smoothStreamingEnabled = props.getPropertyBoolean(Base64.valueOf("", 15 + 35), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(FileChunk.getChars(16 + 28, ""), cupertinoEnabled);
		
		// Holds class names of action listeners; each nonblank piece, after splitting and
		// trimming, is loaded through addActionListener(String).
		String actionListenersStr = props.getPropertyStr(Base64.valueOf("", 304 / 94), null);
		if (actionListenersStr != null)
		{
			String[] parts = actionListenersStr.split("");
			for(int i=0; i<parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() > 0)
				{
					addActionListener( part );
				}
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing user key is only logged and start-up goes on. isSetupGood then stays false, so
		// every handler logs and returns early.
		if (userKey == null)
		{
			getLogger().error( Base64.valueOf("", -30 - -29) );
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Variables used to expand the stream map file path: vhost name, vhost home path,
		// application name and instance name. envMap below is filled separately and does not get
		// the home path.
		Map<String, String> ff = new HashMap<String, String>();
		ff.put(FileChunk.getChars(47 * 43, ""), appInstance.getVHost().getName());
		ff.put(FileChunk.getChars(1204 / 224, ""), appInstance.getVHost().getHomePath());
		ff.put(FileChunk.getChars(29 * 61, ""), appInstance.getApplication().getName());
		ff.put(Base64.valueOf("", 57 * 21), appInstance.getName());

		// A mapper class name takes precedence; when it is present, the map file property is not
		// read at all.
		String streamNameToKeyClassName = props.getPropertyStr(FileChunk.getChars(1041 / 149, ""));
		if (streamNameToKeyClassName != null)
		{
			try
			{
				// Any failure here is logged and leaves streamNameToKeyInfo null; that includes a
				// class that is not found or that does not implement the mapper interface. With no
				// map file set either, isSetupGood then fails for every request.
				Class<?> cls=Class.forName(streamNameToKeyClassName);
				if (cls != null)
				{
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)cls.newInstance();
					if (streamNameToKeyInfo != null)
					{
						// init receives the application instance before any handler can use the
						// mapper.
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
				{
					getLogger().warn( FileChunk.getChars(-42 - -30, "") + streamNameToKeyClassName);
				}
			}
			catch(Exception e)
			{
				getLogger().error( Base64.valueOf("", 54 - 8) + e.toString());
			}
		}
		else
		{
			String streamMapFileStr = props.getPropertyStr(FileChunk.getChars(23 - 4, ""));
			if (streamMapFileStr == null )
			{
				getLogger().warn(Base64.valueOf("", 119 + 4));
			}
			else
			{
				// Variables in the configured path are replaced from ff before the File is made,
				// so the path can embed values such as the vhost home path.
				streamMapFileStr = SystemUtils.expandEnvironmentVariables(streamMapFileStr, ff);
				streamMapFile = new File(streamMapFileStr);
				if (debugLog)
				{
					getLogger().info( FileChunk.getChars(7 * 53, "") + streamMapFile.getAbsolutePath());
				}

			}
		}
		
		if (streamMapFile != null)
		{
			// Calls getMapFile on the shared map-file instance at start-up; the returned value is
			// not kept here.
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
		}
		
		// Values that other code reads through copyEnvMap or getEnvMap; the last two entries both
		// hold the instance name.
		envMap.put(FileChunk.getChars(45 * 57, ""), appInstance.getVHost().getName());
		envMap.put(FileChunk.getChars(806 / 188, ""), appInstance.getApplication().getName());
		envMap.put(FileChunk.getChars(382 / 77, ""), appInstance.getName());
		envMap.put(FileChunk.getChars(272 / 88, ""), appInstance.getName());
		
		// The cache and worker are both built with this module; no handler reaches keyCache until
		// isSetupGood passes.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// Daemon, so a running worker does not keep the JVM alive on its own.
		worker.setDaemon(true);
		worker.setName(Base64.valueOf("", 350 / 51));
		worker.start();
	}

	/**
	 * Derives a key id from the shared secret, vhost name, context string and stream name. They
	 * are joined with empty separators, so the hashed string is their plain concatenation. The
	 * first 16 bytes of the MD5DigestUtils hash are copied out; a hash shorter than 16 bytes would
	 * make arraycopy throw.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte hashVal[] = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName);
		byte bytes[] = new byte[16];
		System.arraycopy(hashVal, 0, bytes, 0, bytes.length);
		return bytes;
	}

	/**
	 * Ignores both arguments and returns 16 fresh bytes from the SecureRandom created in the
	 * constructor, so two calls for the same stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte bytes[] = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}
	
	/**
	 * Requires serviceUrl, userKey and serverKey to be non-null, plus a key source: either a map
	 * file or a mapper. For example, a user key with neither a map file nor a mapper class returns
	 * false.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl == null || userKey == null)
			return false;
		
		if (serverKey == null)
			return false;
		
		if (streamMapFile != null || streamNameToKeyInfo != null)
			return true;
		
		return false;
	}
	
	/**
	 * Returns a new HashMap with the current entries, so callers can add their own variables
	 * without changing envMap.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> retProps = new HashMap<String, String>();
		retProps.putAll(envMap);
		return retProps;
	}
	
	/**
	 * Creates the key info on the encryption object if it is absent, sets encryption method code
	 * 101, and copies the key fields from the cache response. The callers reach this only after
	 * they have already dereferenced cr.getKeyInfo() for the key id string.
	 */
	private final void applyKeyInfo(CupertinoEncInfo ei, BuyDRMKeyCacheResponse cr)
	{
		PlayReadyKeyInfo pri = ei.getPlayReadyKeyInfo();
		if (pri == null)
		{
			pri = new PlayReadyKeyInfo();
			ei.setPlayReadyKeyInfo(pri);
		}
		ei.setEncMethod(101);
		pri.setChecksum(cr.getKeyInfo().getChecksum());
		pri.setKeyId(cr.getKeyInfo().getKeyId());
		pri.setContentKey(cr.getKeyInfo().getContentKey());
		pri.setLicenseURL(cr.getKeyInfo().getLicenseURL());
		pri.setWRMDSID(cr.getKeyInfo().getWRMDSID());
		pri.addWRMCustomAttributes(cr.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Does the same copy as the overload above, but onto a key info object the caller supplies; no
	 * encryption method is set here.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo pri, BuyDRMKeyCacheResponse cr)
	{
		pri.setChecksum(cr.getKeyInfo().getChecksum());
		pri.setKeyId(cr.getKeyInfo().getKeyId());
		pri.setContentKey(cr.getKeyInfo().getContentKey());
		pri.setLicenseURL(cr.getKeyInfo().getLicenseURL());
		pri.setWRMDSID(cr.getKeyInfo().getWRMDSID());
		pri.addWRMCustomAttributes(cr.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Fills in a random 16-byte key id, a 16-byte content key and an 8-byte checksum, taken from a
	 * new SecureRandom, and points the license URL at failLicenseURL. WRMDSID and custom
	 * attributes are left as they were. Like applyKeyInfo, it creates the key info if it is absent
	 * and sets method 101.
	 */
	protected void setFakeKey(CupertinoEncInfo ei)
	{
		SecureRandom rand = new SecureRandom();
		byte keyId[] = new byte[16];
		byte ck[] = new byte[16];
		byte cs[] = new byte[8];
		rand.nextBytes(keyId);
		rand.nextBytes(ck);
		rand.nextBytes(cs);
		
		PlayReadyKeyInfo pri = ei.getPlayReadyKeyInfo();
		if (pri == null)
		{
			pri = new PlayReadyKeyInfo();
			ei.setPlayReadyKeyInfo(pri);
		}
		ei.setEncMethod(101);
		pri.setKeyId(keyId);
		pri.setContentKey(ck);
		pri.setChecksum(cs);
		pri.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Same random key as the overload above, written into the caller's key info; no encryption
	 * method is set.
	 */
	protected void setFakeKey(PlayReadyKeyInfo pri)
	{
		SecureRandom rand = new SecureRandom();
		byte keyId[] = new byte[16];
		byte ck[] = new byte[16];
		byte cs[] = new byte[8];
		rand.nextBytes(keyId);
		rand.nextBytes(ck);
		rand.nextBytes(cs);
		
		pri.setKeyId(keyId);
		pri.setContentKey(ck);
		pri.setChecksum(cs);
		pri.setLicenseURL(failLicenseURL);
	}

	/**
	 * Leaves ei untouched when Cupertino is disabled, when the session has no stream name, when
	 * the setup is bad, or when the cache gives no response. The lookup passes the session
	 * together with a tag string.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex streamIndex, CupertinoEncInfo ei, long chunkStart, int chunkDuration)
	{
		if (!cupertinoEnabled) return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.getChars(-12 - 27, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(-62 - -21, ""));
			return;
		}
		
		BuyDRMKeyCacheResponse cr = keyCache.lookupKey(appInstance, streamName, httpSession, FileChunk.getChars(35 - 17, ""));
		if (cr == null)
		{
			getLogger().warn(FileChunk.getChars(1460 / 252, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(44 - 23, ""));
			return;
		}

		// Set only by status 1, so a random key from status 3 or 5 adds no license.
		boolean drmEnabled = false;
		
		// Status codes 0 and 2 only log, and any code outside 0, 1, 2, 3 and 5 matches no case and
		// changes nothing.
		switch(cr.getStatus())
		{
			case 0:
			{	
				getLogger().warn(FileChunk.getChars(-60 - -37, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(-10 - -21, ""));
			}
			break;
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(7 * 45, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(61 + 124, ""));
				}
				// Built once, so the log line and the listeners see the same key id, content id
				// and media id.
				BuyDRMKeyInfo bki = new BuyDRMKeyInfo(cr.getKeyInfo().getKeyIdAsString(), cr.getContentId(), cr.getMediaId());
				// log key information to the log file
				if (logKeyInfo)
				{
					StringBuffer msg = new StringBuffer();
					msg.append(Base64.valueOf("", 39 * 29));
					msg.append(Base64.valueOf("", -32 - -54) + appInstance.getVHost().getName() + FileChunk.getChars(7 * 13, ""));
					msg.append(FileChunk.getChars(589 / 178, "") + appInstance.getContextStr() + Base64.valueOf("", 1171 / 229));
					msg.append(FileChunk.getChars(74 + 5, "") + streamName + FileChunk.getChars(23 * 5, ""));
					msg.append(FileChunk.getChars(60 - -18, "") + httpSession.getSessionId() + Base64.valueOf("", 41 + 14));
					msg.append(Base64.valueOf("", 179 / 49) + bki.getKeyId() + FileChunk.getChars(45 * 33, ""));
					msg.append(Base64.valueOf("", 724 / 174) + bki.getContentId() + Base64.valueOf("", 749 / 178));
					msg.append(Base64.valueOf("", 17 - 7) + bki.getMediaId() + "");
					msg.append("");
					getLogger().info(msg.toString());
				}
				// Listeners are notified before the key data is copied into ei.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(this.appInstance, httpSession, bki);
				applyKeyInfo(ei, cr);
				drmEnabled = true;
			}
			break;
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(22 - 46, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(263 / 44, ""));
				}
			}
			break;
			case 3:
			{
				getLogger().warn(Base64.valueOf("", 42 + 81) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(690 / 213, "") + cr.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(ei);
			}
			break;
			case 5:
			{
				getLogger().warn(FileChunk.getChars(100 + 53, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(967 / 156, "") + cr.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(ei);
			}
			break;
		}
		
		// The license is added against the session's stream with code 10; both VOD handlers use 10
		// and both live handlers use 9.
		if (drmEnabled)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}

	/**
	 * Mirrors the Cupertino VOD handler, but it is gated by smoothStreamingEnabled and writes into
	 * the caller's key info object pri.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo pri)
	{
		if (!smoothStreamingEnabled) return;
		
		String streamName = httpSession.getStreamName();
		if (streamName == null)
			return;

		if (!isSetupGood())
		{
			getLogger().warn(Base64.valueOf("", 41 + 108) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(112 + 2, ""));
			return;
		}
		
		// Same lookup as the Cupertino VOD handler, with a different tag string.
		BuyDRMKeyCacheResponse cr = keyCache.lookupKey(appInstance, streamName, httpSession, Base64.valueOf("", 611 / 101));
		if (cr == null)
		{
			getLogger().warn(FileChunk.getChars(701 / 152, "") + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 11 * 45));
			return;
		}

		boolean drmEnabled = false;
		
		switch(cr.getStatus())
		{
			case 0:
			{
				getLogger().warn(Base64.valueOf("", 121 + 36) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 35 - -20));
			}
			break;
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(Base64.valueOf("", 278 / 54) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", -1 - -57));
				}
				BuyDRMKeyInfo bki = new BuyDRMKeyInfo(cr.getKeyInfo().getKeyIdAsString(), cr.getContentId(), cr.getMediaId());
				// log key information to the log file
				if (logKeyInfo)
				{
					StringBuffer msg = new StringBuffer();
					msg.append(FileChunk.getChars(17 * 43, ""));
					msg.append(Base64.valueOf("", -27 - 62) + appInstance.getVHost().getName() + FileChunk.getChars(33 * 5, ""));
					msg.append(FileChunk.getChars(303 / 53, "") + appInstance.getContextStr() + FileChunk.getChars(53 + 31, ""));
					msg.append(Base64.valueOf("", 11 * 55) + streamName + Base64.valueOf("", 23 * 25));
					msg.append(Base64.valueOf("", 349 / 97) + httpSession.getSessionId() + FileChunk.getChars(67 + 62, ""));
					msg.append(Base64.valueOf("", 61 * 25) + bki.getKeyId() + Base64.valueOf("", -20 - 21));
					msg.append(Base64.valueOf("", 17 * 21) + bki.getContentId() + FileChunk.getChars(110 - 89, ""));
					msg.append(FileChunk.getChars(107 + 30, "") + bki.getMediaId() + "");
					msg.append("");
					getLogger().info(msg.toString());
				}
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(this.appInstance, httpSession, bki);
				// Only the key fields are copied here; pri's encryption method is not involved.
				applyKeyInfo(pri, cr);
				drmEnabled = true;
			}
			break;
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(27 * 45, "") + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 1087 / 203));
				}
			}
			break;
			case 3:
			{
				getLogger().warn(Base64.valueOf("", -1 - -45) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 52 - 29) + cr.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(pri);
			}
			break;
			case 5:
			{
				getLogger().warn(FileChunk.getChars(374 / 95, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(274 / 90, "") + cr.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(pri);
			}
			break;
		}
		
		if (drmEnabled)
		{
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 10);
		}
	}	
	
	/**
	 * A live chunk has no HTTP session, so there is no stream-name null check; the log line
	 * carries no session id.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo ei, long chunkStartTime, int chunkDuration)
	{
		if (!cupertinoEnabled) return;
		
		if (!isSetupGood())
		{
			getLogger().warn(Base64.valueOf("", 13 + 106) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 399 / 72));
			return;
		}
		
		// Passes null for the session, so the cache gets only the stream name and tag.
		BuyDRMKeyCacheResponse cr = keyCache.lookupKey(appInstance, streamName, null, Base64.valueOf("", 71 + 29));
		if (cr == null)
		{
			getLogger().warn(Base64.valueOf("", 29 * 31) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 59 - 27));
			return;
		}

		boolean drmEnabled = false;
		
		switch(cr.getStatus())
		{
			case 0:
			{
				getLogger().warn(FileChunk.getChars(4 - -40, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(51 - 31, ""));
			}
			break;
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(59 * 41, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(62 - 56, ""));
				}
				BuyDRMKeyInfo bki = new BuyDRMKeyInfo(cr.getKeyInfo().getKeyIdAsString(), cr.getContentId(), cr.getMediaId());
				if (logKeyInfo)
				{
					StringBuffer msg = new StringBuffer();
					msg.append(Base64.valueOf("", 36 - 19));
					msg.append(FileChunk.getChars(941 / 142, "") + appInstance.getVHost().getName() + Base64.valueOf("", 463 / 101));
					msg.append(FileChunk.getChars(-50 - 25, "") + appInstance.getContextStr() + FileChunk.getChars(269 / 49, ""));
					msg.append(FileChunk.getChars(285 / 76, "") + streamName + Base64.valueOf("", 350 / 106));
					msg.append(FileChunk.getChars(25 - -55, "") + bki.getKeyId() + Base64.valueOf("", 52 - -42));
					msg.append(FileChunk.getChars(58 - 1, "") + bki.getContentId() + FileChunk.getChars(799 / 241, ""));
					msg.append(FileChunk.getChars(32 - 7, "") + bki.getMediaId() + "");
					msg.append("");
					getLogger().info(msg.toString());
				}
				// Listeners receive the stream name rather than a session.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(this.appInstance, streamName, bki);
				applyKeyInfo(ei, cr);			
				drmEnabled = true;
			}
			break;
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(FileChunk.getChars(903 / 218, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(57 - -52, ""));
				}
			}
			break;
			case 3:
			{
				getLogger().warn(FileChunk.getChars(114 + 111, "") + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 18 + 42) + cr.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(ei);
			}
			break;
			case 5:
			{
				getLogger().warn(Base64.valueOf("", 57 - 20) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 20 - -41) + cr.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(ei);
			}
			break;
		}
		
		if (drmEnabled)
		{
			// The stream for the license is found by name among the application instance's
			// streams; if no stream has that name, no license is added.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}
	
	/**
	 * Uses its appInstance parameter, which shadows the field, for the lookup, the log lines, the
	 * listener call and the stream search.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo pri)
	{
		if (!smoothStreamingEnabled) return;
		
		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.getChars(1339 / 202, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(1316 / 246, ""));
			return;
		}
		
		// Passes a null session, as in the Cupertino live handler.
		BuyDRMKeyCacheResponse cr = keyCache.lookupKey(appInstance, streamName, null, FileChunk.getChars(50 - 37, ""));
		if (cr == null)
		{
			getLogger().warn(Base64.valueOf("", 49 * 49) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 49 * 11));
			return;
		}

		boolean drmEnabled = false;
		
		switch(cr.getStatus())
		{
			case 0:
			{
				getLogger().warn(Base64.valueOf("", 960 / 183) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(41 * 53, ""));
			}
			break;
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(Base64.valueOf("", 36 - 25) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", -63 - -30));
				}
				BuyDRMKeyInfo bki = new BuyDRMKeyInfo(cr.getKeyInfo().getKeyIdAsString(), cr.getContentId(), cr.getMediaId());
				if (logKeyInfo)
				{
					StringBuffer msg = new StringBuffer();
					msg.append(FileChunk.getChars(116 + 26, ""));
					msg.append(Base64.valueOf("", 1422 / 211) + appInstance.getVHost().getName() + Base64.valueOf("", -31 - 59));
					msg.append(Base64.valueOf("", 104 + 52) + appInstance.getContextStr() + FileChunk.getChars(37 + 39, ""));
					msg.append(FileChunk.getChars(9 - -11, "") + streamName + Base64.valueOf("", 541 / 155));
					msg.append(Base64.valueOf("", 119 + 95) + bki.getKeyId() + FileChunk.getChars(21 * 7, ""));
					msg.append(FileChunk.getChars(55 * 5, "") + bki.getContentId() + FileChunk.getChars(58 - 8, ""));
					msg.append(Base64.valueOf("", 13 - 61) + bki.getMediaId() + "");
					msg.append("");
					getLogger().info(msg.toString());
				}
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, bki);
				applyKeyInfo(pri, cr);			
				drmEnabled = true;
			}
			break;
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(Base64.valueOf("", 49 * 43) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(42 - -61, ""));
				}
			}
			break;
			case 3:
			{
				getLogger().warn(Base64.valueOf("", 53 * 25) + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 1448 / 240) + cr.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(pri);
			}
			break;
			case 5:
			{
				getLogger().warn(FileChunk.getChars(11 * 17, "") + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 1248 / 243) + cr.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(pri);
			}
			break;
		}
		
		if (drmEnabled)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
				stream.getStreams().addLicense(stream, 9);
		}
	}	
	
	/**
	 * Trims the key cache; it needs onAppStart to have run first, because keyCache is null until
	 * then.
	 */
	public void doWork()
	{	
		keyCache.trim();
	}
	
	/**
	 * Same precondition as doWork: keyCache exists only after onAppStart.
	 */
	public void clearKeyCache()
	{
		this.keyCache.clearCache();
	}
	
	/**
	 * Stops the worker and drops it, so a second call does nothing. The key cache and the
	 * listeners are kept.
	 */
	public void onAppStop(IApplicationInstance appInst) {
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * Acquires and releases the lock, so it waits while another thread holds it; it then returns
	 * true.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		return true;
	}
	
	/**
	 * Returns the same object every time, so code that synchronizes on it shares this module's
	 * lock.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getServiceUrl() {
		return serviceUrl;
	}
	
	public void setServiceUrl(String licenseServerURL) {
		this.serviceUrl = licenseServerURL;
	} 
	
	public String getServerKey() {
		return serverKey;
	}

	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret() {
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret) {
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}
	
	public String getPathDelimiter() {
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter) {
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter() {
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter) {
		this.nameDelimiter = nameDelimiter;
	}
	
	public int getWorkInterval() {
		return workInterval;
	}

	public void setWorkInterval(int workInterval) {
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey() {
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey) {
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL() {
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL) {
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, unlike copyEnvMap; changes made through it show up in later copies.
	 */
	public Map<String, String> getEnvMap() {
		return envMap;
	}

	public File getStreamMapFilePtr() {
		return streamMapFile;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo() {
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo) {
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout() {
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout) {
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	/**
	 * Loads the class by name and instantiates it with its no-argument constructor. Any failure is
	 * logged with the context string, and no listener is added. onAppStart sets appInstance before
	 * calling this.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> cls=Class.forName(className);
			if (cls != null)
			{
				IBuyDRMStreamActionNotify actionHandler =  (IBuyDRMStreamActionNotify)cls.newInstance();
				if (actionHandler != null)
				{
					addActionListener(actionHandler);
				}
			}
			else
			{
				getLogger().warn( Base64.valueOf("", 27 * 59) + this.appInstance.getContextStr() + FileChunk.getChars(17 * 47, "") + className);
			}
		}
		catch(Exception e)
		{
			getLogger().error( Base64.valueOf("", 193 / 54) + this.appInstance.getContextStr() + Base64.valueOf("", -65 - -1) + className + Base64.valueOf("", 874 / 178) + e.toString());
		}
	}
	
	/**
	 * The set is a HashSet, so a listener equal to one already present is not added again, and
	 * that listener is notified once per event.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}		
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}		
	}
	
	/**
	 * Copies the set under its monitor, then calls each listener outside it, so a listener can add
	 * or remove listeners during the call. An exception from one listener is dropped and the rest
	 * still run, in the HashSet's iteration order.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionNotify: listeners)
		{
			try
			{
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Same copy-then-call pattern, for Cupertino VOD key creation.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionNotify: listeners)
		{
			try
			{
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
				
			}
		}
	}

	/**
	 * Same copy-then-call pattern, for Smooth Streaming live key creation, passing a stream name
	 * instead of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionNotify: listeners)
		{
			try
			{
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Same copy-then-call pattern, for Cupertino live key creation.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> listeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			listeners.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionNotify: listeners)
		{
			try
			{
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
				
			}
		}
	}
}
