/*
 * Builds raw HTTP request text for ranged GET and HEAD calls against an S3-style object store,
 * optionally signing each request with a MAC over a canonical string. Each constructor records an
 * optional application instance or virtual host and then runs configure. configure reads
 * properties from whichever of these is set, falling back to server-wide properties, and derives
 * the bucket name, addressing mode and credentials. initAuth then prepares the shared Mac that
 * signRequest uses. getGetCommand and getHeadCommand both clear and refill the inherited msgBuf,
 * so each call replaces the previous request.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;

	/**
	 * signingKey and mac are set only by initAuth; while mac is null, requests are built without
	 * an authorization line.
	 */
	private SecretKeySpec signingKey = null;
	private Mac mac = null;
	/**
	 * The initial true serves as the default when the addressing property is absent.
	 */
	private boolean useVirtualHost = true;

	private String bucketName = null;
	private boolean debugEnabled = false;

	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * The field is assigned before configure runs, so configure reads this application instance's
	 * properties.
	 */
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		this.appInstance = appInstance;
		configure(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IVHost vHost)
	{
		super(host, port);
		this.vHost = vHost;
		configure(host, port);
	}

	/**
	 * With neither an application instance nor a virtual host, configure falls back to the server
	 * properties.
	 */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}

	private final void configure(String host, int port)
	{
		WMSProperties props = null;
		// Precedence is application instance first, then virtual host, then the server instance.
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
        // The debug flag is captured once here, so enabling debug logging later has no effect on
        // existing readers.
        if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
        	debugEnabled = true;

        useVirtualHost = props.getPropertyBoolean(com.lanteza.util.Base64.valueOf("", 429 / 105), useVirtualHost); 
        
        // The bucket name is the host minus a trailing suffix: when the host is longer than the
        // first looked-up string, the last (length of the second string + 1) characters are cut.
        // For example, a 30-character host and a 16-character string leave the first 13
        // characters.
        bucketName = host;
        if (bucketName.length() > com.lanteza.util.Base64.valueOf("", 109 + 33).length())
        	bucketName = bucketName.substring(0, bucketName.length() - (com.lanteza.util.Base64.valueOf("", 53 * 43).length()+1));
        
        if (!useVirtualHost)
        {
        	host=com.lanteza.util.Base64.valueOf("", 29 * 39);
        	// For path-style addressing, the inherited proxyHost is pinned to a fixed looked-up
        	// value.
        	proxyHost=com.lanteza.util.Base64.valueOf("", 13 * 17); 
        }
        
        // An empty property value is treated the same as a missing one.
        awsSecretAccessKey=props.getPropertyStr(com.lanteza.util.Base64.valueOf("", 19 * 39),null);
        if (awsSecretAccessKey!=null && awsSecretAccessKey.length()<=0)
        	awsSecretAccessKey=null;
		
		this.awsAccessKeyId=props.getPropertyStr(com.lanteza.util.Base64.valueOf("", 2 - -8),null);
		if (awsAccessKeyId!=null && awsAccessKeyId.length()<=0)
			awsAccessKeyId=null;

		// remove credentials if not fully defined
		if (awsAccessKeyId==null || awsSecretAccessKey==null)
		{
			awsAccessKeyId=null;
			awsSecretAccessKey=null;
		}

		// Signing is set up only when both credentials survived the checks above. A failure is
		// logged at info level and construction still completes.
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.getChars(1224 / 242, "")+ex.toString()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Requires awsSecretAccessKey to be non-null, since getBytes is called on it; the key bytes
	 * use the platform default charset. Checked crypto exceptions are rethrown as
	 * RuntimeException. Calling the key setters alone does not rebuild the key or the Mac; this
	 * method must be called again.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), com.lanteza.util.Base64.valueOf("", 566 / 127));
		try
		{
			mac = Mac.getInstance(FileChunk.getChars(836 / 145, ""));
		}
		catch (NoSuchAlgorithmException e2)
		{
			throw new RuntimeException(com.lanteza.util.Base64.valueOf("", -61 - 56), e2);
		}

		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e1)
		{
			throw new RuntimeException(com.lanteza.util.Base64.valueOf("", 513 / 80), e1);
		}
	}
	
	@Override
    protected void getGetCommand(String path, long offset, int len)
    {
        String method = FileChunk.getChars(121 - 23, "");

        String urlDate = httpDate();
        String resource = "";
        String authStr = null;

        // The canonical string is the method, a separator, the same date later sent in the date
        // header, then the resource, bucket name and path. The header must carry exactly this date
        // or the server-side signature check would not match.
        if (mac != null)
        {
            String canString =
                method + com.lanteza.util.Base64.valueOf("", 11 * 55) +
                urlDate + "\n" +
                resource + bucketName + path;

            String signature = signRequest(awsSecretAccessKey, canString);

            authStr = com.lanteza.util.Base64.valueOf("", 28 - 24) + awsAccessKeyId + "" + signature;
		}

        // In path-style mode the bucket becomes part of the request path instead of the host name.
        String url = path;
        if (!useVirtualHost)
        	url = "" + bucketName + path;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(com.lanteza.util.Base64.valueOf("", 10 + 88)+host+com.lanteza.util.Base64.valueOf("", 97 + 59)+url); //$NON-NLS-1$ //$NON-NLS-2$

        // The range end is inclusive: offset 1000 with len 500 requests bytes 1000 through 1499.
        long rangeStart = offset;
        long rangeEnd = offset + len - 1;

        // request
		msgBuf.setLength(0);
        msgBuf.append(method + " " + url + FileChunk.getChars(476 / 87, "") + com.lanteza.util.Base64.valueOf("", 4 - -52));
        // header
		msgBuf.append(FileChunk.getChars(-34 - -21, "")+urlDate+com.lanteza.util.Base64.valueOf("", 5 * 37)); //$NON-NLS-1$
		msgBuf.append(com.lanteza.util.Base64.valueOf("", 12 + 101)+host+com.lanteza.util.Base64.valueOf("", 63 + 103));

		// optional header
		msgBuf.append(com.lanteza.util.Base64.valueOf("", 62 - 28) + resource + com.lanteza.util.Base64.valueOf("", 950 / 215)); //$NON-NLS-1$
		msgBuf.append(com.lanteza.util.Base64.valueOf("", 46 - 38) + rangeStart + "" + rangeEnd + FileChunk.getChars(342 / 62, ""));
		msgBuf.append(FileChunk.getChars(-17 + 48, ""));
		msgBuf.append(com.lanteza.util.Base64.valueOf("", 93 + 1)); //$NON-NLS-1$ 
		if (authStr != null)
		    msgBuf.append(authStr+com.lanteza.util.Base64.valueOf("", -6 - 46));

		msgBuf.append(FileChunk.getChars(-63 - 54, ""));
    }
	
	/**
	 * Builds the same signed request shape as getGetCommand, using a different method string and
	 * without a byte range.
	 */
	@Override
	protected void getHeadCommand(String path)
	{
        String method = FileChunk.getChars(398 / 86, "");

        String urlDate = httpDate();
        String resource = "";
        String authStr = null;

        if (mac != null)
        {
            String canString =
                    method + com.lanteza.util.Base64.valueOf("", 86 - 31) +
                    urlDate + "\n" +
                    resource + bucketName + path;

            String signature = signRequest(awsSecretAccessKey, canString);

            authStr = com.lanteza.util.Base64.valueOf("", 21 * 9) + awsAccessKeyId + "" + signature;
		}

        String url = path;
        if (!useVirtualHost)
        	url = "" + bucketName + path;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.getChars(68 + 1, "")+host+com.lanteza.util.Base64.valueOf("", 27 * 35)+url); //$NON-NLS-1$ //$NON-NLS-2$

        // request
		msgBuf.setLength(0);
        msgBuf.append(method + " " + url + com.lanteza.util.Base64.valueOf("", 362 / 95) + FileChunk.getChars(21 + 100, ""));
        // header
		msgBuf.append(com.lanteza.util.Base64.valueOf("", -16 - 53) +urlDate + FileChunk.getChars(-32 - 54, "")); //$NON-NLS-1$
		msgBuf.append(FileChunk.getChars(-44 - 4, "") +host+com.lanteza.util.Base64.valueOf("", -4 - 55));

		// optional header
		msgBuf.append(com.lanteza.util.Base64.valueOf("", 1484 / 220) + resource + FileChunk.getChars(462 / 103, "")); //$NON-NLS-1$
		msgBuf.append(FileChunk.getChars(7 * 45, ""));
		msgBuf.append(com.lanteza.util.Base64.valueOf("", -38 - 7));
		if (authStr != null)
		    msgBuf.append(authStr+com.lanteza.util.Base64.valueOf("", 17 - -29));

		msgBuf.append(FileChunk.getChars(-13 + 74, "")); //$NON-NLS-1$
	}

	/**
	 * Formats the current time in GMT with the US locale, so the date text does not depend on the
	 * host's locale or time zone.
	 */
	protected String httpDate()
	{
		com.lanteza.util.Base64.valueOf("", 918 / 153);
		FastDateFormat dateFormat = FastDateFormat.getInstance(com.lanteza.util.Base64.valueOf("", 533 / 103), TimeZone.getTimeZone("GMT"), Locale.US);
		return dateFormat.format(new Date())+FileChunk.getChars(117 + 99, "");
	}

	/**
	 * Signs with the shared Mac; doFinal resets it, so the same instance can sign the next
	 * request. It needs initAuth to have succeeded first.
	 */
	public String signRequest(String secretAccessKey, String canString)
	{
		return Base64.encodeBytes(mac.doFinal(canString.getBytes()));
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

}
