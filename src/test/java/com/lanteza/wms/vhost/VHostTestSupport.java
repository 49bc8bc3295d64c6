package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.rules.TemporaryFolder;

// virtual hosts for tests: their homes lie in temporary folders
public class VHostTestSupport
{
	// a host not in the singleton's map whose home path is the folder
	public static VHost homeVHost(File home) throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		Field homePath = VHost.class.getDeclaredField("homePath");
		homePath.setAccessible(true);
		// homePath is set with a trailing "/", so the folder is joined to names without a
		// separator.
		homePath.set(vhost, home.getAbsolutePath() + "/");
		return vhost;
	}

	// a host not in the singleton's map whose home lies in the temporary folder
	public static VHost tempHomeVHost(String name, TemporaryFolder folder)
	{
		// The path is not created here; getHomePath only returns it.
		final String homePath = folder.getRoot().getPath() + File.separator + "vhost";
		return new VHost(name)
		{
			@Override
			public String getHomePath()
			{
				return homePath;
			}
		};
	}

	// the singleton's host of the name, with the client ids set up and the output stream class that VHost.xml names
	// under a hidden name
	public static VHost singletonVHost(String name)
	{
		// The client ids are set up from the server properties before the host is taken from the
		// singleton.
		Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
		VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
		vhost.setByteArrayOutputStreamBaseClassPath("com.lanteza.util.FasterByteArrayOutputStream");
		return vhost;
	}

	// the singleton's host of the name, put in the server's list (the hidden XPaths leave the configured list empty)
	// for Server.startVHost, with a host port on a free loopback port
	public static HostPort serverVHostHostPort(Server server, String name, File configDir) throws IOException
	{
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(configDir.getAbsolutePath());
		VHostSingleton.setServer(server);
		server.getVHostList().getVHostMap().put(name, item);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		// Port 0 takes a free port from the system; the socket is closed so the host can bind that
		// port.
		ServerSocket probe = new ServerSocket(0);
		hostPort.setPort(probe.getLocalPort());
		probe.close();
		((VHost)VHostSingleton.getInstance(name, true)).getHostPortsList().add(hostPort);
		return hostPort;
	}

	// the singleton's host of the name with small pools, to be started by startAppInstance once the test has put its lists in
	public static VHost smallPoolVHost(String name)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
		// Core pools of 0 and a single file IO thread keep the test host small.
		vhost.setCoreTransportPoolSize(0);
		vhost.setCoreHandlerPoolSize(0);
		vhost.setFileIOPoolSize(1);
		return vhost;
	}

	// starts the singleton's host on a home in the temporary folder that holds the application's folder, and gives the
	// application's default instance
	public static IApplicationInstance startAppInstance(TemporaryFolder folder, VHost vhost, String appName) throws IOException
	{
		File home = folder.newFolder("home");
		// The application's folder must exist under the home before the host starts.
		new File(home, appName).mkdir();
		// configuration files are read from the home folder under hidden names: their parse errors go to stderr
		PrintStream err = System.err;
		// Standard error is swallowed during init and restored in finally, even if init throws.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try
		{
			// The home is passed with a trailing separator.
			VHostSingleton.init(vhost.getName(), home.getPath() + File.separator);
			// "_definst_" is the name of the application's default instance.
			return vhost.getApplication(appName).getAppInstance("_definst_");
		}
		finally
		{
			System.setErr(err);
		}
	}
}
