/*
 * Settings for remote JMX access that the admin agent receives at start. By default access is
 * disabled, with no SSL or authentication, RMI connection port 8084 and registry port 8085 on
 * localhost.
 */
package com.lanteza.wms.server;

public class JMXRemoteConfig
{
	private boolean enabled = false;
	private boolean ssl = false;
	private boolean authenticate = false;
	private int rmiConnectionPort = 8084;
	private int rmiRegistryPort = 8085;
	private String ipAddress = "localhost";
	/**
	 * Null unless set; no default host name is filled in here.
	 */
	private String rmiServerHostName = null;
	/**
	 * The password and access file paths default to empty strings, not null.
	 */
	private String passwordFile = "";
	private String accessFile = "";

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}
}
