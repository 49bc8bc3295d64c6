/*
 * Static HTTP helpers: query string splitting and joining, header splitting that respects quotes,
 * a table from status code to reason phrase that includes RTSP codes, and a blocking request
 * through HttpURLConnection that returns the body bytes.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPUtils
{
	/** Splits name=value pairs joined by '&' (values kept as they are). */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		// LinkedHashMap keeps query order, so assembleQueryStr rebuilds pairs in that order; a
		// repeated name keeps its last value at its first position.
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return params;
		if (queryStr.startsWith("?"))
			queryStr = queryStr.substring(1);
		// Empty pieces, as in "a=1&&b", are skipped; only the first '=' splits, so "k=a=b" gives
		// the value "a=b", and a piece without '=' maps to null.
		String[] pairs = queryStr.split("&");
		for (String pair : pairs)
		{
			if (pair.length() == 0)
				continue;
			int pos = pair.indexOf('=');
			if (pos < 0)
				params.put(pair, null);
			else
				params.put(pair.substring(0, pos), pair.substring(pos + 1));
		}
		return params;
	}

	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuilder sb = new StringBuilder();
		// A null map gives an empty string.
		if (params == null)
			return "";
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			if (sb.length() > 0)
				sb.append('&');
			sb.append(entry.getKey());
			// A null value writes the bare name, matching how splitQueryStr reads a pair without
			// '=': {a=1, b=null} gives "a=1&b".
			if (entry.getValue() != null)
				sb.append('=').append(entry.getValue());
		}
		return sb.toString();
	}

	/** Splits a header value at the commas that are not inside quotes; each part trimmed. */
	public static String[] splitPragmas(String value)
	{
		List<String> parts = new ArrayList<String>();
		if (value == null)
			return new String[0];
		boolean inQuotes = false;
		int start = 0;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Each quote toggles the state, so commas between quotes stay inside a part: a, "b,c",
			// d gives three parts.
			if (c == '"')
				inQuotes = !inQuotes;
			else if (c == ',' && !inQuotes)
			{
				String part = value.substring(start, i).trim();
				// Blank parts, as between two adjacent commas, are dropped.
				if (part.length() > 0)
					parts.add(part);
				start = i + 1;
			}
		}
		String part = value.substring(start).trim();
		if (part.length() > 0)
			parts.add(part);
		return parts.toArray(new String[parts.size()]);
	}

	public static String statusCodeToStr(int statusCode)
	{
		switch (statusCode)
		{
			case 100: return "Continue";
			case 101: return "Switching Protocols";
			case 200: return "OK";
			case 201: return "Created";
			case 202: return "Accepted";
			case 204: return "No Content";
			case 206: return "Partial Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 303: return "See Other";
			case 304: return "Not Modified";
			case 307: return "Temporary Redirect";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 406: return "Not Acceptable";
			case 408: return "Request Timeout";
			case 409: return "Conflict";
			case 410: return "Gone";
			case 411: return "Length Required";
			case 412: return "Precondition Failed";
			case 413: return "Request Entity Too Large";
			case 414: return "Request-URI Too Long";
			case 415: return "Unsupported Media Type";
			case 416: return "Requested Range Not Satisfiable";
			case 453: return "Not Enough Bandwidth";
			case 454: return "Session Not Found";
			case 455: return "Method Not Valid in This State";
			case 459: return "Aggregate Operation Not Allowed";
			case 461: return "Unsupported Transport";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 502: return "Bad Gateway";
			case 503: return "Service Unavailable";
			case 504: return "Gateway Timeout";
			case 505: return "HTTP Version Not Supported";
			// Any code not listed, including other 2xx and 5xx codes, maps to "Unknown".
			default: return "Unknown";
		}
	}

	public static byte[] HTTPRequestToByteArray(String url, String method, String contentType, byte[] content)
	{
		// No extra headers and no size limit.
		return HTTPRequestToByteArray(url, method, contentType, content, null, -1);
	}

	/** Sends the request and returns the body of a 2xx response (at most maxSize bytes when maxSize > 0), else null. */
	public static byte[] HTTPRequestToByteArray(String url, String method, String contentType, byte[] content, Map<String, String> headers, long maxSize)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A null or empty method leaves the connection's default in place.
			if (method != null && method.length() > 0)
				conn.setRequestMethod(method);
			if (contentType != null)
				conn.setRequestProperty("Content-Type", contentType);
			if (headers != null)
			{
				// Applied after Content-Type, so a Content-Type entry here replaces the argument.
				for (Map.Entry<String, String> entry : headers.entrySet())
					conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
			if (content != null)
			{
				// The body is written and its stream closed before getResponseCode waits for the
				// response.
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(content);
				os.close();
			}
			int status = conn.getResponseCode();
			// A non-2xx status gives null, the same as a failure.
			if (status < 200 || status >= 300)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (true)
			{
				int len = buf.length;
				// Each read is capped at what is left of maxSize: with maxSize 10000 and a first
				// read of 8192, the next read asks for at most 1808, and the loop stops once 10000
				// bytes are held.
				if (maxSize > 0)
					len = (int) Math.min(len, maxSize - bos.size());
				if (len <= 0)
					break;
				int read = is.read(buf, 0, len);
				if (read < 0)
					break;
				bos.write(buf, 0, read);
			}
			is.close();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			// Any exception, such as an I/O error or a malformed URL, is logged, and the method
			// returns null.
			WMSLoggerFactory.getLogger(HTTPUtils.class).error("HTTPUtils.HTTPRequestToByteArray[" + url + "]: " + e.toString());
		}
		finally
		{
			// disconnect runs on every path, including the early return for a non-2xx status.
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}
}
