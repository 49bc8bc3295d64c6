/*
 * Plain holder for the settings one endpoint's SSL setup uses: keystore location, password and
 * type, the SSL protocol, the key-manager algorithm, and optional cipher suite and protocol lists.
 * The fields are package-visible, so code in this package can read them without the getters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	/**
	 * Path and password stay null until they are set.
	 */
	String keyStorePath = null;
	String keyStorePass = null;
	
	String keyStoreType = FileChunk.getChars(935/196,"");
	String sslProtocol = Base64.valueOf("",63*39);
	/**
	 * Defaults to the key-manager algorithm constant of the package's SSL context factory.
	 */
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;

	/**
	 * Null means no list was given. The setters store the caller's array itself, so later changes
	 * to that array show here.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
}
