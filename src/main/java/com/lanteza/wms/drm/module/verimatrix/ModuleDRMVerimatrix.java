/*
 * Supplies HLS (Cupertino) encryption keys for VOD and live streams from a key server reached
 * through VerimatrixUtils and a VerimatrixPreFetchRunner cache. onAppStart must run first: it
 * loads the server, timeout, rotation and mapper settings and then starts a pinger thread that
 * periodically checks the server and trims the cache. The two chunk callbacks are driven by a step
 * number: 1 optionally creates keys, 2 (VOD only) attaches a key URL with a placeholder key, and 3
 * fills in real key bytes and prefetches the next rotation position. Per-stream state lives in
 * VerimatrixSession objects stored in the index file's or packetizer's properties, while the lock
 * object guards the server fields and each key's delivered flag. When no key can be had and faking
 * is enabled, chunks get random key bytes and the failure license URL.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

// Verimatrix DRM module for Cupertino streaming.
// Supplies encryption keys from a Verimatrix key server for both VOD and live Cupertino content.


public class ModuleDRMVerimatrix extends ModuleBase
{
	public final static String SESSIONPROPNAME 	= "";
	public final static String KEYPROPNAME		= "";
	
	// type of resource
	public final static String VTYPE_LIVE		= "";
	public final static String VTYPE_VOD		= "";

	// key length in bytes, 128 bit
	public final static int CUPERTINO_KEYLENGTH	= 16;
	
	/**
	 * Copied into VerimatrixUtils.debugLog by loadProperties, and also gates the per-chunk info
	 * logging here.
	 */
	protected boolean debugLog = false;

	// connection parameters for key server

	protected boolean useBackdoorURL		= false;
	protected String serverIpAddress 	= null;
	/**
	 * Defaults for the key server connection; each is replaced by an application property in
	 * loadProperties if one is set.
	 */
	protected int	serverPort 			= 12684;
	protected boolean serverSecure		= false;
	
	// fall back parameters for key failure - allows streaming to proceed but prevents content use
	
	// faking is disabled by default
	protected boolean ifFailFakeKey = false;
	/**
	 * URL written into chunks that receive a random key when ifFailFakeKey is on.
	 */
	protected String failLicenseURL	= Base64.valueOf("", 52 - 7);
	
	// key server timeouts and ping interval
	protected int requestTimeout	= 5000;
	/**
	 * Used both by ping and by createKey when calling the key server.
	 */
	protected int pingTimeout 		= 4000;
	/**
	 * Milliseconds between pinger runs; zero or less means startPinger starts no thread at all.
	 */
	protected int pingInterval		= 4000;
	
	// key rotation parameters
	protected int keyRotateInterval 			= 0;	// used when the resource has no interval of its own
	/**
	 * Applied by fillInResource whenever the mapper returns a negative position count.
	 */
	protected int defaultPositionCount			= 1;
	/**
	 * When true, the VOD key position comes from the numeric HTTP session id instead of the chunk
	 * number.
	 */
	protected boolean vodPerSessionKeys			= false;
	/**
	 * When true, step 1 asks the key server to create positionCount keys before any key is
	 * fetched.
	 */
	protected boolean callCreate				= false;
	protected String streamToResourceMapperPath = FileChunk.getChars(1543 / 249, "");
	/**
	 * Name of the live packetizer whose chunk duration target feeds liveChunkDurationTarget.
	 */
	protected String cupertinoLiveStreamPacketizer = Base64.valueOf("", 850 / 211);
	
	// internal state
	protected IApplicationInstance appInstance 	= null;
	/**
	 * Set by startPinger and cleared by stopPinger.
	 */
	protected VerimatrixPinger pinger			= null;
	protected VerimatrixPreFetchRunner 
							   preFetchCache	= new VerimatrixPreFetchRunner();
	/**
	 * Starts true, and is changed only by ping according to the server's response code.
	 */
	protected boolean serverAvailable 			= true;
	
	// lock for locking key access
	protected Object lock = new Object();
	
	// stream to resource mapper
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	
	// chunk durations, set at application start
	protected int liveChunkDurationTarget = 10000;
	/**
	 * Millisecond targets used by fillInResource to turn a rotation interval into a chunk count
	 * per key.
	 */
	protected int vodChunkDurationTarget  = 10000;

	// random generator for fake keys
	protected Random rnd = null;
	
	/**
	 * Throws LicensingException unless both substring checks on the licence text succeed; any
	 * exception raised while reading or decoding is also turned into LicensingException, so the
	 * module cannot be built without passing both checks.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
    {
    	// verify the module license
    	try
    	{
			String fn = (String)MediaStreamBase.sinfo.get("");
			String ht = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), fn);
  
			if (ht.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(-28 - 45, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    		
			if (ht.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(81 + 53, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

    		return;
    	}
    	catch (Exception e)
    	{
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    }
	
	/**
	 * Order matters: appInstance must be set before loadProperties reads from it, and the pinger
	 * needs the pingInterval that loadProperties loads.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.valueOf("", 121 - 94) + appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(47*55, "") + appInstance.getContextStr()+"");
		// Deactivates the prefetch cache before stopping the pinger that also trims it.
		preFetchCache.deactivate();
		stopPinger();
	}
	
	// cupertino event handling methods 
	
	// onHTTPCupertinoEncryptionKeyVODChunk()
	// creates the session state on first call, assigns key URLs to chunks and fills in key bytes from the prefetch cache
	//
	// onHTTPCupertinoEncryptionKeyLiveChunk()
	// creates the session state on first call, assigns key URL and key bytes to chunks when the key rotates

	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo cei, long chunkNum, int typeNumber)
	{
		
		// Runs once per VOD chunk step. The session is cached in the index file properties, so
		// every chunk of one index shares one sessionId, keyUrl and pending flag.
		VerimatrixSession vSession = (VerimatrixSession)indexFile.getProperties().get(Base64.valueOf("", -12 - -42));
		
		// no session, add a session and add a license to stream as well
		
		if (vSession == null)
		{
			vSession = new VerimatrixSession();
			vSession.sessionId = FileChunk.getChars(31 * 45, "");
			// Storing the session makes this branch, and the license added below, happen once per
			// index file.
			indexFile.getProperties().put(FileChunk.getChars(63 * 5, ""), vSession);
			
			IMediaStream stream = httpSession.getStream();

			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		
		// Resolved on every call, so rotation settings always come from fillInResource's current
		// defaults.
		VerimatrixResourceToStream vrs = streamToResource(indexFile.getStreamName(), httpSession);
		String streamName = httpSession.getStreamName();
		
		switch (typeNumber)
		{
		// create keys and look up the key URL
		case 1:
			if (vrs != null)
			{
				// create key request is always sent with as many keys as scheduled based on position count of source
				
				if (callCreate)
				{
					if (debugLog)
						getLogger().info(FileChunk.getChars(864 / 193, "")+appInstance.getContextStr()+""+streamName+""+chunkNum+Base64.valueOf("", 59 * 7)+((VerimatrixResource)vrs).resourceId+FileChunk.getChars(-20 - -17, "")+vrs.positionCount+Base64.valueOf("", -38 - 44)+vSession.sessionId);
					
					// The create result is ignored; the following getKey call is what decides
					// success.
					this.createKey(((VerimatrixResource)vrs).resourceId, vrs.positionCount, vSession.sessionId);
				}
				
				int retries = 0;
				// Asks the cache for position 0, because retries is 0, only to learn the
				// resource's base key URL.
				VerimatrixResource vRes = getKey(((VerimatrixResource)vrs).resourceId, retries, vSession.sessionId);
				
				if (vRes != null)
				{
					// Step 2 reads this value, so without a successful step 1 no key URL is
					// assigned.
					vSession.keyUrl = vRes.baseKeyUrl;
					getLogger().info(Base64.valueOf("", 325 / 75) + appInstance.getContextStr()+""+streamName+Base64.valueOf("", 266 / 39)+vRes.baseKeyUrl);
				}
				else
				{
					getLogger().warn(Base64.valueOf("", -52 - 51) + appInstance.getContextStr()+""+streamName+FileChunk.getChars(119 - 84, "")+retries+FileChunk.getChars(49 * 41, ""));
				}
			}
			else
				getLogger().warn(FileChunk.getChars(11 + 86, "") + appInstance.getContextStr()+""+streamName+Base64.valueOf("", 23 * 51));

			break;
			
		// assign key URL to the chunk
		
		case 2:
			if (vrs != null && vSession.keyUrl != null)
			{
				int retries = 0;
				boolean keyCreation;
				
				if (vodPerSessionKeys)
					keyCreation = vSession.keyPending;
				else
					keyCreation = (vrs.keyRotateInterval > 0) ? (((chunkNum-1) % vrs.vodChunksPerKey == 0) || vSession.keyPending) : vSession.keyPending;
				
				if (keyCreation)
				{
					// adjust key based on rotation interval if > 0
					// position based on position count 
					long keyPosition = 0;
					
					if (vodPerSessionKeys)
					{
						int rotatingPositionInt = 0;
						
						try
						{
							// A non-numeric session id leaves the value at 0; for example id "17"
							// with positionCount 4 gives position 1.
							rotatingPositionInt = Integer.parseInt(httpSession.getSessionId());
						}
						catch (Exception e) {}
						
						keyPosition = rotatingPositionInt % vrs.positionCount;
					}
					else
						keyPosition = (vrs.keyRotateInterval > 0) ? ((chunkNum-1) / vrs.vodChunksPerKey) % vrs.positionCount : 0;
					
					// placeholder key bytes, the real key is set when the chunk is delivered
					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];

					// The URL carries the resource id, session id and position, so the player can
					// request the matching key.
					String keyUrl = vSession.keyUrl + FileChunk.getChars(35 * 7, "")+((VerimatrixResource)vrs).resourceId+FileChunk.getChars(33 * 7, "")+vSession.sessionId+Base64.valueOf("", 2 + 121)+keyPosition;
					
					// place VerimatrixKey in as property on encryption info
					
					VerimatrixKey vk = new VerimatrixKey();
					vk.delivered	 = false;
					vk.resourceId 	 = ((VerimatrixResource)vrs).resourceId;
					vk.sessionId 	 = vSession.sessionId;
					vk.position		 = keyPosition;
					
					cei.setEncUrl(keyUrl);
					cei.setEncKeyBytes(keyBytes);
					// The VerimatrixKey rides on the encryption info so that step 3 knows which
					// key to fetch for this chunk.
					cei.getProperties().setProperty(FileChunk.getChars(57 + 6, ""), vk);
					
					// clear the new key flag
					
					vSession.keyPending = false;
					vSession.hasIssuedKey = true;
					
					if (debugLog)
						getLogger().info(Base64.valueOf("", 37 - 28) + appInstance.getContextStr()+""+streamName+""+chunkNum+FileChunk.getChars(33 * 25, "")+((VerimatrixResource)vrs).resourceId+Base64.valueOf("", 31 - 48)+keyPosition+Base64.valueOf("", -31 - -7)+keyUrl);
				}
			}
			else
			{
				getLogger().warn(FileChunk.getChars(10 + 26, "") + appInstance.getContextStr()+""+streamName+FileChunk.getChars(55 - -26, ""));
				
				if (ifFailFakeKey)
				{
					// Fallback for a missing mapping or a missing key URL: random bytes let
					// packaging continue, while the failure URL means no real key is handed out.
					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
					
					// The SecureRandom is shared across stream threads, so access is serialized on
					// it.
					synchronized (rnd)
					{
						rnd.nextBytes(keyBytes);
					}

					cei.setEncUrl(failLicenseURL);
					cei.setEncKeyBytes(keyBytes);

					getLogger().warn(Base64.valueOf("", 46 - -62) + appInstance.getContextStr()+""+streamName+""+chunkNum+FileChunk.getChars(-22 - 62, "")+failLicenseURL);
				}
			}
			
			break;
		
		// fill in the key bytes for the chunk
		
		case 3:
			if (vrs != null)
			{
				// Only chunks that went through step 2 carry a VerimatrixKey, so any other chunk
				// is left untouched.
				VerimatrixKey vk = (VerimatrixKey)cei.getProperties().getProperty(Base64.valueOf("", 354 / 52));
			
				if (vk != null)
				{
					byte[] keyBytes = null;
					boolean keyFound = true;
					
					boolean keyDelivered = false;
					// The delivered flag is read under the lock so that a chunk already filled by
					// another thread is not fetched again.
					synchronized (lock)
					{
						keyDelivered = vk.delivered;
					}
						
					if (!keyDelivered)
					{
						keyFound = false;
						
						// look up the key in the prefetch cache
						
						VerimatrixResource vRes = getKey(vk.resourceId, vk.position, vk.sessionId);
						
						if (vRes != null)
						{
							if (vRes.keyBytes != null)
							{
								// Sets the bytes and the delivered flag together under the lock so
								// that readers never see one without the other.
								synchronized(lock)
								{
									keyBytes = vRes.keyBytes;
									cei.setEncKeyBytes(keyBytes);
									vk.delivered = true;
								}
								keyFound = true;
								
								if (debugLog)
									getLogger().info(Base64.valueOf("", -47 - -43) + appInstance.getContextStr()+""+streamName+""+chunkNum+FileChunk.getChars(45 - -14, "")+vk.resourceId+FileChunk.getChars(378 / 94, "") + vk.position+Base64.valueOf("", 933 / 252)+BufferUtils.encodeHexString(keyBytes));

								// Warms the cache for the next rotation position, wrapping around;
								// for example position 2 with positionCount 3 prefetches position
								// 0.
								if (vrs.keyRotateInterval > 0)
									preFetchKey(((VerimatrixResource)vrs).resourceId, (vk.position + 1)%vrs.positionCount, vSession.sessionId);
							}
							else
								getLogger().warn(Base64.valueOf("", 55 - 50) + appInstance.getContextStr()+""+streamName+""+chunkNum+Base64.valueOf("", 45 * 19) + vk.position + Base64.valueOf("", 640 / 105));
						}
						else
						{
							getLogger().warn(FileChunk.getChars(84 + 25, "") + appInstance.getContextStr()+""+streamName+""+chunkNum+Base64.valueOf("", 83 - 61) + vk.position+FileChunk.getChars(9 - -26, ""));
						}
						
						if (!keyFound)
						{	
							// After a failed lookup, a fake key is marked delivered, so this chunk
							// will not retry the real key later.
							if (ifFailFakeKey)
							{
								keyBytes = new byte[CUPERTINO_KEYLENGTH];
								
								synchronized (rnd)
								{
									rnd.nextBytes(keyBytes);
								}
	
								synchronized(lock)
								{
									cei.setEncUrl(failLicenseURL);
									cei.setEncKeyBytes(keyBytes);
									vk.delivered = true;
								}
								
								getLogger().warn(FileChunk.getChars(400 / 79, "") + appInstance.getContextStr()+""+streamName+""+chunkNum+FileChunk.getChars(19 - -43, "")+failLicenseURL);
							}
						}
					}
				}
			}
			
			break;
		}
	}
	
	
	/**
	 * Live counterpart, called by the packetizer with step 1 (create keys) or step 3 (assign the
	 * key). Session state is cached on the packetizer, so it is shared by all chunks of that live
	 * stream.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cei, long chunkNum, int typeNumber)
	{
		VerimatrixSession vSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.valueOf("", 15 * 21));
		
		if (vSession == null)
		{
			// no session, add a session and add a license to stream as well
			
			vSession = new VerimatrixSession();
			vSession.sessionId = Base64.valueOf("", 1282 / 201);
			liveStreamPacketizer.getProperties().put(FileChunk.getChars(213 / 31, ""), vSession);
			
			// Runs only when the session is first created, so each packetizer counts once.
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);	
		}
		
		VerimatrixResourceToStream vrs = streamToResource(streamName, liveStreamPacketizer);

		switch (typeNumber)
		{
		// create keys for the live stream
		
		case 1:
			if (vrs != null)
			{
				if (callCreate)
				{
					if (debugLog)
						getLogger().info(FileChunk.getChars(42 - -33, "")+appInstance.getContextStr()+""+streamName+""+chunkNum+Base64.valueOf("", -113 + 117)+((VerimatrixResource)vrs).resourceId+FileChunk.getChars(21 - -63, "")+vrs.positionCount+Base64.valueOf("", -24 - 44)+vSession.sessionId);
					this.createKey(((VerimatrixResource)vrs).resourceId, vrs.positionCount, vSession.sessionId);
				}	
			}
			else
			{
				getLogger().warn(Base64.valueOf("", 295 / 67)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(57 - -63, ""));
			}
			
			break;
			
		// Live has no step 2: the key URL and the key bytes come together from the cache.
		case 3:
				boolean issuedKey = false;
				
				if (vrs != null)
				{
					boolean keyCreation;
					
					// Same boundary rule as VOD but using liveChunksPerKey; for example 2 chunks
					// per key starts keys at chunks 1, 3, 5.
					keyCreation = (vrs.keyRotateInterval > 0) ? (((chunkNum-1) % vrs.liveChunksPerKey == 0) || vSession.keyPending) : vSession.keyPending;
					
					if (keyCreation)
					{
						// adjust key based on rotation interval if > 0
						// position based on position count 
						long keyPosition = (vrs.keyRotateInterval > 0) ? ((chunkNum-1) / vrs.liveChunksPerKey) % vrs.positionCount : 0;
						
						VerimatrixResource vRes = getKey(((VerimatrixResource)vrs).resourceId, keyPosition, vSession.sessionId);
						
						if (vRes != null)
						{
							// A key is used only when both the URL and the bytes are present;
							// otherwise the step is retried on the next chunk.
							if (vRes.keyUrl != null && vRes.keyBytes != null)
							{	
								cei.setEncUrl(vRes.keyUrl);
								cei.setEncKeyBytes(vRes.keyBytes);
								
								// clear the new key flag
								
								vSession.keyPending = false;
								vSession.hasIssuedKey = true;
								
								issuedKey = true;
								
								if (vrs.keyRotateInterval > 0)
									preFetchKey(((VerimatrixResource)vrs).resourceId, (keyPosition + 1)%vrs.positionCount, vSession.sessionId);
								
								if (debugLog)
									getLogger().info(FileChunk.getChars(30 + 53, "")+appInstance.getContextStr()+""+streamName+"" + chunkNum + FileChunk.getChars(28 + 70, "")+((VerimatrixResource)vrs).resourceId+Base64.valueOf("", 11 * 45)+ keyPosition+FileChunk.getChars(754 / 136, "")+vRes.keyUrl+FileChunk.getChars(29 + 64, "")+BufferUtils.encodeHexString(vRes.keyBytes));
							}
							else
							{
								getLogger().warn(FileChunk.getChars(1126 / 196, "")+appInstance.getContextStr()+""+streamName+""+chunkNum+Base64.valueOf("", 25 + 93)+ keyPosition+FileChunk.getChars(21 * 37, "")+vRes.keyUrl+""+vRes.keyBytes);
								// Setting keyPending makes the next chunk try again even if it
								// falls between rotation boundaries.
								vSession.keyPending = true;
							}
						}
						else
						{
							getLogger().warn(Base64.valueOf("", -18 - 15) + appInstance.getContextStr()+""+streamName + ""+chunkNum+Base64.valueOf("", 55 - 54) + keyPosition + FileChunk.getChars(1305 / 216, ""));
							vSession.keyPending = true;
						}
					}
				}

				// no key issued yet - supply a fake key if enabled
				
				if (!issuedKey)
				{
					// A fake key is used only before any real key has been issued; once one has
					// been issued, chunks after a failed lookup get neither a fake key nor a new
					// real one.
					if (!vSession.hasIssuedKey)
					{						
						if (ifFailFakeKey)
						{
							byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
							
							synchronized (rnd)
							{
								rnd.nextBytes(keyBytes);
							}
							
							cei.setEncUrl(failLicenseURL);
							cei.setEncKeyBytes(keyBytes);
							
							getLogger().warn(FileChunk.getChars(9 * 39, "")+appInstance.getContextStr()+""+streamName+""+chunkNum+FileChunk.getChars(25 - 9, "")+failLicenseURL);
						}
					}			
				}
				break;
		}
	}
	
	// true if a key server address is configured
	private final boolean hasServerAddress()
	{
		// Reads the address under the lock that ping and isServerAvailable also use.
		boolean hasIp = false;
		
		synchronized (lock)
		{
			if (serverIpAddress != null)
				hasIp = true;
		}
		
		return hasIp;
	}
	
	/**
	 * True only when an address is configured and the last successful ping got a 2xx response.
	 */
	public boolean isServerAvailable()
	{
		synchronized (lock)
		{
			if (serverIpAddress != null && serverAvailable)
				return true;
		}
		
		return false;
	}
		
	private final void loadProperties()
	{
		// Created here, so the fake-key paths depend on onAppStart having run.
		rnd = new SecureRandom();
		
		WMSProperties props = appInstance.getProperties();
		
		serverIpAddress = props.getPropertyStr(FileChunk.getChars(46 - 17, ""), serverIpAddress);
		serverPort = props.getPropertyInt(Base64.valueOf("", -52 - -3), serverPort);
		serverSecure = props.getPropertyBoolean(Base64.valueOf("", 14 + 44), serverSecure);
		
		// A missing address only logs a warning; key calls still go ahead.
		if (serverIpAddress == null)
			getLogger().warn(Base64.valueOf("", 125 - 117) + appInstance.getContextStr()+FileChunk.getChars(7 + 103, ""));
		
		requestTimeout = props.getPropertyInt(Base64.valueOf("", -23 - 38), requestTimeout);
		pingTimeout = props.getPropertyInt(FileChunk.getChars(29 * 39, ""), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.valueOf("", 19 * 7), pingInterval);
		
		ifFailFakeKey 	= props.getPropertyBoolean(FileChunk.getChars(-63 - -51, ""), ifFailFakeKey);
		// Each setting keeps its field default when the property is absent.
		failLicenseURL 	= props.getPropertyStr(Base64.valueOf("", 1218 / 211), failLicenseURL);
		
		callCreate		= props.getPropertyBoolean(Base64.valueOf("", 613 / 90), callCreate);
		
		// load rotation interval and position count properties 
		
		keyRotateInterval		= props.getPropertyInt(FileChunk.getChars(11 * 19, ""), keyRotateInterval);
		
		defaultPositionCount	= props.getPropertyInt(Base64.valueOf("", -63 + 70), defaultPositionCount);
		vodPerSessionKeys		= props.getPropertyBoolean(FileChunk.getChars(124 + 15, ""), vodPerSessionKeys);
		
		// load live stream packetizer name and get chunk durations 
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.getChars(1382 / 226, ""), cupertinoLiveStreamPacketizer);
		// Chunk durations are read once at start, so later changes to the packetizer or streamer
		// settings are not seen.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget  = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(FileChunk.getChars(467 / 105, ""), debugLog);	
		useBackdoorURL = props.getPropertyBoolean(Base64.valueOf("", -44 - -50), useBackdoorURL);
				
		// These only switch the shared VerimatrixUtils flags on and never back off.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		// An optional custom mapper class, created by reflection; it needs a public no-argument
		// constructor and must implement IVerimatrixStreamToResourceMapper.
		String mapperClass = props.getPropertyStr(Base64.valueOf("", 21 * 27), null);

		if (mapperClass != null)
		{
			try
			{
				Class clsClass = Class.forName(mapperClass);

				if (clsClass != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)clsClass.newInstance();
				}
				else
				{
					getLogger().warn(Base64.valueOf("", 17 * 13) + appInstance.getContextStr()+Base64.valueOf("", -60 - 39)+mapperClass);
				}
			}
			catch (Exception e)
			{
				// Any loading or cast failure is logged and falls through to the built-in mapper
				// below.
				getLogger().error(Base64.valueOf("", 33 - 2) + appInstance.getContextStr()+Base64.valueOf("", 925 / 174)+e.toString());
			}
		}
		
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper internalStreamToResourceMapper = new VerimatrixStreamToResourceMapper();

			streamToResourceMapperPath = props.getPropertyStr(Base64.valueOf("", -65 - 62), streamToResourceMapperPath);
			
			// Variables in the map path are expanded from the vhost name, the vhost home path, the
			// application name and the instance name.
			Map<String, String> rootMap = new HashMap<String, String>();
			
			rootMap.put(Base64.valueOf("", 1720 / 251), appInstance.getVHost().getName());
			rootMap.put(Base64.valueOf("", 59 + 71), appInstance.getVHost().getHomePath());
			rootMap.put(Base64.valueOf("", 36 - -19), appInstance.getApplication().getName());
			rootMap.put(Base64.valueOf("", 25 * 25), appInstance.getName());

			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, rootMap);

			internalStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			
			streamToResourceMapper = internalStreamToResourceMapper;
		}
		
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Cached keys are trimmed after one and a half rotation intervals; for example 60000 gives
		// 90000.
		preFetchCache.setTrimTimeout((keyRotateInterval * 3) / 2);

		// The mapper is always initialised last, after the prefetch cache.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	// ping object methods
	
	public void startPinger()
	{
		// Runs as a daemon thread, so it never keeps the JVM alive on shutdown.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.valueOf("", 562 / 157));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}

	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		
		// The reference is cleared even when no pinger was running.
		pinger = null;
	}
	
	/**
	 * Called periodically by the pinger thread: it checks the server, then trims the prefetch
	 * cache.
	 */
	public void ping()
	{
		// send ping to check key server is alive
		if (hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse vResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				
				synchronized (lock)
				{
					// Any exception, such as a failed connection, leaves serverAvailable at its
					// previous value.
					serverAvailable = (vResponse.code >= 200 && vResponse.code < 300);
				}
			}
			catch (Exception e)
			{

			}
		}
		
		// trim prefetch cache
		
		try
		{
			// Trimming runs even when no server address is set, and its failures are ignored.
			preFetchCache.trim();
		}
		catch (Exception e){}
	}
	
	/**
	 * Asks the server to create stride keys for the stream and session; it returns null if the
	 * call throws, and callers do not check the result.
	 */
	public VerimatrixKeyResponse createKey(long streamId, long stride, String sessionId)
	{
		VerimatrixKeyResponse vResponse = null;
		
		try
		{
			vResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, streamId, sessionId, stride);
		}
		catch (Exception e)
		{
		}
	
		return vResponse;
	}

	public void preFetchKey(long streamId, long keyPosition, String sessionId)
	{
		// Only queues work on the prefetch cache's thread pool, which was set up in
		// loadProperties.
		preFetchCache.preFetchKey(streamId, keyPosition, sessionId);
	}

	/**
	 * Both chunk callbacks get their keys only through this cache lookup.
	 */
	public VerimatrixResource getKey(long streamId, long keyPosition, String sessionId)
	{
		return preFetchCache.getKey(streamId, keyPosition, sessionId);
	}

	// simple stream to resource mapper
	
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session)
	{
		// Requires loadProperties to have set streamToResourceMapper; a null result means the
		// stream is not DRM protected.
		VerimatrixResourceToStream vrs = null;
		vrs = streamToResourceMapper.streamToResource(streamName, session);

		if (vrs != null)
			fillInResource(vrs);
		
		return vrs;
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer packetizer)
	{
		VerimatrixResourceToStream vrs = null;
		vrs = streamToResourceMapper.streamToResource(streamName, packetizer);

		if (vrs != null)
			fillInResource(vrs);
		
		return vrs;
	}
	
	
	/**
	 * Fills in resource defaults and converts the rotation interval into chunks per key for live
	 * and VOD.
	 */
	public void fillInResource(VerimatrixResourceToStream vrs)
	{
		// Negative values mean not set, so the module-wide defaults apply.
		if (vrs.positionCount < 0)
			vrs.positionCount = defaultPositionCount;
		
		if (vrs.keyRotateInterval < 0)
			vrs.keyRotateInterval = keyRotateInterval;
		
		vrs.liveChunksPerKey = 0;
		vrs.vodChunksPerKey = 0;
		
		if (vrs.keyRotateInterval > 0)
		{
			// For example, 25000 ms with 10000 ms chunks gives 2 chunks per key; 5000 ms gives 0,
			// which is raised to 1 so that the modulo and division in the callbacks never use
			// zero.
			vrs.liveChunksPerKey = vrs.keyRotateInterval / liveChunkDurationTarget;
			
			if (vrs.liveChunksPerKey <= 0)
				vrs.liveChunksPerKey = 1;
			
			vrs.vodChunksPerKey = vrs.keyRotateInterval / vodChunkDurationTarget;
			
			if (vrs.vodChunksPerKey <= 0)
				vrs.vodChunksPerKey = 1;
		}
	}
	
	// internal session and per key information
	
	class VerimatrixKey
	{
		/**
		 * Set once the real key bytes, or the fake ones, are in the encryption info; guarded by
		 * lock.
		 */
		boolean delivered		= false;
		
		long resourceId 	= -1;
		long position		= 0;
		
		String sessionId	= null;
	}
	
	/**
	 * Per-stream key state, shared by all chunks of one index file or packetizer.
	 */
	class VerimatrixSession
	{
		String keyUrl 		= null;
		String sessionId	= null;
		
		/**
		 * Starts true so that the first chunk always gets a key, even off a rotation boundary.
		 */
		boolean keyPending  = true;
		boolean hasIssuedKey	= false;
	}
}
