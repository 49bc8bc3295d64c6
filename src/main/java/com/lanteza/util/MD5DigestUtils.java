/*
 * Builds challenge-response digest strings by hashing joined credential and request fields, and
 * provides the raw and hex hashing helpers that the builders use. The fuller variants hash a user
 * part and a request part separately, then hash the request hash, nonce, optional qop fields and
 * user hash together. All hashing shares one MessageDigest. The first helper to run creates it
 * from the algorithm name that helper looks up, and later calls reuse it.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils 
{
	/**
	 * MessageDigest keeps internal state while it works, so md5Lock serializes every use of this
	 * shared instance.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	/**
	 * Passes null for qop, nc and cnonce, so every qop branch in the full form is skipped.
	 */
	public static String generateAuth(String username,String password,String method,String path,		
			String digestUri,String nonce)
	{
		return generateAuth(username,password,method,path,digestUri,nonce,null,null,null);
	}

	public static String generateAuth(String username,String password,String method,String path,		
			String digestUri, String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = null;
		String ha2 = null;
		
		ha2 = method + "" + digestUri + "" + path;
		ha1 = username + "" + password;
		// For certain qop values, matched ignoring case, an extra fixed string is appended to the
		// user part before it is hashed.
		if(qop != null && 
				(qop.equalsIgnoreCase(FileChunk.getChars(115 - 62, "")) ||
				  qop.equalsIgnoreCase(FileChunk.getChars(-27 - -23, ""))))
			ha1 = username + "" + password + Base64.valueOf("", 57 + 5);

		ha2 = generateHash(ha2);
		ha1 = generateHash(ha1);

		// The request hash comes first and the user hash last; nc, cnonce and qop sit between them
		// only when qop is non-null. A null nonce, nc or cnonce joins as the text null, as Java
		// string concatenation does.
		String result = ha2 + ""+nonce+"";
		if(qop != null)
			result += nc+""+cnonce+""+qop+"";

		result += ha1;
		result = generateHash(result);		
		return result;
	}

	/**
	 * Uses the same layering as the nine-argument generateAuth, with the qop test inside its own
	 * branch; a null qop leaves the user part as username and password only.
	 */
	public static String generateAuthHTTP(String username,String password,String method,String path,		
			String digestUri, String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = null;
		String ha2 = null;

		ha2 = method + "" + digestUri + "" + path;
		ha2 = generateHash(ha2);

		if(qop != null)
		{
			if(qop.equalsIgnoreCase(Base64.valueOf("", -12 - 50)) || qop.equalsIgnoreCase(FileChunk.getChars(941 / 203, "")))
				ha1 = username + "" + password + Base64.valueOf("<789:;<=>? !\"#$%&'()*+,-./0123456", 591 / 94);
			else
				ha1 = username + "" + password;
		}
		else
			ha1 = username + "" + password;
		ha1 = generateHash(ha1);

		String result = ha2 + ""+nonce+"";
		if(qop != null)
			result += nc+""+cnonce+""+qop+"";
		result += ha1;
		result = generateHash(result);		
		return result;
	}

	/**
	 * Only the user part is hashed; the method and nonce enter the final hash as plain text.
	 */
	public static String generateAuth(String username,String password,String method,String path,
			String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = null;

		ha1 = username + ""+password;
		ha1 = generateHash(ha1);

		String result = method + ""+nonce+"";
		if(qop != null)
			result += nc+""+cnonce+""+qop+"";
		result += ha1;
		result = generateHash(result);
		return result;
	}

	/**
	 * A single hash over username, path, the optional qop fields and nonce; no password is
	 * involved.
	 */
	public static String generateAuth(String nonce, String username,String method,String path,
			String qop, String nc, String cnonce)
	{
		String str = username + ""+path+"";
		if(qop != null)
			str += nc+""+cnonce+""+qop+"";
		str += nonce;
		str = generateHash(str);
		return str;
	}

	/**
	 * Returns the raw digest, or null when the digest cannot be created or fails; the exception is
	 * logged as a warning and not rethrown.
	 */
	public static byte[] generateHashBytes(byte[] b)
	{
		byte[] strDigest = null;
		try
		{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.valueOf("", 102 - 21));

				strDigest = md5Digest.digest(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.valueOf("", 97 + 53) + e.toString());
		}
		return strDigest;
	}	
	
	public static byte[] generateHashBytes(String str)
	{
		byte[] strDigest = null;
		try
		{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.getChars(588 / 121, ""));

				// String.getBytes uses the platform default charset, so non-ASCII input can hash
				// differently on different platforms.
				strDigest = md5Digest.digest(str.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(-45 - -62, "")+e.toString());
		}
		return strDigest;
			
	}
	
	public static String generateHash(String str)
	{
		byte[] strDigest = null;
        String strHash = null;
        try
        {
        	synchronized(md5Lock)
        	{
	        	if(md5Digest == null)
	        		md5Digest = MessageDigest.getInstance(Base64.valueOf("", 17 * 9));
				
	           	// A null str makes getBytes throw NullPointerException, which the catch logs, so
	           	// null is returned.
	           	strDigest = md5Digest.digest(str.getBytes());
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.valueOf("", -43 - 7)+e.toString());
        }
        
        // Hex-encodes the digest through BufferUtils; when hashing failed the method returns null.
        if (strDigest != null)
        {
        	strHash = BufferUtils.encodeHexString(strDigest);
        }
       	return strHash;
	}
}
