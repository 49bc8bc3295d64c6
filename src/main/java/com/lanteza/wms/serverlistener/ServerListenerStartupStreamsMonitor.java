/*
 * Watches the stream storage folder of each application instance named in a server property and
 * keeps one media caster stream running per matching file. onServerInit resolves each listed
 * instance, builds a StartupStreamsAppInstance record for it, stores it in appInstances and then
 * starts a daemon StartupStreamsMonitorThread. That thread periodically calls run on every record,
 * which rescans the folder, starts streams for new files and stops streams for files that are
 * gone. appInstances is filled before the thread starts and is afterwards only read by it;
 * onServerShutdownStart just asks the thread to stop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitors the stream storage folders of the application instances listed in the server properties.
 * For each file that matches the extension filter a media caster stream is started; when the file
 * disappears the stream is stopped again.
 */ 
public class ServerListenerStartupStreamsMonitor implements com.lanteza.wms.server.IServerNotify2
{
	/**
	 * Per-instance record: files maps each file key (its path relative to the storage folder) to
	 * its entry, and the key is also the stream name passed to startMediaCasterStream and
	 * stopMediaCasterStream.
	 */
	class StartupStreamsAppInstance
	{
		String name = "";
		Map<String,StartupStreamsFile> files = new HashMap<String,StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = Base64.valueOf("", 94 + 60);
		String mediaCasterType = FileChunk.getChars(-65 - -34, "");
		String[] extensionFilter = new String[0];
		String extensionFilterSpec = Base64.valueOf("", 47 * 5);
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}
		
		/**
		 * Must run after the setters: each setting is read from the instance properties with the
		 * value set by onServerInit as fallback, so instance properties override server
		 * properties; the filter spec is then parsed into the extensionFilter array.
		 */
		public void init()
		{
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.valueOf("", 58 - 52), streamPrefix);
			mediaCasterType = props.getPropertyStr(FileChunk.getChars(1021 / 174, ""), mediaCasterType);
			extensionFilterSpec = props.getPropertyStr(Base64.valueOf("", 45 - -8), extensionFilterSpec);
			parseExtensionFilter();
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(11 * 15, "") + name + FileChunk.getChars(734 / 172, "") + streamStoragePath);
		}
		
		//split the filter spec into trimmed, non-empty extensions
		private final void parseExtensionFilter()
		{
			// Each piece is trimmed and blanks dropped, e.g. pieces " mp4 ", "" and "flv" give
			// {"mp4","flv"}.
			String[] extensionFilters = extensionFilterSpec.split(FileChunk.getChars(43 - -26, ""));
			List<String> filters = new ArrayList<String>();
			for(int i=0;i<extensionFilters.length;i++)
			{
				String extensionFilter = extensionFilters[i].trim();
				if(extensionFilter.length()>0)
					filters.add(extensionFilter);
			}
			
			// An empty result gives an empty array, and with no filters scanDirectory rejects
			// every file, so no stream is started.
			if(filters.size()>0)
			{
				this.extensionFilter = new String[filters.size()];
				int pos = 0;
				for (String ext : filters)
				{
					this.extensionFilter[pos] = ext;
					pos++;
				}
			}
			else
				this.extensionFilter = new String[0];
		}
		
		//reset fileTouched
		private final void resetTouched()
		{
			// Clearing every flag before a scan lets scanDirectory mark only the files still
			// present.
			for(StartupStreamsFile f : files.values())
			{
				f.setTouched(false);
			}
		}
		
		//get all files where fileTouched not set
		private final List<String> collectUntouchedFiles()
		{
			// Only meaningful right after scanDirectory: any entry left untouched was not found on
			// disk and its stream is to be stopped.
			List<String> stopFilenames = new ArrayList<String>();
			for(StartupStreamsFile f : files.values())
			{
				if(!f.isTouched())
				{
					stopFilenames.add(f.getFileName());
				}
			}
			return stopFilenames;
		}

		//recursively scan for files
		private final void scanDirectory(File file, String dirPrefix, List<String> addFiles)
		{
							
			// A null from listFiles (not a directory or an I/O error) yields nothing; an exception
			// while walking one directory ends that directory's walk silently, while a recursive
			// call's failure is caught inside that call.
			try
			{
				File[] fileList = null;
				try
				{
					fileList = file.listFiles();
				}
				catch (Exception e)
				{}
				
				if (fileList != null)
				{
					for (int i = 0; i < fileList.length; i++)
					{
						File f = fileList[i];
						String name = f.getName();
						// Entries with an empty name or one particular fixed name are skipped.
						if (name.equals("") || name.equals(FileChunk.getChars(-31 - -3, "")))
							continue;

						if (f.isDirectory())
						{
							String newDirPrefix = dirPrefix;
							if (newDirPrefix.length() > 0)
								newDirPrefix += "";
							// Recursion carries the directory path in dirPrefix, so nested files
							// get a key relative to the storage folder.
							scanDirectory(f, newDirPrefix + name, addFiles);
						} 
						else if (f.isFile())
						{
							// The loop stops at the first filter the lower-cased name ends with,
							// so reaching the array length means no match: with {"mp4","flv"},
							// "A.MP4" stops at 0 and is kept, "a.txt" reaches 2 and is skipped.
							int extMatchCount = 0;
							for(;extMatchCount<extensionFilter.length && !name.toLowerCase().endsWith(extensionFilter[extMatchCount].toLowerCase());extMatchCount++);
							if(extMatchCount==extensionFilter.length)
								continue;
							
							if(dirPrefix.length()>0)
								name = dirPrefix + "" + name;

							// A known file is only marked touched, so its running stream is left
							// alone; an unknown key is queued to start.
							StartupStreamsFile startupStreamsFile = files.get(name);
							if(startupStreamsFile!=null)
							{
								startupStreamsFile.setTouched(true);
							}
							else
							{
								addFiles.add(name);
							}
						}
					}
				}
			}
			catch(Exception e)
			{}
		}

		//streams add names
		private final void startStreams(List<String> addFiles)
		{
			//add streams for new files
			for(String addFileName : addFiles)
			{
				// The entry is stored before starting, so if the start throws, the file stays
				// recorded and is not retried on later scans until it disappears and reappears.
				StartupStreamsFile f = new StartupStreamsFile(addFileName);
				files.put(addFileName, f);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.valueOf("", 69 - 54) + name + FileChunk.getChars(-61 - 35, "") + addFileName);
				try
				{
					appInstance.startMediaCasterStream(addFileName, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.valueOf("", 789 / 165) + name + "" + addFileName + FileChunk.getChars(435 / 79, "") + e.toString());
				}
			}
		}
		
		//stream remove names
		private final void stopStreams(List<String> deleteFiles)
		{
			// remove streams for deleted files
			for (String deleteFileName : deleteFiles)
			{
				// The entry is dropped even if the stop throws, so a file that returns later gets
				// a fresh start.
				files.remove(deleteFileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.valueOf("", -20 - -27) + name + Base64.valueOf("", 31 * 7) + deleteFileName);
				try
				{
					appInstance.stopMediaCasterStream(deleteFileName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.valueOf("", 27 * 15) + name + "" + deleteFileName + Base64.valueOf("", 36 - -61) + e.toString());
				}
			}
		}

		/**
		 * The order matters: collectUntouchedFiles must run after the scan and before
		 * startStreams, because new entries are created untouched and would otherwise be stopped
		 * in the same pass.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				// A null path or a missing folder skips the pass entirely, leaving current streams
				// and entries as they are.
				if(streamStoragePath!=null)
				{
					File storageDir = new File(streamStoragePath);
					if (storageDir.exists())
					{
						//reset existing files to untouched
						resetTouched();
						//recursively scan for files
						List<String> newFiles = new ArrayList<String>();
						scanDirectory(storageDir,"",newFiles);
						//collect deleted files
						List<String> deletedFiles = collectUntouchedFiles();
						//start added streams
						startStreams(newFiles);
						//stop deleted streams
						stopStreams(deletedFiles);
					}
				}
			}
			catch(Exception e)
			{
				// Any failure is logged and the pass is tried again on the next scan.
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.valueOf("", -45 - 50) + name + FileChunk.getChars(38 - 10, "") + e.toString());
				
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}
		
		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}
		
		/**
		 * Only stores the spec; the array is rebuilt from it when init calls parseExtensionFilter.
		 */
		public void setExtensionFilter(String extensionFilterSpec)
		{
			this.extensionFilterSpec = extensionFilterSpec;
		}

	}
	
	/**
	 * touched is a per-scan flag: cleared by resetTouched, set when the file is seen again.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
		
	}
	
	/**
	 * Wakes every sleepInterval and scans when monitorFrequency has elapsed since the previous
	 * scan ended; with 1000 and 250 a scan happens roughly every 1000 to 1250 ms plus scan time,
	 * and the first pass scans at once because lastScanTime starts at -1.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000; 	//default to poll every 1000ms
		int sleepInterval = 250;		//default to loop every 250ms
		long lastScanTime = -1;
		/**
		 * Read and written only inside synchronized(this), so a stopRunning call from another
		 * thread is seen by the loop.
		 */
		boolean running = true;
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.valueOf("", 790 / 123));
			while(true)
			{
				synchronized(this)
				{
					if(!running)
						break;
				}
				
				long currentTime = System.currentTimeMillis();
				if(lastScanTime < 0 || currentTime - lastScanTime >= monitorFrequency)
				{
					for (StartupStreamsAppInstance appInstance :  appInstances.values())
					{
						appInstance.run();
					}
					lastScanTime = System.currentTimeMillis();
				}
				try
				{
					// Checking again before sleeping lets a stop requested during a scan end the
					// loop without one more sleep.
					synchronized(this)
					{
						if(!running)
							break;
					}
					Thread.currentThread();
					Thread.sleep(sleepInterval);
				} 
				catch (Exception e)
				{
					// An interrupt or other failure during sleep is logged and the loop goes on;
					// only running set to false ends it.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.valueOf("", 1005 / 151) + e.toString());
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(47 * 63, ""));
		}
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Written only in onServerInit before the thread starts, then iterated by the monitor thread.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	
	/**
	 * Reads server-wide defaults, resolves each listed entry to an application instance, and
	 * starts the monitor thread only when at least one instance was resolved.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties serverProps = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(69 - 58, ""));

		String defaultStartupStreams = "";
		int defaultMonitorFrequency = 1000;
		String defaultStreamPrefix = FileChunk.getChars(918 / 199, "");
		String defaultMediaCasterType = FileChunk.getChars(48 + 71, "");
		String defaultExtensionFilter = Base64.valueOf("", 41 * 13);
		
		String startupStreams = serverProps.getPropertyStr(Base64.valueOf("", -43 - 53), defaultStartupStreams);
		int monitorFrequency = serverProps.getPropertyInt(FileChunk.getChars(1324 / 218, ""), defaultMonitorFrequency);
		String streamPrefix = serverProps.getPropertyStr(Base64.valueOf("", 41 * 11), defaultStreamPrefix);
		String mediaCasterType = serverProps.getPropertyStr(FileChunk.getChars(2 + 39, ""), defaultMediaCasterType);
		String extensionFilter = serverProps.getPropertyStr(Base64.valueOf("", 3 * 31), defaultExtensionFilter);
		
		// A missing property is treated as empty, and an empty list logs a warning and returns
		// without creating a thread.
		if(startupStreams==null)
			startupStreams = "";
		
		if(startupStreams.length()<=0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(776 / 132, ""));
			return;
		}
		
		String[] streamsList = startupStreams.trim().split(Base64.valueOf("", 1659 / 249));
		for(int i=0;i<streamsList.length;i++)
		{
			// Entries are trimmed and blank ones skipped; vhostName and appInstanceName start at
			// defaults and are replaced by pieces cut from the entry.
			String fullStreamName = streamsList[i].trim();
			if(fullStreamName.length()<=0)
				continue;
			
			String appName = fullStreamName;
			String appInstanceName = FileChunk.getChars(76 + 82, "");
			String vhostName = Base64.valueOf("", 868 / 199);
			
			//split vhost portion from application portion
			int vhostSeparator = fullStreamName.indexOf("");
			if(vhostSeparator>=0)
			{
				vhostName = fullStreamName.substring(0, vhostSeparator);
				appName = fullStreamName.substring(vhostSeparator + 1);
			}
			
			//split application name from instance name
			int instanceSeparator = appName.indexOf("");
			if(instanceSeparator>=0)
			{
				appInstanceName = appName.substring(instanceSeparator + 1);
				appName = appName.substring(0, instanceSeparator);
			}
			
			IApplicationInstance appInstance = null;
			IApplication app = null;
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost==null)
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.valueOf("", 111 - 103) + vhostName);
			else
			{
				// The vhost's application write lock is held during the application and instance
				// lookup and released in finally even if the lookup throws.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					app = vhost.getApplication(appName);
					if(app!=null)
					{
						appInstance = app.getAppInstance(appInstanceName);
						if(appInstance!=null)
							appInstance.setApplicationTimeout(0);
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.valueOf("", 107 + 88) + appName + Base64.valueOf("", 100 - 97));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.valueOf("", 99 - 89) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}
			// An entry whose vhost, application or instance was not found is logged and skipped;
			// when appInstance is set, vhost is non-null.
			if(appInstance==null)
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.valueOf("", -39 - 31) + fullStreamName + "" + appInstanceName);
			else
			{
				// The key joins the vhost name and the instance context, so two entries resolving
				// to the same instance leave only the later record in appInstances.
				String uniqueName = vhost.getName()+""+appInstance.getContextStr();
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.valueOf("", 57 * 23) + uniqueName);
				StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(uniqueName,appInstance);
				// Setters run before init because init uses these values as fallbacks for the
				// instance properties.
				startupStreamsAppInstance.setMediaCasterType(mediaCasterType);
				startupStreamsAppInstance.setStreamPrefix(streamPrefix);
				startupStreamsAppInstance.setExtensionFilter(extensionFilter);
				startupStreamsAppInstance.init();
				appInstances.put(uniqueName,startupStreamsAppInstance);
			}
		}
		
		if(appInstances.size()>0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(61 * 33, ""));
			// initiate file monitor thread
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(FileChunk.getChars(975 / 185, ""));
			// As a daemon the thread does not keep the JVM running on its own.
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		// stopRunning only sets the flag; the thread exits at its next check, after any scan in
		// progress or the current sleep, and running streams are not stopped here.
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(9 * 35, ""));
		if (monitorThread!=null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

}
