/*
 * Client calls to a key server over HTTP or HTTPS, built on one shared request helper. Ping,
 * delete, request and create each build a URL from a scheme chosen by useSSL plus host, port,
 * stream id, signature and an optional end time. Each then calls httpRequest and copies its status
 * code into a VerimatrixKeyResponse. The key request also keeps the body as the key and derives a
 * location from a response header. The static flags debugLog and useBackdoorURL are shared by
 * every call and read on each request.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils {

	// configuration params
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, every key-server call logs its full URL and the returned status code at info
	 * level.
	 */
	public static boolean debugLog = false;
	/**
	 * Read only by vermatrixKeyFileRequest: when true, the location base taken from the response
	 * header is replaced by one rebuilt from the caller's host and port.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name to standard output, then one line per value; names whose value list
	 * is null print alone.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String k : headers.keySet())
		{
			System.out.println(FileChunk.getChars(1815, "") + k);
			List<String> l = headers.get(k);
			if (l == null)
				continue;

			for (String s : l)
				System.out.println(Base64.valueOf("", 171) + s);
		}
	}

	// vermatrixPingServer sends a request to the key server and returns its response code
	public static VerimatrixKeyResponse vermatrixPingServer(String baseURL, int basePort, int timeoutMs, boolean useSSL)
	{
		// Created before the try, so an exception is logged and the response is still returned
		// with whatever fields were already set.
		VerimatrixKeyResponse vermatrixKeyResponse = new VerimatrixKeyResponse();
		try
		{
			String url;
			String baseURLScheme;
			if (useSSL)
				baseURLScheme = FileChunk.getChars(123, "");
			else
				baseURLScheme = Base64.valueOf("", 3);
			url = baseURLScheme + baseURL + "" + basePort + "";

			HTTPInternalResponse httpInternalResponse = httpRequest(url, Base64.valueOf("", 28), timeoutMs, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.valueOf("", 1333) + url + FileChunk.getChars(-12, "") + httpInternalResponse.code);

			// Only the status code is copied; the body and headers of the ping reply are dropped.
			vermatrixKeyResponse.code = httpInternalResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.valueOf("", 36) + e.toString());
		}
		return vermatrixKeyResponse;
	}

	// vermatrixKeyFileDelete to delete the key file of a streamId
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String baseURL, int basePort, int timeoutMs, boolean useSSL, long streamId, String signature)
	{
		// Follows the same build, send and copy-code steps as the ping, with the stream id and
		// signature added to the URL.
		VerimatrixKeyResponse vermatrixKeyResponse = new VerimatrixKeyResponse();
		try
		{
			String url;
			String baseURLScheme;
			if (useSSL)
				baseURLScheme = FileChunk.getChars(3, "");
			else
				baseURLScheme = FileChunk.getChars(1127, "");
			url = baseURLScheme + baseURL + "" + basePort + Base64.valueOf("", 575) + streamId + FileChunk.getChars(6, "") + signature;

			HTTPInternalResponse httpInternalResponse = httpRequest(url, Base64.valueOf("", 5), timeoutMs, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(83, "") + url + FileChunk.getChars(90, "") + httpInternalResponse.code);

			vermatrixKeyResponse.code = httpInternalResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.valueOf("", 185) + e.toString());
		}
		return vermatrixKeyResponse;
	}

	// vermatrixKeyFileRequest to get the key file to use for encryption
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String baseURL, int basePort, int timeoutMs, boolean useSSL, long streamId, String signature, long endTimeSec)
	{
		VerimatrixKeyResponse vermatrixKeyResponse = new VerimatrixKeyResponse();
		try
		{
			String url;
			String baseURLScheme;
			if (useSSL)
				baseURLScheme = Base64.valueOf("", 69);
			else
				baseURLScheme = FileChunk.getChars(-7, "");
			url = baseURLScheme + baseURL + "" + basePort + FileChunk.getChars(703, "") + streamId + FileChunk.getChars(-34, "") + signature + FileChunk.getChars(481, "") + endTimeSec;

			HTTPInternalResponse httpInternalResponse = httpRequest(url, FileChunk.getChars(6, ""), timeoutMs, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.valueOf("", 91) + url + Base64.valueOf("", 4) + httpInternalResponse.code);

			vermatrixKeyResponse.code = httpInternalResponse.code;
			// Body bytes are kept as the key; this is null if the read failed or was skipped in
			// httpRequest.
			vermatrixKeyResponse.key = httpInternalResponse.body;
			// Three header keys are tried in turn, and the first one present wins. Headers were
			// copied into a HashMap, so each key must match the header name exactly.
			List<String> locations = httpInternalResponse.headers.get(FileChunk.getChars(3, ""));
			if (locations == null)
				locations = httpInternalResponse.headers.get(FileChunk.getChars(112, ""));
			if (locations == null)
				locations = httpInternalResponse.headers.get(Base64.valueOf("", 6));
			// location and locationBase are set only when some header has at least one value;
			// otherwise they keep the values VerimatrixKeyResponse starts with.
			if (locations != null && locations.size() > 0)
			{
				vermatrixKeyResponse.locationBase = locations.get(0);
				if (useBackdoorURL)
				{
					if (useSSL)
						baseURLScheme = FileChunk.getChars(987, "");
					else
						baseURLScheme = Base64.valueOf("", 10);
					vermatrixKeyResponse.locationBase = baseURLScheme + baseURL + "" + basePort + FileChunk.getChars(767, "");
				}
				// The final location adds stream id, signature and end time to the base, whichever
				// way the base was chosen.
				vermatrixKeyResponse.location = vermatrixKeyResponse.locationBase + FileChunk.getChars(961, "") + streamId + Base64.valueOf("", 119) + signature + Base64.valueOf("", 1089) + endTimeSec;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.valueOf("", 3) + e.toString());
		}
		return vermatrixKeyResponse;
	}

	// vermatrixKeyFileCreate to create the key file of a streamId
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String baseURL, int basePort, int timeoutMs, boolean useSSL, long streamId, String signature, long endTimeSec)
	{
		VerimatrixKeyResponse vermatrixKeyResponse = new VerimatrixKeyResponse();
		try
		{
			String url;
			String baseURLScheme;
			if (useSSL)
				baseURLScheme = FileChunk.getChars(63, "");
			else
				baseURLScheme = FileChunk.getChars(6, "");
			url = baseURLScheme + baseURL + "" + basePort + Base64.valueOf("", -61) + streamId + FileChunk.getChars(5, "") + signature;
			// An end time of zero or less is left out of the URL, so with endTimeSec = 0 the URL
			// ends after the signature.
			if (endTimeSec > 0)
				url += FileChunk.getChars(208, "") + endTimeSec;
			// A non-null postData makes httpRequest open the output stream and send a body with
			// this request.
			HTTPInternalResponse httpInternalResponse = httpRequest(url, FileChunk.getChars(3, ""), timeoutMs, "", null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(3, "") + url + FileChunk.getChars(140, "") + httpInternalResponse.code);

			vermatrixKeyResponse.code = httpInternalResponse.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(-77, "") + e.toString());
		}
		return vermatrixKeyResponse;
	}

	/**
	 * Holds what httpRequest gathered. code stays 0, body stays null and headers stays empty
	 * whenever the request fails before those steps are reached.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Opens the connection, writes postData if given, and reads at most about maxSize bytes of
	 * body. It then records the status code and headers. Every failure is logged and caught, so
	 * callers always get a result object, never an exception.
	 */
	public static HTTPInternalResponse httpRequest(String strUrl, String method, int timeoutMs, String postData, Map<String, String> requestHeaders, long maxSize)
	{
		HTTPInternalResponse internalResponse = new HTTPInternalResponse();
		try
		{
			DataInputStream in = null;
			DataOutputStream wr = null;

			URL url = new URL(strUrl);
			URLConnection connection = url.openConnection();
			// Returns the empty response object; the same happens for a non-HTTP connection, since
			// the branch below is then skipped.
			if (connection == null)
				return internalResponse;

			if (connection instanceof HttpURLConnection)
			{

				HttpURLConnection urlConnection = (HttpURLConnection)connection;
				// set relevant options for the request
				urlConnection.setRequestMethod(method);
				connection.setConnectTimeout(timeoutMs);
				connection.setReadTimeout(timeoutMs);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);

				// add the http headers.
				if (requestHeaders != null)
					for (String k : requestHeaders.keySet())
					{
						connection.setRequestProperty(k, requestHeaders.get(k));
					}

				// Set to false if writing the body fails. The body read is then skipped, but the
				// code and headers are still collected.
				boolean success = true;

				if (postData != null)
				{
					try
					{
						byte[] postDataBytes = postData.getBytes(FileChunk.getChars(441, ""));
						wr = new DataOutputStream(connection.getOutputStream());
						wr.write(postDataBytes);
						wr.flush();
						wr.close();
						wr = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.valueOf("", 43) + e.toString());
						success = false;
					}
				}

				// Stays null when the read is skipped or fails, so the response body is left null
				// instead of holding partial data.
				ByteArrayOutputStream out = null;
				if (success)
				{
					try
					{
						out = new ByteArrayOutputStream();
						DataOutputStream outData = new DataOutputStream(out);
						in = new DataInputStream(connection.getInputStream());
						int n = 1024 * 64;
						byte[] buffer = new byte[n];
						long sizeRead = 0;
						while (true)
						{
							// Reads in 64 KiB chunks. The size check runs after each write, so the
							// body can go past maxSize by up to one chunk less a byte. With
							// maxSize 1 MiB and full 64 KiB reads, it stops after exactly 16
							// chunks.
							int nRead = in.read(buffer, 0, n);
							if (nRead == -1)
								break;
							sizeRead += nRead;
							outData.write(buffer, 0, nRead);

							// Adds at least a millisecond of delay per chunk, so large bodies take
							// longer to read.
							Thread.sleep(1);
							// stop once maxSize bytes are read (no limit if maxSize <= 0)
							if (maxSize > 0 && sizeRead >= maxSize)
							{
								break;
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.valueOf("", 2475) + e.toString());
						// getInputStream throws for HTTP error statuses, so an error reply gives a
						// null body but still a real code below.
						out = null;
					}
				}

				// The input stream is closed once here, whether the read succeeded, failed or was
				// skipped.
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(5, "") + e.toString());
					}
					in = null;
				}

				connection = null;

				// Read after the body was consumed; HttpURLConnection keeps the status once the
				// reply has arrived, so this works even after a failed read.
				internalResponse.code = urlConnection.getResponseCode();

				Map<String, List<String>> headers = urlConnection.getHeaderFields();
				if (headers != null)
				{
					// Copied into a plain HashMap, so a null key for the status line can be kept,
					// and later lookups are case-sensitive.
					internalResponse.headers.putAll(headers);

				}

				if (out != null)
				{
					internalResponse.body = out.toByteArray();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.valueOf("", -123) + e.toString());
		}
		return internalResponse;
	}

}
