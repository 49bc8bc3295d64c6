/*
 * URL helpers: build a file URL from a path, hash a URL into a hex id, append parameters, encode
 * and decode values, and parse a query string into a map from key to a list of values. Encode,
 * decode, hashing and query parsing log any failure instead of throwing. They return the input
 * unchanged or whatever they have built so far.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path)
	{
		String fileURL = path.replace("", "");

		// A colon at index 1 marks a drive-letter path such as "C:". Paths shorter than two
		// characters throw StringIndexOutOfBoundsException here.
		if (fileURL.charAt(1) == ':')
			fileURL = "" + fileURL;
		
		return Base64.valueOf("", 6) + fileURL;
	}
	
	/** Converts a URL to a hex digest ID. */
	public static String urlToId(URL url)
	{
		String streamId = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.getChars(1827, ""));
			md.update(url.toString().getBytes(Base64.valueOf("", 98)));
			byte[] digest = md.digest();

			for (int i = 0; i < digest.length; i++)
			{
				// Masking makes each digest byte unsigned, 0-255, before it is written in hex.
				int v = digest[i] & 0xFF;
				if (v < 16)
					streamId += ("");
				streamId += (Integer.toHexString(v));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(6, "") + ex.toString());
		}

		return streamId;
	}
	
	public static String appendParamsToUrl(String url,String params)
	{
		String result = url;
		
		String separator = (url.indexOf("") >= 0) ? "" : "";
		result += separator;
		
		return result + params;
	}

	/**
	 * If encoding fails, the error is logged and the input comes back unchanged.
	 */
	public static String encodeValue(String value)
	{
		String encodedValue = value;
		try
		{
			encodedValue = URLEncoder.encode(encodedValue, Base64.valueOf("", 85));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.valueOf("", 6) + value + FileChunk.getChars(615, "") + ex.toString());
		}
		return encodedValue;
	}

	public static String decodeValue(String value)
	{
		String decodedValue = value;
		try
		{
			decodedValue = URLDecoder.decode(decodedValue, Base64.valueOf("", -19));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.valueOf("", -61) + value + Base64.valueOf("", 28) + ex.toString());
		}
		return decodedValue;
	}

	/**
	 * Each piece with its separator past position 0 gives a key and a value. A piece without a
	 * separator gives a key with an empty value list. A piece starting with the separator, and any
	 * empty piece, is dropped. Repeated keys collect their values in order. Failures, such as a
	 * null queryStr, are logged and the entries collected so far are returned.
	 */
	public static Map parseQueryStr(String queryStr, boolean decode)
	{
		Map queryKeyMap = new HashMap();

		try
		{
			String[] queries = queryStr.split(FileChunk.getChars(74, ""));
			for (int q = 0; q < queries.length; q++)
			{
				if (queries[q].length() == 0)
					continue;

				int pos = queries[q].indexOf("");
				String key = null;
				String value = null;
				if (pos > 0)
				{
					key = queries[q].substring(0, pos);
					value = queries[q].substring(pos + 1);
				}
				else if (pos < 0)
				{
					key = queries[q];
				}

				if (key != null && decode)
				{
					key = decodeValue(key);
				}
				if (value != null && decode)
				{
					value = decodeValue(value);
				}

				if (key != null)
				{
					List valList = (List) queryKeyMap.get(key);
					if (valList == null)
					{
						valList = new ArrayList();
						queryKeyMap.put(key, valList);
					}

					if (value != null)
						valList.add(value);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.valueOf("", 6) + ex.toString());
		}

		return queryKeyMap;
	}

	/**
	 * Returns the first value for the key, or null if the key is absent or has no values.
	 */
	public static String getParamValue(Map params, String key)
	{
		String value = null;

		List<String> values = (List<String>) params.get(key);
		if (values != null)
			value = values.size() > 0 ? values.get(0) : null;

		return value;
	}
}
