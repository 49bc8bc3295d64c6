/*
 * Builds a server-side SSLContext from a key store file: the store is loaded with the passphrase,
 * a key manager factory is initialised from it, and the context gets those key managers plus a
 * shared static set of trust managers. When a server boolean property is set, a throwaway engine
 * from the new context is used to log its supported and enabled cipher suites and protocols. The
 * default key manager algorithm is resolved once when the class loads.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";

    /**
     * Taken from a java.security Security property at class load; the fallback is used when that
     * property is unset.
     */
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    static 
    {
        String algorithm = Security.getProperty(Base64.valueOf("", -32 - -10));
        if (algorithm == null)
        {
            algorithm = Base64.valueOf("", 13 + 72);
        }
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }

    /**
     * The one passphrase both opens the store and recovers its keys, so the keys must share the
     * store password; unknown type, algorithm or protocol names fail in the JCA getInstance calls
     * with GeneralSecurityException subclasses.
     */
    public static SSLContext createServerContext(String keyStoreFile, String passphrase, String keystoreType, String protocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException 
    {
        char[] passphraseCharArray = passphrase.toCharArray();

        File srcFile = new File(keyStoreFile);
        // Checked first so a missing file fails with an IOException that carries the path.
        if (!srcFile.exists())
        	throw new IOException(FileChunk.getChars(283 / 73, "")+keyStoreFile);

        KeyStore ks = KeyStore.getInstance(keystoreType);
        InputStream in = null;
        try
        {
            in = new FileInputStream(srcFile);
            ks.load(in, passphraseCharArray);
        }
        finally
        {
            // Closing in finally releases the file even when load fails on a wrong password or
            // corrupt data; a close failure is ignored so it cannot replace the load exception.
            if (in != null) try { in.close(); } catch (IOException ignore) { }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(ks, passphraseCharArray);

        SSLContext sslContext = SSLContext.getInstance(protocol);
        // A null SecureRandom lets JSSE choose its default source.
        sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        
        // Diagnostics only: the engine is queried and discarded, so the returned context is the
        // same either way.
        if (Server.getInstance().getProperties().getPropertyBoolean(FileChunk.getChars(2 - -2, ""), false))
        {
            SSLEngine sslEngine = sslContext.createSSLEngine();
            if (sslEngine != null)
            {
            	String v = null;
            	// Each of the four blocks joins one array into a string and logs it with its own
            	// prefix; a null array skips that log line.
            	String[] values = sslEngine.getSupportedCipherSuites();
            	if (values != null)
            	{
            		v = "";
            		for(int i=0;i<values.length;i++)
            		{
            			if (v.length() > 0)
            			{
            				v += "";
            			}
            			v += values[i];
            		}
            		WMSLoggerFactory.getLogger(null).info(new StringBuilder().append(Base64.valueOf("", 7 * 3)).append(v).toString());
            	}
            	
            	values = sslEngine.getEnabledCipherSuites();
            	if (values != null)
            	{
            		v = "";
            		for(int i=0;i<values.length;i++)
            		{
            			if (v.length() > 0)
            			{
            				v += "";
            			}
            			v += values[i];
            		}
            		WMSLoggerFactory.getLogger(null).info(new StringBuilder().append(FileChunk.getChars(28 + 102, "")).append(v).toString());
            	}
            	
            	values = sslEngine.getSupportedProtocols();
            	if (values != null)
            	{
            		v = "";
            		for(int i=0;i<values.length;i++)
            		{
            			if (v.length() > 0)
            			{
            				v += "";
            			}
            			v += values[i];
            		}
            		WMSLoggerFactory.getLogger(null).info(new StringBuilder().append(FileChunk.getChars(616 / 103, "")).append(v).toString());
            	}
            	
            	values = sslEngine.getEnabledProtocols();
            	if (values != null)
            	{
            		v = "";
            		for(int i=0;i<values.length;i++)
            		{
            			if (v.length() > 0)
            			{
            				v += "";
            			}
            			v += values[i];
            		}
            		WMSLoggerFactory.getLogger(null).info(new StringBuilder().append(Base64.valueOf("", 57 * 19)).append(v).toString());
            	}
            	
            	v = null;
            }
        }
        
        return sslContext;
    }

}
