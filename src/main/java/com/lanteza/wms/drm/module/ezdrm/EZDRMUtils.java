/*
 * Sends key requests and probes over HttpURLConnection and turns the replies into EZDRMKeyResponse
 * objects or status codes. keyRequest builds a text body from fixed pieces plus the asset id and
 * method, then sends it through httpRequest with two request properties. On a 2xx reply with a
 * body, it parses the reply as XML and reads four values by XPath. pingServer sends no body and
 * returns only the status. httpRequest never throws: failures are logged and callers get default
 * values, and the shared debugLog flag turns on info logging of URL and status.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils {
	
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	
	public static final String CR = "\n";
	
	/**
	 * Static and shared by every caller of keyRequest and pingServer, so setting it affects all
	 * threads at once.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Never returns null. On failure the result keeps null fields and whatever code was set before
	 * the failure. timeout is passed to both the connect and the read timeout.
	 */
	public static EZDRMKeyResponse keyRequest(String serverURL, String assetId, String method, int timeout) {
		EZDRMKeyResponse keyResponse = new EZDRMKeyResponse();
		String schemeName = Base64.valueOf("", 35 - 53);
		// schemeName and authValue each appear twice: once inside the body, and once joined as
		// authValue followed by schemeName in a request property.
		String authValue = FileChunk.getChars(912 / 140, "");
		
		try
		{
			StringBuffer content = new StringBuffer();
			content.append(FileChunk.getChars(924 / 146, ""));
			content.append(Base64.valueOf("", 104 - 32));
			content.append(Base64.valueOf("", 28 - -5));
			content.append(Base64.valueOf("", 218/37));
			content.append(Base64.valueOf("", 64+33));
			content.append(Base64.valueOf("", 27 * 49));
			// Each line that carries a value ends with CR, a single newline character.
			content.append("" + schemeName + Base64.valueOf("", 53 * 41) + authValue + FileChunk.getChars(56 - 29, "") + CR);
			content.append(Base64.valueOf("", 124+48) + assetId + FileChunk.getChars(4 - -21, "") + CR);					// assetid
			content.append(FileChunk.getChars(43 - -28, "") + method + Base64.valueOf("", 34 - -26) + CR);		// method
			content.append(Base64.valueOf("", 89+10) + schemeName + "" + CR);
			content.append(Base64.valueOf("", 648/141));
			content.append(Base64.valueOf("", -17+24));

			Map<String,String> requestProperties = new HashMap<String,String>();
			requestProperties.put(FileChunk.getChars(19 + 49, ""), "");
			requestProperties.put(FileChunk.getChars(-45 - 14, ""), authValue + schemeName);

			// The reply is capped at 1048576 bytes, which is 16 full 65536-byte chunks. A longer
			// reply is cut off, and parsing the truncated XML would then fail and be logged below.
			HTTPInternalResponse httpResponse = httpRequest(serverURL, FileChunk.getChars(856 / 124, ""), timeout, content.toString(), requestProperties, 1048576);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.getChars(61 * 61, "") + serverURL + FileChunk.getChars(9 + 25, "") + httpResponse.responseCode);
			
			keyResponse.code = httpResponse.responseCode;
			// Only 2xx statuses are parsed. For a status such as 404 the code is kept but all four
			// fields stay null.
			if (keyResponse.code >= 200 && keyResponse.code < 300) {
				if (httpResponse.body != null && httpResponse.body.length > 0) {
					String response = null;
					try {
						// A decoding failure leaves response null and silently skips parsing. The
						// decoded string only gates parsing, because the parser reads the raw
						// bytes.
						response = new String(httpResponse.body, FileChunk.getChars(23+21,""));
					} catch(Exception e) {}
					
					if(response!=null) {
						XPath xpath = XMLUtils.newXPathFactory().newXPath();
						DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
						// Response comes from a remote server: do not resolve external entities
						docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						docBuilderFactory.setXIncludeAware(false);
						docBuilderFactory.setExpandEntityReferences(false);
						DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
						Document document = docBuilder.parse(new ByteArrayInputStream(httpResponse.body));

						if(document!=null) {
							Element rootElement = document.getDocumentElement();						
							// Each value is looked up from the document root with the same XPath
							// instance.
							keyResponse.keyId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-7 - 36, ""), rootElement);
							keyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, Base64.valueOf("", 14 - 57), rootElement);
							keyResponse.contentKey = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(29 - 11, ""), rootElement);
							keyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(833 / 216, ""), rootElement);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Parser and network exceptions all end here. A code assigned earlier survives, so a
			// 200 result with null fields can mean the XML failed to parse.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(39 * 21, "") + e.toString());
		}
	
		return keyResponse;
	}

	
	/**
	 * Returns 0 when no status could be read. httpRequest itself logs and returns code 0 in that
	 * case, so the catch here only sees failures such as the debug logging.
	 */
	public static int pingServer(String serverURL, int timeout) {
		int code = 0;
		try {
			HTTPInternalResponse httpResponse = httpRequest(serverURL, Base64.valueOf("", -66 - 61), timeout, null, null, 1048576);

			if(debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.valueOf("", 11 * 19) + serverURL + FileChunk.getChars(32 - 49, "") + httpResponse.responseCode);
			
			code = httpResponse.responseCode;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(-37 - 42, "") + e.toString());
		}
		
		return code;
	}
    
	/**
	 * The defaults are status 0, a null body and an empty headers map. The map is never null, so
	 * callers can read it without a check.
	 */
	static class HTTPInternalResponse {
		int responseCode = 0;
		byte[] body = null;
		Map<String,List<String>> headers = new HashMap<String,List<String>>();
	}
	
	/**
	 * Always returns an object. If maxReadBytes is zero or negative, the whole body is read with
	 * no cap.
	 */
	public static HTTPInternalResponse httpRequest(String requestURL, String method, int timeout, String content, Map<String,String> requestProperties, long maxReadBytes) {
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();

		try {
			URL url = null;
			HttpURLConnection connection = null;					// HTTPUrlConnection
			InputStream responseIS = null;
			DataInputStream responseDIS = null;
			ByteArrayOutputStream responseBAOS = null;
			
			url = new URL(requestURL);

			URLConnection urlConnection = url.openConnection();
			if (urlConnection == null)
				return httpResponse;

			// If it's HTTP, then we will grab the connection variable with proper type.
			if (urlConnection instanceof HttpURLConnection) {
				connection = (HttpURLConnection) urlConnection;
			} else
				return httpResponse;
		
			connection.setRequestMethod(method);
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			
			if(requestProperties!=null) {
				Iterator<String> piter = requestProperties.keySet().iterator();
				while (piter.hasNext()) {
					String propertyName = piter.next();
					urlConnection.setRequestProperty(propertyName, requestProperties.get(propertyName));
				}
			}
			
			boolean contentError = false;
			// A body is written only when content is non-null. If writing fails, reading is
			// skipped, but the status is still requested below.
			if(content!=null) {
				try {
					byte[] postBodyBytes = content.getBytes(FileChunk.getChars(91-32,""));
				
					DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
					dos.write(postBodyBytes);
					dos.flush();
					dos.close();
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(56 - -39, "") + e.toString());
					contentError = true;
				}
			}

			if(!contentError) {
				responseIS = null;
				try {
					// HttpURLConnection throws here for error statuses such as 4xx and 5xx, so the
					// error stream is tried next. This keeps error bodies available.
					responseIS = connection.getInputStream();
				} catch (Exception e) {
				}

				if (responseIS == null) {
					try {
						responseIS = connection.getErrorStream();
					} catch (Exception e) {
					}
				}

				if (responseIS != null) {
					responseDIS = new DataInputStream(responseIS);

					// Read the response to one byte array (up to maxReadBytes, if positive).
					if (responseDIS != null) {
						responseBAOS = new ByteArrayOutputStream();
						DataOutputStream responseDOS = new DataOutputStream(responseBAOS);
						try {
							long readBytes = 0;
							int chunkBytes = 0;
							int chunkLen = 65536;
							byte[] chunkBuff = new byte[chunkLen];

							while (true) {
								// The cap is checked only after a chunk is stored. With a cap of
								// 1048576 and 65536-byte reads, the loop can store up to 1048576 +
								// 65535 bytes.
								chunkBytes = responseDIS.read(chunkBuff, 0, chunkLen);
								if (chunkBytes == -1)
									break;

								readBytes += chunkBytes;
								responseDOS.write(chunkBuff, 0, chunkBytes);
								// Pauses one millisecond per chunk. An interrupt raises
								// InterruptedException, which is handled by the catch below.
								Thread.sleep(1);
								if (maxReadBytes > 0 && readBytes >= maxReadBytes)
									break;
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(75 - 20, "") + e.toString());
							// Any read failure throws away the bytes collected so far, so the body
							// stays null and is not returned partially.
							responseBAOS = null;
						}
					}
				}
			}
			
			if (responseDIS != null) {
				try {
					responseDIS.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.valueOf("", 95 + 126) + e.toString());
				}
			}
			responseDIS = null;

			// If this throws, the outer catch logs it, and the result keeps status 0 with no
			// headers and no body.
			httpResponse.responseCode = connection.getResponseCode();
			
			Map<String,List<String>> headers = connection.getHeaderFields();
			// HttpURLConnection reports the status line under a null key. HashMap accepts that
			// key, so it is copied along with the rest.
			if(headers!=null)
				httpResponse.headers.putAll(headers);
			
			// body stays null when there was no stream, the write failed, or the read failed.
			if (responseBAOS != null)
				httpResponse.body = responseBAOS.toByteArray();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.valueOf("", 25 * 47) + e.toString());
		}

		return httpResponse;
	}

}
