package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

/**
 * Keeps vhost-wide HTTP streaming state: the session collection, a random GUID from which per-file
 * encryption keys are derived, and idle handling. After init registers this object with the
 * vhost's idle workers, an onIdle call may hand a session timeout check to the handler thread
 * pool, throttled by idleFrequency and limited to one run at a time. shutdown unregisters it
 * again.
 */
public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleFrequency = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;

	@NoMBean
	public void doWatchdog()
	{
		if (sessions != null)
			sessions.doWatchdog();
	}

	/**
	 * A single reused worker; running is read and written only under idleLock, so onIdle never
	 * submits a second run while one is pending or active.
	 */
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean running = false;
		long idleTime = -1;

		@Override
		public void run()
		{ 
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerContext.class);
				logger.error(Base64.valueOf("", 35 * 51) + e.toString());
			}

			synchronized (idleLock)
			{
				// Cleared after the check even when it threw, so a failing timeout check does not
				// block later idle runs.
				running = false;
			}
		}
	}

	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new HTTPStreamerSessions(vHost);
		guid = UUID.randomUUID().toString();
	}
	
    public void regenerateGuid()
    {
    	synchronized (guid)
    	{
    		guid = UUID.randomUUID().toString();
		}
    }

    public String getGuid()
    {
    	String ret = null;
    	synchronized (guid)
    	{
        	ret = guid;
		}
    	return ret;
    }

    public byte[] getEncKey(IApplicationInstance appInstance, String filename)
    {
		byte key[] = null;
		// The MD5 digest of the GUID, application name, instance name and filename is 16 bytes, so
		// all of it is copied; regenerating the GUID changes every key derived afterward.
		byte keyMD5[] = MD5DigestUtils.generateHashBytes(getGuid() + "" + appInstance.getApplication().getName() +""+appInstance.getName()+""+filename);
		if (keyMD5 != null)
		{
			key = new byte[16];
			System.arraycopy(keyMD5, 0, key, 0, key.length);
		}
    	return key;
    }

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
    {
    	return vHost;
    }

	@Override
	public void onIdle(long idleTime)
	{
		// With idleFrequency 500 and a run at 1000, a call at 1200 is skipped and one at 1500 may
		// start a run; the first call always qualifies because lastIdleTime starts at -1.
		if(lastIdleTime == -1 || (idleTime - lastIdleTime) >= idleFrequency)
		{
			boolean processIdle = false;
			
			synchronized (idleLock)
            {
				if (!idleWorker.running)
				{
					idleWorker.running = true;
					idleWorker.idleTime = idleTime;
					processIdle = true;
				}
            }
			
			if (processIdle)
			{
				// lastIdleTime advances only when a run is actually submitted, so calls skipped
				// while the worker is busy do not push back the next attempt.
				this.lastIdleTime = idleTime;

				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}		
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
