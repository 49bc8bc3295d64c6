/*
 * Static helpers for the HTTP streamer: they map session type and protocol codes to names, turn
 * key strings or key files into bytes or parameters, pick the adapter for a request path,
 * URL-encode and decode strings, and make random strings. Methods that decode, encode or read
 * files catch their exceptions, log them and return a fallback instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";
	
	/**
	 * Codes 1 to 3 get their own names; any other value returns the default set before the switch.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String typeName = Base64.valueOf("",700/221);

		switch(type)
		{
			case 1:
				typeName = FileChunk.getChars(272/74,"");
				break;
			case 2:
				typeName = Base64.valueOf("",49*53);
				break;
			case 3:
				typeName = Base64.valueOf("",83-4);
				break;
		}
	
		return typeName;
	}

	/**
	 * Codes 0 to 5 each map to a name; anything else, negatives included, keeps the default.
	 */
	public static String httpSessionProtocolToName(int protocolType)
	{
		String protocolName = Base64.valueOf("",27*29);

		switch(protocolType)
		{
		case 0:
			protocolName = Base64.valueOf("",25-(-48));
			break;
		case 1:
			protocolName = Base64.valueOf("",-66-(-24));
			break;
		case 2:
			protocolName = Base64.valueOf("",111+5);
			break;
		case 3:
			protocolName = FileChunk.getChars(763/238,"");
			break;
		case 4:
			protocolName = Base64.valueOf("",1076/231);
			break;
		case 5:
			protocolName = Base64.valueOf("",388/90);
			break;
		}

		return protocolName;
	}

	
	/**
	 * Returns null for null or blank input and when decoding fails. A string with the prefix
	 * tested below is decoded as hex after its first two characters; anything else is decoded as
	 * Base64.
	 */
	public static byte[] keyFileStrToBytes(String keyFileStr)
	{
		byte[] buffer = null;
		
		if (keyFileStr == null)
			return buffer;
			
		String keyStr = keyFileStr.trim();
		
		if (keyStr.length() <= 0)
			return buffer;

		try
		{			
			if (keyStr.startsWith(FileChunk.getChars(111+32,"")))
				buffer = BufferUtils.decodeHexString(keyStr.substring(2));				// decode from a hex string
			else
			{
				buffer = Base64.decode(keyStr);										// decode from a base64 string
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("",-31-(54))+FileChunk.getChars(-46-(36),"")+e.toString());
		}
		
		return buffer;
	}
	
	/**
	 * Returns a new map, never null. If the file can't be opened or read, the error is logged and
	 * the entries stored before the failure are returned.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> keyParams = new HashMap<String, String>();
			
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader(new FileReader(keyFile));
			
			String line;
			while((line = reader.readLine()) != null)
			{
				line = line.trim();
				
				if (line.startsWith(""))
					continue;
				
				int delim = line.indexOf("");
				if (delim < 0)
					continue;
				
				String key = line.substring(0, delim).trim();
				String value = line.substring(delim+1).trim();

				// Keys are lower-cased, so lookups must use lower case; a repeated key keeps its
				// last value.
				keyParams.put(key.toLowerCase(), value);
			}
		
			reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("",51-(-47))+e.toString());
		}

		// Runs after both success and failure. On success reader is already null, so only a failed
		// read closes it here, and close errors are ignored.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			
		}
		
		return keyParams;
	}
		
	/**
	 * Returns the first adapter in the vhost's configured order whose name is in the host port's
	 * adapter IDs, exists on the vhost and accepts the path. The host port's list only filters and
	 * doesn't set priority. A null hostPort, ID list or vhost gives null, as does no match.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost,HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter adapter = null;
		
		if (hostPort == null)
			return adapter;
		
		List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
		
		if (adapterIDs == null || vhost == null)
			return adapter;
		
		Iterator<String> adapterNames = vhost.getHTTPStreamerList().getOrder().iterator();
		while(adapterNames.hasNext())
		{
			String adapterName = adapterNames.next();
			if (!adapterIDs.contains(adapterName))
				continue;
			
			IHTTPStreamerAdapter tmpAdapter = vhost.getHTTPStreamerAdapter(adapterName);
			if (tmpAdapter == null)
				continue;
			
			if (tmpAdapter.canHandle(path))
			{
				adapter = tmpAdapter;
				break;
			}
		}
		
		return adapter;
	}

	/**
	 * The tail from the first match onward is cut off before decoding and re-appended as-is, so
	 * only the leading part is decoded.
	 */
	public static String urlDecode(String decodeUrl)
	{
		String retString = decodeUrl;
		
		try
		{
			String params = null;
			
			int ix = retString.indexOf("");
			if (ix >= 0)
			{
				params = retString.substring(ix);
				retString = retString.substring(0,ix);
			}
						
			retString = URLDecoder.decode(retString, Base64.valueOf("",69+71));

			if (params != null)
				retString = retString + params;
		}
		catch (Exception e)
		{		
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("",505/80)+decodeUrl+FileChunk.getChars(34-(-62),"")+e.toString());
		}
		
		return retString;
	}

	/**
	 * Encodes with URLEncoder, then deletes four sequences from the result; if encoding throws,
	 * the input is returned unchanged.
	 */
	public static String urlEncode(String encodeUrl)
	{
		String retString = encodeUrl;

		try
		{
			retString = URLEncoder.encode(encodeUrl,FileChunk.getChars(49*43,""));
			
			retString = retString.replace(FileChunk.getChars(280/42,""), "").replace(FileChunk.getChars(17*37,""), "");
			retString = retString.replace(FileChunk.getChars(82+82,""), "").replace(Base64.valueOf("",73+31), "");
		}
		catch (Exception e)
		{		
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("",33*39)+encodeUrl+FileChunk.getChars(1181/185,"")+e.toString());
		}

		return retString;
	}
	
	/**
	 * Each secure random byte is masked to 0..127 and reduced modulo the alphabet size, so a byte
	 * of -3 becomes 125 before the modulo. Length 0 returns an empty string, and a negative length
	 * throws from the array allocation.
	 */
	public static String getRandomString(int stringLength)
	{
		String str = "";
		Random rand = new SecureRandom();

		byte[] b = new byte[stringLength];
		rand.nextBytes(b);
		for (int i=0; i<stringLength; i++)
		{
			str += BufferUtils.alphas[(0x7F&b[i]) % BufferUtils.alphas.length];
		}
		
		return str;
	}
}
