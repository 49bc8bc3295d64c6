/*
 * Resolves the server home once per process. From it the class derives the configuration folder,
 * the VHosts.xml URL and a native library folder per operating system. main then starts the server
 * singleton.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server. The server home is read from the system property wms.home, else from the
 * environment variable WMS_HOME, else it is the working folder. Its conf/ folder holds the configuration.
 */
public class Bootstrap
{
	public static final String PROPERTY_HOME = "wms.home";
	public static final String ENV_HOME = "WMS_HOME";
	public static final String PROPERTY_CONFIGURL = "wms.configurl";
	public static final String CONFDIR = "conf";
	public static final String VHOSTSFILE = "VHosts.xml";
	public static final String NATIVELIBDIR = "lib-native";

	private static String serverHome = null;

	/**
	 * The result is cached after the first call, so later changes to the property or environment
	 * have no effect; homeType does not change the result.
	 */
	public static synchronized String getServerHome(int homeType)
	{
		// 1: the application home, 2: the configuration home; both are the server home
		if (serverHome == null)
		{
			String home = System.getProperty(PROPERTY_HOME);
			if (home == null || home.trim().length() == 0)
				home = System.getenv(ENV_HOME);
			if (home == null || home.trim().length() == 0)
				home = System.getProperty("user.dir");
			// Trimmed and made absolute, so a relative value such as srv resolves against the
			// working folder.
			serverHome = new File(home.trim()).getAbsolutePath();
			// The resolved home is written back only when the property is absent. A blank property
			// that was skipped above stays blank.
			if (System.getProperty(PROPERTY_HOME) == null)
				System.setProperty(PROPERTY_HOME, serverHome);
		}
		return serverHome;
	}

	public static String getConfigDir()
	{
		return getServerHome(2) + File.separatorChar + CONFDIR;
	}

	public static String getConfigURL()
	{
		String configURL = System.getProperty(PROPERTY_CONFIGURL);
		// A blank value counts as not set.
		if (configURL != null && configURL.trim().length() == 0)
			configURL = null;
		return configURL;
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		File file = new File(getConfigDir() + File.separatorChar + VHOSTSFILE);
		// Returns null when the file is absent, otherwise its file URI.
		if (!file.exists())
			return null;
		return file.toURI().toString();
	}

	public static String getNativeOS()
	{
		String osName = System.getProperty("os.name", "").toLowerCase();
		// os.name is lowercased first: names starting with win give win, names starting with mac
		// give osx, and anything else, even an empty name, gives linux.
		if (osName.startsWith("win"))
			return "win";
		if (osName.startsWith("mac"))
			return "osx";
		return "linux";
	}

	public static String getNativeLibPath()
	{
		return getServerHome(1) + File.separatorChar + NATIVELIBDIR + File.separatorChar + getNativeOS();
	}

	public static void main(String[] args)
	{
		Server server = Server.getInstance();
		server.startServer();
	}
}
