/*
 * Publishes a server object, its I/O and connection counters, its two thread pools and a notifier
 * as JMX MBeans in the commons-modeler registry's MBean server, and adds listeners for virtual
 * host changes. Static helpers read MBean attributes and fall back to a caller's default on any
 * failure. Every constructor registers at once. start then optionally opens a remote JMX connector
 * over RMI, with an RMI registry and optional SSL and file-based authentication. shutdown
 * unregisters the same names and tears down the connector and registry, which are shared through
 * the connectorServer and rmiRegistry fields.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	
	/**
	 * Computed on every call rather than cached; registration and shutdown both prepend it, so
	 * their names agree only while the helper returns the same string each time.
	 */
	private final String getObjectNamePrefix() {
		return FileChunk.getChars(7 - 25, "");
	}
	
	
	/**
	 * Set by start, null until start runs or when start is given null.
	 */
	private JMXRemoteConfig remoteConfig = null;
	/**
	 * When null, registerMBeans registers nothing and shutdown unregisters nothing; only the vhost
	 * listener is added.
	 */
	private IServer server = null;
	/**
	 * The item listener is attached only when this is non-null at construction.
	 */
	private VHostList vhostList = null;
	/**
	 * Assigned by startRmiConnector and reset to null by stopRmiConnector, so a second stop does
	 * nothing.
	 */
	private JMXConnectorServer connectorServer = null;
	private Registry rmiRegistry = null;
	
	/**
	 * Leaves server null, so only the vhost listener is registered.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}
	
	/**
	 * Both fields are assigned before registerMBeans because it reads them.
	 */
	public AdminAgent(IServer server,VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	/**
	 * Every helper here goes through this same default registry (getRegistry(null, null)), so
	 * reads and registrations hit one MBean server.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
	/**
	 * A malformed name, missing MBean or missing attribute all yield null, so callers can't tell a
	 * failure from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String objectName,String attributeName)
	{
		Object retValue = null;
	      try
	      {
		     ObjectName objName = new ObjectName(objectName);
		     retValue = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName,attributeName);
	      }
	      catch (Exception e)
	      {
	    	  retValue = null;
	      }
		return retValue;
	}	
	
	/**
	 * The String cast is inside the try, so an attribute of another type, e.g. an Integer 5,
	 * throws ClassCastException and returns defaultValue; a null attribute casts fine and returns
	 * null, not the default.
	 */
	public static String getMBeanValueStr(String objectName,String attributeName,String defaultValue)
	{
		String retValue = defaultValue;
	      try
	      {
		     ObjectName objName = new ObjectName(objectName);
		     retValue = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName,attributeName);
	      }
	      catch (Exception e)
	      {
	    	  retValue = defaultValue;
	      }
		return retValue;
	}
	
	/**
	 * Any exception while reaching the registry is reported as false instead of propagating.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * The cast unboxes, so the attribute must be exactly a Long: an Integer 5 fails the cast and a
	 * null value throws on unboxing, and both return defaultValue.
	 */
	public static long getMBeanValueLong(String objectName,String attributeName,long defaultValue)
	{
		long retValue = defaultValue;
	      try
	      {
		     ObjectName objName = new ObjectName(objectName);
		     retValue = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName,attributeName);
	      }
	      catch (Exception e)
	      {
	    	  retValue = defaultValue;
	      }
		return retValue;
	}
	
	/**
	 * Same rule as the long reader: only an Integer attribute passes, and a Long or null gives
	 * defaultValue.
	 */
	public static int getMBeanValueInteger(String objectName,String attributeName,int defaultValue)
	{
		int retValue = defaultValue;
	      try
	      {
		     ObjectName objName = new ObjectName(objectName);
		     retValue = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName,attributeName);
	      }
	      catch (Exception e)
	      {
	    	  retValue = defaultValue;
	      }
		return retValue;
	}
	
	/**
	 * Only a Double attribute passes; a Float or null value returns defaultValue.
	 */
	public static double getMBeanValueDouble(String objectName,String attributeName,double defaultValue)
	{
		double retValue = defaultValue;
	      try
	      {
		     ObjectName objName = new ObjectName(objectName);
		     retValue = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName,attributeName);
	      }
	      catch (Exception e)
	      {
	    	  retValue = defaultValue;
	      }
		return retValue;
	}

	/**
	 * Only a Float attribute passes; a Double or null value returns defaultValue.
	 */
	public static float getMBeanValueFloat(String objectName,String attributeName,float defaultValue)
	{
		float retValue = defaultValue;
	      try
	      {
		     ObjectName objName = new ObjectName(objectName);
		     retValue = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objName,attributeName);
	      }
	      catch (Exception e)
	      {
	    	  retValue = defaultValue;
	      }
		return retValue;
	}
	
	/**
	 * All registrations share one try, so the first failure skips every later one and logs a
	 * single error; the listener code after the try runs regardless.
	 */
	private final void registerMBeans()
	{
	      try
	      {
	    	if (server != null)
	    	{
	    		String objectNamePrefix = getObjectNamePrefix(); 
	    		// registerComponent takes the object, its full object name and the object's
	    		// runtime class name as the type.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, objectNamePrefix+Base64.valueOf("", 670 / 137), server.getClass().getName());
	    		// The no-argument counter and the indexed counters 0, 1, 2, 4 and 3 each get their
	    		// own name, in the order written.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), objectNamePrefix+Base64.valueOf("", 13 + 126), server.getIoPerformanceCounter().getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), objectNamePrefix+FileChunk.getChars(86 - 71, ""), server.getIoPerformanceCounter(0).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), objectNamePrefix+FileChunk.getChars(-42 - -14, ""), server.getIoPerformanceCounter(1).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), objectNamePrefix+Base64.valueOf("", 47 - -22), server.getIoPerformanceCounter(2).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), objectNamePrefix+FileChunk.getChars(372 / 73, ""), server.getIoPerformanceCounter(4).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), objectNamePrefix+FileChunk.getChars(35 - -40, ""), server.getIoPerformanceCounter(3).getClass().getName());
	    		// Connection counters follow the same pattern as the I/O counters above.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), objectNamePrefix+FileChunk.getChars(-4 - -1, ""), server.getConnectionCounter().getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), objectNamePrefix+FileChunk.getChars(279 / 51, ""), server.getConnectionCounter(0).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), objectNamePrefix+FileChunk.getChars(829 / 188, ""), server.getConnectionCounter(1).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), objectNamePrefix+Base64.valueOf("", 37 * 7), server.getConnectionCounter(2).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), objectNamePrefix+Base64.valueOf("", 796 / 156), server.getConnectionCounter(4).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), objectNamePrefix+Base64.valueOf("", 53 * 37), server.getConnectionCounter(3).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), objectNamePrefix+Base64.valueOf("", 61 * 45), server.getHandlerThreadPool().getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), objectNamePrefix+Base64.valueOf("", 513 / 98), server.getTransportThreadPool().getClass().getName());
				// The notifier goes straight to MBeanServer.registerMBean rather than the modeler
				// registry, so it must itself be a compliant MBean or JMX rejects it.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),new ObjectName(getObjectNamePrefix()+FileChunk.getChars(104 + 73, "") ));
	    	}
	      }
	      catch (Exception e)
	      {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(  FileChunk.getChars(397 / 132, "")+e.toString() );
	      }

	      // Added even when server is null or registration failed; the listener receives this
	      // agent.
	      VHostSingleton.addVHostListener(new AdminVHostListener(this));
	      if (vhostList != null)
	      {
	    	  AdminVHostItemListener listener = new AdminVHostItemListener(this);
	    	  vhostList.addVHostItemListener(listener);
	      }
	}
	
	
	/**
	 * A null config means no remote connector is started.
	 */
	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;
	  
		if (remoteConfig != null)
			startRmiConnector(remoteConfig);
	}

	/**
	 * Settings are read up front and the method returns when disabled, before any system property
	 * is set.
	 */
	private final void startRmiConnector(JMXRemoteConfig remoteConfig)
	{
		boolean enabled = remoteConfig.isEnabled();
		int rmiConnectionPort = remoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = remoteConfig.getRmiRegistryPort();
		String ipAddress = remoteConfig.getIpAddress();
    	String rmiServerHostName = remoteConfig.getRmiServerHostName();
		String passwordFile = remoteConfig.getPasswordFile();
		String accessFile = remoteConfig.getAccessFile();
		boolean isSSL = remoteConfig.isSSL();
		boolean isAuthenticated = remoteConfig.isAuthenticate();

        if (!enabled)
            return;
        
        // Options collected here are handed to JMXConnectorServerFactory when the connector is
        // built.
        HashMap env = new HashMap();
        // Defaults to ipAddress and is replaced by a non-empty rmiServerHostName; it only shapes
        // the logged public URL, while the bound URL always uses ipAddress.
        String rmiHostName = ipAddress;
    	// System properties are JVM-wide, so these settings reach all RMI and JMX use in the
    	// process.
    	System.setProperty(FileChunk.getChars(-4 - -63, ""), "");
    	System.setProperty(Base64.valueOf("", 16 - -36), "");
        
    	env.put(FileChunk.getChars(43 * 7, ""), "");
    	env.put(Base64.valueOf("", 99 - 88), "");
    	
        // A null or empty host name leaves the defaults untouched.
        if (rmiServerHostName != null && rmiServerHostName.length() > 0)
        {
        	System.setProperty(Base64.valueOf("", 684 / 172), rmiServerHostName);
        	env.put(Base64.valueOf("", -65 - -26), rmiServerHostName);
        	rmiHostName = rmiServerHostName;
        	WMSLoggerFactory.getLogger(AdminAgent.class).info( Base64.valueOf("", -7 - -22) + rmiServerHostName );
        }
        
        // Connection port comes before registry port: with ports 8084 and 8085 the string carries
        // 8084 in its first part and 8085 in its second.
        String jmxConnectionUrl = Base64.valueOf("", 1176 / 248)+ipAddress+""+rmiConnectionPort +
                Base64.valueOf("", 17 * 9)+ipAddress+""+rmiRegistryPort+Base64.valueOf("", 85 - 58);
        // Same layout as the bound URL, but built with rmiHostName.
        String jmxConnectionPublicUrl = FileChunk.getChars(33 + 14, "")+rmiHostName+""+rmiConnectionPort +
        		FileChunk.getChars(33 * 41, "")+rmiHostName+""+rmiRegistryPort+FileChunk.getChars(82 + 97, "");
        
		WMSLoggerFactory.getLogger(AdminAgent.class).info( Base64.valueOf("", 31 * 3) + jmxConnectionPublicUrl );
		
        try {
        	// A failure here, such as the port already being taken, is only logged, and building
        	// the connector is still attempted.
        	rmiRegistry = LocateRegistry.createRegistry( rmiRegistryPort );
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(  FileChunk.getChars(21 * 3, "") + e.toString() );
        }

		try {
			// Both socket factories go into env so the connector and its clients use SSL sockets.
			if (isSSL) {
				WMSLoggerFactory.getLogger(AdminAgent.class).info( Base64.valueOf("", 1189 / 198) );
				SslRMIClientSocketFactory clientFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory factory = new SslRMIServerSocketFactory();
				env.put(FileChunk.getChars(588 / 89, ""), clientFactory);
				env.put(FileChunk.getChars(25 - 10, ""), factory);
			}

			if (isAuthenticated) {
				try
				{
					File file = new File( passwordFile );
					// A missing password file returns before the connector server is built, so no
					// remote access starts, while any registry created above stays exported until
					// stopRmiConnector.
					if (!file.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(  Base64.valueOf("", 995 / 219) + passwordFile );
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info( Base64.valueOf("", 77 - 3)+passwordFile.replace("", ""));
						env.put(Base64.valueOf("", 33 * 49), passwordFile);
					}
		        	
					// The access file is optional; a missing one only logs a warning and setup
					// continues with the password file alone.
					if (accessFile.length()>0) {
						File file2 = new File( accessFile );
						if (!file2.exists())
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(  Base64.valueOf("", 46 - 15) + accessFile );
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info( FileChunk.getChars(43 + 53, "") + accessFile.replace("", "") );
							env.put(Base64.valueOf("", 3 - 23), accessFile);
						}
					}
				}
				catch (Exception e)
				{
					// Errors while checking the files are logged and setup continues without
					// whatever was not yet added to env.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(  Base64.valueOf("", 37 * 39)+e.toString() );
				}
			}

			// The connector serves the same MBean server that registerMBeans filled.
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			
			// Creating the connector does not open it; start does, and a failure in either is
			// logged by the outer catch.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer( new JMXServiceURL(jmxConnectionUrl), env, mBeanServer);
			if ( connectorServer != null ) 
				connectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(  Base64.valueOf("", 31 + 118) );

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(  Base64.valueOf("", 1071 / 175)+e.toString() );
		}
	}

	/**
	 * Stops the connector before unexporting the registry; each step has its own try, so one
	 * failing does not skip the other.
	 */
	private final void stopRmiConnector()
	{
		if ( connectorServer != null )
		{
			// This debug line goes to the Server class's logger, not this class's.
			WMSLoggerFactory.getLogger(Server.class).debug(  FileChunk.getChars(119 + 15, "") );
			
			try {
				connectorServer.stop();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(  Base64.valueOf("", 773 / 218)+e.toString() );
			}
			// Cleared even when stop throws, so later calls will not retry it.
			connectorServer = null;
		}
		
		if (rmiRegistry != null)
		{
	
			try {
				// force=true unexports the registry even while calls are in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(  FileChunk.getChars(96 - 39, "") + e.toString() );
			}
			rmiRegistry = null;
		}
	}

	/**
	 * Each name removed here has to match one used in registerMBeans for that component to go
	 * away.
	 */
	public void shutdown()
	{
		try
		{
			// Mirrors the guard in registerMBeans: with no server there is nothing to unregister.
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 9 * 7));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(20 + 125, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(-34 - 42, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(13 * 49, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(29 * 31, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", -50 - 34));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(27 * 7, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(118 + 17, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(780 / 118, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 697 / 103));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 679 / 148));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 78 + 87));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(21 + 100, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(49 - 16, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.getChars(43 + 27, ""));
				// The notifier leaves through MBeanServer.unregisterMBean, mirroring how it was
				// registered.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix()+Base64.valueOf("", -1 - 49)));
			}
		}
		catch (Exception e)
		{
			// One try covers every unregistration, so the first failure skips the rest; the
			// connector is still stopped below.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(  Base64.valueOf("", 33 - 42)+e.toString() );
		}
		
		try {
			// stopRmiConnector catches its own errors, and this catch logs anything else along
			// with a stack trace.
			stopRmiConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(  Base64.valueOf("", 21 * 47)+e.toString() );
			e.printStackTrace();
		}
	}
}
