/*
 * Holds one listening endpoint's settings: its port, bind address, SSL settings, socket tuning,
 * and the HTTP providers and streamer adapter IDs attached to it. The bind address is resolved as
 * soon as a domain name or IP address is set. Each of those two setters replaces the address the
 * other produced, so the last call wins. The string getters and toString describe the endpoint
 * from the stored name, preferring the domain name over the IP text. configureSocketAcceptor
 * passes socket tuning through to the owned HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
    private int port = 0;
    private String sslFactoryClass = "";
    private HostPortSSLConfig sslConfig = null;
    /**
     * Null means no specific bind address; the string getters then return a fixed text instead of
     * a host name.
     */
    private InetAddress address = null;
    private int processorCount = 1;
    private String domainName = null;
    private String ipAddress = null;
    
    /**
     * Created per instance and returned by getConfiguation, so callers tune this object in place
     * before configureSocketAcceptor copies it onto an acceptor.
     */
    private HostPortConfig configuration = new HostPortConfig();
    private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
    /**
     * Stays null until the first addHTTPStreamerAdapterID call, so getHTTPStreamerAdapterIDs can
     * return null.
     */
    private List<String> httpStreamerAdapterIDs = null;
    
    private boolean suspended = false;

	public void setDomainName(String domainName)
	{
		// The name is stored before lookup. If resolution fails, the new name is kept while
		// address still holds its previous value, and the error is logged rather than thrown. An
		// empty string clears the address.
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.valueOf("",398/(50+2+7+9))+e.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}

	public String getAddressStr()
	{
		String addressStr = "";
		
		// A non-null address with both names null leaves the empty string set above.
		if (address == null)
			addressStr = FileChunk.getChars(69+104,"");
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;
		
		return addressStr;
	}
	
	public String getAddressRawStr()
	{
		String addressStr = "";
		
		if (address == null)
			addressStr = Base64.valueOf("",26-(10+7+10));
		else if (domainName != null)
			addressStr = domainName;
		else if (ipAddress != null)
			addressStr = ipAddress;
		
		return addressStr;
	}
	
	public void setIpAddress(String ipAddress)
	{
		try
		{
			// The text is stored before resolution, so it survives a failed lookup just as in
			// setDomainName.
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.getChars(21 - -62,"")+e.toString());
		}
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}
	
	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}
	
	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * Both branches produce the host text followed by the port number. For example, port 1935 with
	 * a domain name set yields that name and then 1935.
	 */
	public String toString(boolean showAll)
	{
		String addressStr = "";
		
		if (showAll)
		{
			if (address == null)
				addressStr = Base64.valueOf("",-34+51);
			else if (domainName != null)
				addressStr = domainName;
			else if (ipAddress != null)
				addressStr = ipAddress;
			
			addressStr += ""+port;
		}
		else
		{
			if (address == null)
				addressStr = Base64.valueOf("",188/49);
			else if (domainName != null)
				addressStr = domainName;
			else if (ipAddress != null)
				addressStr = ipAddress;
			
			addressStr += ""+port;
		}
		
		
		return addressStr;
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig socketAcceptorConfig)
	{
		this.configuration.configureSocketAcceptor(socketAcceptorConfig);
	}

	/**
	 * Returns the live list, so changes made through it affect the same providers that
	 * addHttpProvider fills.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider provider)
	{
		httpProviders.add(provider);		
	}
	
	public void addHttpProvider(IHTTPProvider2 provider)
	{
		// The cast throws ClassCastException when the provider does not also implement
		// IHTTPProvider.
		httpProviders.add((IHTTPProvider)provider);		
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}
	
	public void setSuspended(boolean s)
	{
		suspended = s;
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	public void addHTTPStreamerAdapterID(String adapterID)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
			
		httpStreamerAdapterIDs.add(adapterID);
	}
	
	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

}
