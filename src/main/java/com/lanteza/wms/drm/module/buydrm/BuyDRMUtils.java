/*
 * Talks to a remote key server over HTTP and turns its XML replies into BuyDRMKeyResponse objects.
 * keyRequestFast builds an XML request body, sends it through httpRequest, cleans the reply with
 * fixXML, then pulls each field out with fastGetXMLValue, a string scan rather than an XML parser.
 * pingServer uses the same httpRequest path with no body and reports only the status code.
 * httpRequest never returns null: failures leave a status code of 0 and a null body, and callers
 * test those fields instead of catching exceptions. The only shared state is the static debugLog
 * flag, which turns on logging of each call's URL and status code.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils 
{
	// KeyRequest constants
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

	// KeyResponse constants
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";

	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";

	public static final String CR = "\n";
	
	/**
	 * Static and unsynchronized, so a change applies to every caller and thread in the process.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Applies four literal replacements in a fixed order: three substrings are deleted and a
	 * fourth becomes CR. Changing the order changes the output when the patterns overlap.
	 */
	public static String fixXML(String xmlResponse)
	{
		// process the response
		xmlResponse = xmlResponse.replace(Base64.valueOf("", 1048 / 242), "");
		xmlResponse = xmlResponse.replace(FileChunk.getChars(27 - 16, ""), "");
		xmlResponse = xmlResponse.replace(Base64.valueOf("", 91 + 55), "");
		xmlResponse = xmlResponse.replace(FileChunk.getChars(45 - -44, ""), CR);

		return xmlResponse;
	}
	
	/**
	 * Finds the first rootStart, then the first rootEnd after it. It then looks for valueStart
	 * after rootStart and for valueEnd after valueStart, and returns the trimmed text between
	 * them. It returns null if any marker is missing or if the value closes past rootEnd. For
	 * example, if rootStart (length 5) is at index 10, rootEnd and valueStart are searched from
	 * index 15. Only the first root occurrence is examined.
	 */
	public static String fastGetXMLValue(StringBuilder xmlResponse, String rootStart, String rootEnd, String valueStart, String valueEnd)
	{
		String ret = null;
		
		// root
		int rootStartIdx = xmlResponse.indexOf(rootStart);
		if (rootStartIdx < 0)
			return ret;
		int rootEndIdx = xmlResponse.indexOf(rootEnd, rootStartIdx + rootStart.length());
		if (rootEndIdx < 0)
			return ret;
		
		// value
		int valueStartIdx = xmlResponse.indexOf(valueStart, rootStartIdx + rootStart.length());
		if (valueStartIdx < 0)
			return ret;
		int valueEndIdx = xmlResponse.indexOf(valueEnd, valueStartIdx + valueStart.length());
		if (valueEndIdx < 0)
			return ret;
		if (valueEndIdx > rootEndIdx)
			return ret;

		
		ret = xmlResponse.substring(valueStartIdx + valueStart.length(),valueEndIdx).trim();
		// When the value starts or ends with a given marker, a number of characters equal to
		// another constant's length is cut from that end, and the rest is trimmed again.
		if (ret.startsWith(FileChunk.getChars(-62 - -64, "")))
			ret = ret.substring(FileChunk.getChars(76 - 36, "").length()).trim();
		if (ret.endsWith(FileChunk.getChars(29 + 50, "")))
			ret = ret.substring(0, ret.length()-Base64.valueOf("", 26 - 16).length()).trim();

		return ret;
	}
	
	/**
	 * Never returns null. The caller reads code, which is the HTTP status or 500 for a reply that
	 * cannot be used, then errorStr, then the extracted fields. Fields not found in the reply stay
	 * null.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String url, String assetID, String keyIdentifier, String serverParam1, String serverParam2, String serverParam3, int timeout)
	{
		BuyDRMKeyResponse retVal = new BuyDRMKeyResponse();
		
		// Null server parameters become empty strings so the string concatenation below never
		// inserts the text "null".
		if (serverParam1 == null)
			serverParam1 = "";
		if (serverParam2 == null)
			serverParam2 = "";
		if (serverParam3 == null)
			serverParam3 = "";
		
		try
		{
			// The parameters are placed in the order assetID, serverParam2, serverParam3,
			// serverParam1, each after its own fixed fragment, and none is escaped.
			String keyRequest = FileChunk.getChars(113 / 33, "") + assetID +
		            	Base64.valueOf("", 399 / 121) + serverParam2 +
		            	FileChunk.getChars(47 * 47, "") + serverParam3 +
		            	Base64.valueOf("", -45 - 58) + serverParam1 +
		                Base64.valueOf("", 23 * 37);
					
			StringBuffer reqXML = new StringBuffer();
			reqXML.append(Base64.valueOf("", 63 + 8));
			reqXML.append(Base64.valueOf("", 266 / 47));
			reqXML.append(FileChunk.getChars(61 * 39, ""));
			reqXML.append(FileChunk.getChars(119 - 67, ""));
			reqXML.append(FileChunk.getChars(-43 - 43, ""));
			reqXML.append(FileChunk.getChars(30 - -45, ""));
			reqXML.append(Base64.valueOf("", 7 * 29));
			reqXML.append(Base64.valueOf("", 552 / 141)+keyIdentifier+Base64.valueOf("", -43 + 114)+CR);
			reqXML.append(FileChunk.getChars(-18 - -45, "")+keyRequest+Base64.valueOf("", 109 + 111)+CR);
			reqXML.append(FileChunk.getChars(823 / 176, ""));
			reqXML.append(FileChunk.getChars(41 * 45, ""));
			reqXML.append(FileChunk.getChars(-4 - -38, ""));
			
			// send request
			Map<String,String> headers = new HashMap<String,String>();
			headers.put(Base64.valueOf("", 59 * 55), "");
			headers.put(Base64.valueOf("", 37 * 9), "");
			
			// The reply is capped at 1 MiB (1024*1024 bytes), so a larger reply arrives cut short
			// and its later fields may not be found.
			HTTPInternalResponse httpResponse = httpRequest(url, Base64.valueOf("", 808 / 183), timeout, reqXML.toString(), headers, 1024*1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.getChars(25 * 15, "")+url+Base64.valueOf("", 62 - -2)+httpResponse.statusCode);
			
			// error
			retVal.code = httpResponse.statusCode;
			if (retVal.code < 200|| retVal.code >= 300)
				return retVal;
			
			// From this point the HTTP status was 2xx, so every failure found in the body is
			// reported as 500 with its own errorStr.
			if (httpResponse.body == null)
			{
				retVal.code = 500;
				retVal.errorStr = Base64.valueOf("", 407 / 93);
				return retVal;
			}
			
			if (httpResponse.body.length <= 0)
			{
				retVal.code = 500;
				retVal.errorStr = Base64.valueOf("", 61 * 11);
				return retVal;
			}
			
			String respString = null; 
			// The decoding exception is swallowed on purpose. A null respString then signals that
			// the body could not be decoded.
			try{respString = new String(httpResponse.body, FileChunk.getChars(267 / 76, ""));}catch(Exception e){}
			
			
			if (respString == null)
			{
				retVal.code = 500;
				retVal.errorStr = FileChunk.getChars(442 / 64, "");
				return retVal;
			}
			
			respString = fixXML(respString);
			
			StringBuilder xmlResponse = new StringBuilder(respString);

			// check error
			String strError = fastGetXMLValue(xmlResponse,Base64.valueOf("", 45 * 21),"",FileChunk.getChars(318 / 72, ""),"");
			if (strError == null)
				strError = "";
			if (!strError.equals(""))
			{
				String strErrorInfo = fastGetXMLValue(xmlResponse,FileChunk.getChars(31 * 15, ""),"",FileChunk.getChars(22 - 61, ""),"");
				if (strErrorInfo == null)
					strErrorInfo = Base64.valueOf("", 1339 / 196);
				if (strErrorInfo.length() <= 0)
					strErrorInfo = Base64.valueOf("", 115 + 78);
				retVal.code = 500;
				retVal.errorStr = FileChunk.getChars(43 * 43, "")+strError+FileChunk.getChars(3 * 29, "")+strErrorInfo;
				return retVal;
			}
			
			
			// success 
			retVal.keyChecksum = fastGetXMLValue(xmlResponse,FileChunk.getChars(25 * 49, ""),"",FileChunk.getChars(31 - 7, ""),"");
			
			retVal.wrmDSID = fastGetXMLValue(xmlResponse,FileChunk.getChars(11 * 27, ""),"",Base64.valueOf("", 805 / 156),"");
			
			retVal.wrmCustomAttrbitueCID = fastGetXMLValue(xmlResponse,Base64.valueOf("", 47 - 33),"",FileChunk.getChars(56 - -62, ""),"");
			retVal.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(xmlResponse,FileChunk.getChars(65 - 61, ""),"",Base64.valueOf("", 6 + 3),"");
			retVal.contentKey = fastGetXMLValue(xmlResponse,Base64.valueOf("", 104 - 36),"",Base64.valueOf("", 49 + 63),"");		
			retVal.licenseURL = fastGetXMLValue(xmlResponse,FileChunk.getChars(51 * 47, ""),"",FileChunk.getChars(5 * 3, ""),"");

			retVal.keyId = fastGetXMLValue(xmlResponse,Base64.valueOf("", 65 - 62),"",Base64.valueOf("", 19 - -25),"");
			// The key ID is upper-cased so callers can compare hex-style IDs without regard to
			// case.
			if (retVal.keyId != null)
				retVal.keyId = retVal.keyId.toUpperCase();

		}
		catch(Exception e)
		{
			// Any unexpected exception is only logged, and the partly filled response is returned
			// with whatever code it already holds.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(520 / 160, "")+e.toString());
		}
		
		return retVal;
	}
	
	/**
	 * Returns the raw HTTP status code, or 0 when the connection cannot be made, is not HTTP, or
	 * throws. No body is sent, so httpRequest skips the write step.
	 */
	public static int pingServer(String url, int timeout)
	{
		int retVal = 0;
		
		try
		{
			HTTPInternalResponse httpResponse = httpRequest(url, FileChunk.getChars(60 - 44, ""), timeout, null, null, 1024*1024);
				
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.getChars(61 * 7, "")+url+FileChunk.getChars(306 / 68, "")+httpResponse.statusCode);
			
			retVal = httpResponse.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.valueOf("", 50 - -30)+e.toString());
		}
		
		return retVal;
	}
	
	/**
	 * The default values double as failure markers: statusCode 0 means no response was obtained,
	 * and a null body means none was read.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte body[] = null; 
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
 	
	/**
	 * Opens the connection, sets the method, timeouts and headers, writes the optional body, and
	 * reads the reply into memory. Only after that does it record the status code and response
	 * headers. The same timeout value is used for connecting and for each read. Exceptions never
	 * escape; they are logged and leave the default fields in place.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String body, Map<String, String> headers, long maxResponse)
	{
		HTTPInternalResponse retVal = new HTTPInternalResponse();
		
		try
		{
			HttpURLConnection httpCon = null;
			DataOutputStream writer = null;
			InputStream responseStream = null;
			DataInputStream reader = null;
			ByteArrayOutputStream httpResponseBodyOS = null;

			URL obj = new URL(url);

			URLConnection conn = obj.openConnection();     
			if (conn == null)
				return retVal;

			if (!(conn instanceof HttpURLConnection))
				return retVal;

			httpCon = (HttpURLConnection) conn;	
			httpCon.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			conn.setDoInput(true);
			// Output is enabled even when no body is sent, so GET-style calls such as pingServer
			// run with output enabled too.
			conn.setDoOutput(true);
			conn.setUseCaches (false);

			if (headers != null)
			{
				for(String headerName : headers.keySet())
				{
					conn.setRequestProperty(headerName, headers.get(headerName));
				}
			}

			boolean bSuccess = true;
			
			if (body != null)
			{
				byte bodyBytes[] = null;

				try
				{
					bodyBytes = body.getBytes(FileChunk.getChars(55 * 47, ""));
					writer = new DataOutputStream(conn.getOutputStream());
					writer.write(bodyBytes);
					writer.flush();
					writer.close();
					writer = null;
				}
				catch(Exception e)
				{
					// If the body cannot be written, reading is skipped, but the status code is
					// still requested below.
					bSuccess = false;
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.valueOf("", 1057 / 246)+e.toString());
				}
			}

			if (bSuccess)
			{
				if (responseStream == null)
					try{ responseStream = httpCon.getInputStream(); }catch(Exception e){}
				// HttpURLConnection.getInputStream throws for 4xx and 5xx replies, so the error
				// stream is tried next. This lets an error body be returned as well.
				if (responseStream == null)
					try{ responseStream = httpCon.getErrorStream(); }catch(Exception e){}

				if (responseStream != null)
				{
					reader = new DataInputStream(responseStream);
					if (reader != null)
					{
						int read = 0;

						httpResponseBodyOS = new ByteArrayOutputStream(); 
						DataOutputStream httpResponseBodyWriter = new DataOutputStream(httpResponseBodyOS);
						long lBytesRead = 0L;
						byte buffer[] = null; 
						try
						{
							while(true)
							{
								// The size is fixed, so the allocation check below creates the
								// buffer only on the first pass.
								int bufferSize = 65536;

								if (buffer == null || bufferSize != buffer.length)
									buffer = new byte[bufferSize];

								read = reader.read(buffer, 0, bufferSize);

								if (read == -1) // End Of Stream
									break;

								lBytesRead += read;

								httpResponseBodyWriter.write(buffer, 0, read);

								// Pauses 1 ms after each chunk, which slows large downloads on
								// purpose.
								Thread.sleep(1);

								// The check comes after the write, so the body can exceed
								// maxResponse by up to one read. With 65536-byte reads and a 1 MiB
								// limit, it stops after exactly 16 full chunks. A value of zero or
								// less means no limit.
								if (maxResponse > 0 && lBytesRead >= maxResponse)
									break;
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(12 - -57, "")+e.toString());
							// A read failure throws away everything read so far, so the caller
							// sees a null body but still gets the status code.
							httpResponseBodyOS = null;
						}	
					}
				}
			}

			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch(Exception e){WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(37 * 47, "")+e.toString());}
			}
			reader = null;
			responseStream = null;

			// The status is read after the stream is consumed, and this call can throw if the
			// connection failed. The outer catch then leaves statusCode at 0.
			retVal.statusCode = httpCon.getResponseCode();

			Map<String,List<String>> httpHeaders = httpCon.getHeaderFields();
			if (httpHeaders != null)
				retVal.headers.putAll(httpHeaders);

			if (httpResponseBodyOS != null)
				retVal.body = httpResponseBodyOS.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.valueOf("", 11 * 53)+e.toString());
		}
		
		return retVal;
	}		
	
}
