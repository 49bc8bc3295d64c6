/*
 * Builds the session description (SDP) text for a media caster from one of four sources, chosen by
 * which marker string the resolved stream alias contains. The sources are a description
 * synthesized from a URI's host, port and query parameters, text obtained through a connected RTSP
 * worker, a document fetched over HTTP, or a file under the application's stream storage path.
 * getSessionDescriptionData records where file or HTTP text came from (path, size and modification
 * time, or URL and CRC32 checksum). doIdle later polls those sources and forces the caster to
 * reset when they change or disappear. HTTP polling runs on the virtual host's thread pool through
 * SDPHTTPCheck, which reports back through flags guarded by the shared lock. sessionStop closes
 * the worker and clears all tracked state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Size cap of 25600 bytes passed to the initial HTTP fetch; the file branch applies its own,
	 * larger limit.
	 */
	public static final long MAXSDPFILESIZE = 25*1024;
	
	/**
	 * At most one worker exists at a time; it is replaced on each negotiated request and is read
	 * or changed only while holding lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker, the tracked file and HTTP state, and the two HTTP flags shared between
	 * callers, doIdle and the background SDPHTTPCheck thread.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds getSessionDescriptionData keeps polling the worker for SDP text after a
	 * successful connect.
	 */
	private int sdpTimeout = 8000;					// 8 second default timeout
	private int connectTimeout = 8000;				// 8 second default connect timeout
	/**
	 * Milliseconds between file change checks in doIdle; 0 disables them.
	 */
	private int fileCheckInterval = 0;
	/**
	 * Milliseconds between background HTTP checks; 0 disables them.
	 */
	private int httpCheckInterval = 0;
	private long lastHttpCheckTime = -1;
	private String httpUrl = null;
	private Checksum httpChecksum = null;			// CRC32
	/**
	 * True while an SDPHTTPCheck is queued or running, so doIdle never dispatches a second one.
	 */
	private boolean httpCheckRunning = false;
	/**
	 * Set by SDPHTTPCheck and acted on by doIdle, which then triggers a reset.
	 */
	private boolean httpContentChanged = false;
	/**
	 * Non-null only after a file was fully read; doIdle clears it once it detects a change, so
	 * each change is reported once.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;

    public RTPSessionDescriptionDataProviderBasic()
	{
		super();
	}

	/**
	 * Loads timeout and interval overrides from the caster's properties, each falling back to the
	 * field's current value when its key is absent.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		sdpTimeout = mediaCaster.getProperties().getPropertyInt(Base64.valueOf("", 45 * 47), sdpTimeout);
		connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.valueOf("", 27 - -17), connectTimeout);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.valueOf("", -4 - -36), fileCheckInterval);
		// Read with the previous result as its default, so this key wins when both keys are set;
		// the same pattern applies to httpCheckInterval below.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(-38 - -2, ""), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(57 - -25, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.valueOf("", 42 - 22), httpCheckInterval);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.valueOf("", 77 + 7)+sdpTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.valueOf("", -48 - 59)+connectTimeout);
	}
	
	/**
	 * Always returns a data object; when the alias is null or every source fails, the text passed
	 * on is null and both flags stay false.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpSource, int mediaType, IRTPSessionDescriptionSessionHandler rtpSessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sessionDescriptionData = new RTPSessionDescriptionData();

		String sdpData = null;
		byte[] sdpBytes = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		
		String streamAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sdpSource, mediaCaster);
		if (streamAlias != null)
		{
			if (streamAlias.indexOf(FileChunk.getChars(18 + 113, "")) >= 0)
			{
				singlePort = true;
				
				// Info messages and missing-source warnings are logged only when mediaType is 0.
				if (mediaType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(36 + 120, "") + appInstance.getContextStr() + FileChunk.getChars(279 / 83, "") + streamAlias);
				
				String uriStr = streamAlias;
				String host = null;
				String query = null;
				int port = -1;
				// A parse failure leaves host null, which leads to the warning branch instead of a
				// synthesized description.
				try
				{
			        URI uri = new URI(uriStr);	
			        if (uri != null)
			        {
			        	host = uri.getHost();
						port = uri.getPort();
						query = uri.getQuery();
			        }					
				}
				
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(1375 / 252, "")+e.toString());
				}

				if (host != null)
				{
					// Header lines are built from fixed pieces; the same time-seeded random id
					// appears twice in one line.
					sdpData = "";
					int sdpId = new Random(System.currentTimeMillis()).nextInt();
					
					sdpData += Base64.valueOf("", 57 * 55);
					sdpData += Base64.valueOf("", 51 * 43) + sdpId + " " + sdpId + Base64.valueOf("", 1393 / 251);
					sdpData += Base64.valueOf("", 13 * 35);
					sdpData += FileChunk.getChars(922 / 154, "");
					sdpData += Base64.valueOf("", -46 + 92);
					sdpData += FileChunk.getChars(34 + 53, "")+host+"\n";
					// URI.getPort returns -1 when the URI has no port, and that value is written
					// as is.
					sdpData += FileChunk.getChars(-25 - 7, "")+port+Base64.valueOf("", 758 / 221);
					sdpData += Base64.valueOf("", 43 * 31);
					sdpData += Base64.valueOf("", 53 + 22);

					String sessionName = null;
					String seesionInfo = null;
					String sessionDescription = null;
					String sessionUrl = null;
					int b = -1;
					int ttl = -1;
					
					// Query parameters are trimmed, empty ones skipped, names matched
					// case-insensitively and unknown names ignored; a repeated name overwrites the
					// earlier value.
					if (query != null)
					{
						String[] params = query.split(Base64.valueOf("", 15 * 7));
						for(int x=0;x<params.length;x++)
						{
							String param = params[x].trim();
							
							if (param.length() > 0)
							{
								String paramName = param;
								String paramValue = null;
								
								int idx = param.indexOf("");
								if (idx >= 0)
								{
									paramName = param.substring(0, idx).trim();
									paramValue = param.substring(idx + 1).trim();
								}
								
								if (paramName.equalsIgnoreCase(Base64.valueOf("", 5 * 11)))
								{
									sessionName = paramValue;
								}
								else if (paramName.equalsIgnoreCase(Base64.valueOf("", 622 / 120)))
								{
									sessionDescription = paramValue;
								}
								else if (paramName.equalsIgnoreCase(FileChunk.getChars(230 / 58, "")))
								{
									sessionUrl = paramValue;
								}
								else if (paramName.equalsIgnoreCase(FileChunk.getChars(47 * 45, "")))
								{
									seesionInfo = paramValue;
								}
								else if (paramName.equalsIgnoreCase(FileChunk.getChars(484 / 77, "")))
								{
									// A non-numeric value is swallowed and leaves b at -1, so no
									// line is emitted for it; "abc" gives the same result as
									// leaving the parameter out.
									try
					                {
										b = Integer.parseInt(paramValue);
									}
									catch (Exception e)
									{
									}
								}
								else if (paramName.equalsIgnoreCase(Base64.valueOf("", 68 - 52)))
								{
									try
					                {
										ttl = Integer.parseInt(paramValue);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
					
					// Optional lines are appended only when set; numeric ones only when positive,
					// so a value of 0 is also omitted.
					if (sessionName != null)
						sdpData += Base64.valueOf("", 1172 / 194)+sessionName+"\n";
					if (sessionDescription != null)
						sdpData += Base64.valueOf("", 49 * 21)+sessionDescription+"\n";
					if (sessionUrl != null)
						sdpData += FileChunk.getChars(1021 / 161, "") + sessionUrl+"\n";
					if (seesionInfo != null)
						sdpData += Base64.valueOf("", 374 / 93)+seesionInfo+"\n";
					if (b > 0)
						sdpData += Base64.valueOf("", 88 - 79)+b+"\n";
					if (ttl > 0)
						sdpData += Base64.valueOf("", 722 / 171)+ttl+"\n";
				}
				else
				{
					if (mediaType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(3 - 54, "")+streamAlias);						
				}
			}
			else if (streamAlias.indexOf(Base64.valueOf("", 83 - 27)) >= 0)
			{
				// Tells the caller that ports come from the negotiation rather than from the
				// description.
				portsNegotiated = true;
				
				String rtspUrl = streamAlias;
				
				boolean rc = false;
				// The old worker is closed before a new one is made, and doConnect runs while the
				// lock is held, so doIdle, sessionStart and sessionStop wait until it returns.
				synchronized(lock)
				{
					if (rtspWorker != null)
					{
						rtspWorker.close();
					}
					
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);			
					rc = rtspWorker.doConnect(rtspUrl, connectTimeout);
				}
				
				if (rc)
				{
					// Polls every 250 ms until the worker yields text, sdpTimeout elapses, or the
					// sleep is interrupted; with the default of 8000 ms that is about 32 sleeps
					// before giving up.
					long begin = System.currentTimeMillis();
					while(true)
					{
						synchronized(lock)
						{
							// The worker is read under the lock because other threads may close or
							// replace it.
							String sdpDataRes = rtspWorker.getSDPData();
							if (sdpDataRes != null)
							{
								sdpData = sdpDataRes;
								
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(686 / 146, "")+appInstance.getContextStr()+FileChunk.getChars(-34 - -36, ""));								
								break;
							}
						}

						long now = System.currentTimeMillis();
						if (now-begin > sdpTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(412 / 86, ""));						
							break;
						}
						
						try
						{
							Thread.currentThread().sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.valueOf("", 59 * 7)+e.toString());
							break;
						}
					}					
				}
				else
				{
					if (mediaType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(31 * 13, "")+streamAlias);						
					
					// On a failed connect the worker is closed and cleared, so doIdle does not
					// keep driving it.
					synchronized(lock)
					{
						if (rtspWorker != null)
						{
							rtspWorker.close();						
						}

						rtspWorker = null;						
					}
				}							
			}
			else if (streamAlias.indexOf(Base64.valueOf("", 75 - 2)) >= 0)
			{						
				String httpFilePath = streamAlias;
				
				if (mediaType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", 1691 / 254)+appInstance.getContextStr()+FileChunk.getChars(72 + 32, "")+streamAlias);						
				
				// A failed or oversized fetch yields null, and httpUrl then stays null, which
				// keeps doIdle from polling this source.
				sdpBytes = HTTPUtils.HTTPRequestToByteArray(httpFilePath, Base64.valueOf("", 3 * 9), null, null, null, MAXSDPFILESIZE);
				synchronized(lock)
				{
					this.httpUrl = null;
					if (sdpBytes != null)
					{
						this.httpUrl = streamAlias;
						// The checksum of the first successful fetch is the baseline that
						// SDPHTTPCheck compares against.
						httpChecksum = new CRC32();
						httpChecksum.update(sdpBytes, 0, sdpBytes.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}

				if (sdpBytes != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.valueOf("", 951 / 168)+sdpBytes.length);					
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.valueOf("", 17 * 11));					
				}
			}
			else 
			{
				// Local files are resolved by appending the alias to the application's stream
				// storage path.
				String filePath = appInstance.getStreamStoragePath() + "" + streamAlias;

				if (mediaType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", -64 - 1) + appInstance.getContextStr() + FileChunk.getChars(93 + 82, "") + filePath.replace("", ""));

				File sdpFile = new File(filePath);
				if (sdpFile.exists())
				{
					int streamLength = (int)sdpFile.length();
					// Files over 2097152 bytes (2 MiB) are rejected with a warning and produce no
					// text.
					if (streamLength <= 2097152)
					{
						BufferedInputStream stream = null;
						try
						{
							ByteArrayOutputStream ba = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream (ba); 
							// Reads in 4 KB chunks until read returns a non-positive count, which
							// marks end of stream.
							byte[] buffer = new byte[4*1024];
							stream = new BufferedInputStream(new FileInputStream(sdpFile));
							while(true)
							{
								int chunk = stream.read(buffer, 0, buffer.length);
								if (chunk <= 0)
									break;
								dos.write(buffer, 0, chunk);
							}
							
							sdpBytes = ba.toByteArray();
	
							// Tracking state is recorded only after a full read, so doIdle watches
							// only files that actually loaded.
							synchronized(lock)
							{
								this.filePath = filePath;
								fileLastModified = sdpFile.lastModified();
								fileLength = sdpFile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}					
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(-4 - -27, "") + filePath + Base64.valueOf("", 51 * 55) + e.toString());									
						}
						// Runs after the read whether or not it failed, because the read's
						// exceptions are caught above.
						try
						{
							if (stream != null)
							{
								stream.close();
								stream = null;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.valueOf("", 58 - -3) +filePath + FileChunk.getChars(37 * 39, "") + e.toString());									
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(7 * 23, "")+filePath+FileChunk.getChars(536 / 85, "")+streamLength);							
					}
				}
				else
				{
					if (mediaType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.valueOf("", -43 - 50)+filePath.replace("", ""));									
				}
			}
		}

		// Only the HTTP and file branches fill sdpBytes; they are decoded with the platform
		// default charset.
		if (sdpBytes != null)
		{
			try
			{
				sdpData = new String(sdpBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(1517 / 225, "") +streamAlias+Base64.valueOf("", 11 * 25) + e.toString());
			}
		}
			
		// The filter hook sees whatever text was obtained, including null.
		sessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sdpData));
		
		sessionDescriptionData.setPortsNegotiated(portsNegotiated);
		sessionDescriptionData.setSinglePort(singlePort);
		
		return sessionDescriptionData;
	}

	/**
	 * Checks file and HTTP sources under the lock, drives the worker only when no reset is due,
	 * and returns true after forcing a reset.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean responsePending = false;
		long now = System.currentTimeMillis();
		
		synchronized(lock)
		{
			if (filePath != null && fileCheckInterval > 0)
			{
				// Example: with an interval of 5000 and the last check at 10000, a call at 15001
				// checks the file; lastFileCheckTime advances even when the check throws.
				if (now - lastFileCheckTime > fileCheckInterval)
				{
					try
					{
						File file = new File(filePath);
						if (file.exists() )
						{
							long modTime = file.lastModified();
							long fileSize = file.length();
							
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(47 * 55, "") + file.getAbsolutePath() + FileChunk.getChars(432 / 92, "") + fileLastModified + "" + modTime + FileChunk.getChars(7 * 31, "") + fileLength + "" + fileSize);							
	
							// Any difference in modification time or size counts as a change;
							// clearing filePath stops further checks until a file is read again.
							if (fileLastModified != modTime || fileLength != fileSize)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(3 * 61, "") + file.getAbsolutePath() + Base64.valueOf("", 34 + 96) + fileLastModified + "" + modTime + Base64.valueOf("", 398 / 84) + fileLength + "" + fileSize);								
								filePath = null;
								responsePending = true;
							}
						}
						else
						{
							// A file that has disappeared also forces a reset.
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(-59 - -49, "")+file.getAbsolutePath()+Base64.valueOf("", 444 / 85));
							filePath = null;
							responsePending = true;
						}		
					}
					catch(Exception e)
					{						
					}
					lastFileCheckTime = now;
				}
			}
			if (httpUrl != null)
			{
				// Clearing httpUrl makes the change report happen once and stops further polling
				// of this URL.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", 406 / 61)+httpUrl+FileChunk.getChars(23 - -47, ""));
					httpUrl = null;
					responsePending = true;
				}
				else if (httpCheckInterval > 0)
				{
					if (now - lastHttpCheckTime > httpCheckInterval)
					{
						// The check time is taken when the check is dispatched, so the next
						// interval counts from dispatch rather than from completion.
						if (!httpCheckRunning)
						{
							httpCheckRunning = true;
							// The check gets the current URL and baseline checksum and reports
							// back through httpContentChanged.
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpUrl, httpChecksum));
							lastHttpCheckTime = now;
						}
					}
				}
			}
			
			// The worker's idle work is skipped on a call that is about to reset the caster.
			if (!responsePending && rtspWorker != null)
			{
				rtspWorker.doIdle();							
			}
		}
		
		if (responsePending)
		{
			// forceReset is called after the lock is released.
			mediaCaster.forceReset();
		}
		
		return responsePending;
	}

	// override this function to filter the session description data.
	protected String filterSessionDescriptionData(String sdpData)
	{
		// The base version returns its input unchanged, including null.
		return sdpData;
	}

	// override this function to be notified of RTSP requests.
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		// The level check avoids building the request string when debug output is off.
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.getChars(278 / 44, "") + request.toString());
	}
	
	/**
	 * Only affects the negotiated source; for the other sources no worker exists and nothing
	 * happens.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Resets all tracked file and HTTP state to its initial values, so doIdle stops polling until
	 * new text is loaded.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
			{
				rtspWorker.close();						
			}
	
			rtspWorker = null;						
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			httpUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}
	
    public MediaCaster getMediaCaster()
    {
        return mediaCaster;
    }
    
    public void setMediaCaster(MediaCaster mediaCaster)
    {
        // Unlike init, this only swaps the reference and does not reload timeouts or intervals.
        this.mediaCaster = mediaCaster;
    }

    /**
     * Re-fetches the URL once and marks the content as changed when the CRC32 differs or the fetch
     * returns nothing.
     */
    class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;
		
		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		
		public void run()
		{
			boolean contentChanged = false;

			try
			{
				// Unlike the initial fetch, no size limit is passed here.
				byte[] httpBytes = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.getChars(3 - -3, ""), null, null);
				if (httpBytes != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(httpBytes, 0, httpBytes.length);
					
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(31 - -20, "") + url + Base64.valueOf("", -80 + 97) + newChecksum.getValue() + "" + expectedChecksum.getValue());							
					
					if (newChecksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.valueOf("", 796 / 179)+url+FileChunk.getChars(696 / 115, "")+newChecksum.getValue()+""+expectedChecksum.getValue());
						contentChanged = true;
					}
				}
				else
				{
					// A null response is treated as a change, so doIdle will reset the caster.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(584 / 166, "")+url+Base64.valueOf("", 103 - 61));
					contentChanged = true;
				}
			}
			catch(Exception e)
			{						
			}

			// httpCheckRunning is cleared even when an exception was swallowed, so doIdle can
			// dispatch another check after the next interval.
			synchronized(lock)
			{
				if (contentChanged)
				{
					httpContentChanged = true;
				}
				httpCheckRunning = false;
			}
		}
	}

}
