/*
 * Runs a license and reporting check against a list of remote hosts over HTTP, and keeps reports
 * that could not be delivered in a local encrypted file. For each host, checkHost runs three
 * header-only handshake requests in order: nonce/authorization, key exchange, then serial
 * validation. After that it sends any queued reports and a freshly built system report, all
 * encoded with the SubSes of that host. cs runs the first check synchronously and sets
 * lastCheckTime on success; until then pg does nothing. After that, pg starts an MR thread once
 * the interval has passed, guarded by checkRunning under this object's monitor. Several failure
 * paths log an error and end the process through System.exit, unless the decoded sinfo string
 * contains a particular marker.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
    /**
     * Connect timeout in milliseconds, applied by sendRequest through gct on every new connection;
     * 8000 ms is 8 seconds.
     */
    private int connectTimeout = 8000;

    /**
     * Host data filled by collectHostInfo, which cs calls. These fields stay null until then, so a
     * SubSes built before cs gets null values.
     */
    private String wowzaVersion = null;
    private String macAddress = null;
    private String serialNumber = null;
    /**
     * Both GUIDs come from the server in collectHostInfo and go straight into buildSystemReport,
     * not through SubSes.
     */
    private String serverGuid = null;
    private String sessionGuid = null;
    
	/**
	 * -1 means cs has not yet finished a successful check; pg refuses to start a background check
	 * while it holds -1.
	 */
	private long lastCheckTime = -1;
	/**
	 * True from the moment pg starts an MR thread until that thread clears it. This prevents two
	 * checks from overlapping; it is read and written only under this object's monitor.
	 */
	private boolean checkRunning = false;
	/**
	 * Counts reports that were fully built; buildSystemReport writes the current value into each
	 * report and then increments it.
	 */
	private int requestCount = 0;
	/**
	 * 1 * 60 * 60 * 1000 = 3,600,000 ms, one hour. cs may replace it with a count of hours read
	 * from sinfo.
	 */
	private int checkIntervalMs = (int)(1L * 60 * 60 * 1000);
	
	/**
	 * Left null when no proxy host is configured, in which case sendRequest opens a direct
	 * connection.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	private MR checkThread = null;

	/**
	 * Reads the optional HTTP proxy host, port and credentials from the server properties. Any
	 * exception, including a missing server instance, leaves all three proxy fields null.
	 */
	public SubCL()
	{
		try
		{
	        IServer server = Server.getInstance();
	        if (server != null)
	        {
	            // A null host means no proxy; the port and Proxy object are then never built.
	            String proxyHost = server.getProperties().getPropertyStr(Base64.valueOf("", 659 / 215), null);
	            if (proxyHost != null)
	            {
	                // Port falls back to 8080 when the property is absent.
	                int proxyPort = server.getProperties().getPropertyInt(FileChunk.getChars(38 + 61, ""), 8080);
	                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	            }
	            
	            // Credentials are read even when no proxy host is set, but sendRequest only uses
	            // them together with a proxy.
	            proxyUser = server.getProperties().getPropertyStr(Base64.valueOf("", 17 * 15), proxyUser);
	            proxyPassword = server.getProperties().getPropertyStr(FileChunk.getChars(7 - -63, ""), proxyPassword);
	        }
		}
		catch (Exception e)
		{
		}
	}
	
    /**
     * Returns the connect timeout that sendRequest applies; a change made through sct affects the
     * next request, not one already in progress.
     */
    public int gct()
    {
        return connectTimeout;
    }

    /**
     * Sets the connect timeout in milliseconds with no range check; HttpURLConnection rejects a
     * negative value with IllegalArgumentException when sendRequest applies it.
     */
    public void sct(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }
    
    /**
     * Joins every map entry as key, a separator, then value, with a delimiter between entries. The
     * order follows the map's key iteration, so a HashMap gives no fixed order. Values are
     * appended exactly as given, and an empty map yields an empty string.
     */
    private final String buildQuery(Map<String, String> params)
    {
        Iterator<String> iter = params.keySet().iterator();
        StringBuffer query = new StringBuffer();
        
        while(iter.hasNext())
        {
            String key = (String)iter.next();
            String value = (String)params.get(key);
            // The delimiter goes in only when something is already in the buffer, so the result
            // never starts with one.
            if (query.length() > 0)
                query.append(FileChunk.getChars(29 + 111, ""));
            query.append(key + Base64.valueOf("", 1086 / 226) + value + "");
        }
        
        return query.toString();
    }
    
    /**
     * Performs one HTTP exchange and returns the whole response body. It optionally goes through
     * the proxy, writes data as the body when non-null, and copies the response header fields into
     * responseHeaders when that map is supplied. Connection or HTTP errors surface as exceptions;
     * every caller turns them into result code 4.
     */
    private final byte[] sendRequest(String url, String requestMethod, byte[] data, Map<String, String> requestProperties, Map<String, List<String>> responseHeaders) throws Exception
    {
        DataInputStream inputStream = null;
        OutputStream outputStream = null;
        ByteArrayOutputStream responseStream = null;
    	
        URL conLocation = new URL(url);
        HttpURLConnection connection;
        if (proxy != null)
        {
            connection = (HttpURLConnection)conLocation.openConnection(proxy);
            
            // Both flags are booleans, so the single & behaves like && here. The proxy
            // authorization header is set only when both a user and a password were configured.
            boolean doProxyAuth = proxyUser != null & proxyPassword != null;
            if (doProxyAuth)
            {
                connection.setRequestProperty(FileChunk.getChars(61 * 9, ""), FileChunk.getChars(1253 / 223, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
            }
        }
        else
            connection = (HttpURLConnection)conLocation.openConnection();
        
        connection.setConnectTimeout(gct());
        // A null method keeps the connection's default. The three handshake steps pass null and no
        // body; only sendReport names a method.
        if (requestMethod != null)
        	connection.setRequestMethod(requestMethod);
        
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty(Base64.valueOf("", 470 / 70), "");
        
        // The length header is set only for a body, using the byte count of data.
        if (data != null)
            connection.setRequestProperty(FileChunk.getChars(33 * 9, ""), data.length + "");
        
        // Caller headers are applied last. setRequestProperty replaces an existing value, so a
        // caller key equal to one of the fixed headers overrides it.
        if (requestProperties != null)
        {
            for(String key : requestProperties.keySet())
            {
                connection.setRequestProperty(key, requestProperties.get(key));
            }
        }
        
        // The body has to be written before getInputStream is called, because that call sends the
        // request and no more output can be written afterwards.
        if (data != null)
        {
	        outputStream = connection.getOutputStream();
	
	        outputStream.write(data);
	        outputStream.flush();
        }
        
        inputStream = new DataInputStream(connection.getInputStream());
        responseStream = new ByteArrayOutputStream();
        outputStream = new DataOutputStream(responseStream);
        
        // Reads in 64 KiB chunks until read returns -1, pausing 1 ms after each chunk, and
        // collects everything in memory.
        int bufferSize = 65536;
        byte buf[] = new byte[bufferSize];
        
        do
        {
        	int bytesRead = inputStream.read(buf, 0, bufferSize);
        	if (bytesRead == -1)
        		break;
        	outputStream.write(buf, 0, bytesRead);
        	Thread.sleep(1);
        }
        while(true);

        // Headers are copied only after the body has been read fully. The map from getHeaderFields
        // holds each header's values as a list.
        if (responseHeaders != null)
        	responseHeaders.putAll(connection.getHeaderFields());
        
    	inputStream.close();
        inputStream = null;
        
        return responseStream.toByteArray();
    }
    
	/**
	 * Step one of the handshake sends a client nonce from the session and expects an authorization
	 * value, a server nonce and a realm in the response headers. It returns 0 on success, 1 for
	 * any unexpected exception, 2 when authorization, nonce or realm is missing or rejected, 4
	 * when the request fails, and 5 for a wrong response type.
	 */
	private final int requestNonceAuth(String url, SubSes ses)
	{
		int result = 1;
		try
		{
	        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();

	        Map<String, String> requestHeaders = new HashMap<String, String>();
	        Map<String, String> params = new HashMap<String, String>();
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
	        // The client nonce comes from the session, so the same SubSes must be passed to the
	        // later steps that depend on it.
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
	        String postData = buildQuery(params);

	        // The query string is sent as a request header value, not as a body; sendRequest gets
	        // null data here.
	        requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), postData);
	        // Cookie values held by the session go with each request, so state the server set
	        // earlier in the sequence is sent back.
	        requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

	        try
	        {
	        	// Only the response headers matter; the returned body is discarded.
	        	sendRequest(url, null, null, requestHeaders, responseHeaders);
	        }
	        catch (Exception e2)
	        {
	        	result = 4;
	        	return result;
	        }

	        // Process headers
	        Map<String, String> resultHeaders = ses.processHeaders(responseHeaders);
	        // If the response-type header is missing, calling equals on null throws, and the outer
	        // catch returns 1 rather than 5.
	        String responseType = resultHeaders.get(Base64.valueOf("", 458 / 128));
	        if(!responseType.equals(FileChunk.getChars(447 / 71, "")))
	        {
	        	result = 5;
	            return result;
	        }

	        String auth = resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
        	if (auth == null)
        	{
        		result = 2;
        		return result;
        	}
        	
        	// The session checks the received authorization value; a false result is treated the
        	// same as a missing value and gives 2.
        	boolean authResult = ses.authorize(auth, RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
        	if (!authResult)
        	{
        		result = 2;
        		return result;
        	}

        	// Server nonce processing
			String nonce = resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
	        // The nonce is stored before the null check, so a failed step can leave null in the
	        // session. requestDhKeyExchange tests it for null before using it.
	        ses.setServerNonce(nonce);
	        if (nonce == null)
	        {
	        	result = 2;
        		return result;
	        }

        	// Realm processing
	        String realm = resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
	        // The realm is stored the same way, before its null check.
	        ses.setServerRealm(realm);
	        if (realm == null)
	        {
	        	result = 2;
        		return result;
	        }
			
			// 0 is reached only when authorization, nonce and realm were all present and accepted.
			result = 0;
		}
		catch (Exception e)
		{
		}
		
        return result;
	}
	
	/**
	 * Step two sends the session's key value and, when step one left a server nonce and realm, an
	 * authorization response computed from them. It then hands the peer's key value from the
	 * response to the session to derive the encryption key. It returns 0 on success, 1 for an
	 * unexpected exception, 4 when the request fails, 5 for a wrong response type, and 6 when no
	 * key arrives or none can be derived.
	 */
	private final int requestDhKeyExchange(String url, SubSes ses)
	{
		int result = 1;
		try
		{
	        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();

			Map<String, String> requestHeaders = new HashMap<String, String>();
	        Map<String, String> params = new HashMap<String, String>();
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
	        
	        // After a successful step one both values are non-null, so the authorization parameter
	        // is included; without them the request carries only the key.
	        String nonce = ses.getServerNonce();
	        if (nonce != null)
	        {
	        	String realm = ses.getServerRealm();
	        	if (realm != null)
	        		params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(nonce, realm));
	        }
	        
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());
	        String postData = buildQuery(params);
	
	        requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), postData);
	        requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
	        
	        try
	        {
	        	sendRequest(url, null, null, requestHeaders, responseHeaders);
	        }
	        catch (Exception e2)
	        {
	        	result = 4;
	        	return result;
	        }
	
	        // Process headers
	        Map<String, String> resultHeaders = ses.processHeaders(responseHeaders);
	        String responseType = resultHeaders.get(Base64.valueOf("", -41 - -60));
	        if(!responseType.equals(Base64.valueOf("", 283 / 78)))
	        {
	        	result = 5;
	            return result;
	        }
	
	        // Process the DH key and calculate the encryption key
	        String dhKey = (String)resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
	        if(dhKey == null)
	        {
	        	result = 6;
	            return result;
	        }
	
	        // The derived key is kept in the session and checked afterwards. validateSerial and
	        // sendReport encode through this same session, so they depend on this step having
	        // succeeded.
	        ses.calculateEncryptionKey(dhKey);
	        if (ses.getEncKey() == null)
	        {
	        	result = 6;
	            return result;
	        }
			
			result = 0;
		}
		catch (Exception e)
		{
		}
		
        return result;
	}
	
	/**
	 * Step three sends the serial number encoded by the session, plus a parameter whose value
	 * depends on a marker in the decoded sinfo string. It compares the returned code with the
	 * value the session computes from the serial. It returns 0, 1 for an unexpected exception, 3
	 * when the main code is missing or wrong, 4 when the request fails, 5 for a wrong response
	 * type, and 7 when an optional second code is present but wrong.
	 */
	private final int validateSerial(String url, SubSes ses)
	{
		int result = 1;
		try
		{
	        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();

	        Map<String, String> requestHeaders = new HashMap<String, String>();
	        Map<String, String> params = new HashMap<String, String>();
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
	        
	        byte [] serialBytes = ses.getSerialNumber().getBytes();
	        // The serial is encoded over its full byte length with the session state from step
	        // two.
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(serialBytes, 0, serialBytes.length));
			// This default value is replaced below when the marker is found, since a second put
			// with the same key overwrites the first.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
            try
            {
            	// Any failure while reading or decoding sinfo is swallowed, and the default value
            	// from the line above stays.
            	String strlen = (String)MediaStreamBase.sinfo.get("");
		        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
            	int p1 = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127)));
            	if (p1 >= 0)
            		params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
            }
            catch (Exception e)
            {
            }

	        String postData = buildQuery(params);
	        
	        requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), postData);
	        requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

	        try
	        {
	        	sendRequest(url, null, null, requestHeaders, responseHeaders);
	        }
	       	catch (Exception e2)
	        {
	        	result = 4;
	        	return result;
	        }

	        // Process headers
	        Map<String, String> resultHeaders = ses.processHeaders(responseHeaders);

	        String responseType = resultHeaders.get(Base64.valueOf("", -13 - 50));
	        if(!responseType.equals(Base64.valueOf("", 8 - -32)))
	        {
	        	result = 5;
	            return result;
	        }

	        // Process serial validation result
	        String resultCode = resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
	        if(resultCode == null)
	        {
	        	result = 3;
	        	return result;
	        }
	        
	        // The expected code is computed locally from the serial and a fixed argument; the
	        // header value must equal it exactly.
	        String vresult = ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
	        if(!resultCode.equals(vresult))
	        {
	        	result = 3;
	        	return result;
	        }
	        
	        // Process the optional second validation result
	        resultCode = resultHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
	        if(resultCode != null)
	        {
		        vresult = ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
		        if(!resultCode.equals(vresult))
		        {
		        	result = 7;
		        	return result;
		        }
	        }
			
			result = 0;
		}
		catch (Exception e)
		{
		}
		
        return result;
	}
	
	/**
	 * Builds the plain-text report as one line per item: a fixed entry, version, MAC list, serial,
	 * request count, both GUIDs, several JVM system properties, processor count, the first part of
	 * each source entry, and the license summary when non-empty. Any exception returns whatever
	 * had been appended so far, without incrementing requestCount. The returned buffer is never
	 * null.
	 */
	private final StringBuffer buildSystemReport(SubSes ses)
	{
		StringBuffer dataBuffer = new StringBuffer();

		try
		{
	        String dot = "";
			
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + dot + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
	        
	        // Version, MAC and serial come from the SubSes the caller filled from this object's
	        // fields, so they are null until collectHostInfo has run.
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + dot + ses.getWowzaProVersion() + "\n");
	        
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + dot + ses.getMacAddress() + "\n");
	        
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + dot + ses.getSerialNumber() + "\n");
	        
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + dot + requestCount + "\n");
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + dot + serverGuid + "\n");
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + dot + sessionGuid + "\n");
	        
	        Base64.valueOf("", 877 / 132);
	        String firstProperty = null;
	        // System.getProperty can throw a SecurityException under a security manager; each
	        // property read falls back to a fixed string instead of aborting the report.
	        try { firstProperty = System.getProperty(Base64.valueOf("", 1041 / 155)); } catch (Exception e5) {firstProperty = FileChunk.getChars(46 + 19, "");}
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + dot + firstProperty + "\n");
	        
	        Base64.valueOf("", 55 * 19);
	        String secondProperty = null;
	        try { secondProperty = System.getProperty(FileChunk.getChars(7 + 4, "")); } catch (Exception e5) {secondProperty = FileChunk.getChars(18 - -42, "");}
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + dot + secondProperty + "\n");
	        
	        Base64.valueOf("", 99 + 68);
	        String thirdProperty = null;
	        try { thirdProperty = System.getProperty(FileChunk.getChars(-24 - 36, "")); } catch (Exception e5) {thirdProperty = FileChunk.getChars(50 - 13, "");}
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + dot + thirdProperty + "\n");
	        
	        Base64.valueOf("", 75 - 64);
	        String cpuCount = null;
	        // The processor count is read at report time, so the value follows what the JVM
	        // currently reports.
	        try { cpuCount = Runtime.getRuntime().availableProcessors()+""; } catch (Exception e5) {cpuCount = Base64.valueOf("", 15 - 20);}
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + dot + cpuCount + "\n");
	        
	        FileChunk.getChars(98 - 27, "");
	        String fourthProperty = null;
	        try { fourthProperty = System.getProperty(Base64.valueOf("", 606 / 106)); } catch (Exception e5) {fourthProperty = FileChunk.getChars(859 / 194, "");}
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + dot + fourthProperty + "\n");
	        
	        FileChunk.getChars(17 * 53, "");
	        String fifthProperty = null;
	        try { fifthProperty = System.getProperty(FileChunk.getChars(748 / 111, "")); } catch (Exception e5) {fifthProperty = Base64.valueOf("", 58 + 28);}
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + dot + fifthProperty + "\n");
	        
	        Base64.valueOf("", 85 + 99);
	        String sixthProperty = null;
	        try { sixthProperty = System.getProperty(Base64.valueOf("", 27 * 35)); } catch (Exception e5) {sixthProperty = Base64.valueOf("", 7 * 21);}
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + dot + sixthProperty + "\n");
	        
	        Base64.valueOf("", 97 + 32);
	        String seventhProperty = null;
	        try { seventhProperty = System.getProperty(Base64.valueOf("", 919 / 199)); } catch (Exception e5) {seventhProperty = FileChunk.getChars(5 + 66, "");}
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + dot + seventhProperty + "\n");

	        
	        // A missing list makes the loop below throw; the outer catch then returns the report
	        // without the remaining lines and leaves requestCount unchanged.
	        List<String> sourceinfos = (List<String>)MediaStreamBase.sinfo.get(Base64.valueOf("", 5 * 3));
	        dot = "";
	        String inputs= "";
	        for(String sourceinfo : sourceinfos)
	        {
	        	String [] parts = sourceinfo.split(Base64.valueOf("", 23 + 95));
	        	// String.split can return an empty array, for example when an entry consists only
	        	// of separators. Such entries are skipped so that parts[0] cannot fail.
	        	if (parts.length >= 1)
	        	{
	        		if (inputs.length() > 0)
	        			inputs += dot;
        			inputs += parts[0];
	        	}
	        }
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + dot + inputs + "\n");
	        
	        
	        // The license line is added only when buildLicenseReport produced text; any failure
	        // there yields an empty string and no line.
	        String licenseInfo = buildLicenseReport();
	        if (licenseInfo.length() > 0)
	        	dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + dot + licenseInfo + "\n");
	        
	        // Incremented only after every line has been appended, so the number written into the
	        // next report counts completed reports.
	        requestCount++;
	        
		}
		catch (Exception e)
		{
		}
		
		return dataBuffer;
	}
	
	/**
	 * Returns the license summary, or an empty string unless the decoded sinfo contains a marker.
	 * It derives flags from marker substrings and a connection limit from key/value fields. It
	 * then reads each license tracker through getAndClear, verifying a reference array after every
	 * call and exiting the process with status 1 on any mismatch. Finally it joins four buffers.
	 * Any exception in between discards the work and returns an empty string.
	 */
	private final String buildLicenseReport()
	{
		String licenseInfo = "";
		try
		{
            String strlen = (String)MediaStreamBase.sinfo.get("");
	        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
			int p1 = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168)));
			if (p1 >= 0)
			{
				int fmsPlayerLimit = 0;
				int fmsPublisherLimit = 0;
				int cupertinoLimit = 0;
				int vodPlaylistCount = 0;
		        int maxCon = 0;
		        
		        // The test is k > 0, not k >= 0, so a match at index 0 of the decoded string does
		        // not count. Each limit counts up to two matches.
		        int k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134)));
		        if(k > 0)
		        	fmsPlayerLimit++;
		        k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140)));
		        if(k > 0)
		        	fmsPlayerLimit++;
		        
		        k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136)));
		        if(k > 0)
		        	fmsPublisherLimit++;
		        k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142)));
		        if(k > 0)
		        	fmsPublisherLimit++;
		        
		        k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138)));
		        if(k > 0)
		        	cupertinoLimit++;
		        k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144)));
		        if(k > 0)
		        	cupertinoLimit++;
		        
		        k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148)));
		        if(k > 0)
		        	vodPlaylistCount++;
		        
		        // Only fields that split into exactly two parts, with the matching key, set
		        // maxCon. A non-numeric value makes parseInt throw, and the whole summary becomes
		        // an empty string.
		        String fields1[] = sinfo2.split(FileChunk.getChars(62 - -30, ""));
		        for(int i = 0; i < fields1.length; i++)
		        {
		            String fields2[] = fields1[i].split(FileChunk.getChars(27 * 43, ""));
		            if(fields2.length == 2)
		            {
		                if(fields2[0].equals(""))
		                    maxCon = Integer.parseInt(fields2[1]);
		            }
		        }

				Server server = Server.getInstance();

                // ref3 is the expected reference: each byte of lc XOR ref1 shifted by 11 XOR ref2
                // shifted by 6, with the indexes wrapping by modulo. With ref1 of length 3, for
                // example, positions 0, 1, 2, 3 take ref1[2], ref1[0], ref1[1], ref1[2].
                byte [] ref1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(47 * 63, ""))).toByteArray();
                byte [] ref2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(19 - -6, ""))).toByteArray();
                byte [] ref3 = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, ref3, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                {
                    ref3[i] ^= ref1[(i + 11) % ref1.length];
                    ref3[i] ^= ref2[(i + 6) % ref2.length];
                }

                // The protocol usage tracker returns a boolean matrix instead of the long triples
                // the license trackers return; buffer four reads row 1 of it.
                Server.ProtocolUsageSessionTracker protocolUsageTracker = null;
                boolean sessionCounts[][] = (boolean[][])null;
		        protocolUsageTracker = server.getProtocolUsageTracker();

                // Before the call tmpRef has only the ref1 layer, while ref3 also has the ref2
                // layer. The loop after the call needs getAndClear to leave every byte equal to
                // ref3.
                byte tmpRef[] = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        sessionCounts = protocolUsageTracker.getAndClear(tmpRef);
		        
		        // A single differing byte logs both values and ends the process with status 1;
		        // nothing after this point runs for that check.
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(41 * 19, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                // Each tracker gets a freshly built copy, because the previous call may have
                // changed the array it received.
                tmpRef = null;
		        
				Server.LicenseSessionTracker flashPlayerSessionTracker = null;
				long playerLicenseTracks[] = null;
		        
				// Tracker 11 gives a long array; indexes 0 to 2 are written into buffer one
				// further down, or skipped when the array is null.
				flashPlayerSessionTracker = server.getLicenseTracker(11);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        playerLicenseTracks = flashPlayerSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 450 / 109) + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
		        
				Server.LicenseSessionTracker fmsPlayerSessionTracker = null;
				long fmsPlayerLicenseTracks[] = null;
		        
				// The same copy, call and verify sequence repeats for each tracker index. Only the
				// index and the array that receives the counts differ.
				fmsPlayerSessionTracker = server.getLicenseTracker(12);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        fmsPlayerLicenseTracks = fmsPlayerSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-30 - 20, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;

				Server.LicenseSessionTracker httpStreamingSessionTracker = null;
				long httpStreamingTracks[] = null;
				
				httpStreamingSessionTracker = server.getLicenseTracker(14);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        httpStreamingTracks = httpStreamingSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 51 * 63) + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
		        		        
				Server.LicenseSessionTracker smoothStreamingSessionTracker = null;
				long smoothStreamingTracks[] = null;
				
				smoothStreamingSessionTracker = server.getLicenseTracker(15);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        smoothStreamingTracks = smoothStreamingSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(29 * 29, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
		        
				Server.LicenseSessionTracker shoutcastSessionTracker = null;
				long shoutcastTracks[] = null;
		        
				shoutcastSessionTracker = server.getLicenseTracker(16);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

                shoutcastTracks = shoutcastSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 2 - 52) + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
				
				Server.LicenseSessionTracker badataSessionTracker = null;
				long badataTracks[] = null;

				badataSessionTracker = server.getLicenseTracker(17);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        badataTracks = badataSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-48 - 25, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
				
				Server.LicenseSessionTracker rtcpSessionTracker = null;
				long rtcpTracks[] = null;
		        
				rtcpSessionTracker = server.getLicenseTracker(18);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        rtcpTracks = rtcpSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(133 / 43, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
				
				Server.LicenseSessionTracker cupertinoSessionTracker = null;
				long cupertinoTracks[] = null;
				
				cupertinoSessionTracker = server.getLicenseTracker(19);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        cupertinoTracks = cupertinoSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 559 / 89) + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
				
				Server.LicenseSessionTracker flashPacketSessionTracker = null;
				long flashPacketLicenseTracks[] = null;
		        
				flashPacketSessionTracker = server.getLicenseTracker(13);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        flashPacketLicenseTracks = flashPacketSessionTracker.getAndClear(tmpRef);
		        
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 11 - -3) + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
				
				Server.LicenseSessionTracker flashEncryptionSessionTracker = null;
				long flashEncryptionTracks[] = null;
		        
				// Trackers 1 and 2 are read after the others for buffer one, but their values are
				// written first when the buffer is assembled below.
				flashEncryptionSessionTracker = server.getLicenseTracker(1);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        flashEncryptionTracks = flashEncryptionSessionTracker.getAndClear(tmpRef);
                
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -9 - 60) + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
                
				Server.LicenseSessionTracker transcoderSessionTracker = null;
				long transcoderTracks[] = null;

				transcoderSessionTracker = server.getLicenseTracker(2);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

		        transcoderTracks = transcoderSessionTracker.getAndClear(tmpRef);
                
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(31 + 120, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
		        
                String dot = "";
                
				StringBuffer licenseBuffer1 = new StringBuffer();
				licenseBuffer1.append("");
		        licenseBuffer1.append(Base64.valueOf("", 34 - -45));
				// cupertinoLimit is 2 only when both of its marker substrings were found at
				// positive indexes; one match selects the other value.
				licenseBuffer1.append(Base64.valueOf("", 9 * 51) + (cupertinoLimit >= 2? Base64.valueOf("", -30 - -49) : FileChunk.getChars(-21 - 10, "")) + dot);
				// maxCon stays 0 when no matching key/value field was found.
				licenseBuffer1.append(FileChunk.getChars(28 - -59, "") + maxCon + dot);
				licenseBuffer1.append(FileChunk.getChars(7 - -50, "") + (vodPlaylistCount > 0? Base64.valueOf("", -57 - 13) : FileChunk.getChars(68 + 110, "")) + dot);
				
		        // Each non-null tracker array adds exactly three values, taken from indexes 0, 1
		        // and 2; a shorter array makes this throw, and the summary becomes empty.
		        if (flashEncryptionTracks != null)
		        {
					licenseBuffer1.append(Base64.valueOf("", 63 - -20) + flashEncryptionTracks[0] + dot);
					licenseBuffer1.append(Base64.valueOf("", 37 + 99) + flashEncryptionTracks[1] + dot);
			        licenseBuffer1.append(FileChunk.getChars(3 * 17, "") + flashEncryptionTracks[2] + dot);
		        }
		        
		        if (transcoderTracks != null)
		        {
					licenseBuffer1.append(Base64.valueOf("", 108 - 91) + transcoderTracks[0] + dot);
			        licenseBuffer1.append(FileChunk.getChars(871 / 155, "") + transcoderTracks[1] + dot);
			        licenseBuffer1.append(Base64.valueOf("", -64 - -14) + transcoderTracks[2] + dot);
		        }
		        
		        if (playerLicenseTracks != null)
		        {
			        licenseBuffer1.append(Base64.valueOf("", 32 - 25) + playerLicenseTracks[0] + dot);
			        licenseBuffer1.append(Base64.valueOf("", 29 - 61) + playerLicenseTracks[1] + dot);
			        licenseBuffer1.append(Base64.valueOf("", 57 - 40) + playerLicenseTracks[2] + dot);
		        }
		        
		        if (fmsPlayerLicenseTracks != null)
		        {
			        licenseBuffer1.append(FileChunk.getChars(61 - 23, "") + fmsPlayerLicenseTracks[0] + dot);
			        licenseBuffer1.append(FileChunk.getChars(115 - 53, "") + fmsPlayerLicenseTracks[1] + dot);
			        licenseBuffer1.append(Base64.valueOf("", 40 - 47) + fmsPlayerLicenseTracks[2] + dot);
		        }
		        
		        if (flashPacketLicenseTracks != null)
		        {
			        licenseBuffer1.append(Base64.valueOf("", 99 + 1) + flashPacketLicenseTracks[0] + dot);
			        licenseBuffer1.append(FileChunk.getChars(100 - 74, "") + flashPacketLicenseTracks[1] + dot);
			        licenseBuffer1.append(FileChunk.getChars(39 * 61, "") + flashPacketLicenseTracks[2] + dot);
		        }
		        
		        if (httpStreamingTracks != null)
		        {
				    licenseBuffer1.append(FileChunk.getChars(16 - -27, "") + httpStreamingTracks[0] + dot);
				    licenseBuffer1.append(Base64.valueOf("", 546 / 133) + httpStreamingTracks[1] + dot);
				    licenseBuffer1.append(Base64.valueOf("", 57 - -2) + httpStreamingTracks[2] + dot);
				}
				
				if (smoothStreamingTracks != null)
				{
					licenseBuffer1.append(Base64.valueOf("", 8 - 30) + smoothStreamingTracks[0] + dot);
					licenseBuffer1.append(FileChunk.getChars(122 - 24, "") + smoothStreamingTracks[1] + dot);
					licenseBuffer1.append(FileChunk.getChars(47 * 7, "") + smoothStreamingTracks[2] + dot);
				}
				
				if (shoutcastTracks != null)
				{	
				    licenseBuffer1.append(Base64.valueOf("", 487 / 130) + shoutcastTracks[0] + dot);
				    licenseBuffer1.append(Base64.valueOf("", 60 - -13) + shoutcastTracks[1] + dot);
				    licenseBuffer1.append(Base64.valueOf("", -14 - -64) + shoutcastTracks[2] + dot);
				}
				
				if (badataTracks != null)
				{
				    licenseBuffer1.append(Base64.valueOf("", 119 + 79) + badataTracks[0] + dot);
				    licenseBuffer1.append(Base64.valueOf("", -59 - -35) + badataTracks[1] + dot);
				    licenseBuffer1.append(FileChunk.getChars(764 / 110, "") + badataTracks[2] + dot);
				}
				
				if (rtcpTracks != null)
				{
				    licenseBuffer1.append(FileChunk.getChars(26 - 58, "") + rtcpTracks[0] + dot);
				    licenseBuffer1.append(Base64.valueOf("", 57 * 5) + rtcpTracks[1] + dot);
				    licenseBuffer1.append(FileChunk.getChars(43 - -53, "") + rtcpTracks[2] + dot);
				}
				
				if (cupertinoTracks != null)
				{
				    licenseBuffer1.append(FileChunk.getChars(80 + 31, "") + cupertinoTracks[0] + dot);
				    licenseBuffer1.append(Base64.valueOf("", 1110 / 248) + cupertinoTracks[1] + dot);
				    licenseBuffer1.append(Base64.valueOf("", 19 * 59) + cupertinoTracks[2] + dot);
				}
			    
				// Drops the final character of the assembled buffer before it is closed.
				licenseBuffer1.setLength(licenseBuffer1.length() - 1);
				licenseBuffer1.append("");
				
				Server.LicenseSessionTracker decoderSessionTracker = null;
				long decoderTracks[] = null;

	            // Tracker 3 feeds buffer two; only its element 1 is used, as a yes/no choice on
	            // whether it is above zero.
	            decoderSessionTracker = server.getLicenseTracker(3);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

                decoderTracks = decoderSessionTracker.getAndClear(tmpRef);

		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(84 + 52, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
		        
		        StringBuffer licenseBuffer2 = new StringBuffer();
		        licenseBuffer2.append("");
		        licenseBuffer2.append(FileChunk.getChars(43 - -43, ""));
		        // The publisher choice depends on both publisher markers having been found, as
		        // with the other limits.
		        licenseBuffer2.append(FileChunk.getChars(63 * 53, "") + (fmsPublisherLimit >= 2? FileChunk.getChars(7 + 98, "") : FileChunk.getChars(106 + 11, "")) + dot);
		        if (decoderTracks != null)
		        	licenseBuffer2.append(Base64.valueOf("", -44 - 22) + (decoderTracks[1] > 0? Base64.valueOf("", 93 - 83) : Base64.valueOf("", 8 + 58)) + dot);
		        licenseBuffer2.setLength(licenseBuffer2.length() - 1);
		        licenseBuffer2.append("");

		        Server.LicenseSessionTracker encoderSessionTracker = null;
		        long encoderTracks[] = null;

		        encoderSessionTracker = server.getLicenseTracker(4);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

                encoderTracks = encoderSessionTracker.getAndClear(tmpRef);
                
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1122 / 251, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;

		        Server.LicenseSessionTracker sessionTracker9 = null;
		        long sessionTracks9[] = null;

	            // Trackers 4, 9, 5, 10, 6 and 7 are verified here in that order and used only for
	            // buffer three, again through element 1 of each array.
	            sessionTracker9 = server.getLicenseTracker(9);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

                sessionTracks9 = sessionTracker9.getAndClear(tmpRef);
                
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(588 / 103, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;

		        Server.LicenseSessionTracker sessionTracker5 = null;
		        long sessionTracks5[] = null;

	            sessionTracker5 = server.getLicenseTracker(5);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

                sessionTracks5 = sessionTracker5.getAndClear(tmpRef);
                
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 40 + 29) + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;

		        Server.LicenseSessionTracker sessionTracker10 = null;
		        long sessionTracks10[] = null;

	            sessionTracker10 = server.getLicenseTracker(10);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

                sessionTracks10 = sessionTracker10.getAndClear(tmpRef);
                
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 9 * 15) + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;

		        Server.LicenseSessionTracker sessionTracker6 = null;
		        long sessionTracks6[] = null;

	            sessionTracker6 = server.getLicenseTracker(6);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

                sessionTracks6 = sessionTracker6.getAndClear(tmpRef);
                
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(616 / 110, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;

		        Server.LicenseSessionTracker sessionTracker7 = null;
		        long sessionTracks7[] = null;

	            sessionTracker7 = server.getLicenseTracker(7);
                
                tmpRef = new byte[ModuleConnect.lc.length];
                System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
                for(int i = 0; i < ModuleConnect.lc.length; i++)
                    tmpRef[i] ^= ref1[(i + 11) % ref1.length];

                sessionTracks7 = sessionTracker7.getAndClear(tmpRef);
                
		        for(int i = 0; i < ModuleConnect.lc.length; i++)
		        {
		            if(tmpRef[i] != ref3[i])
		            {
		            	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(3 + 78, "") + tmpRef[i] + "" + ref3[i]);
		                System.exit(1);
		            }
		        }
		        
                tmpRef = null;
				
		        StringBuffer licenseBuffer3 = new StringBuffer();
		        licenseBuffer3.append("");
		        licenseBuffer3.append(Base64.valueOf("", -56 - 12));
		        // The player choice uses fmsPlayerLimit, which is 2 only when both player markers
		        // matched.
		        licenseBuffer3.append(FileChunk.getChars(-40 - 32, "") + (fmsPlayerLimit >= 2? FileChunk.getChars(1202 / 199, "") : FileChunk.getChars(921 / 225, "")) + dot);
		            
		        if (encoderTracks != null)
		        	licenseBuffer3.append(FileChunk.getChars(1466 / 214, "") + (encoderTracks[1] > 0? Base64.valueOf("", -37 - 39) : FileChunk.getChars(1232 / 215, "")) + dot);
		            
		        if (sessionTracks5 != null)
		        	licenseBuffer3.append(FileChunk.getChars(120 - 106, "") + (sessionTracks5[1] > 0? Base64.valueOf("", 23 - 27) : Base64.valueOf("", 31 - 47)) + dot);
		            
		        if (sessionTracks6 != null)
		        	licenseBuffer3.append(FileChunk.getChars(127 - 79, "") + (sessionTracks6[1] > 0? Base64.valueOf("", -48 - 19) : Base64.valueOf("", -34 - -62)) + dot);
		            
		        if (sessionTracks7 != null)
		        	licenseBuffer3.append(Base64.valueOf("", 28 + 26) + (sessionTracks7[1] > 0? FileChunk.getChars(115 - 55, "") : FileChunk.getChars(-49 - 32, "")) + dot);
		            
		        if (sessionTracks9 != null)
		        	licenseBuffer3.append(FileChunk.getChars(68 - 46, "") + (sessionTracks9[1] > 0? Base64.valueOf("", 41 * 19) : FileChunk.getChars(-30 - -6, "")) + dot);
		            
		        if (sessionTracks10 != null)
		        	licenseBuffer3.append(FileChunk.getChars(52 - 21, "") + (sessionTracks10[1] > 0? Base64.valueOf("", 11 * 17) : Base64.valueOf("", 104 - 84)) + dot);
				
				licenseBuffer3.setLength(licenseBuffer3.length() - 1);
				licenseBuffer3.append("");
		        				
		        StringBuffer licenseBuffer4 = new StringBuffer();
		        licenseBuffer4.append("");
		        licenseBuffer4.append(Base64.valueOf("", 546 / 101));
		    	
		    	// Requires sessionCounts[1] to have at least 19 entries. Element 11 is written
		    	// before element 10, so the output order is 0 to 9, 11, 10, 12 to 18. Without the
		    	// matrix, buffer four holds only its header.
		    	if (sessionCounts != null)
		    	{
					licenseBuffer4.append(FileChunk.getChars(1040 / 195, "") + sessionCounts[1][0] + dot);
					licenseBuffer4.append(Base64.valueOf("", 7 - -52) + sessionCounts[1][1] + dot);
					licenseBuffer4.append(FileChunk.getChars(200 / 65, "") + sessionCounts[1][2] + dot);
					licenseBuffer4.append(FileChunk.getChars(39 * 5, "") + sessionCounts[1][3] + dot);
					licenseBuffer4.append(FileChunk.getChars(48 - 53, "") + sessionCounts[1][4] + dot);
					licenseBuffer4.append(FileChunk.getChars(1016 / 209, "") + sessionCounts[1][5] + dot);
					licenseBuffer4.append(Base64.valueOf("", 101 + 13) + sessionCounts[1][6] + dot);
					licenseBuffer4.append(Base64.valueOf("", 1089 / 191) + sessionCounts[1][7] + dot);
					licenseBuffer4.append(Base64.valueOf("", 61 + 27) + sessionCounts[1][8] + dot);
					licenseBuffer4.append(FileChunk.getChars(27 + 35, "") + sessionCounts[1][9] + dot);
					licenseBuffer4.append(FileChunk.getChars(43 - 20, "") + sessionCounts[1][11] + dot);
					licenseBuffer4.append(FileChunk.getChars(-59 - -29, "") + sessionCounts[1][10] + dot);
					licenseBuffer4.append(Base64.valueOf("", 59 * 63) + sessionCounts[1][12] + dot);
					licenseBuffer4.append(Base64.valueOf("", 108 + 64) + sessionCounts[1][13] + dot);
					licenseBuffer4.append(FileChunk.getChars(-21 - -45, "") + sessionCounts[1][14] + dot);
					licenseBuffer4.append(FileChunk.getChars(37 * 51, "") + sessionCounts[1][15] + dot);
					licenseBuffer4.append(Base64.valueOf("", 55 * 47) + sessionCounts[1][16] + dot);
					licenseBuffer4.append(FileChunk.getChars(126 / 40, "") + sessionCounts[1][17] + dot);
					licenseBuffer4.append(FileChunk.getChars(949 / 155, "") + sessionCounts[1][18] + dot);
					licenseBuffer4.setLength(licenseBuffer4.length() - 1);
		    	}
		    	
				licenseBuffer4.append("");
				// The four buffers are joined in a fixed order, so anything reading the summary
				// can rely on that order.
				licenseInfo = "" + licenseBuffer1.toString() + "" + licenseBuffer2.toString() + ""
							+ licenseBuffer3.toString() + "" + licenseBuffer4.toString() + "";
			}
		}
		catch (Exception e)
		{
		}
		
		return licenseInfo;
	}
	
    /**
     * Returns the queue file under the server home given by Bootstrap.getServerHome(2), or null
     * when there is no home. The file is not created or checked here.
     */
    private final File getLogFile()
    {
        File logFile = null;
        String serverHome = Bootstrap.getServerHome(2);
        if (serverHome != null)
        {
        	String logFileName = serverHome + FileChunk.getChars(35 + 85, "");
        	logFile = new File(logFileName);
        }
        
        return logFile;
    }
    
	/**
	 * One queued report: its time, a text form of that time made when the report is loaded, and
	 * the plain report text.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String content = null;
	}
	
	/**
	 * Tests whether the queue file can be written and read back. It appends a marker line made of
	 * a prefix and a random long, rereads the file, and returns true only if a trimmed line equals
	 * the marker exactly. The marker line stays in the file afterwards.
	 */
	private final boolean verifyLogWritable()
	{
		boolean result = false;
		
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				// Seeding with the current time makes the marker differ between calls, so an old
				// marker line cannot produce a false success.
				Random generator = new Random(System.currentTimeMillis());
				long index = generator.nextLong();
				String mark = Base64.valueOf("", 10 + 125) + index;
				
				FileWriter fileWriter = null;
				BufferedWriter bufferWriter = null;
				try
				{
					// Append mode keeps the encrypted lines already queued in the file.
					fileWriter = new FileWriter(logFile, true);
		            bufferWriter = new BufferedWriter(fileWriter);
		            bufferWriter.write(mark + "\n");
				}
				catch (Exception e)
				{
				}
				
				try
				{
					// Closing the BufferedWriter flushes it and closes the FileWriter underneath.
					// Without this the marker could still be in memory when the file is read back.
					if (bufferWriter != null)
						bufferWriter.close();
					fileWriter = null;
				}
				catch (Exception e)
				{
				}
				
	            List<String> uncryptedLines = new ArrayList<String>();
	            BufferedReader bufferReader = null;
				try
				{
		            bufferReader = new BufferedReader(new FileReader(logFile));
		            String line = null;
		            while((line = bufferReader.readLine()) != null) 
		            {
		            	// Lines are trimmed before comparing, and the marker was written without
		            	// surrounding spaces, so they compare equal.
		            	line = line.trim();
		            	if (line.length() <= 0)
		            		continue;
		            
		            	if (!line.startsWith(""))
		            		continue;
		            	uncryptedLines.add(line);
		            }
				}
				catch (Exception e)
				{
				}
				
				try
				{
		            if (bufferReader != null)
		            	bufferReader.close();
				}
				catch (Exception e)
				{
				}
				
				if (uncryptedLines.contains(mark))
					result = true;
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Reads every non-empty line of the queue file, deletes the file, then decrypts and parses
	 * each line into a DelayedLogLine. The file is gone after this call even when nothing could be
	 * decoded, so a caller has to save again any entries it wants to keep. The result is never
	 * null; it is empty when the file is missing or unreadable.
	 */
	private final List<DelayedLogLine> loadDelayedLines()
	{
		List<DelayedLogLine> result = new ArrayList<DelayedLogLine>();
		
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				if (logFile.exists())
				{
					
					List<String> encryptedLines = new ArrayList<String>();
					BufferedReader bufferReader = null;
					
					try
					{
			            bufferReader = new BufferedReader(new FileReader(logFile));
			            String line = null;
			            while((line = bufferReader.readLine()) != null) 
			            {
			            	line = line.trim();
			            	if (line.length() <= 0)
			            		continue;
			            
			            	if (line.startsWith(""))
			            		continue;
			            	
			            	encryptedLines.add(line);
			            }
					}
					catch (Exception e)
					{
					}
					
					try
					{
			            if (bufferReader != null)
			            	bufferReader.close();
					}
					catch (Exception e)
					{
					}
					
					try
					{
						// Deletion happens before decryption, so lines that fail to decode, or any
						// lines at all when no admin GUID exists, are lost.
						logFile.delete();
					}
					catch (Exception e)
					{
					}
					
					
					if (encryptedLines.size() > 0)
					{
						// The key depends on the admin GUID, so lines written under a different
						// GUID will not decode to the expected prefix and suffix.
						String adminGUID = Server.getInstance().getAdminGUID();
						if (adminGUID != null)
						{
							String phrase = RTMPRequestAdapter.fN(ModuleConnect.getN(169));
							String hashString = adminGUID + "" + phrase;
							
							// MD5 produces 16 bytes, which matches the 16-byte key length passed
							// to setKey.
							byte[] password = MD5DigestUtils.generateHashBytes(hashString);
		                	for(String line : encryptedLines)
		                	{
		    	            	try
		    	            	{
		    	            		// A new RC4 object is built for each line because every line
		    	            		// was encrypted with a fresh keystream in saveDelayedLines.
		    	            		// RC4 XORs with the keystream, so encrypt also reverses it.
		    	            		RC4 rc4 = new RC4();
		    	            		rc4.setKey(password, 0, 16);
		    	            		// If hex decoding or decryption throws, line keeps its hex
		    	            		// text and goes to the prefix and suffix test unchanged.
		    	            		byte [] decodedBytes = BufferUtils.decodeHexString(line);
		        	            	rc4.encrypt(decodedBytes, 0, decodedBytes.length);
		        	            	line = new String(decodedBytes);
		    	            	}
		    	            	catch (Exception e)
		    	            	{
		    	            	}
		                		
		    	            	if (line == null)
		    	            		continue;
		    	            	
		            	        if (line.startsWith(Base64.valueOf("", 159 / 34)) && line.endsWith(Base64.valueOf("", 21 * 53)))
		            	        {
		                            String linefields[] = line.split(FileChunk.getChars(47 * 53, ""));
		                            // At least four fields are needed: field 2 holds the time in
		                            // milliseconds and field 3 the Base64 report text.
		                            if(linefields.length >= 4)
		                            {
		                            	long fileDateMS = 0;
		                            	try
		                            	{
		                            		// A time that cannot be parsed leaves 0, so the entry
		                            		// is still kept, with the zero epoch instant as its
		                            		// date.
		                            		fileDateMS = Long.parseLong(linefields[2]);
		                            	}
		                            	catch (Exception e)
		                            	{
		                            		
		                            	}

		                            	Date fileDate = null;
		                            	String fileData = null;
		                            	
		                            	try
		                            	{
		                                	fileDate = new Date(fileDateMS);
		                                	// A Base64 decoding failure leaves fileData null, and
		                                	// the entry is dropped by the check below.
		                                	fileData = new String(Base64.decode(linefields[3]));
		                            	}
		                            	catch (Exception e)
		                            	{
		                            	}
		                    			
		                            	if (fileDate != null && fileData != null)
		                            	{
		                            		DelayedLogLine dll = new DelayedLogLine();
		    	        				   	// The date text is formatted in GMT; sendReport sends
		    	        				   	// it unchanged as the original date of a delayed
		    	        				   	// report.
		    	        				   	FastDateFormat headerDateFormat = FastDateFormat.getInstance(Base64.valueOf("", 62 - 38), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
		    	        				    dll.date = fileDate;
		    	        				    dll.dateText = headerDateFormat.format(fileDate) + FileChunk.getChars(1049 / 197, "");
		    	        				    dll.content = fileData;
		    	        				    result.add(dll);
		                            	}
		                            }
		            	        }
		                	}
						}	
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Rewrites the queue with the existing entries plus newlines, keeping at most 10. Calling
	 * loadDelayedLines deletes the file, and the kept entries are then written back encrypted, one
	 * hex line each. Nothing is written when there is no queue file path or no admin GUID.
	 */
	private final void saveDelayedLines(List<DelayedLogLine> newlines)
	{
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					// Loading removes the file; from here on, a failure before the writes below
					// loses the loaded entries.
					List<DelayedLogLine> allLines = loadDelayedLines();
					
					if (allLines == null)
						return;
					
					allLines.addAll(newlines);
					
					// Loaded entries come before new ones, so removing from the front drops the
					// oldest. For example, 8 loaded plus 4 new gives 12, the first 2 are removed,
					// and 10 remain.
					while(allLines.size() > 10)
						allLines.remove(0);
					
					String phrase = RTMPRequestAdapter.fN(ModuleConnect.getN(169));
					String hashString = adminGUID + "" + phrase;
					// The key is built exactly as in loadDelayedLines; the two must stay identical
					// or saved lines cannot be read back.
					byte[] password = MD5DigestUtils.generateHashBytes(hashString);
					
					FileWriter fileWriter = null;
					BufferedWriter bufferWriter = null;
					try
					{
						fileWriter = new FileWriter(logFile, true);
			            bufferWriter = new BufferedWriter(fileWriter);

			            for(DelayedLogLine line : allLines)
			            {
			            	// Entries without content or a date are skipped and so vanish from the
			            	// queue.
			            	if (line.content == null)
			            		continue;
			            	if (line.date == null)
			            		continue;

			            	String enc64 = Base64.encodeBytes(line.content.getBytes(), 8);
			            	
			            	// The plain line frames the epoch milliseconds and the Base64 text
			            	// between fixed strings. loadDelayedLines expects the time in field 2
			            	// and the text in field 3, so a change here has to be mirrored there.
			            	String logLine = FileChunk.getChars(820 / 126, "") + line.date.getTime() + "" 
			            			+ enc64 + FileChunk.getChars(53 - 40, "");

			            	RC4 rc4 = new RC4();
		            		rc4.setKey(password, 0, 16);
		            		
		            		byte [] plaintext = logLine.getBytes();
		      	            rc4.encrypt(plaintext, 0, plaintext.length);
		      	            // Hex text keeps each encrypted line on a single line of the file,
		      	            // which the line-by-line reader depends on.
		      	            String encryptedLine = BufferUtils.encodeHexString(plaintext);
		      	            
							bufferWriter.write(encryptedLine + "\n");
							
                        }
					}
					catch (Exception e)
					{
					}
					
					try
					{
						if (bufferWriter != null)
							bufferWriter.close();
						fileWriter = null;
					}
					catch (Exception e)
					{
					}
					
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Sends one report to the host: appends a delayed flag and, for delayed reports, the original
	 * date; encodes the whole text with the session; posts it as the body. It changes the caller's
	 * buffer. It returns 0 on success, 1 for an unexpected exception, 4 when the request fails,
	 * and 5 for a wrong response type.
	 */
	private final int sendReport(String url, SubSes ses, StringBuffer dataBuffer, boolean bDelayed, String delayedDate)
	{
		int result = 1;
		
		try
		{
	        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();

	        Map<String, String> requestHeaders = new HashMap<String, String>();
	        Map<String, String> params = new HashMap<String, String>();
	        
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
	        String postData = buildQuery(params);

	        requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), postData);
	        requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
	        
	        dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (bDelayed?Base64.valueOf("", 51 - -22):Base64.valueOf("", 100 + 116)) + "\n");
	        // delayedDate is written only for delayed reports; checkHost passes the dateText of
	        // each queued entry.
	        if (bDelayed)
	        	dataBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayedDate + "\n");

	        byte data[] = dataBuffer.toString().getBytes();
	        String reportEncoded = null;
            // The encoding depends on the session state set up by the key exchange, so this step
            // needs the earlier steps on the same SubSes.
            reportEncoded = ses.encodeToStr(data, 0, data.length);
	        			
	        try
	        {
	        	sendRequest(url, Base64.valueOf("", 63 * 43), reportEncoded.getBytes(), requestHeaders, responseHeaders);
	        }
	        catch (Exception e2)
	        {
	        	result = 4;
	        	return result;
	        }

	        // Process headers
	        Map<String, String> resultHeaders = ses.processHeaders(responseHeaders);

	        String responseType = resultHeaders.get(Base64.valueOf("", 72 - 57));
	        if(!responseType.equals(Base64.valueOf("", 782 / 204)))
	        {
	        	result = 5;
	            return result;
	        }
	        
	        result = 0;
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Compares lcData with lc XOR ref1 shifted by 11, byte by byte. For each differing byte it
	 * logs an evaluation failure and ends the process with status 1, unless the decoded sinfo
	 * contains a marker. lcData must be at least as long as lc; otherwise the index error
	 * propagates out of cs, because nothing here catches it.
	 */
	private final void verifyChecksum(byte [] lcData)
	{
        byte tmpRef[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, tmpRef, 0, ModuleConnect.lc.length);
        byte ref1[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 31 * 31))).toByteArray();
        for(int i = 0; i < ModuleConnect.lc.length; i++)
            tmpRef[i] ^= ref1[(i + 11) % ref1.length];

        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
            if(lcData[i] != tmpRef[i])
            {
            	// When the marker is present the process keeps running, and this message is logged
            	// again for every further differing byte.
            	reportEvalFailure();

    			String strlen = (String)MediaStreamBase.sinfo.get("");
    	        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
    			int p1 = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
    			if (p1 < 0)
    			{
            		WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 57 * 5));
                    System.exit(1);
    			}
            }
        }

	}
	
	/**
	 * Starts a background check only when cs has succeeded once, no check is running, and at least
	 * checkIntervalMs has passed since lastCheckTime. For example, with lastCheckTime at 1,000,000
	 * and the default hour, the earliest start is at 4,600,000 ms. lastCheckTime is reset at
	 * start, so the interval is counted from the start of the previous run.
	 */
	public void pg()
	{
        try
        {
			long time = System.currentTimeMillis();
			
			synchronized (this)
			{
				if (lastCheckTime != -1 && !checkRunning && (time - lastCheckTime) >= checkIntervalMs) 
				{
					lastCheckTime = time;
					checkRunning = true;
					checkThread = new MR(this);
					// A daemon thread does not keep the JVM alive if everything else stops while a
					// check is in progress.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
        }
        catch (Exception e)
        {
        	
        }
	}
	
	/**
	 * Lets checkHost report which step failed alongside its error code: 1 to 3 for the handshake
	 * steps, 4 for a failed report, and 0 for success or an exception before any step was
	 * recorded.
	 */
	class CSIResults
	{
		int resultCode = 0;
	}

	/**
	 * Background thread created by pg. It runs one full check, clears the running state under the
	 * same monitor pg uses, and ends the process with status 1 when the result is 7. It does not
	 * update lastCheckTime itself; pg set it when the thread was started.
	 */
	class MR extends Thread
	{
		SubCL subCL = null;
		
		public MR(SubCL subCL)
		{
			this.subCL = subCL;
		}
		
		@Override
		public void run()
		{
			int result = subCL.runChecks();
			
			// Same lock as pg's synchronized block, so pg cannot see checkRunning cleared while
			// checkThread still holds the old thread.
			synchronized (subCL)
			{
				subCL.checkRunning = false;
				subCL.checkThread = null;
			}
			
			if (result == 7)
			{
        		WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -52 - -46));
                System.exit(1);
			}
		}

	}
	
	/**
	 * Builds an error message from entries 67 to 76, skipping blank ones and printing each to
	 * standard output. Each part ends with one space; the code or errString goes in front, and one
	 * trailing space is removed. For example, parts A and B give A B with the prefix added.
	 */
	private final void reportError(int idx, String errString)
	{
		String str = "";
		for(int i=67;i<=76;i++)
		{
			String tstr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (tstr.trim().equals(""))
				continue;
			
			System.out.println(tstr);
			
			if (!tstr.endsWith(" "))
				tstr = tstr + " ";
			
			str = str + tstr;
		}

		String n = null;
		if (errString == null)
			n = "" + idx + Base64.valueOf("", 19 * 9) + str;
		else
			n = "" + errString + Base64.valueOf("", -15 - -60) + str;
		
		if (n.endsWith(" "))
			n = n.substring(0, n.length() - 1);

		WMSLoggerFactory.getLogger(null).error(n);
	}
    
	/**
	 * Same assembly as reportError over entries 86 to 94, without a prefix, for the
	 * serial-validation and reference-mismatch cases.
	 */
	private final void reportEvalFailure()
	{
		String str = "";
		for(int i=86;i<=94;i++)
		{
			String tstr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (tstr.trim().equals(""))
				continue;
			
			System.out.println(tstr);
			
			if (!tstr.endsWith(" "))
				tstr = tstr + " ";
			
			str = str + tstr;
		}

		if (str.endsWith(" "))
			str = str.substring(0, str.length() - 1);

		WMSLoggerFactory.getLogger(null).error(str);
	}

	/**
	 * Same assembly over entries 77 to 85, used for every failed check other than 3 and 7.
	 */
	private final void reportLicenseFailure()
	{
		String str = "";
		for(int i=77;i<=85;i++)
		{
			String tstr = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			
			if (tstr.trim().equals(""))
				continue;
			
			System.out.println(tstr);
			
			if (!tstr.endsWith(" "))
				tstr = tstr + " ";
			
			str = str + tstr;
		}

		if (str.endsWith(" "))
			str = str.substring(0, str.length() - 1);

		WMSLoggerFactory.getLogger(null).error(str);
	}
	
	/**
	 * Runs the first check synchronously: it verifies lcData, collects host data, then runs the
	 * host checks. Failures other than 3 and 7 count as success when the decoded sinfo contains a
	 * marker, and the check interval may be updated from sinfo. On success lcData is changed in
	 * place, a copy of it and this object are added to a shared list, and lastCheckTime is set,
	 * which allows pg to start later checks.
	 */
	public void cs(byte [] lcData)
	{
		verifyChecksum(lcData);
		
		collectHostInfo();

		int result = 1;
		result = runChecks();

		if (result != 0)
		{
			try
			{
				// Codes 3 and 7 come from serial validation and are never turned into success; any
				// other nonzero code is, when the marker is found.
				switch(result)
				{
					case 3:
					case 7:
						break;
					default:
				        String strlen = (String)MediaStreamBase.sinfo.get("");
				        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
				    	int k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
				    	if (k >= 0)
				    		result = 0;
				}
			}
			catch (Exception e)
			{
			}
		}

		try
		{
	        String strlen = (String)MediaStreamBase.sinfo.get("");
	        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
		    int p1 = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
		    if (p1 >= 0)
		    {
		    	p1 = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
		    	// Reads the two characters 8 and 9 positions after the match as a count. If they
		    	// are not numeric the count stays 1; if the string is too short, substring throws
		    	// and the interval is left unchanged.
		    	String ms = sinfo2.substring(p1+8,p1+10);
		    	int mins = 1;
		    	try
		    	{
		    		mins = Integer.parseInt(ms);
		    	}
		    	catch (Exception e)
		    	{
		    		
		    	}
	        	// The count is multiplied into hours: 12 gives 12 * 3,600,000 = 43,200,000 ms. The
	        	// largest two-digit value, 99, gives 356,400,000, well within int range. 00 gives
	        	// 0, after which pg starts a new check on every call once the previous one has
	        	// finished.
	        	checkIntervalMs = mins * 60 * 60 * 1000;

		    }	
		}
		catch (Exception e)
		{
		}
		
		
		if (result != 0)
		{
			// The result was decided above; this only logs which kind of failure occurred and does
			// not end the process.
			switch(result)
			{
			case 3:
			case 7:
				reportEvalFailure();
				break;
			default:
				reportLicenseFailure();
				break;
			}
		}
		else
		{
            // lcData is XORed in place with this sinfo value shifted by 8, so the caller's array
            // differs after a successful call.
            byte tmpRef[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 108 - 31))).toByteArray();
            for(int i = 0; i < lcData.length; i++)
                lcData[i] ^= tmpRef[(i + 8) % tmpRef.length];

            Map<String, List> smls = (Map<String, List>)MediaStreamBase.sinfo.get(FileChunk.getChars(8 - -60, ""));
            if (smls != null)
            {
				Set<String> keys = smls.keySet();
				for(String key : keys)
				{
					// Only the matching key gets an entry. Adding the copy and this object inside
					// the list's lock keeps the two next to each other for readers that lock the
					// same list.
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List refs = smls.get(key);
						byte [] copySeg = new byte[lcData.length];
						System.arraycopy(lcData, 0, copySeg, 0, lcData.length);
		            	synchronized (refs)
		            	{
		            		refs.add(copySeg);
		            		refs.add(this);
		            	}
					}
				}
            }

            // Set only on this success path and under the same monitor as pg. After a failed first
            // check, lastCheckTime stays -1 and no background check ever starts.
            synchronized (this)
            {
                lastCheckTime = System.currentTimeMillis();
            }
		}
	}

	/**
	 * Collects the version string, the MAC addresses and the serial, and stores them in the fields
	 * together with the server and session GUIDs. Hardware addresses are read by a reflective call
	 * on each network interface, formatted as upper-case hex, sorted and deduplicated. Failures on
	 * one interface are skipped; a failure to list the interfaces logs an error and ends the
	 * process unless the decoded sinfo contains a marker.
	 */
	private final void collectHostInfo()
	{
	    String wowzaProVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.getChars(23 * 15, "") + ReleaseInfo.getBuildNumber();
	    String macAddr = null;
	    String serialNumber = (String)MediaStreamBase.sinfo.get(FileChunk.getChars(59 * 47, ""));

        try
        {
            // A TreeSet sorts and deduplicates the addresses, so the joined result does not depend
            // on the order the interfaces are listed.
            SortedSet<String> addrs = new TreeSet<String>();
            
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while(netInterfaces.hasMoreElements()) 
            {
            	try
            	{
            		NetworkInterface ni = netInterfaces.nextElement();
                    if (ni == null)
                    {
                    	// If the process continues because the marker is present, ni.getClass()
                    	// below throws on null, and the inner catch skips this entry.
                    	reportError(1, null);
            		    String strlen = (String)MediaStreamBase.sinfo.get("");
            	        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
            	    	int k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
            	    	if (k < 0)
            	    	{
                    		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(86 - 12, ""));
                            System.exit(1);
            	    	}
                    }

        			Class niClass = ni.getClass();
                    if(niClass == null)
                    {
                    	reportError(2, null);
                	    String strlen = (String)MediaStreamBase.sinfo.get("");
            	        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
            	    	int k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
            	    	if (k < 0)
            	    	{
                    		WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 15 - 23));
                            System.exit(1);
            	    	}
                    }
                    
        			// getMethod throws NoSuchMethodException when the method is absent, and the
        			// inner catch then skips the interface.
        			Method macMethod = niClass.getMethod(FileChunk.getChars(19 * 55, ""));
                    if(macMethod == null)
                    {
                    	reportError(3, null);
                	    String strlen = (String)MediaStreamBase.sinfo.get("");
            	        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
            	    	int k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
            	    	if (k < 0)
            	    	{
                    		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(391 / 72, ""));
                            System.exit(1);
            	    	}
                    }
                    
                    
                    byte [] mac = (byte []) macMethod.invoke(ni);
                    
                    // Interfaces without a hardware address return null and are skipped.
                    if (mac == null)
                    	continue;
                    
                    String tmac = null;
                    boolean bZeroMac = true;
                    for(int i=0;i<mac.length;i++)
                    {
                    	// Masking with 0xFF maps the signed byte to 0 to 255, so (byte)-16 becomes
                    	// 240 and is written as F0 instead of a negative value.
                    	int n = mac[i] & 0xFF;
                    	
                    	// bZeroMac stays true only if every byte is 0. An empty array also leaves
                    	// it true, with tmac null, so neither case is added.
                    	if (n > 0)
                    		bZeroMac = false;
                    	
                    	String adr = Integer.toHexString(n).toUpperCase();
                    	if (adr.length() < 2)
                    		adr = "" + adr;
                    	if (i > 0)
                        	tmac += "";
                        else
                        	tmac = "";
                        tmac += adr;                    
                    }
                    if (!bZeroMac)
                    	addrs.add(tmac);
            	}
            	catch (Exception ee)
            	{
            	}
            }
            
            
            for(String addr : addrs)
            {
                if (macAddr == null)
                	macAddr = "";
                else
                	macAddr += "";
                
                macAddr += addr;
            }
                
            // With no usable address at all, a fixed string stands in so the report never carries
            // null for the MAC.
            if (macAddr == null)
            	macAddr = FileChunk.getChars(433 / 117, "");
        }
        catch(Exception e)
        {
        	// Reached when listing the interfaces fails; the fields below are still set if the
        	// process was not ended.
        	reportError(6, null);
            String strlen = (String)MediaStreamBase.sinfo.get("");
	        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
	    	int k = sinfo2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126)));
	    	if (k < 0)
	    	{
        		WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(507 / 131, ""));
                System.exit(1);
	    	}
        }
		
		// The fields are assigned together at the end, so a later report always sees version, MAC
		// and serial from the same collection run.
		this.wowzaVersion = wowzaProVersion;
		this.macAddress = macAddr;
		this.serialNumber = serialNumber;
        this.serverGuid = Server.getInstance().getServerGUID();
        this.sessionGuid = Server.getInstance().getSessionGUID();

	}
	
	/**
	 * Tries each configured host in order until one returns 0, 3 or 7, using the fixed address at
	 * the same index when name lookup fails. A system property can switch to an alternate host and
	 * address list. If every host was tried and each one stopped at step one or two, the report is
	 * queued locally. It returns the error code of the last host tried.
	 */
	private final int runChecks()
	{
		int errCode = 1;
        String property = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
        String hostnames = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
        String hostaddrs = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
        
        if (property != null && property.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
        {
        	hostnames = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
        	hostaddrs = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
        }

        // Both lists are indexed by the same i, so the address list needs at least as many entries
        // as the name list for the fallback to work.
        String csiServers[] = hostnames.split(Base64.valueOf("", -83 + 101));
        String csiIps[] = hostaddrs.split(FileChunk.getChars(1 + 110, ""));
        
        boolean bAllStatusGood = true;
        int i = 0;
        for(;i < csiServers.length; i++)
        {
            String hostIp = null;
        	try
        	{
        		// On a lookup failure hostIp becomes null, and the fixed address for this position
        		// is used instead.
        		hostIp = Inet4Address.getByName(csiServers[i]).getHostAddress();
        	}
        	catch (Exception e)
        	{
        		hostIp = null;
        	}
        	
        	if (hostIp == null)
        		hostIp = csiIps[i];

            CSIResults csiResults = new CSIResults();
            errCode = checkHost(hostIp, csiResults);
            // A resultCode of 1 or 2 means the host failed at the first or second step. Any other
            // value, including 0 for success or an early exception, 3 or 4, clears bAllStatusGood
            // and so prevents queuing.
            if (csiResults.resultCode > 0 && csiResults.resultCode <=2)
            {
            	
            }
            else
            	bAllStatusGood = false;
            
            // Stopping early leaves i below the list length, which skips the queuing branch below.
            // For example, with two hosts, a 4 from the first and a 0 from the second ends the
            // loop with i = 1.
            if (errCode == 0 || errCode == 3 || errCode == 7)
                break;
        }
        
        // No host could be reached: keep the report for a later attempt
        if (i == csiServers.length && bAllStatusGood)
        {
        	// Queuing is attempted only when the marker write-and-read test succeeds.
        	if (verifyLogWritable())
        	{
	            SubSes ses = new SubSes();
		        ses.setSerialNumber(serialNumber);
		        ses.setMacAddress(macAddress);
		        ses.setWowzaProVersion(wowzaVersion);
		        
		        // Building the report increments requestCount even though the report is only
		        // queued here.
		        StringBuffer dataBuffer = buildSystemReport(ses);
		        if (dataBuffer != null)
		        {
		        	List<DelayedLogLine> updatedLines = new ArrayList<DelayedLogLine>();
				   	DelayedLogLine dll = new DelayedLogLine();
				    dll.content = dataBuffer.toString();
				    dll.date = new Date();
				    updatedLines.add(dll);
		        	saveDelayedLines(updatedLines);
		        }
        	}
        }
        
		return errCode;
	}

	/**
	 * Runs the three handshake steps and the report upload against one host with a new SubSes, so
	 * nonces and keys are never shared between hosts. After the steps succeed it sends the queued
	 * reports and then a fresh one, queues again whatever was not sent, and records the failing
	 * step in csiResults. It then checks a date window from sinfo against the date header the host
	 * returned.
	 */
	private final int checkHost(String hostname, CSIResults csiResults)
	{
		int errCode = 1;

        SubSes ses = new SubSes();
        ses.setSerialNumber(serialNumber);
        ses.setMacAddress(macAddress);
        ses.setWowzaProVersion(wowzaVersion);
        
		// The URL is a fixed prefix, the host name or address, then a fixed suffix; every request
		// to this host uses it.
		String checkUrl = Base64.valueOf("", 49 * 47) + hostname + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		int errValue = 0;
		try
		{
			// Each step runs only when the one before returned 0, and errValue records the first
			// step that failed.
			errCode = requestNonceAuth(checkUrl, ses);
			if (errCode != 0)
	        {
	        	errValue = 1;
	        }
	        else
	        {
				errCode = requestDhKeyExchange(checkUrl, ses);
	        	if (errCode != 0)
	        	{
	        		errValue = 2;
	        	}
	        	else
	        	{
		        	errCode = validateSerial(checkUrl, ses);
		        	if (errCode != 0)
		        	{
		        		errValue = 3;
		        	}
		        	else
		        	{
				        // Loading removes the queue file, so from here on the queued entries exist
				        // only in memory until saveDelayedLines writes them back.
				        List<DelayedLogLine> loadLines = loadDelayedLines();
						List<DelayedLogLine> oldLines = new ArrayList<DelayedLogLine>();
	        			DelayedLogLine dll;
	        			// Entries are sent while every send succeeds; after the first failure the
	        			// remaining entries go to oldLines. With three entries and the second send
	        			// failing, only the third entry and the fresh report are saved.
	        			for(DelayedLogLine line : loadLines)
	        			{
	        				StringBuffer dataBuffer = new StringBuffer(line.content);
	        				if (errCode == 0)
	        					errCode = sendReport(checkUrl, ses, dataBuffer, true, line.dateText);
	        				else
	        				{
		        				oldLines.add(line);
	        				}
	        			}
	        			
	        			// The fresh report is built even when an earlier send failed, and building
	        			// it increments requestCount.
	        			StringBuffer dataBuffer = buildSystemReport(ses);
		        		
	        			if (errCode == 0)
	        				errCode = sendReport(checkUrl, ses, dataBuffer, false, null);
	        			else
	        			{
			        		dll = new DelayedLogLine();
			        		dll.content = dataBuffer.toString();
			        		dll.date = new Date();
	        				oldLines.add(dll);
	        			}
		        		
				        if (oldLines.size()> 0)
				        	saveDelayedLines(oldLines);

		        		
		        		// A failed send of either a queued or a fresh report gives errValue 4.
		        		if (errCode != 0)
		        		{
		        			errValue = 4;
		        		}
		        		else
		        		{
		        	        errCode = 0;
		        		}
		        	}
	        	}
	        }			
		}
		catch (Exception e)
		{
		}
		
		// An exception inside the steps leaves errValue at its last value, often 0, and errCode at
		// the last step's result.
		csiResults.resultCode = errValue;
        
		
		String strlen = (String)MediaStreamBase.sinfo.get("");
        String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strlen);
    	// The date window is checked only when the decoded sinfo contains this marker. This part
    	// is outside the try, so a parse error here propagates to runChecks and its caller.
    	int k = sinfo2.indexOf(Base64.valueOf("", 292 / 65));
    	if (k >= 0)
		{

			int start = 0;
			int end = 0;
			
            String linefields[] = sinfo2.split(FileChunk.getChars(80 + 126, ""));
            for(int i = 0; i < linefields.length; i++)
            {
                String fields2[] = linefields[i].split(FileChunk.getChars(41 * 19, ""));
                if(fields2.length == 2)
                {
                    if(fields2[0].equals(""))
                    {
                    	// Only a value that splits into exactly two parts sets start and end;
                    	// otherwise both stay 0.
                    	String dates[] = fields2[1].split(Base64.valueOf("", 17 * 57));
                    	if (dates.length == 2)
                    	{
                    		start = Integer.parseInt(FileChunk.getChars(105 + 18, "") + dates[0]);
                    		end = Integer.parseInt(FileChunk.getChars(23 * 21, "") + dates[1]);
                    	}
                    }
                }
            }
        	
        	// Without a date header from the host nothing is checked, and the method returns
        	// normally.
        	Date hd = ses.getLastHeaderDate();
        	if (hd != null)
        	{
        	   	FastDateFormat headerDateFormat = FastDateFormat.getInstance(Base64.valueOf("", 50 - 44), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        	   	// The header date is formatted in the default time zone and parsed as an int, so
        	   	// the pattern has to produce digits only, or parseInt throws.
        	   	int headerDateValue = Integer.parseInt(headerDateFormat.format(hd));

        	   	// Both bounds are inclusive: with start 100 and end 200, a value of 150 passes and
        	   	// 201 ends the process.
        	   	if (headerDateValue < start || headerDateValue > end)
        	   	{
        	   		WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
                    // This path ends the process with status 0, unlike the other fatal paths in
                    // this class, which use 1.
                    System.exit(0);
        	   	}
        	}
		}
		
        return errCode;
	}
	
	
}
