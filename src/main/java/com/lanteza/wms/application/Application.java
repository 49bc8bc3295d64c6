/*
 * Manages one named application on a virtual host: a map of application instances, created lazily
 * by getAppInstance and removed by destroyAppInstance on request, on shutdown, or by doWatchdog
 * once an instance sits idle past its timeout. Every access to the instance map goes through the
 * host's shared application read-write lock, and read paths copy names or instances out so
 * per-instance work runs after that lock is released. I/O statistics flow upward: each instance
 * adds its change into this object's counters, and this object passes its own change on to a
 * caller's counter. Connection and license events from instances reach the application-wide
 * counters through inner notifier classes, while license data is rewritten and passed to the
 * host's validators.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";
	/**
	 * Keyed by the instance name as returned by ApplicationInstance.fixName; guarded by
	 * vhost.getApplicationLock(), not by the map itself.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>(); 
	private IVHost vhost;
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by synchronizing on the set; the notify methods copy it first, so a listener may add
	 * or remove listeners during a callback without a ConcurrentModificationException.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
	/**
	 * Running total that every instance adds its I/O change into; lastIoPerformance holds the
	 * snapshot from the previous addIOPerformance call.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight indexed counters paired with lastIoPerformances; an index outside 0..7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformances = new IOPerformanceCounter[8];
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformances = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type 0..19, each wired to licenseValidator in the constructor; every
	 * instance gets a LicenseNotifier per type that feeds events into these slots.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this); 
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so connection types
	 * must fall in 0..7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Started with the object, so getDateStarted and the running-time getters measure from
	 * construction.
	 */
	private ElapsedTimer runningTimer = new ElapsedTimer();
	
	public Application(String name, IVHost vhost)
	{
		this.name = name;	
		this.vhost = vhost;
		// One loop fills both eight-slot arrays, which relies on connectionCounters being as long
		// as ioPerformances.
		for(int i=0;i<ioPerformances.length;i++)
		{
			ioPerformances[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for(int i=0;i<licenseCounters.length;i++)
		{
			// The slot index is given as the counter's license type, which LicenseNotifier later
			// uses through getLicenseType() to find this slot.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	public void shutdown(boolean closeClients)
	{
		// Names are copied first because destroyAppInstance removes map entries, which would break
		// iteration over the live key set.
		List<String> appInstanceList = new ArrayList<String>();

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		// The write lock is held across all destroys, so no other thread can create or look up an
		// instance until every one is shut down.
		applicationLock.writeLock().lock();
		try
		{
			Set<String> appInstanceSet = appInstances.keySet();
			for(String appInstanceName:appInstanceSet)
				appInstanceList.add(new String(appInstanceName)); 

			for(String appInstanceName : appInstanceList)
			{
				// getAppInstance creates an instance for an absent name; the names here were
				// copied from the map under this same lock.
				IApplicationInstance appInstance = this.getAppInstance(appInstanceName);
				// Cleared before and after each destroy so one instance's logging context does not
				// attach to the next instance's log lines.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
				{
					this.destroyAppInstance(appInstance, closeClients);
				}
				VHostUtils.clearLoggingContext();
			}
			appInstanceList.clear();
		}
		catch(Exception e)
		{
			// An exception stops the remaining destroys; it is only logged, and the lock is
			// released in finally.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 109+94)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	public void shutdownAppInstance(String appInstanceName)
	{
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// Looked up by the fixed name, the same form getAppInstance stores keys under.
			String appInstanceNameFixed = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance)appInstances.get(appInstanceNameFixed);
			if (appInstance != null)
			{
				// Clients are disconnected here explicitly, so the destroy that follows runs with
				// closeClients false.
				appInstance.disconnectAllClients();
				this.destroyAppInstance(appInstance, false);				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", -11+46)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public int getInstanceCount()
	{
		int ret = 0;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			ret = appInstances.size();				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 681/198)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return ret;
	}

	public List<String> getAppInstanceNames()
	{
		List<String> appInstanceList = new ArrayList<String>();
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			// The caller gets a copy, so later map changes do not show in the returned list.
			appInstanceList.addAll(appInstances.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(114+124, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return appInstanceList;
	}
	
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		this.destroyAppInstance(appInstance, false);
	}
	
	/**
	 * Shuts one instance down and drops it from the map under the write lock. The instance's last
	 * I/O change is added into ioPerformance before shutdown so the application totals keep its
	 * traffic. Listeners are told before removal, so during onApplicationInstanceDestroy the
	 * instance is still in appInstances; if any step throws, the exception is logged and the entry
	 * stays in the map because removal is the last step.
	 */
	private final void destroyAppInstance(IApplicationInstance appInstance, boolean closeClients)
	{
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			String appInstName = appInstance.getName();
			 
			((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);
			// Logs the unload with the application and instance names and a fixed code of 200.
			WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName()+""+appInstName,null,Base64.valueOf("", 208/42), "", 200, appInstName);
			
			appInstance.shutdown(closeClients, true);
			
			this.notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 263/63)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	/**
	 * Works in two phases: instance names are copied under the read lock, then each instance is
	 * checked under the write lock one at a time, so other threads can use the map between
	 * instances.
	 */
	public void doWatchdog()
	{
		List<String> appInstanceList = new ArrayList<String>();
		long now = System.currentTimeMillis();
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			appInstanceList.addAll(appInstances.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(835/144, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for(String appInstanceName : appInstanceList)
		{
			boolean bShutdown = false;
			IApplicationInstance appInstance = null;
			
			VHostUtils.clearLoggingContext();
			// Re-fetched under the write lock because the instance may have been removed since the
			// names were copied; a null result is skipped.
			applicationLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(appInstanceName);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLockObj = appInstance.getClientsLockObj();
					int clientCount=0,clientCountTotal=0;
					long clientRemoveTime=0,casterCount=0,idleTime=0,rtpSessionCount=0,httpSessionCount=0,publishCount=0,lastTouchTime=0;
					int touchTimeout = 0;
					
					// The clients lock is held while all the counters are read, so they are taken
					// together while nothing changes under that lock.
					clientsLockObj.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
						casterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpSessionCount = appInstance.getHTTPStreamerSessionCount();
						publishCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						
						// Idle time counts from when the last client was removed, not from the
						// last activity of any kind.
						idleTime = now - clientRemoveTime;
						long timeout = appInstance.getApplicationTimeout();
						
						if (appInstance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(Base64.valueOf("", -13-12)+appInstance.getContextStr()+FileChunk.getChars(843/225, "")+Base64.valueOf("", 616/96)+clientCount+FileChunk.getChars(632/119, "")+casterCount+FileChunk.getChars(-48+40, "")+rtpSessionCount+FileChunk.getChars(15*29, "")+httpSessionCount+FileChunk.getChars(597/93, "")+publishCount+Base64.valueOf("", 1521/249) +clientCountTotal +FileChunk.getChars(750/127, "")+timeout+FileChunk.getChars(26-8, "")+clientRemoveTime+Base64.valueOf("", -14+5) +idleTime +FileChunk.getChars(62-4, "")+timeout+FileChunk.getChars(70+20, "")+lastTouchTime+FileChunk.getChars(61-2, "") +(now - lastTouchTime) +FileChunk.getChars(757/241, "")+touchTimeout+FileChunk.getChars(-22-56, ""));
						}

						// Unload the instance once it has been idle past its timeout and has no remaining activity
						if (	clientCount == 0 && 
								casterCount == 0 && 
								rtpSessionCount == 0 && 
								httpSessionCount == 0 &&
								publishCount == 0 &&
								clientCountTotal > 0 && 
								timeout > 0 && 
								clientRemoveTime > 0 &&
								idleTime > timeout && 
								(lastTouchTime < 0 || (now - lastTouchTime) > touchTimeout)
							)
						{
							// Example: timeout 60000 and clientRemoveTime = now - 90000 give
							// idleTime 90000 > 60000; with lastTouchTime -1 the touch test passes
							// and the instance is destroyed. clientCountTotal > 0 keeps an
							// instance that never had a client, and a timeout of 0 or less turns
							// unloading off.
							this.destroyAppInstance(appInstance, false);
							// Marks the instance so the per-instance watchdog below is not run on
							// an instance just destroyed.
							bShutdown = true;
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(27*41, "")+e.toString());
					}
					finally
					{
						clientsLockObj.writeLock().unlock();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 51*43)+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			// The per-instance watchdog runs after both locks are released.
			if (appInstance != null && !bShutdown)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}
			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// Joins the host home path, a fixed string and the application name; mkdir creates only
		// the last directory level and its false return is ignored, so the path is returned
		// whether or not the directory exists.
		String appPath = vhost.getHomePath()+Base64.valueOf("", 41+89)+name; 

		try
		{
			File f = new File(appPath);
			if (!f.exists())
				f.mkdir();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 43*5)+e.toString());
		}
		
		return appPath;
	}

	public String getConfigPath()
	{
		// Tries an application-specific config path first; if no file exists there, falls back to
		// a host-level path built from a different fixed string.
		String configPath = vhost.getHomePath()+Base64.valueOf("", -50+7)+name+Base64.valueOf("", 272/78); 
		
		File f = new File(configPath);
		if (!f.exists())
		{
			configPath = vhost.getHomePath()+FileChunk.getChars(-30+55, "");
		}
		
		return configPath;
	}
	
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean bLoaded = false;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			// Unlike getAppInstance, the name is not passed through fixName, so it must already be
			// in stored form to match.
			bLoaded = appInstances.containsKey(appInstanceName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(32+86, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return bLoaded;
	}
	
	/**
	 * Returns the named instance, creating and starting it on first request, so it is also the
	 * load path; the write lock is taken even for a plain lookup because a miss inserts. The new
	 * instance is put in the map before init, so if a later step throws, the exception is logged,
	 * the partly started instance stays in the map, and it is returned.
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		String appInstanceNameFixed = ApplicationInstance.fixName(appInstanceName);
		IApplicationInstance ret = null;
		
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			ret =  appInstances.get(appInstanceNameFixed);
			if (ret == null)
			{
				ret = new ApplicationInstance(appInstanceNameFixed,this);
				appInstances.put(appInstanceNameFixed, ret);
				WMSLoggerFactory.initContextLogging(ret);
				
				// Each instance gets its own ConnectionNotifier, which forwards its connection
				// events into this application's counters.
				ConnectionNotifier  connectionNotifier = this.new ConnectionNotifier(this);
				ret.getConnectionCounter().addConnectionListener(connectionNotifier);

				// One LicenseNotifier per license type, attached to the instance's counter with
				// the same index.
				for(int i=0;i<licenseCounters.length;i++)
				{
					LicenseNotifier  licenseNotifier = this.new LicenseNotifier(this);
					((ApplicationInstance)ret).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}
				((ApplicationInstance)ret).init();
				// Start order: instance init, then module onAppStart, then application listeners,
				// then per-module load notification, then the log line.
				ret.getModFunctions().onAppStart(ret);
				this.notifyApplicationInstanceCreate(ret);
				((ApplicationInstance)ret).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(ret).info(this.getName()+""+appInstanceNameFixed,null,FileChunk.getChars(637/118, ""), "", 200, appInstanceNameFixed);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(-54-55, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return ret;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name=name;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	/**
	 * Listeners run outside the lock on a snapshot; one added during the loop is not called for
	 * this event.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> tmpNotifies = null;

		synchronized(instanceListeners)
		{
			tmpNotifies = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		
		for(IApplicationInstanceNotify listener:tmpNotifies)
		{
			listener.onApplicationInstanceCreate(appInstance);
		}
	}
	
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> tmpNotifies = null;

		synchronized(instanceListeners)
		{
			tmpNotifies = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for(IApplicationInstanceNotify listener:tmpNotifies)
		{
			listener.onApplicationInstanceDestroy(appInstance);
		}
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		final boolean debugPerformance = false;
		List<ApplicationInstance> iAppInstances = null;

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			// Instances are copied under the read lock, and addIOPerformance then runs on each
			// without holding the application lock.
			iAppInstances = new ArrayList(appInstances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 54+110)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (iAppInstances != null)
		{
			if (debugPerformance)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(33+23, "")+iAppInstances.size());
			
			for(ApplicationInstance app:iAppInstances)
			{
				if (debugPerformance)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 109+22)+app.getName());
				// Each instance adds its change since its own previous call, so ioPerformance
				// grows only by new traffic on each pass.
				app.addIOPerformance(ioPerformance);
			}
		}
		
		return ioPerformance;
	}

	public IOPerformanceCounter updateIOPerformance(int index)
	{
		List<ApplicationInstance> iAppInstances = null;
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			iAppInstances = new ArrayList(appInstances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(1125/170, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if (iAppInstances != null)
		{			
			for(ApplicationInstance app:iAppInstances)
			{
				// Same accumulation as above, into the counter at the given index; index must be
				// 0..7.
				app.addIOPerformance(index, ioPerformances[index]);
			}
		}
		
		return ioPerformances[index];
	}
	
	/**
	 * Refreshes the totals from all instances, takes a snapshot, and calls csPerf.addDifference
	 * with the new snapshot and the one from the previous call, then keeps the new snapshot for
	 * next time. On the first call the previous snapshot passed is null.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter csPerf)
	{
		this.updateIOPerformance();
		
		// A separate object is stored as the snapshot because ioPerformance itself keeps changing.
		IOPerformanceCounter newPerf = ioPerformance.clone();
		
		csPerf.addDifference(newPerf,lastIoPerformance);
	
		lastIoPerformance = newPerf;
		
		return ioPerformance;
	}
	
	/**
	 * Indexed form of the method above, with its own previous snapshot per index in
	 * lastIoPerformances.
	 */
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter csPerf)
	{
		this.updateIOPerformance(index);
		
		IOPerformanceCounter newPerf = ioPerformances[index].clone();
		
		csPerf.addDifference(newPerf,lastIoPerformances[index]);
	
		lastIoPerformances[index] = newPerf;
		
		return ioPerformances[index];
	}

	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}
	
	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}
	
	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}
	
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}
	
	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	/**
	 * A type outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return this.connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Running time in milliseconds divided by 1000, e.g. 125500 ms is stored as 125.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 95+54), new Double((double)runningTimer.getTime()/1000.0));
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int index)
	{
		return ioPerformances[index];
	}
	
	/**
	 * Reads from getConfigPath, which may be the host-level fallback path when no
	 * application-specific file exists.
	 */
	public String readAppConfig(String appName)
	{
		String configPath = this.getConfigPath();
		return Server.readXMLConfig(configPath);
	}
	
	/**
	 * Writes to the same path getConfigPath returns, so when the application file is absent the
	 * write goes to the host-level file.
	 */
	public boolean writeAppConfig(String appName, String newXML)
	{
		String configPath = this.getConfigPath();
		return Server.writeXMLConfig(configPath, newXML);
	}

	/**
	 * Returns null for types 20 and above; a negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType) {
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}
	
	public void getProtocolUsage(boolean[] isInUse) {
		List<IApplicationInstance> iAppInstances = null;

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.readLock().lock();
		try
		{
			iAppInstances = new ArrayList<IApplicationInstance>();
			iAppInstances.addAll(appInstances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 970/171)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		for(IApplicationInstance appInstance : iAppInstances) {
			if (appInstance == null)
				continue;
			// Every instance receives the same array in turn, so entries set by one instance are
			// still there for the next.
			appInstance.getProtocolUsage(isInUse);
		}
	}
	
	static class KeyHolder
	{
		static byte[] key = new byte[] {};
	}
	
	public static byte[] getX()
	{
		return KeyHolder.key;
	}
	
	/**
	 * Rewrites license data in place, then hands the connection check to the host's validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;
		
		public ConnectionValidator(Application app)
		{
			application = app;
		}
		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connHolder, byte[] licenseData)
		{
			// BigInteger.toByteArray returns at least one byte, so the modulo below never divides
			// by zero.
			byte[] kbytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(33*17, ""))).toByteArray();
			for(int i=0;i<licenseData.length;i++)
			{
				// Each byte is combined by exclusive-or with a key byte starting 8 positions in
				// and wrapping; e.g. with a 20-byte key, licenseData[15] uses key byte (15+8)%20 =
				// 3. The caller's array is changed.
				licenseData[i] = (byte)((int)licenseData[i]  ^ (int)kbytes[(i+8)%kbytes.length]);
			}
			
			// The cast requires the host to be a VHost; another IVHost implementation throws
			// ClassCastException.
			return ((VHost)application.vhost).getConnectionValidator().validateConnection(counter, connHolder, licenseData);
		}
		
	}
	
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;
		
		public LicenseValidator(Application app)
		{
			application = app;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] licenseData) {
			// Same in-place rewrite as ConnectionValidator, with the key taken from sinfo under a
			// different entry name.
			byte[] kbytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 55*33))).toByteArray();
			for(int i=0;i<licenseData.length;i++)
			{
				licenseData[i] = (byte)((int)licenseData[i]  ^ (int)kbytes[(i+8)%kbytes.length]);
			}
						
			return ((VHost)application.vhost).getLicenseValidator().validateLicense(counter, licenseHolder, licenseData);
		}
	}
	
	/**
	 * Receives license events from an instance counter and replays them on this application's
	 * counter of the same type, passing a check array that verify examines afterwards.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] mask = null;
		
		public LicenseNotifier(Application app)
		{
			application = app;
			// The mask is ModuleConnect.lc combined by exclusive-or with key bytes starting 11
			// positions in; each notifier builds its own at construction.
			mask = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, mask, 0, ModuleConnect.lc.length);

			byte[] kbytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 1207/198))).toByteArray();
			for(int i=0;i<mask.length;i++)
			{
				mask[i] = (byte)((int)mask[i]  ^ (int)kbytes[(i+11)%kbytes.length]);
			}
		}
		
		// Exits the process if the bytes returned by the counter do not match the expected mask
		private final void verify(byte[] kchk)
		{
			// Key bytes here start 8 positions in, not 11 as in the constructor; kchk must be at
			// least lc.length long and is changed in place while being compared with mask.
			byte[] kbytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", -50-40))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				kchk[i] = (byte)((int)kchk[i]  ^ (int)kbytes[(i+8)%kbytes.length]);
				if (kchk[i] !=  mask[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(111+99, "")+kchk[i]+""+mask[i]);
					System.exit(1);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter counter,
				LicenseHolder connHolder, Date timeStamp, long count)
		{
			// Each event starts from a fresh copy of mask, which the counter receives and may
			// change.
			byte[] kchk = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, kchk, 0, ModuleConnect.lc.length);
			
			// counter.getLicenseType() picks the slot; a type of 20 or more throws before verify
			// runs.
			application.licenseCounters[counter.getLicenseType()].incrementAccept(connHolder, timeStamp, count, kchk);
			
			verify(kchk);
		}

		public void onRejectLicense(LicenseCounter counter,
				LicenseHolder connHolder, int reason, Date timeStamp, long count)
		{
			byte[] kchk = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, kchk, 0, ModuleConnect.lc.length);
			
			application.licenseCounters[counter.getLicenseType()].incrementReject(connHolder, reason, timeStamp, count, kchk);
			
			verify(kchk);
		}

		public void onDisconnect(LicenseCounter counter,
				LicenseHolder connHolder, boolean closed, Date timeStamp, long count)
		{
			byte[] kchk = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, kchk, 0, ModuleConnect.lc.length);
			
			application.licenseCounters[counter.getLicenseType()].decrement(connHolder, closed, timeStamp, count, kchk);
			
			verify(kchk);
		}
	}


	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] mask = null;
		
		public ConnectionNotifier(Application app)
		{
			application = app;
			mask = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, mask, 0, ModuleConnect.lc.length);

			byte[] kbytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 23*39))).toByteArray();
			for(int i=0;i<mask.length;i++)
			{
				mask[i] = (byte)((int)mask[i]  ^ (int)kbytes[(i+11)%kbytes.length]);
			}
		}
		
		// Exits the process if the bytes returned by the counter do not match the expected mask
		private final void verify(byte[] kchk)
		{
			byte[] kbytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 83-64))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				kchk[i] = (byte)((int)kchk[i]  ^ (int)kbytes[(i+8)%kbytes.length]);
				if (kchk[i] !=  mask[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(5*23, "")+kchk[i]+""+mask[i]);
					System.exit(1);
				}
			}
		}
		
		/**
		 * Updates the aggregate counter and the per-type simple counter; only the aggregate
		 * counter receives the check array.
		 */
		public void onAcceptConnection(ConnectionCounter counter,
				ConnectionHolder connHolder, Date timeStamp, long count)
		{
			byte[] kchk = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, kchk, 0, ModuleConnect.lc.length);
			
			application.connectionCounter.incrementAccept(connHolder, timeStamp, count, kchk);
			// Application.this and application are the same object, since getAppInstance
			// constructs the notifier with this.
			Application.this.connectionCounters[connHolder.getConnectionType()].incrementAccept(connHolder, timeStamp, count);
			
			verify(kchk);
		}
		
		public void onRejectConnection(ConnectionCounter counter,
				ConnectionHolder connHolder, int reason, Date timeStamp, long count)
		{
			byte[] kchk = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, kchk, 0, ModuleConnect.lc.length);
			
			application.connectionCounter.incrementReject(connHolder, reason, timeStamp, count, kchk);
			Application.this.connectionCounters[connHolder.getConnectionType()].incrementReject(connHolder, reason, timeStamp, count);
			
			verify(kchk);
		}
		/**
		 * The rejected flag is passed to both counters unchanged.
		 */
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connHolder, boolean rejected,
				Date timeStamp, long count)
		{
			byte[] kchk = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, kchk, 0, ModuleConnect.lc.length);
			
			application.connectionCounter.decrement(connHolder, rejected, timeStamp, count, kchk);
			Application.this.connectionCounters[connHolder.getConnectionType()].decrement(connHolder, rejected, timeStamp, count);
			
			verify(kchk);
		}
	}
}
