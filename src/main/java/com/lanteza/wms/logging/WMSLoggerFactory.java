/*
 * Maps log context names to cached WMSLogger objects and drives log4j configuration for the
 * server, each virtual host, application and application instance. initializeLogging reads a
 * properties file from a URL, moves context-specific keys into a dynamic set held by the vhost or
 * the server, and configures log4j with the rest. The initContextLogging overloads later take that
 * dynamic set, keep the keys that fit one context, expand placeholders from a map of server,
 * vhost, application and instance values, and apply the result. getLogger and the static
 * getLoggerObj overloads derive a context name and look it up in the shared cache, and the MDC
 * helpers manage per-thread log values.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
	private static WMSLoggerFactory instance = null;

	public WMSLoggerFactory()
	{
		super();
	}

	/**
	 * Keyed by context name; entries are only added here, never removed, so a name keeps the same
	 * WMSLogger for the factory's lifetime.
	 */
	private Map loggerCache = new ConcurrentHashMap();
	
	/**
	 * Fills the cache from WMSLogger.getLogger on the first request for a name, and later calls
	 * with the same name return that same object.
	 */
	public WMSLogger getLoggerObj(String name)
	{
		WMSLogger l = (WMSLogger)loggerCache.get(name);
		if (l == null)
		{
			l = WMSLogger.getLogger(name);
			loggerCache.put(name, l);
		}
		return l;
	}

	/**
	 * An existing cache entry wins: newLogger is wrapped only when the name is not cached yet, and
	 * otherwise the earlier WMSLogger is returned unchanged.
	 */
	public WMSLogger forceNewLoggerInstance(String name, Logger newLogger)
	{
		WMSLogger l = (WMSLogger)loggerCache.get(name);
		if (l == null)
		{
			l = new WMSLogger(name, newLogger);
			loggerCache.put(name, l);
		}
		return l;
	}

	/**
	 * The static getLoggerObj overloads read the instance field directly, so getInstance,
	 * getLogger or initializeLogging must run before them.
	 */
	public static WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}

	/**
	 * Fills the placeholder map used by copyFilteredProperties: two server-home entries always,
	 * the vhost name and home path only with a vhost, the application name only with an
	 * application, and the instance name only with an instance.
	 */
	private static void buildContextMap(Map<String,String> map, IVHost vhost, IApplication appInst, IApplicationInstance inst)
	{
		map.put(Base64.valueOf("", 39 * 3), Bootstrap.getServerHome(1));
		map.put(Base64.valueOf("", 395 / 112), Bootstrap.getServerHome(2));

		// vhost
		if(vhost != null)
		{
			map.put(Base64.valueOf("", 65 + 25), vhost.getName());
			map.put(Base64.valueOf("", 59 * 43), vhost.getHomePath());
		}
		
		// application
		if (appInst != null)
		{
			map.put(Base64.valueOf("", 37 * 3), appInst.getName());
		}
		
		// instance name
		if (inst != null)
		{
			map.put(FileChunk.getChars(11 * 25, ""), inst.getName());	
		}
	}
	
	/**
	 * Seeds each generated property set with one fixed entry; a copied key with the same name
	 * replaces it.
	 */
	private static void setDefaultLogProperty(Properties outputProps)
	{
		outputProps.setProperty(FileChunk.getChars(1555 / 232, ""), FileChunk.getChars(91 - 20, ""));
	}

	/**
	 * A key is skipped if it contains any exclude as a substring, and otherwise is copied only if
	 * it contains matchName, with placeholders in both key and value expanded from map. Example:
	 * with two excludes and a key containing the second, the inner loop breaks at i equal to 1,
	 * which is below 2, so the key is skipped.
	 */
	private static void copyFilteredProperties(Properties outputProps, Properties props, Map<String,String> map, String matchName, String[] excludes)
	{
		for(Iterator propertyKeyIterator = props.keySet().iterator(); propertyKeyIterator.hasNext();)
		{
			String key = (String)propertyKeyIterator.next();
			String value = props.getProperty(key);

			if(excludes.length > 0)
			{
				int i = 0;
				for(; i < excludes.length; ++i)
				{
					if(key.indexOf(excludes[i]) >= 0)
						break;
				}
				if(i < excludes.length)
					continue;
			}
			
			if(key.indexOf(matchName) >= 0)
			{
				// expand the log values
				String k = SystemUtils.expandEnvironmentVariables(key, map);        				
				String v = SystemUtils.expandEnvironmentVariables(value, map);
				// The expanded key is stored, so two source keys that expand to the same text
				// leave only the one iterated last.
				outputProps.put(k, v);
			}
		}
	}
		
	/**
	 * Unlike the other overloads, this one tolerates a null vhost and also requires a non-empty
	 * property set; it does nothing when the server reports this vhost's context as loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		// A vhost's own dynamic properties take precedence, and the server-wide set stored by
		// initializeLogging is the fallback.
		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if(dynamicLogProperties ==null)
			dynamicLogProperties = server.getDynamicLogProperties();
		if (dynamicLogProperties != null && dynamicLogProperties.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName()))
		{
			// copy and replace in temp properties
			Properties localProperties = new Properties();
			setDefaultLogProperty(localProperties);

			// build the map
			HashMap<String, String> hashMap = new HashMap<String, String>();
			buildContextMap(hashMap, vhost, null, null);

			String[] excludes = new String[]{ Base64.valueOf("", 58 + 50), Base64.valueOf("", 69 + 99) };

			copyFilteredProperties(localProperties, dynamicLogProperties, hashMap, Base64.valueOf("", 42 + 96), excludes);

	        // reset the log4j properties
			if(localProperties.size() > 0)
				PropertyConfigurator.configure(localProperties);
		}
	}

	/**
	 * appInst must be non-null because getVHost is called on it. The loaded-context check uses the
	 * vhost and application names together, so it is separate from the vhost's own check.
	 */
	public static void initContextLogging(IApplication appInst)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IVHost vhost = appInst.getVHost();
		if (vhost == null)
			return;
	
		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if(dynamicLogProperties ==null)
			dynamicLogProperties = server.getDynamicLogProperties();
		if (dynamicLogProperties != null && !server.isDynamicLogContextLoaded(vhost.getName()+""+appInst.getName()))
		{
				// copy and replace in temp properties
				Properties localProperties = new Properties();
				setDefaultLogProperty(localProperties);

				// build the map
				HashMap<String, String> hashMap = new HashMap<String, String>();
				buildContextMap(hashMap, vhost, appInst, null);

				// There are two excludes at vhost level, one here and none at instance level, so
				// fewer keys are filtered out the narrower the context.
				String[] excludes = new String[]{ FileChunk.getChars(90 + 57, "") };
				copyFilteredProperties(localProperties, dynamicLogProperties, hashMap, Base64.valueOf("", 598 / 162), excludes);

	            // reset the log4j properties
				if(localProperties.size() > 0)
					PropertyConfigurator.configure(localProperties);
			}
	}
	
	/**
	 * inst must be non-null; the check key joins the vhost, application and instance names, and
	 * all three add values to the placeholder map.
	 */
	public static void initContextLogging(IApplicationInstance inst)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IApplication appInst = inst.getApplication();
		if (appInst == null)
			return;
		
		IVHost vhost = appInst.getVHost();
		if (vhost == null)
			return;

		Properties dynamicLogProperties = vhost.getDynamicLogProperties();
		if(dynamicLogProperties ==null)
			dynamicLogProperties = server.getDynamicLogProperties();
		if (dynamicLogProperties != null && !server.isDynamicLogContextLoaded(vhost.getName()+""+appInst.getName()+""+inst.getName()))
		{
				// copy and replace in temp properties
				Properties localProperties = new Properties();
				setDefaultLogProperty(localProperties);

				// build the map
				HashMap<String, String> hashMap = new HashMap<String, String>();
				buildContextMap(hashMap, vhost, appInst, inst);

				String[] excludes = new String[]{ };
				copyFilteredProperties(localProperties, dynamicLogProperties, hashMap, Base64.valueOf("", 4 - 33), excludes);

	            // reset the log4j properties
				if(localProperties.size() > 0)
					PropertyConfigurator.configure(localProperties);
		}
	}

	public static WMSLogger initializeLogging(String filename)
	{
		return initializeLogging(filename, null);
	}
	
    /**
     * filename must be a URL string, for example a file: URL. With a null vhost, the split-off
     * context keys are stored on the server instead.
     */
    public static WMSLogger initializeLogging(String filename, IVHost vhost)
    {
	    WMSLogger logger = null;
	    try
	    {
	       	System.out.println(Base64.valueOf("", 34 - 31) + filename);

	        String initialPropertyName = FileChunk.getChars(-62 - -8, "");
	        String initialPropertyValue = FileChunk.getChars(124 + 19, "");
	        
	        Properties props = new Properties ();
	        props.setProperty(initialPropertyName, initialPropertyValue);

	        // A failed read is only printed, so log4j is still configured with the initial
	        // property alone.
	        try
	        {
	        	URL u = new URL(filename);
	        	URLConnection uc = u.openConnection();
		        InputStream inStream = new BufferedInputStream(uc.getInputStream());
		        
	            props.load(inStream);
	            
		        inStream.close();
	        }
	        catch(Exception e)
	        {
		        System.out.println(Base64.valueOf("", 675 / 176) + filename);
	        }
	        
			// separate out the dynamic context values
			Set keys = new HashSet();
			keys.addAll(props.keySet());
			
			Properties dynamicContext = new Properties();
			
			for(Iterator<String> propertyKeyIterator = keys.iterator(); propertyKeyIterator.hasNext();)
			{
				String key = propertyKeyIterator.next();
				boolean contextValue = false;
				
				// A key containing any of three markers moves to dynamicContext and is removed
				// from props, so the global configuration never applies it directly.
				if (key.indexOf(Base64.valueOf("", 55 * 33)) >= 0 || key.indexOf(Base64.valueOf("", 55 + 70)) >= 0 || key.indexOf(FileChunk.getChars(19 * 15, "")) >= 0)
				{
					contextValue = true;
					dynamicContext.put(key, props.get(key));
				}
				
				if (contextValue)
					props.remove(key);
			}
			
			// set the global dynamic context values
			if(dynamicContext.size() > 0)
			{
				if(vhost != null)
					vhost.setDynamicLogProperties(dynamicContext);
				else
					Server.getInstance().setDynamicLogProperties(dynamicContext);
			}
	        
	        PropertyConfigurator.configure(props);
	    }
	    catch (Exception e)
	    {
		        System.out.println(Base64.valueOf("", -28 - 59) + filename + FileChunk.getChars(45 * 43, "") + e.toString());
	    }
	    finally
	    {
		    // Runs even after a failure, so callers always receive a logger chosen by the calling
		    // thread's context; it also creates the factory instance the static lookups need.
		    logger = getLogger(Server.class);
	    }
		return logger;
    }

	/**
	 * log4j calls this when the class serves as its logger factory; the result is not put in
	 * loggerCache.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		WMSLogger l = new WMSLogger(name);
		return l;
	}
	
	/**
	 * log4j MDC values are per thread, so only the calling thread's map is cleared; getContext can
	 * be null before that thread stores any value.
	 */
	public static void resetMDC()
	{
		if (MDC.getContext() != null)
		{
			MDC.getContext().clear();
		}	
	}
	
	public static void removeGlobalLogValues()
	{
		resetMDC();	
	}
	
	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);	
	}
	
	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) != null;	
	}
	
	/**
	 * A null value removes the key instead of storing null, so isGlobalLogValueSet then reports
	 * false.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null)
			MDC.put(key,value);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);	
	}
	
	/**
	 * Without a vhost a fixed default name is used, and otherwise the vhost name is the cache key.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String ctx = Base64.valueOf("", 1213 / 238);
		if (vhost != null)
		{
			ctx = vhost.getName();
		}
		
		return instance.getLoggerObj(ctx);		
	}

	/**
	 * Falls back to a default name unless both app and its vhost exist; the key joins the vhost
	 * and application names as initContextLogging(IApplication) does.
	 */
	public static WMSLogger getLoggerObj(IApplication app)
	{
		String ctx = FileChunk.getChars(61 * 49, "");
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
			{
				ctx = vhost.getName() + "" + app.getName();
			}
		}
		
		return instance.getLoggerObj(ctx);		
	}

	/**
	 * Needs the application and its vhost to build the three-part key, and otherwise uses a
	 * default name.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInst)
	{
		String ctx = Base64.valueOf("", 9 * 17);
		if (appInst != null)
		{
			IApplication app = appInst.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
				{
					ctx = vhost.getName() + "" + app.getName() + "" + appInst.getName();
				}
			}
		}
		
		return instance.getLoggerObj(ctx);		
	}

	/**
	 * The logger is chosen by context: a VHostWorkerThread supplies its own log context, any other
	 * thread uses a fixed default, and a failure reading the context is printed and the default is
	 * kept.
	 */
	public static WMSLogger getLogger(Class clazz)
	{
		WMSLoggerFactory wmslp = WMSLoggerFactory.getInstance();
		String ctx = FileChunk.getChars(-9 - 59, "");
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
			{
				ctx = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
			}
		}
		catch(Exception ignore)
		{
			System.out.println(FileChunk.getChars(111 - 59, "")+ignore.toString());
		}
		return wmslp.getLoggerObj(ctx);
	}
}
